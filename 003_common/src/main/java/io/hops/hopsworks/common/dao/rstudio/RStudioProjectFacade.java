/*
 * Manages the database rows for running RStudio servers. Lookups go through two steps: first find
 * the HDFS user by name, then find the server by that user's id, and optionally by port. Servers
 * are created with persist and updated with merge. Removal flushes straight away so a failure is
 * logged and returned as false. It also builds the server's directory path from the configured
 * RStudio root, the project name, the HDFS user and the server's secret.
 */
package io.hops.hopsworks.common.dao.rstudio;

import io.hops.hopsworks.common.dao.hdfsUser.HdfsUsersFacade;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterFacade;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.hdfs.user.HdfsUsers;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.rstudio.RStudioProject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

@Stateless
public class RStudioProjectFacade {

    private static final Logger logger = Logger.getLogger(RStudioProjectFacade.class.getName());

    @PersistenceContext(unitName = "kthfsPU")
    private EntityManager em;
    @EJB
    private Settings settings;
    @EJB
    private HdfsUsersFacade hdfsUsersFacade;

    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Removes a RStudio server from the database
     *
     * @param hdfsUsername
     * @param port
     * @return true if the entry was removed
     */
    public boolean remove(String hdfsUsername, int port) {
        // A null or empty name returns false without touching the database.
        if (hdfsUsername == null || hdfsUsername.isEmpty()) {
            return false;
        }
        RStudioProject rStudioProject = findByUsernameAndPort(hdfsUsername, port);
        if (rStudioProject == null) {
            return false;
        }
        try {
            em.remove(rStudioProject);
            // Flushing inside the try makes a failed delete throw here, so it is caught, logged
            // and turned into false.
            em.flush();
            return true;
        } catch (Exception ex) {
            logger.warning("Problem removing rstudio server entry from hopsworks DB");
            logger.warning(ex.getMessage());
            return false;
        }
    }

    /**
     * Finds the RStudio server of a hdfs user on a port
     *
     * @param hdfsUsername
     * @param port
     * @return the server, or null if none is found
     */
    private RStudioProject findByUsernameAndPort(String hdfsUsername, int port) {
        // An unknown HDFS user name returns null before the server query runs. Otherwise the
        // server is looked up by that user's id together with the port.
        HdfsUsers res = null;
        TypedQuery<HdfsUsers> query = em.createNamedQuery("HdfsUsers.findByName", HdfsUsers.class);
        query.setParameter("name", hdfsUsername);

        try {
            res = query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
        TypedQuery<RStudioProject> rStudioProjectQuery = em.createNamedQuery("RStudioProject.findByHdfsUserIdAndPort", RStudioProject.class);
        rStudioProjectQuery.setParameter("hdfsUserId", res.getId());
        rStudioProjectQuery.setParameter("port", port);

        try {
            return rStudioProjectQuery.getSingleResult();
        } catch (NoResultException e) {
            Logger.getLogger(RStudioProjectFacade.class.getName()).log(Level.FINE, null, e);
            return null;
        }
    }

    /**
     * Finds the RStudio server of a hdfs user
     *
     * @param hdfsUser
     * @return the server, or null if none is found
     */
    public RStudioProject findByUser(String hdfsUser) {
        // Same two-step lookup as findByUsernameAndPort, but with no port. If the user has more
        // than one server, getSingleResult throws NonUniqueResultException, which is not caught.
        HdfsUsers res = null;
        TypedQuery<HdfsUsers> hdfsUsersQuery = em.createNamedQuery("HdfsUsers.findByName", HdfsUsers.class);
        hdfsUsersQuery.setParameter("name", hdfsUser);
        try {
            res = hdfsUsersQuery.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
        TypedQuery<RStudioProject> rStudioProjectTypedQuery = em.createNamedQuery("RStudioProject.findByHdfsUserId", RStudioProject.class);
        rStudioProjectTypedQuery.setParameter("hdfsUserId", res.getId());
        try {
            return rStudioProjectTypedQuery.getSingleResult();
        } catch (NoResultException e) {
            Logger.getLogger(JupyterFacade.class.getName()).log(Level.FINE, null, e);
            return null;
        }
    }


    /**
     * Persists the new server without flushing, so the insert is written at the next flush or at
     * commit.
     */
    public RStudioProject saveServer(Project project, String configSecret, int port, Integer hdfsUserId,
                                     String pid, Date expirationDate, String serverUsername, String serverPassword) {
        RStudioProject rStudioProject = new RStudioProject(project, configSecret, port, hdfsUserId, pid,
                expirationDate, serverUsername, serverPassword);
        persit(rStudioProject);
        return rStudioProject;
    }

    private void persit(RStudioProject rStudioProject) {
        if (rStudioProject != null) {
            em.persist(rStudioProject);
        }
    }

    /**
     * A null argument is ignored. Otherwise its state is copied onto the managed entity.
     */
    public void update(RStudioProject rStudioProject) {
        if (rStudioProject != null) {
            em.merge(rStudioProject);
        }
    }

    /**
     * Get the full path of the RStudio project directory, whose last part is the secret dir name
     *
     * @param rStudioProject
     * @param projectName
     * @param hdfsUser
     * @return the path
     */
    public String getProjectPath(RStudioProject rStudioProject, String projectName, String hdfsUser) {
        // With RStudio dir /srv/rstudio, project demo, user demo__user1 and secret abc123, this
        // gives /srv/rstudio/Projects/demo/demo__user1/abc123 on a system that uses / as the
        // separator.
        return settings.getRStudioDir() + File.separator + "Projects" + File.separator + projectName
                + File.separator + hdfsUser + File.separator + rStudioProject.getSecret();
    }

    /**
     * Finds all rstudio servers
     *
     * @return the servers, or null if the lookup fails
     */
    public List<RStudioProject> getAllRStudioServers() {
        // An empty table gives an empty list. Null is returned only when the query throws one of
        // the two caught exceptions.
        List<RStudioProject> res = null;
        TypedQuery<RStudioProject> query = em.createNamedQuery("RStudioProject.findAll", RStudioProject.class);
        try {
            res = query.getResultList();
            return res;
        } catch (EntityNotFoundException | NoResultException e) {
            Logger.getLogger(JupyterFacade.class.getName()).log(Level.FINE, null, e);
            return null;
        }
    }
}
