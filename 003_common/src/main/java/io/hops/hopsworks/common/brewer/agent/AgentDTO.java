/*
 * Carries agent data between the REST layer and AgentController, with Lombok generating its
 * accessors and constructors and XmlRootElement enabling XML binding.
 */
package io.hops.hopsworks.common.brewer.agent;

import io.hops.hopsworks.common.api.RestDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlRootElement
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class AgentDTO extends RestDTO<AgentDTO> {
  private Integer id;
  private String name;
  private String repoUrl;
  private Instant created;
  private List<String> versions;

  @Override
  public String toString() {
    // versions is left out, so logged output shows only id, name, repoUrl and created.
    return "AgentDTO{"
        + "id=" + id
        + ", name='" + name + '\''
        + ", repoUrl='" + repoUrl + '\''
        + ", created=" + created
        + '}';
  }
}
