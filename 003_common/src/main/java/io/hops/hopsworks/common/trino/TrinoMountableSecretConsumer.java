/*
 * For one project, builds a map from each mountable secret body to the names of the project's
 * Trino catalogs that reference it. TrinoCatalogDefinitions parses each catalog's stored
 * properties and picks out the bodies they reference.
 */
package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.dao.trino.TrinoCatalogFacade;
import io.hops.hopsworks.common.mountablesecrets.MountableSecretConsumer;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Reports which Trino catalogs of a project reference each mountable secret body. */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoMountableSecretConsumer implements MountableSecretConsumer {

  @EJB
  private TrinoCatalogFacade trinoCatalogFacade;

  @EJB
  private TrinoCatalogDefinitions trinoCatalogDefinitions;

  @Override
  public Map<String, Set<String>> mountableSecretReferences(Project project) {
    Map<String, Set<String>> references = new HashMap<>();
    for (TrinoCatalog catalog : trinoCatalogFacade.findByProject(project)) {
      Map<String, String> properties =
          trinoCatalogDefinitions.parseStoredProperties(catalog.getCatalogProperties());
      for (String body : trinoCatalogDefinitions.referencedMountBodies(properties)) {
        // A body used by several catalogs gathers all their names in one set, bodies no catalog
        // references are absent, and a project with no catalogs gives an empty map.
        references.computeIfAbsent(body, k -> new HashSet<>()).add(catalog.getName());
      }
    }
    return references;
  }
}
