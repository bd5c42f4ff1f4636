package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.async.service.OperationHandlerHelper;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The data owners of a project, longest-serving first.
 */
@Stateless
public class ProjectDataOwners {

  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private OperationHandlerHelper operationHandlerHelper;

  /**
   * The data owners of the project, excluding service users and the given user. Ordered by {@code timestamp} and
   * then by {@code email}, nulls last, so members with the same timestamp always come in the same order.
   */
  public List<Users> longestServingFirst(Project project, Users excluded) {
    // Service users and the excluded user are dropped before sorting; an empty team gives an empty
    // list.
    return projectTeamFacade.findProjectTeamByProjectAndRole(project, ProjectRoleTypes.DATA_OWNER.getRole())
        .stream()
        .filter(member -> !operationHandlerHelper.isServiceUser(member.getUser().getUsername()))
        .filter(member -> !member.getUser().equals(excluded))
        .sorted(Comparator.comparing(ProjectTeam::getTimestamp, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(member -> member.getUser().getEmail(), Comparator.nullsLast(Comparator.naturalOrder())))
        .map(ProjectTeam::getUser)
        .collect(Collectors.toList());
  }
}
