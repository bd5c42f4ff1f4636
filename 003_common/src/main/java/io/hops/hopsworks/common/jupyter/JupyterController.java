/*
 * Forwards notebook conversions to whichever NoteBookConverter implementation CDI injects, and
 * returns that converter's SystemJobStatus unchanged. Under TransactionAttributeType.NEVER,
 * callers cannot run a conversion inside a transaction.
 */
package io.hops.hopsworks.common.jupyter;

import io.hops.hopsworks.common.system.job.SystemJobStatus;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class JupyterController {

  @Inject
  private NoteBookConverter noteBookConverter;

  public SystemJobStatus convertIPythonNotebook(Project project, Users user, String notebookPath, String pyPath,
    NotebookConversion notebookConversion) throws ServiceException {
    return noteBookConverter.convertIPythonNotebook(project, user, notebookPath, pyPath, notebookConversion);
  }
}
