/*
 * Carries a mandatory tag over the REST API as a bean that JAXB and JSON binders fill through its
 * setters, which is why the no-argument constructor is there. The five flags are independent of
 * one another, so one tag can be mandatory for several artifact kinds or for none. Extending
 * RestDTO typed on itself lets the inherited members take and give MandatoryTagDTO.
 */
package io.hops.hopsworks.common.tags;

import io.hops.hopsworks.common.api.RestDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A mandatory tag, named by its schema, with the kinds of artifact it is mandatory for; or, with
 * items, a list of them.
 */
@XmlRootElement
public class MandatoryTagDTO extends RestDTO<MandatoryTagDTO> {
  private String name;
  /**
   * Each flag starts as false, so a DTO built without calling its setter reads as not mandatory
   * for that kind.
   */
  private boolean fgSpecific;
  private boolean fvSpecific;
  private boolean tdSpecific;
  private boolean modelSpecific;
  private boolean deploymentSpecific;
  /**
   * The link to the tag's schema; it stays null until a caller sets it.
   */
  private String tagSchemaHref;

  public MandatoryTagDTO() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isFgSpecific() {
    return fgSpecific;
  }

  public void setFgSpecific(boolean fgSpecific) {
    this.fgSpecific = fgSpecific;
  }

  public boolean isFvSpecific() {
    return fvSpecific;
  }

  public void setFvSpecific(boolean fvSpecific) {
    this.fvSpecific = fvSpecific;
  }

  public boolean isTdSpecific() {
    return tdSpecific;
  }

  public void setTdSpecific(boolean tdSpecific) {
    this.tdSpecific = tdSpecific;
  }

  public boolean isModelSpecific() {
    return modelSpecific;
  }

  public void setModelSpecific(boolean modelSpecific) {
    this.modelSpecific = modelSpecific;
  }

  public boolean isDeploymentSpecific() {
    return deploymentSpecific;
  }

  public void setDeploymentSpecific(boolean deploymentSpecific) {
    this.deploymentSpecific = deploymentSpecific;
  }

  public String getTagSchemaHref() {
    return tagSchemaHref;
  }

  public void setTagSchemaHref(String tagSchemaHref) {
    this.tagSchemaHref = tagSchemaHref;
  }
}
