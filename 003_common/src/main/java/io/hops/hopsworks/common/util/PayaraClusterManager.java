package io.hops.hopsworks.common.util;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells whether this instance is the primary of the Payara cluster, the one instance that runs the
 * work that must happen once per cluster, such as the timers' sweeps.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class PayaraClusterManager {

  private static final Logger LOGGER = Logger.getLogger(PayaraClusterManager.class.getName());

  /**
   * The null check in amIThePrimary covers a missing instance.
   */
  @Inject
  private HazelcastInstance hazelcastInstance;

  /**
   * True when this instance is the oldest member of the cluster, so exactly one instance is primary
   * and a single instance is always it. Without a Hazelcast instance this instance runs alone and
   * is primary; when the cluster cannot be read it is not, so the work is left to the others.
   */
  public boolean amIThePrimary() {
    if (hazelcastInstance == null) {
      return true;
    }
    try {
      // While Hazelcast is stopping or stopped, its members cannot be read.
      if (!hazelcastInstance.getLifecycleService().isRunning()) {
        LOGGER.log(Level.FINE, "Hazelcast is not running; this instance is not the primary");
        return false;
      }
      // Members are listed in join order, so the first is the oldest.
      Iterator<Member> members = hazelcastInstance.getCluster().getMembers().iterator();
      // An empty member list gives false. Only the oldest member answers true.
      return members.hasNext() && members.next().localMember();
    } catch (RuntimeException e) {
      LOGGER.log(Level.WARNING, "Could not read the cluster members; this instance is not the primary", e);
      return false;
    }
  }
}
