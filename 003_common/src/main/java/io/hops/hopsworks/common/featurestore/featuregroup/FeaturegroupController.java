package io.hops.hopsworks.common.featurestore.featuregroup;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.common.featurestore.feature.FeatureGroupFeatureDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.cached.CachedFeaturegroupDTO;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreFacade;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.exceptions.HopsSecurityException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KafkaException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.SchemaException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeature;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeaturegroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.ondemand.OnDemandFeature;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

@Stateless
public class FeaturegroupController {

  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private OnlineFeaturestoreController onlineFeaturestoreController;
  @EJB
  private OnlineFeaturestoreFacade onlineFeaturestoreFacade;

  /**
   * Name of the feature group's table in the offline and the online database: name_version, such
   * as "transactions_1".
   */
  public String getTblName(Featuregroup featuregroup) {
    return featuregroup.getName() + "_" + featuregroup.getVersion();
  }

  /**
   * @throws FeaturestoreException FEATUREGROUP_NOT_FOUND when the feature store has no feature group
   *         with this id
   */
  public Featuregroup getFeaturegroupById(Featurestore featurestore, Integer id) throws FeaturestoreException {
    return featuregroupFacade.findByIdAndFeaturestore(id, featurestore)
      .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATUREGROUP_NOT_FOUND,
        Level.FINE, "Feature group with id " + id + " was not found in feature store "
        + (featurestore == null ? null : featurestore.getId())));
  }

  /**
   * Creates a cached feature group: when online-enabled, first its table in the project's online
   * database (columns of the features' online types, else their offline types, keyed on the primary
   * features; made only when missing), then the feature group with its features. The offline
   * table is not made: the offline store's tables are written by the ingestion jobs.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public Featuregroup createFeaturegroup(Featurestore featurestore, CachedFeaturegroupDTO dto, Project project,
      Users user) throws FeaturestoreException, ServiceException, KafkaException, SchemaException, ProjectException,
      HopsSecurityException, UserException, JobException, GenericException, IOException, SQLException {
    Featuregroup featuregroup = new Featuregroup(dto.getName(), dto.getVersion(), dto.getDescription(), featurestore,
      user, dto.isOnlineEnabled(), new CachedFeaturegroup(dto.getTimeTravelFormat(),
        dto.getFeatures().stream().map(feature -> new CachedFeature(feature.getName(), feature.getType(),
          feature.getOnlineType(), feature.isPrimary())).toList()));
    if (dto.isOnlineEnabled()) {
      StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
        .append(onlineTable(project, featuregroup)).append(" (");
      for (FeatureGroupFeatureDTO feature : dto.getFeatures()) {
        ddl.append(quoteIdentifier(feature.getName())).append(" ")
          .append(columnType(feature))
          .append(feature.isPrimary() ? " NOT NULL, " : " NULL, ");
      }
      ddl.append("PRIMARY KEY (").append(dto.getFeatures().stream().filter(FeatureGroupFeatureDTO::isPrimary)
        .map(feature -> quoteIdentifier(feature.getName())).collect(Collectors.joining(", "))).append("))");
      try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featurestore,
          HopsworksService.MYSQL); Statement statement = connection.createStatement()) {
        statement.execute(ddl.toString());
      }
    }
    featuregroupFacade.save(featuregroup);
    return featuregroup;
  }

  /**
   * Creates the feature group a DTO of a cached feature group describes, as above.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public Featuregroup createFeaturegroup(Featurestore featurestore, FeaturegroupDTO dto, Project project,
      Users user) throws FeaturestoreException, ServiceException, KafkaException, SchemaException, ProjectException,
      HopsSecurityException, UserException, JobException, GenericException, IOException, SQLException {
    return createFeaturegroup(featurestore, (CachedFeaturegroupDTO) dto, project, user);
  }

  /**
   * The feature group as a DTO from which createFeaturegroup makes it again: name, version,
   * description, online flag, time-travel format and features with their types and primary flags.
   */
  public FeaturegroupDTO convertFeaturegrouptoDTO(Featuregroup featuregroup, Project project, Users user) {
    CachedFeaturegroupDTO dto = new CachedFeaturegroupDTO();
    dto.setId(featuregroup.getId());
    dto.setFeaturestoreId(featuregroup.getFeaturestore().getId());
    dto.setName(featuregroup.getName());
    dto.setVersion(featuregroup.getVersion());
    dto.setDescription(featuregroup.getDescription());
    dto.setOnlineEnabled(featuregroup.isOnlineEnabled());
    if (featuregroup.getCachedFeaturegroup() != null) {
      dto.setTimeTravelFormat(featuregroup.getCachedFeaturegroup().getTimeTravelFormat());
    }
    dto.setFeatures(getFeatures(featuregroup));
    return dto;
  }

  /**
   * Removes the feature group and, when online-enabled, its online table. Its caller passes four
   * flags for parts of a feature group (topics,
   * statistics, offline data) that this feature store does not keep.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void deleteFeaturegroup(Featuregroup featuregroup, Project project, Users user, boolean... flags) {
    if (featuregroup.isOnlineEnabled()) {
      String ddl = "DROP TABLE IF EXISTS " + onlineTable(project, featuregroup);
      try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featuregroup.getFeaturestore(),
          HopsworksService.MYSQL); Statement statement = connection.createStatement()) {
        statement.execute(ddl);
      } catch (Exception e) {
        throw new IllegalStateException("Could not drop the online table of feature group "
          + getTblName(featuregroup), e);
      }
    }
    featuregroupFacade.remove(featuregroup);
  }

  /** The feature group's table in the project's online database, quoted for SQL. */
  private String onlineTable(Project project, Featuregroup featuregroup) {
    return quoteIdentifier(onlineFeaturestoreController.getOnlineFeaturestoreDbName(project)) + "."
      + quoteIdentifier(getTblName(featuregroup));
  }

  private static String quoteIdentifier(String name) {
    return "`" + name.replace("`", "``") + "`";
  }

  private static String columnType(FeatureGroupFeatureDTO feature) {
    String type = feature.getOnlineType() != null ? feature.getOnlineType() : feature.getType();
    if (type == null || !type.matches("[A-Za-z0-9_(), ]+")) {
      throw new IllegalArgumentException("Unsupported column type: " + type);
    }
    return type;
  }

  public AbstractFacade.CollectionInfo<Featuregroup> findByFeatureStore(Featurestore featurestore,
                                                                       QueryParam queryParam) {
    return featuregroupFacade.findByFeatureStore(featurestore, queryParam);
  }

  /**
   * The features stored for the feature group, by its type: those of its cached, stream or
   * on-demand part; none when that part is missing.
   */
  public List<FeatureGroupFeatureDTO> getFeatures(Featuregroup featuregroup) {
    if (featuregroup.getFeaturegroupType() == null) {
      return List.of();
    }
    switch (featuregroup.getFeaturegroupType()) {
      case CACHED_FEATURE_GROUP:
        return featuregroup.getCachedFeaturegroup() == null ? List.of()
          : cachedFeatures(featuregroup.getCachedFeaturegroup().getCachedFeatures());
      case STREAM_FEATURE_GROUP:
        return featuregroup.getStreamFeatureGroup() == null ? List.of()
          : cachedFeatures(featuregroup.getStreamFeatureGroup().getCachedFeatures());
      case ON_DEMAND_FEATURE_GROUP:
        return featuregroup.getOnDemandFeaturegroup() == null ? List.of()
          : featuregroup.getOnDemandFeaturegroup().getFeatures().stream()
            .map(OnDemandFeature::getName).map(FeatureGroupFeatureDTO::new).toList();
      default:
        return List.of();
    }
  }

  private List<FeatureGroupFeatureDTO> cachedFeatures(Collection<CachedFeature> features) {
    return features.stream().map(feature -> {
      FeatureGroupFeatureDTO dto = new FeatureGroupFeatureDTO(feature.getName(), feature.getType());
      dto.setOnlineType(feature.getOnlineType());
      dto.setPrimary(feature.isPrimary());
      return dto;
    }).toList();
  }
}
