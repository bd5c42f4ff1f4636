package io.hops.hopsworks.common.tags;

import io.hops.hopsworks.common.api.RestDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A tag as name and value; or, with items, a list of them.
 */
@XmlRootElement
public class TagsDTO extends RestDTO<TagsDTO> {
  /**
   * Name and value are both strings, so a structured value is carried as its text form.
   */
  private String name;
  private String value;

  public TagsDTO() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
