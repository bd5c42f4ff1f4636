/*
 * Connects the mountable-secrets service to project lifecycle events through
 * ProjectOperationHandler. The container injects MountableSecretsController. deleteProject passes
 * the project id and name to its cleanupProject and returns whatever status that call reports.
 * Every other lifecycle method returns a skipped status with a reason and reads or changes no
 * state. The bean runs with NOT_SUPPORTED, so the controller call is made outside any transaction
 * the caller has open.
 */
package io.hops.hopsworks.common.mountablesecrets;

import io.hops.hopsworks.common.async.service.HandlerStatus;
import io.hops.hopsworks.common.async.service.ProjectOperationHandler;
import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

/**
 * Project-lifecycle hook for the mountable-secrets service. The {@code MountableSecrets} project service
 * is always enabled. Only project deletion does work: it delegates cleanup to the
 * {@link MountableSecretsController}; creation and membership changes are skipped.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class MountableSecretsProjectHandler implements ProjectOperationHandler {

  @EJB
  private MountableSecretsController mountableSecretsController;

  @Override
  public HandlerStatus createProject(Integer projectId) throws HandlerException {
    // Nothing is created here; the reason string is the only thing returned with the skipped
    // status.
    return HandlerStatus.skipped("A project's mountable-secret directory is created by its first upload.");
  }

  @Override
  public HandlerStatus deleteProject(Integer projectId, String projectName) throws HandlerException {
    // Any HandlerException thrown by the controller propagates unchanged to the caller of this
    // handler.
    return mountableSecretsController.cleanupProject(projectId, projectName);
  }

  @Override
  public HandlerStatus addMember(Integer projectId, Integer userId, ProjectRoleTypes teamRole, boolean serviceUser)
      throws HandlerException {
    return HandlerStatus.skipped("Mountable secrets hold no per-member state.");
  }

  @Override
  public HandlerStatus updateMember(Integer projectId, Integer userId, ProjectRoleTypes teamRole, boolean serviceUser)
      throws HandlerException {
    return HandlerStatus.skipped("Mountable secrets hold no per-member state.");
  }

  @Override
  public HandlerStatus removeMember(Integer projectId, Integer userId, boolean serviceUser) throws HandlerException {
    return HandlerStatus.skipped("Mountable secrets hold no per-member state.");
  }

  @Override
  public String getClassName() {
    // Built from the fully qualified class name, so moving or renaming the class changes this
    // value.
    return MountableSecretsProjectHandler.class.getName();
  }

  @Override
  public String getServiceName() {
    // A constant label, independent of the class name returned by getClassName.
    return "MountableSecrets";
  }

  @Override
  public boolean isServiceEnabled() {
    // Always on: the service has no per-project on/off switch.
    return true;
  }
}
