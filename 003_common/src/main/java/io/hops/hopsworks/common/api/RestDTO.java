package io.hops.hopsworks.common.api;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the REST representations: the resource's href, whether it is expanded, and, for a
 * collection, one page of items with the count of the whole collection.
 */
@XmlRootElement
public class RestDTO<D> {

  private URI href;
  private Boolean expand;
  private List<D> items;
  private Long count;

  public URI getHref() {
    return href;
  }

  public void setHref(URI href) {
    this.href = href;
  }

  /**
   * A null flag reads as false.
   */
  public Boolean isExpand() {
    return expand != null && expand;
  }

  public void setExpand(Boolean expand) {
    this.expand = expand;
  }

  public List<D> getItems() {
    return items;
  }

  public void setItems(List<D> items) {
    this.items = items;
  }

  /**
   * The list is made on first add. Without any add or set, getItems returns null.
   */
  public void addItem(D item) {
    if (items == null) {
      items = new ArrayList<>();
    }
    items.add(item);
  }

  public void addItems(List<D> items) {
    if (this.items == null) {
      this.items = new ArrayList<>();
    }
    // A null list argument throws NullPointerException.
    this.items.addAll(items);
  }

  public Long getCount() {
    return count;
  }

  public void setCount(Long count) {
    this.count = count;
  }
}
