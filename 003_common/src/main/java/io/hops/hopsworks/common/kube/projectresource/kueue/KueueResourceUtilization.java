/*
 * Holds the nominal, used and borrowable amounts of one resource as BigDecimal values.
 */
package io.hops.hopsworks.common.kube.projectresource.kueue;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class KueueResourceUtilization {

  private BigDecimal nominal;

  private BigDecimal used;

  private BigDecimal canBorrow;

  /**
   * Builds an instance with all three amounts set to zero, so a queue that reports nothing shows 0
   * instead of null.
   */
  public static KueueResourceUtilization empty(){
    KueueResourceUtilization resource = new KueueResourceUtilization();
    resource.setNominal(new BigDecimal(0));
    resource.setUsed(new BigDecimal(0));
    resource.setCanBorrow(new BigDecimal(0));
    return resource;
  }
}
