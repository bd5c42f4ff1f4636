/*
 * Holds the inputs for an RStudio environment build: a name, the build script, a description, and
 * a flag saying whether the script is temporary.
 */
package io.hops.hopsworks.common.dao.rstudio.config;

public class RStudioEnvironmentBuildSettings {
    private String buildName;
    private String buildScript;
    private String description;
    private boolean buildScriptTemporary;

    /**
     * Leaves the three strings null and the flag false, so the fields must be filled in through
     * the setters.
     */
    public RStudioEnvironmentBuildSettings() {
        // empty constructor
    }

    /**
     * Takes the values in this order: name, script, description, then the flag.
     */
    public RStudioEnvironmentBuildSettings(String buildName, String buildScript,
                                          String description, boolean buildScriptTemporary) {
        this.buildName = buildName;
        this.buildScript = buildScript;
        this.description = description;
        this.buildScriptTemporary = buildScriptTemporary;
    }

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getBuildScript() {
        return buildScript;
    }

    public void setBuildScript(String buildScript) {
        this.buildScript = buildScript;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isBuildScriptTemporary() {
        return buildScriptTemporary;
    }

    public void setBuildScriptTemporary(boolean buildScriptTemporary) {
        this.buildScriptTemporary = buildScriptTemporary;
    }
}
