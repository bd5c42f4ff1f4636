/*
 * Stores and queries RStudio environment builds for a project through JPA. New builds are saved in
 * the BUILDING state with a start time, and later changes are merged back. A build counts as
 * running when its state is not one of the final states. Paged listing builds a count query and a
 * result query from the same filters, binds the same parameters to both, and applies offset and
 * limit only to the result query, so the count is the total across all pages.
 */
package io.hops.hopsworks.common.dao.rstudio;

import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.rstudio.RStudioEnvironmentBuild;
import io.hops.hopsworks.persistence.entity.rstudio.RStudioEnvironmentBuildResult;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

@Stateless
public class RStudioEnvironmentFacade extends AbstractFacade<RStudioEnvironmentBuild> {

    private static final Logger logger = Logger.getLogger(RStudioEnvironmentFacade.class.getName());

    /**
     * Used only by the USER filter, to turn a user name into the Users entity bound to the query.
     */
    @EJB
    private UserFacade userFacade;

    @PersistenceContext(unitName = "kthfsPU")
    private EntityManager em;


    public RStudioEnvironmentFacade() {
        super(RStudioEnvironmentBuild.class);
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * The build starts in BUILDING with a start time taken from the wall clock in epoch
     * milliseconds.
     */
    public RStudioEnvironmentBuild create(Project project, Users user, String buildScript, String buildName,
                                         String description, String secret) {
        RStudioEnvironmentBuild rstudioBuild = new RStudioEnvironmentBuild(project, user, secret, buildScript,
                buildName, description, RStudioEnvironmentBuildResult.BUILDING);
        rstudioBuild.setBuildStart(System.currentTimeMillis());
        em.persist(rstudioBuild);
        // Flushing writes the insert now, so constraint or database errors are thrown from this
        // call rather than later at commit.
        em.flush();

        return rstudioBuild;
    }

    /**
     * A build is running when its state is not in RStudioEnvironmentBuildResult.getFinalStates().
     * No match gives an empty Optional. If more than one build matches, getSingleResult throws
     * NonUniqueResultException, which is not caught here.
     */
    public Optional<RStudioEnvironmentBuild> findRunningBuildInProject(Project project) {
        try {
            TypedQuery<RStudioEnvironmentBuild> query = em.createNamedQuery(
                    "RStudioEnvironmentBuild.findRunningBuildInProject", RStudioEnvironmentBuild.class);
            query.setParameter("project", project);
            query.setParameter("finalStates", RStudioEnvironmentBuildResult.getFinalStates());

            return Optional.of(query.getSingleResult());

        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    /**
     * merge copies the state onto the managed entity. The caller gets back the same instance it
     * passed in.
     */
    public RStudioEnvironmentBuild update(RStudioEnvironmentBuild rStudioEnvironmentBuild) {
        em.merge(rStudioEnvironmentBuild);
        return rStudioEnvironmentBuild;
    }

    public Optional<RStudioEnvironmentBuild> findById(Integer buildId) {
        RStudioEnvironmentBuild build = em.find(RStudioEnvironmentBuild.class, buildId);
        // em.find returns null when no row has this id, which becomes an empty Optional.
        return Optional.ofNullable(build);
    }

    public Optional<RStudioEnvironmentBuild> findMostRecentBuildInProject(Project project) {
        // Takes the first row in whatever order the named query findInProject defines. A project
        // with no builds gives an empty Optional.
        return this.findInProject(project).stream().findFirst();
    }

    public List<RStudioEnvironmentBuild> findInProject(Project project) {
        TypedQuery<RStudioEnvironmentBuild> query = em.createNamedQuery(
                "RStudioEnvironmentBuild.findInProject", RStudioEnvironmentBuild.class);
        query.setParameter("project", project);

        return query.getResultList();
    }

    public CollectionInfo<RStudioEnvironmentBuild> getAllInProject(Project project, Set<? extends FilterBy> filters,
           Set<? extends AbstractFacade.SortBy> sorts, Integer limit, Integer offset) {

        // Both strings share the base clause b.project = :project plus the JPQL fragments of the
        // chosen filters. For example, a USER filter adds b.user = :user, so both queries need
        // :project and :user bound.
        String buildQueryStr
                = buildQuery("SELECT b FROM RStudioEnvironmentBuild b ", filters, sorts, "b.project = :project ");
        String countQueryStr =
                buildQuery("SELECT COUNT(b.id) FROM RStudioEnvironmentBuild b ", filters, sorts,
                        "b.project = :project ");

        Query countQuery = em.createQuery(countQueryStr, RStudioEnvironmentBuild.class).setParameter("project",
                project);
        Query buildQuery = em.createQuery(buildQueryStr, RStudioEnvironmentBuild.class).setParameter("project",
                project);

        // Each query needs its own parameter bindings, because setParameter acts on a single
        // Query.
        setFilter(filters, countQuery);
        setFilter(filters, buildQuery);
        // Only the result query is paged, so the count reports all matches and not just the
        // current page.
        setOffsetAndLim(offset, limit, buildQuery);
        return new CollectionInfo((Long) countQuery.getSingleResult(), buildQuery.getResultList());
    }

    /**
     * A null or empty filter set binds nothing, leaving only the project parameter.
     */
    private void setFilter(Set<? extends FilterBy> filter, Query q) {
        if(filter == null || filter.isEmpty()) {
            return;
        }
        for(FilterBy aFilter : filter) {
            setFilterQuery(aFilter, q);
        }
    }

    private void setFilterQuery(FilterBy filterBy, Query q) {
        // valueOf throws IllegalArgumentException when the filter value is not exactly USER or ID.
        // The parameter name comes from getField() and must match the placeholder in the fragment,
        // for example user for :user.
        switch (Filters.valueOf(filterBy.getValue())) {

            case USER:
                q.setParameter(filterBy.getField(), userFacade.findByUsername(filterBy.getParam()));
                break;
            case ID:
                q.setParameter(filterBy.getField(), getIntValue(filterBy));
                break;
            default:
                break;
        }
    }

    /**
     * Each constant holds a name, a JPQL fragment for the WHERE clause, the named parameter that
     * fragment uses, and a default parameter string.
     */
    public enum Filters {
        USER("USER", "b.user = :user ", "user", " "),
        ID("ID", "b.id = :id ", "id", "-1");

        private final String value;
        private final String sql;
        private final String field;
        private final String defaultParam;

        Filters(String value, String sql, String field, String defaultParam) {
            this.value = value;
            this.sql = sql;
            this.field = field;
            this.defaultParam = defaultParam;
        }

        public String getDefaultParam() {
            return defaultParam;
        }

        public String getValue() {
            return value;
        }

        public String getSql() {
            return sql;
        }

        public String getField() {
            return field;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The only sort key is the build id, descending by default.
     */
    public enum Sorts {
        ID("ID", "b.id ", "DESC");

        private final String value;
        private final String sql;
        private final String defaultParam;

        private Sorts(String value, String sql, String defaultParam) {
            this.value = value;
            this.sql = sql;
            this.defaultParam = defaultParam;
        }

        public String getValue() {
            return value;
        }

        public String getSql() {
            return sql;
        }

        public String getJoin() {
            // Returns null, so sorting by id supplies no join clause.
            return null;
        }

        public String getDefaultParam() {
            return defaultParam;
        }

        @Override
        public String toString() {
            return value;
        }
    }


}
