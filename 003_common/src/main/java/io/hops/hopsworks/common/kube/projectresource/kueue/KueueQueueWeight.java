/*
 * Carries a queue's fair-sharing weight, its weighted share and its count of pending workloads as
 * nullable, JAXB-bindable fields.
 */
package io.hops.hopsworks.common.kube.projectresource.kueue;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class KueueQueueWeight {

  private Double weight;

  private Double weightedShare;

  private Integer pendingWorkloads;
}
