/*
 * Keeps a live set of Kubernetes namespace names whose labels carry every key=value pair from the
 * PROJECT_NAMESPACE_LABELS setting, and answers membership questions against that set. At startup,
 * init parses the setting. If the setting is blank or yields no pairs, filtering stays off and
 * matches returns true for any input. Otherwise a namespace informer calls evaluate on each add
 * and update, and drops names on delete. The concurrent set is written from informer callbacks
 * while matches and getMatchingNamespaces read it, and destroy closes the informer.
 */
package io.hops.hopsworks.kube.common;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.client.informers.ResourceEventHandler;
import io.fabric8.kubernetes.client.informers.SharedIndexInformer;
import io.hops.hopsworks.common.util.Settings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeNamespaceFilter {

  private static final Logger LOGGER = Logger.getLogger(KubeNamespaceFilter.class.getName());

  @EJB
  private KubeClientService kubeClientService;

  @EJB
  private Settings settings;

  /**
   * A concurrent set, because informer callbacks add and remove names while other callers read the
   * set.
   */
  private final Set<String> matchingNamespaces = ConcurrentHashMap.newKeySet();

  private Map<String, String> selectorLabels = Collections.emptyMap();
  private SharedIndexInformer<Namespace> informer;
  /**
   * Starts true, so every early return from init leaves filtering off and matches accepts
   * everything.
   */
  private boolean disabled = true;

  @PostConstruct
  public void init() {
    String labelSetting = settings.getString(Settings.HopsworksSettingKeys.PROJECT_NAMESPACE_LABELS);
    if (labelSetting == null || labelSetting.isBlank()) {
      LOGGER.info("No PROJECT_NAMESPACE_LABELS configured, namespace filtering disabled");
      return;
    }

    this.selectorLabels = parseLabels(labelSetting);
    if (selectorLabels.isEmpty()) {
      LOGGER.info("No valid labels parsed, namespace filtering disabled");
      return;
    }

    this.disabled = false;
    LOGGER.log(Level.INFO, "Watching namespaces with labels {0}", selectorLabels);

    // A start failure is rethrown so the startup singleton fails. Otherwise it would run with
    // filtering enabled and an empty set, and matches would reject every namespace.
    try {
      startInformer();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to start namespace informer", e);
      throw new IllegalStateException("Failed to initialize KubeNamespaceFilter", e);
    }
  }

  private void startInformer() {
    kubeClientService.handleClientOp(client -> {
      informer = client.namespaces().inform(new ResourceEventHandler<Namespace>() {
        @Override
        public void onAdd(Namespace ns) {
          evaluate(ns);
        }

        @Override
        public void onUpdate(Namespace oldNs, Namespace newNs) {
          evaluate(newNs);
        }

        @Override
        public void onDelete(Namespace ns, boolean deletedFinalStateUnknown) {
          // Removal goes by name whatever the labels were, and it is only logged if the name was
          // present.
          if (matchingNamespaces.remove(ns.getMetadata().getName())) {
            LOGGER.log(Level.INFO, "Namespace {0} removed from watching namespaces",
                ns.getMetadata().getName());
          }
        }
      });
      return null;
    });
  }

  @PreDestroy
  public void destroy() {
    if (informer != null) {
      informer.close();
    }
  }

  public boolean matches(String namespace) {
    if (disabled) {
      return true;
    }
    // When filtering is on, a null name is rejected, and so is a name the informer has not yet
    // reported as matching.
    return namespace != null && matchingNamespaces.contains(namespace);
  }

  public List<String> getMatchingNamespaces() {
    // Returns a snapshot copy, so callers cannot alter the live set.
    return new ArrayList<>(matchingNamespaces);
  }

  public boolean isEnabled() {
    return !disabled;
  }

  private void evaluate(Namespace ns) {
    Map<String, String> nsLabels = ns.getMetadata().getLabels();
    if (nsLabels == null) {
      nsLabels = Collections.emptyMap();
    }
    // All selector pairs must match. With selector {a=1}, labels {a=1, b=2} match, while {a=2} or
    // no labels fail and the name is removed. An empty selector never reaches here.
    boolean matches = true;
    for (Map.Entry<String, String> required : selectorLabels.entrySet()) {
      if (!required.getValue().equals(nsLabels.get(required.getKey()))) {
        matches = false;
        break;
      }
    }
    if (matches) {
      if (matchingNamespaces.add(ns.getMetadata().getName())) {
        LOGGER.log(Level.INFO, "Namespace {0} matches selector, added to watching list",
            ns.getMetadata().getName());
      }
    } else {
      if (matchingNamespaces.remove(ns.getMetadata().getName())) {
        LOGGER.log(Level.INFO, "Namespace {0} no longer matches selector, removed from watching list",
            ns.getMetadata().getName());
      }
    }
  }

  /**
   * Parses a label string like "namespace.istio.io/revision=ambient" into a Map.
   * Format: comma-separated "key=value" pairs.
   */
  private static Map<String, String> parseLabels(String labelSetting) {
    Map<String, String> labels = new HashMap<>();
    for (String pair : labelSetting.split(",")) {
      // The limit of 2 keeps later "=" signs in the value, so "k=v=w" gives key k and value "v=w",
      // and "k=" gives an empty value. Pairs without "=" or with a blank key are skipped, and a
      // repeated key keeps its last value.
      String[] parts = pair.split("=", 2);
      if (parts.length == 2) {
        String key = parts[0].strip();
        if (!key.isBlank()) {
          labels.put(key, parts[1].strip());
        }
      }
    }
    return labels;
  }
}
