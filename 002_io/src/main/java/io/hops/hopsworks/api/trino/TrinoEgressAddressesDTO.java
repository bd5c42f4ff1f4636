package io.hops.hopsworks.api.trino;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The addresses the query engine reaches external systems from; empty when none could be
 * determined.
 */
@XmlRootElement
public class TrinoEgressAddressesDTO {

  private List<String> addresses = List.of();

  public TrinoEgressAddressesDTO() {
  }

  public TrinoEgressAddressesDTO(List<String> addresses) {
    // Null becomes an empty list, so getAddresses never returns null. List.of() is immutable, so
    // callers cannot add to that default.
    this.addresses = addresses == null ? List.of() : addresses;
  }

  public List<String> getAddresses() {
    return addresses;
  }

  public void setAddresses(List<String> addresses) {
    this.addresses = addresses == null ? List.of() : addresses;
  }
}
