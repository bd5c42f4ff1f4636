package io.hops.hopsworks.common.kube.projectresource.kueue;

import io.hops.hopsworks.persistence.entity.kube.dto.KubeQueueBase;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each resource field starts as an all-zero usage, so a queue with no quota for that resource
 * reports zeros rather than null.
 */
@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class KueueQueueUtilization {
  /**
   * Declared here but not used by any code in this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(KueueQueueUtilization.class);

  /**
   * Kueue base information
   */
  private KubeQueueBase base;

  /**
   * Left null until a caller sets it; the other fields below start out as zero-valued usages
   * instead.
   */
  private String cohort;

  /**
   * Cpu quota for the queue
   */
  private KueueResourceUtilization cpu = KueueResourceUtilization.empty();

  /**
   * Memory quota for the queue
   */
  private KueueResourceUtilization memory = KueueResourceUtilization.empty();

  /**
   * Gpu quota for the queue
   */
  private KueueResourceUtilization gpu = KueueResourceUtilization.empty();

  /**
   * Pods allocated to this queue
   */
  private KueueResourceUtilization pods = KueueResourceUtilization.empty();

  /**
   * Queue fair sharing weight
   */
  private KueueQueueWeight weight;
}
