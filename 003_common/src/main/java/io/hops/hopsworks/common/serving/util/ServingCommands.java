/*
 * startOrStop deploys a new revision on START; any other command stops the serving.
 */
package io.hops.hopsworks.common.serving.util;

public enum ServingCommands {
  START,
  STOP
}
