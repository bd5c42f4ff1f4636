package io.hops.hopsworks.persistence.entity.project.team;

/**
 * The roles a member can hold in a project team. {@link #UNDER_REMOVAL} marks a member whose
 * removal is in progress: the member keeps a team row but is no longer granted access.
 */
public enum ProjectRoleTypes {
  DATA_OWNER("Data owner"),
  DATA_SCIENTIST("Data scientist"),
  UNDER_REMOVAL("Under removal");

  private final String role;

  ProjectRoleTypes(String role) {
    this.role = role;
  }

  /**
   * The role as stored in the team row.
   */
  public String getRole() {
    return role;
  }

  /**
   * The role type of a stored role name.
   */
  public static ProjectRoleTypes fromString(String role) {
    // Matches the stored label, such as "Data owner", not the constant name, and the match is
    // case-sensitive. A null or unknown label throws IllegalArgumentException.
    for (ProjectRoleTypes type : values()) {
      if (type.role.equals(role)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown project role: " + role);
  }
}
