package io.hops.hopsworks.common.jupyter;

import io.hops.hopsworks.common.system.job.SystemJobStatus;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

/**
 * Converts a notebook of the file system into another file; each way of running it implements it.
 */
public interface NoteBookConverter {

  /**
   * Converts notebookPath into pyPath as the user in the project; notebookConversion chooses the
   * kind of output.
   */
  SystemJobStatus convertIPythonNotebook(Project project, Users user, String notebookPath, String pyPath,
    NotebookConversion notebookConversion) throws ServiceException;
}
