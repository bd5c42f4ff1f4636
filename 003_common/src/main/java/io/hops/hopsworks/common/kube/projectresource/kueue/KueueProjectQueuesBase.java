/*
 * Pairs a project's list of allowed queues with one base queue, as a JAXB root element with Lombok
 * getters, setters and a no-argument constructor.
 */
package io.hops.hopsworks.common.kube.projectresource.kueue;

import io.hops.hopsworks.persistence.entity.kube.dto.KubeQueueBase;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class KueueProjectQueuesBase {

  private List<KubeQueueBase> allowed;

  private KubeQueueBase base;
}
