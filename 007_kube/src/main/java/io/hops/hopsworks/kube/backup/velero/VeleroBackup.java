package io.hops.hopsworks.kube.backup.velero;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.Namespaced;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Kind;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Version;

import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;

/**
 * Velero Backup (velero.io/v1): one backup of cluster resources, which Velero takes when it is
 * created; Velero reports its phase and times in the status.
 */
@Group("velero.io")
@Version("v1")
@Kind("Backup")
@Plural("backups")
public class VeleroBackup extends CustomResource<VeleroBackup.Spec, VeleroBackup.Status> implements Namespaced {

  /**
   * What to back up; a Schedule's template is one. Only the metadata for the backups is read, the
   * other fields are kept as they come.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Spec {
    @Getter
    @Setter
    private ObjectMeta metadata;
    /**
     * Every spec field this class does not name is stored here when read and written back when
     * serialized. Reading a Schedule and saving it again therefore keeps those fields.
     */
    private final Map<String, Object> other = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getOther() {
      return other;
    }

    @JsonAnySetter
    public void setOther(String name, Object value) {
      other.put(name, value);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @Getter
  @Setter
  public static class Status {
    /**
     * The phase and both times are kept as Velero's text and are not parsed. Each stays null until
     * Velero reports it.
     */
    private String phase;
    private String startTimestamp;
    private String completionTimestamp;
  }
}
