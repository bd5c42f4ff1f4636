/*
 * A JSON/XML-bound bean for one spine column: its name, its type string, and whether the client
 * marked it passthrough. Unknown JSON properties are ignored. The flag stays false unless the
 * three-argument constructor or the setter sets it.
 */
package io.hops.hopsworks.common.featurestore.query.spine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class InferenceSpineColumnDTO {
  private String name;
  private String type;
  /**
   * Flag set by the client marking the column as a passthrough column.
   */
  private boolean passthrough;
  
  /**
   * Binding frameworks build the object through this constructor and then fill it with the
   * setters.
   */
  public InferenceSpineColumnDTO() {}

  public InferenceSpineColumnDTO(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public InferenceSpineColumnDTO(String name, String type, boolean passthrough) {
    this.name = name;
    this.type = type;
    this.passthrough = passthrough;
  }  
  
  public boolean isPassthrough() {
    return passthrough;
  }

  public void setPassthrough(boolean passthrough) {
    this.passthrough = passthrough;
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
