package io.hops.hopsworks.common.dao.jupyter.config;

/**
 * Where a Jupyter server keeps its notebooks, its configuration and its runtime files.
 */
public class JupyterPaths {

  private final String notebookPath;
  private final String confDirPath;
  private final String runDirPath;

  /**
   * The three paths are stored exactly as given. None of them is checked or normalised, and a null
   * is kept.
   */
  public JupyterPaths(String notebookPath, String confDirPath, String runDirPath) {
    this.notebookPath = notebookPath;
    this.confDirPath = confDirPath;
    this.runDirPath = runDirPath;
  }

  public String getNotebookPath() {
    return notebookPath;
  }

  public String getConfDirPath() {
    return confDirPath;
  }

  public String getRunDirPath() {
    return runDirPath;
  }
}
