/*
 * Checks a client-supplied inference spine (a table of prediction rows with a row id, an event
 * time and key or passthrough columns) against the feature view it names and the query built from
 * that view, then attaches it to the query. resolve drives everything: it validates the request's
 * shape and limits, checks the Parquet file on HDFS when one is named, and loads the feature view
 * and its serving keys. It then binds each lookup's keys to spine columns, checks every column and
 * its type, and moves root filters into their own groups. Last, it drops or prunes lookups and
 * bounds the remaining scans by the spine's largest event time. Every query in the tree gets the
 * same InferenceSpine instance.
 */
package io.hops.hopsworks.common.featurestore.query.spine;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewController;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.featurestore.query.Feature;
import io.hops.hopsworks.common.featurestore.query.Query;
import io.hops.hopsworks.common.featurestore.query.QueryController;
import io.hops.hopsworks.common.featurestore.query.filter.Filter;
import io.hops.hopsworks.common.featurestore.query.filter.FilterController;
import io.hops.hopsworks.common.featurestore.query.filter.FilterLogic;
import io.hops.hopsworks.common.featurestore.query.join.Join;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.ServingKey;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlCondition;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlFilterLogic;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDatasetJoin;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.calcite.sql.JoinType;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.security.AccessControlException;

/**
 * Resolves an inference spine request against the feature view it anchors.
 *
 *     Every column of the spine is accounted for: it is a looked-up column,
 * a root feature, or a declared passthrough whose type is named in the request.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class InferenceSpineResolver {

  /**
   * The table name must be this prefix followed by 4 to 32 lowercase hex characters, so a value
   * like `__hopsworks_spine_ab12` passes and an uppercase suffix fails.
   */
  private static final Pattern TABLE_NAME = Pattern.compile("__hopsworks_spine_[0-9a-f]{4,32}");
  /**
   * Column names must start with a letter or underscore and then use only letters, digits and
   * underscores; validateShape rejects any other name, including null.
   */
  private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
  // The type of `__hopsworks_spine_row_id` is fixed here, not taken from the request.
  private static final String ROW_ID_TYPE = "bigint";

  // Types a passthrough column may declare.
  private static final Set<String> PASSTHROUGH_TYPES = Collections.unmodifiableSet(new TreeSet<>(
      Arrays.asList("string", "bigint", "int", "smallint", "tinyint", "float", "double", "boolean", 
          "timestamp", "date")));

  /**
   * A basename of 16 to 32 lowercase hex characters plus `.parquet`, with no directory part, so
   * the resolved path cannot leave the spine directory.
   */
  static final Pattern PARQUET_BASENAME = Pattern.compile("[0-9a-f]{16,32}\\.parquet");
  /**
   * Relative to the project root; resolvePath appends the validated basename directly after this
   * trailing slash.
   */
  public static final String SPINE_DIR = "Resources/.hopsworks_spine/";

  /**
   * The collaborators below are container-injected when the bean runs in EJB, or set through the
   * wiring constructor.
   */
  @EJB
  private FilterController filterController;
  @EJB
  private QueryController queryController;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private Settings settings;
  @EJB
  private FeaturestoreController featurestoreController;
  @EJB
  private FeatureViewFacade featureViewFacade;
  @EJB
  private FeatureViewController featureViewController;
  
  public InferenceSpineResolver() {
    
  }
  
  /**
   * Lets all eight collaborators be passed in directly, with no container injection.
   */
  public InferenceSpineResolver(FilterController filterController, QueryController queryController,
                                Settings settings, 
                                FeaturestoreController featurestoreController, FeatureViewFacade featureViewFacade, 
                                DistributedFsService dfs, HdfsUsersController hdfsUsersController,
                                FeatureViewController featureViewController) {
    this.filterController = filterController;
    this.queryController = queryController;
    this.settings = settings;
    this.featurestoreController = featurestoreController;
    this.featureViewFacade = featureViewFacade;
    this.dfs = dfs;
    this.hdfsUsersController = hdfsUsersController;
    this.featureViewController = featureViewController;
  }
  
  /**
   * Validate the spine against the feature view, bind the join keys, and
   * register the spine on the query.
   */
  public void resolve(Query root, InferenceSpineDTO dto, Project project, Users user,
      boolean requireFile) throws FeaturestoreException {
    // A request without a spine leaves the query unchanged.
    if (dto == null) {
      return;
    }
    // validateShape and the loops below iterate the joins, so a null list is replaced first.
    if (root.getJoins() == null) {
      root.setJoins(new ArrayList<>());
    }

    // Fails fast on name, size, limit and event-time problems before the file system or database
    // is touched.
    validateShape(root, dto);

    Featuregroup rootFg = root.getFeaturegroup();
    // Insertion order follows the request's columns, so errors name the first offending column; a
    // repeated name counts once.
    Set<String> spineColumns = dto.getColumns().stream().map(InferenceSpineColumnDTO::getName)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    // Primary keys are taken from all available root features, not only selected ones, because a
    // join on a root key reads it under the root's name.
    Set<String> rootPks = root.getAvailableFeatures().stream()
        .filter(Feature::isPrimary).map(Feature::getName).collect(Collectors.toSet());
    Set<String> rootSelected = root.getFeatures().stream().map(Feature::getName).collect(Collectors.toSet());

    // Null when no Parquet file is named and requireFile is false.
    String hdfsPath = resolvePath(dto, project, user, requireFile);
    FeatureView featureView = resolveFeatureView(dto, project);
    // Staleness bound in milliseconds, if the feature view declares one.
    Integer maxFeatureAgeSecs = featureView.getMaxFeatureAgeSecs();
    // The feature view's age bound in seconds becomes milliseconds; for example 3600 s is passed
    // as 3,600,000, and no bound stays null.
    InferenceSpine spine = new InferenceSpine(
        dto.getTableName(), dto.getEventTimeColumn(), dto.getColumns(), dto.getRowCount(), dto.getMaxEventTime(),
        hdfsPath, maxFeatureAgeSecs == null ? null : maxFeatureAgeSecs.intValue() * 1000L);

    // Root first, then each joined query; matched to the feature view's join
    // entries by position.
    List<Query> occurrences = new ArrayList<>();
    // Index 0 is the root and index i + 1 is join i; keysByOccurrence and the binding loop below
    // rely on this order.
    occurrences.add(root);
    for (Join join : root.getJoins()) {
      occurrences.add(join.getRightQuery());
    }
    List<List<ServingKey>> keysByOccurrence = keysByOccurrence(featureView, occurrences);

    // Columns the spine may carry as looked-up columns, with their types in
    // the feature store.
    Set<String> recognized = new HashSet<>();
    Map<String, String> serverTypes = new HashMap<>();
    // The row id is always accepted as a looked-up column and always typed bigint, whatever the
    // request says.
    recognized.add("__hopsworks_spine_row_id");
    serverTypes.put("__hopsworks_spine_row_id", ROW_ID_TYPE);
    recognized.add(dto.getEventTimeColumn());
    recognized.addAll(rootPks);
    recognized.addAll(rootSelected);
    // Types cover every available root feature so a spine column naming an unselected root feature
    // still gets its store type.
    for (Feature f : root.getAvailableFeatures()) {
      serverTypes.put(f.getName(), f.getType());
    }

    // bindLookup adds key columns to recognized and serverTypes as it goes, so all binding must
    // finish before the unknown-column check below. The root passes no join, which selects the
    // primary-key fallback.
    spine.bindKeys(root.getAs(), bindLookup(root, keysByOccurrence.get(0), rootPks, null, recognized, serverTypes));
    for (int i = 0; i < root.getJoins().size(); i++) {
      Join join = root.getJoins().get(i);
      Query child = join.getRightQuery();
      // Each joined query takes the serving keys at its position plus one, because the root holds
      // position 0.
      spine.bindKeys(child.getAs(), bindLookup(child, keysByOccurrence.get(i + 1), rootPks, join, recognized,
          serverTypes));
    }

    // Adds every joined feature under its prefixed name, e.g. prefix `b_` and feature `score`
    // gives `b_score`; a passthrough with such a name would shadow a looked-up value.
    Set<String> viewDefines = new HashSet<>(recognized);
    for (Join join : root.getJoins()) {
      for (Feature f : join.getRightQuery().getFeatures()) {
        viewDefines.add(Strings.nullToEmpty(join.getPrefix()) + f.getName());
      }
    }
    Set<String> passthrough = dto.getColumns().stream().filter(InferenceSpineColumnDTO::isPassthrough)
        .map(InferenceSpineColumnDTO::getName).collect(Collectors.toSet());

    // Each column must be a passthrough the view does not define, or a recognized column. A
    // non-passthrough column naming a joined feature is rejected because such names are not in
    // recognized.
    for (String column : spineColumns) {
      if (passthrough.contains(column)) {
        if (viewDefines.contains(column)) {
          throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_UNKNOWN_COLUMN, Level.FINE,
              "Column `" + column
                  + "` is declared as passthrough but the feature view already defines it. A column "
                  + "the view defines is looked up from the feature store; drop it from the frame.");
        }
        continue;
      }
      if (!recognized.contains(column)) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_UNKNOWN_COLUMN, Level.FINE,
            "Column `" + column + "` is not a serving key, a root feature or the event time "
                + "of this feature view. Accepted columns: " + recognized);
      }
    }

    // Types are settled in a second pass, once every column is known to be legal.
    for (String column : spineColumns) {
      if (passthrough.contains(column)) {
        String declared = spine.getColumnTypes().get(column);
        // Declared types are trimmed and lower-cased in the root locale, so ` BIGINT ` becomes
        // `bigint` before the set lookup.
        String normalized = declared == null ? null : declared.trim().toLowerCase(Locale.ROOT);
        if (normalized == null || !PASSTHROUGH_TYPES.contains(normalized)) {
          throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TYPE_MISMATCH, Level.FINE,
              "Passthrough column `" + column + "` declares type `" + declared
                  + "`, which is not one of " + PASSTHROUGH_TYPES + ".");
        }
        spine.setColumnType(column, normalized);
        continue;
      }
      // A looked-up column takes the feature's type in the store.
      String serverType = serverTypes.get(column);
      if (Strings.isNullOrEmpty(serverType)) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TYPE_MISMATCH, Level.FINE,
            "Column `" + column + "` has no type in the feature store; it cannot be read from the spine.");
      }
      spine.setColumnType(column, serverType);
    }

    // Required columns are checked after the unknown-column pass, so a misspelt column is reported
    // as unknown first.
    if (!spineColumns.contains("__hopsworks_spine_row_id")
        || !spineColumns.contains(dto.getEventTimeColumn())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TIME_SOURCE, Level.FINE,
          "The spine must carry `__hopsworks_spine_row_id` and the event time column `"
              + dto.getEventTimeColumn() + "`.");
    }
    // Beyond row id and event time, at least one key or root feature must remain; a frame of only
    // those two has nothing to join on.
    Set<String> bindable = new HashSet<>(spineColumns);
    bindable.remove("__hopsworks_spine_row_id");
    bindable.remove(dto.getEventTimeColumn());
    if (bindable.isEmpty()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NO_BINDABLE_COLUMN, Level.FINE,
          "The spine carries no serving key or root feature; nothing in the feature view can be looked up.");
    }

    // A filter confined to one feature group is applied in that group's own
    // scan instead.
    distributeRootFilter(root);
    rejectFiltersOnSpineColumns(root, spineColumns);

    // A lookup whose join keys are not all among the spine columns is dropped
    // from the spine.
    dropOrKeep(spine, root, spineColumns);
    for (Join join : root.getJoins()) {
      dropOrKeep(spine, join.getRightQuery(), spineColumns);
    }

    // The root contributes when it selects some feature other than its event time that the spine
    // does not already carry. For example, selecting only `id` and the event time, both in the
    // spine, gives false.
    boolean rootContributes = root.getFeatures().stream().anyMatch(f -> !f.getName().equals(rootFg.getEventTime())
        && !spineColumns.contains(f.getName()));
    // A kept root that adds no feature and has no filter left after distribution needs no scan of
    // its own, so it is pruned.
    if (!spine.isDropped(root.getAs()) && !rootContributes && root.getFilter() == null) {
      spine.prune(root.getAs());
    }

    // Bound every scan the spine does not skip by the spine's largest
    // prediction time.
    Date upperBound = new Date(dto.getMaxEventTime());
    if (!spine.isSkipped(root.getAs())) {
      appendUpperBound(root, upperBound);
    }
    for (Join join : root.getJoins()) {
      if (!spine.isSkipped(join.getRightQuery().getAs())) {
        appendUpperBound(join.getRightQuery(), upperBound);
      }
    }

    // Every query holds the same spine object, so a drop or prune recorded above is seen by each.
    root.setInferenceSpine(spine);
    for (Join join : root.getJoins()) {
      join.getRightQuery().setInferenceSpine(spine);
    }
  }

  /**
   * The columns a look-up's scan is keyed on.
   *
   * The feature view's declared serving keys routed to this occurrence.
   * Without declared keys the root is keyed on its primary keys and a joined
   * lookup on the join's key pairs.
   */
  private List<InferenceSpine.KeyBinding> bindLookup(Query lookup, List<ServingKey> keys, Set<String> rootPks,
                                                     Join join, Set<String> recognized,
                                                     Map<String, String> serverTypes) {
    // Declared serving keys win; the two fallbacks run only when this occurrence has none.
    List<InferenceSpine.KeyBinding> bindings = new ArrayList<>();
    for (ServingKey key : keys) {
      // A required key is read under its prefixed feature name, e.g. prefix `c_` and feature `id`
      // gives `c_id`; any other key is read under its join-on name.
      String spineColumn = Boolean.TRUE.equals(key.getRequired())
          ? Strings.nullToEmpty(key.getPrefix()) + key.getFeatureName()
          : key.getJoinOn();
      // The key feature of this occurrence, or a primary key built from the
      // serving key when the occurrence does not offer it.
      Feature featureGroupKey = lookup.getAvailableFeatures().stream()
          .filter(f -> f.getName().equals(key.getFeatureName())).findFirst()
          .orElseGet(() -> new Feature(key.getFeatureName(), lookup.getAs(), key.getType(), true, false, null, null));
      // Both the spine column and its type are recorded so the column checks in resolve accept it.
      recognized.add(spineColumn);
      // The serving key's own type is preferred over the feature's, and an already registered type
      // is never overwritten.
      serverTypes.putIfAbsent(spineColumn, key.getType() != null ? key.getType() : featureGroupKey.getType());
      bindings.add(new InferenceSpine.KeyBinding(spineColumn, featureGroupKey));
    }
    if (!bindings.isEmpty()) {
      return bindings;
    }
    // Root fallback: one binding per primary key, spine column and key named alike; a root with no
    // primary keys yields no bindings and is later dropped.
    if (join == null) {
      // Without serving keys the root is keyed on its primary keys.
      for (Feature f : lookup.getAvailableFeatures()) {
        if (f.isPrimary()) {
          recognized.add(f.getName());
          bindings.add(new InferenceSpine.KeyBinding(f.getName(), f));
        }
      }
      return bindings;
    }
    // Left and right key lists are paired by index, so the i-th left key matches the i-th right
    // key.
    for (int i = 0; i < join.getLeftOn().size(); i++) {
      Feature left = join.getLeftOn().get(i);
      Feature right = join.getRightOn().get(i);
      // A join on a root primary key reads it under the root's name; any
      // other key under the prefixed right-hand name.
      String spineColumn = rootPks.contains(left.getName()) ? left.getName()
          : Strings.nullToEmpty(join.getPrefix()) + right.getName();
      recognized.add(spineColumn);
      serverTypes.putIfAbsent(spineColumn, right.getType());
      bindings.add(new InferenceSpine.KeyBinding(spineColumn, right));
    }
    return bindings;
  }

  /**
   * The declared serving keys of each occurrence, root first. Every
   * occurrence gets none when the feature view's joins do not line up with
   * the occurrences.
   */
  private List<List<ServingKey>> keysByOccurrence(FeatureView featureView, List<Query> occurrences)
      throws FeaturestoreException {
    // Keys lacking a feature group or a join index are ignored, as they cannot be routed to an
    // occurrence.
    Map<Integer, List<ServingKey>> byJoinIndex = new HashMap<>();
    for (ServingKey key : servingKeysOf(featureView)) {
      if (key.getFeatureGroup() != null && key.getJoinIndex() != null) {
        byJoinIndex.computeIfAbsent(key.getJoinIndex(), i -> new ArrayList<>()).add(key);
      }
    }
    // The view's join entries must name the occurrences' feature groups in
    // the same order.
    List<TrainingDatasetJoin> viewJoins = featureView.getJoins() == null ? Collections.emptyList()
        : featureView.getJoins().stream()
            .filter(j -> j.getIndex() != null)
            .sorted(Comparator.comparing(TrainingDatasetJoin::getIndex))
            .collect(Collectors.toList());
    // Alignment needs the same count and matching feature group ids in order; for a root plus two
    // joins, three view joins with the same three group ids.
    boolean aligned = viewJoins.size() == occurrences.size();
    for (int i = 0; aligned && i < occurrences.size(); i++) {
      Featuregroup occurrence = occurrences.get(i).getFeaturegroup();
      Featuregroup stored = viewJoins.get(i).getFeatureGroup();
      aligned = occurrence != null && stored != null && Objects.equals(occurrence.getId(), stored.getId());
    }
    List<List<ServingKey>> perOccurrence = new ArrayList<>();
    for (int i = 0; i < occurrences.size(); i++) {
      // Unaligned views give every occurrence an empty key list, so bindLookup falls back to
      // primary or join keys everywhere.
      perOccurrence.add(aligned ? byJoinIndex.getOrDefault(viewJoins.get(i).getIndex(), Collections.emptyList())
          : Collections.emptyList());
    }
    return perOccurrence;
  }

  private List<ServingKey> servingKeysOf(FeatureView featureView) throws FeaturestoreException {
    // Stored serving keys are copied into a new list; when there are none they are computed from
    // the view by the controller.
    if (featureView.getServingKeys() != null && !featureView.getServingKeys().isEmpty()) {
      return new ArrayList<>(featureView.getServingKeys());
    }
    return featureViewController.getServingKeys(featureView);
  }
  
  private void validateShape(Query root, InferenceSpineDTO dto) throws FeaturestoreException {
    // Checks run in a fixed order (name, columns, rows, limits, max time, event times, joins) and
    // the first failure is thrown.
    if (dto.getTableName() == null || !TABLE_NAME.matcher(dto.getTableName()).matches()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_BAD_NAME, Level.FINE,
          "Spine table name must match " + TABLE_NAME.pattern());
    }
    if (dto.getColumns() == null || dto.getColumns().isEmpty()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_EMPTY, Level.FINE,
          "The spine declares no columns.");
    }
    for (InferenceSpineColumnDTO column : dto.getColumns()) {
      if (column.getName() == null || !COLUMN_NAME.matcher(column.getName()).matches()) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_BAD_NAME, Level.FINE,
            "Spine column name `" + column.getName() + "` must match " + COLUMN_NAME.pattern() + ".");
      }
    }
    // Row count must be at least 1 and at most the configured maximum; zero or negative means an
    // empty spine.
    if (dto.getRowCount() == null || dto.getRowCount() <= 0) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_EMPTY, Level.FINE,
          "The spine has no rows.");
    }
    long maxRows = settings.getLong(Settings.HopsworksSettingKeys.FEATURESTORE_ASOF_SPINE_MAX_ROWS);
    if (dto.getRowCount() > maxRows) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TOO_LARGE, Level.FINE,
          "The spine has " + dto.getRowCount() + " rows; the limit is " + maxRows + ".");
    }
    int maxColumns = settings.getInt(Settings.HopsworksSettingKeys.FEATURESTORE_ASOF_SPINE_MAX_COLUMNS);
    if (dto.getColumns().size() > maxColumns) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TOO_LARGE, Level.FINE,
          "The spine has " + dto.getColumns().size() + " columns; the limit is " + maxColumns + ".");
    }
    // A max event time is required because resolve turns it into the upper bound on every scan.
    if (dto.getMaxEventTime() == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TIME_SOURCE, Level.FINE,
          "The spine does not state its largest prediction time.");
    }

    Featuregroup rootFg = root.getFeaturegroup();
    // The root's event time is what the spine's prediction time binds to, so its absence is fatal,
    // and the spine must name that same column exactly.
    if (Strings.isNullOrEmpty(rootFg.getEventTime())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NOT_SUPPORTED, Level.FINE,
          "Root feature group `" + rootFg.getName()
              + "` has no event time; there is no column to bind the prediction time to.");
    }
    if (!rootFg.getEventTime().equals(dto.getEventTimeColumn())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TIME_SOURCE, Level.FINE,
          "The spine's event time column `" + dto.getEventTimeColumn()
              + "` is not the root feature group's `" + rootFg.getEventTime() + "`.");
    }

    // Feature views whose root is a spine group are refused here.
    if (rootFg.getOnDemandFeaturegroup() != null && rootFg.getOnDemandFeaturegroup().isSpine()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NOT_SUPPORTED, Level.FINE,
          "A feature view created with a spine group cannot be read with an inference spine; use `spine=`.");
    }

    // Each join must have an event time to order the ASOF lookup, no joins of its own, and be LEFT
    // or INNER; other join types are refused.
    for (Join join : root.getJoins()) {
      Featuregroup fg = join.getRightQuery().getFeaturegroup();
      if (Strings.isNullOrEmpty(fg.getEventTime())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NOT_SUPPORTED, Level.FINE,
            "Feature group `" + fg.getName() + "` has no event time; an ASOF lookup has nothing to order on.");
      }
      if (join.getRightQuery().getJoins() != null && !join.getRightQuery().getJoins().isEmpty()) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NOT_SUPPORTED, Level.FINE,
            "Feature group `" + fg.getName() + "` is joined through another feature group; "
                + "nested joins are not supported with an inference spine.");
      }
      if (join.getJoinType() != JoinType.LEFT && join.getJoinType() != JoinType.INNER) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NOT_SUPPORTED, Level.FINE,
            join.getJoinType() + " join on `" + fg.getName()
                + "` preserves unmatched source rows, which have no spine row to align to.");
      }
    }
  }

  private FeatureView resolveFeatureView(InferenceSpineDTO dto, Project project) throws FeaturestoreException {
    // Featurestore id, name and version are all required; an empty name counts as missing.
    if (dto.getFeatureViewFeaturestoreId() == null || Strings.isNullOrEmpty(dto.getFeatureViewName())
        || dto.getFeatureViewVersion() == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NO_FEATURE_VIEW, Level.FINE,
          "An inference spine must name the feature view it anchors, "
              + "which is where its staleness bound is read from.");
    }

    // The featurestore is resolved through the project, then the view by name, version and store,
    // and an empty result becomes an error.
    Featurestore featurestore = featurestoreController.getFeaturestoreForProjectWithId(project, true, 
        dto.getFeatureViewFeaturestoreId());
    FeatureView featureView = featureViewFacade.findByNameVersionAndFeaturestore(
          dto.getFeatureViewName(), dto.getFeatureViewVersion(), featurestore)
        .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NO_FEATURE_VIEW,
            Level.FINE, "Feature view `" + dto.getFeatureViewName() + "` version " + dto.getFeatureViewVersion()
            + " was not found in feature store " + dto.getFeatureViewFeaturestoreId() + "."));
    return featureView;
  }

  private String resolvePath(InferenceSpineDTO dto, Project project, Users user, boolean requireFile)
      throws FeaturestoreException {
    // With no basename the path is null unless the caller requires a file, e.g. a request that
    // will be read by the query service.
    if (dto.getParquetBasename() == null) {
      if (requireFile) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_BAD_NAME, Level.FINE,
            "The spine names no Parquet file, which the Hopsworks Query Service needs to read it.");
      }
      return null;
    }
    if (!PARQUET_BASENAME.matcher(dto.getParquetBasename()).matches()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_BAD_NAME, Level.FINE,
          "Spine file name must match " + PARQUET_BASENAME.pattern());
    }
    // The path is the project's root, then the spine directory, then the validated basename.
    String path = Utils.getProjectPath(project.getName()) + SPINE_DIR + dto.getParquetBasename();
    long maxBytes = settings.getLong(Settings.HopsworksSettingKeys.FEATURESTORE_ASOF_SPINE_MAX_BYTES);

    // File checks run as the caller's HDFS user, so existence and read access reflect that user's
    // permissions.
    DistributedFileSystemOps udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
    try {
      if (!udfso.exists(path)) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_FILE_UNREADABLE, Level.FINE,
            "Spine file " + path + " does not exist or is not readable.");
      }
      // The caller must be able to read the file.
      try {
        // An access failure is reported separately from a missing file so the caller sees which
        // case applies.
        udfso.checkAccess(new Path(path), FsAction.READ);
      } catch (AccessControlException e) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_FILE_UNREADABLE, Level.FINE,
            "Spine file " + path + " is not readable by the caller.", e.getMessage(), e);
      }
      // File size is checked against the configured byte limit after existence and access checks
      // pass.
      long size = udfso.getFileStatus(new Path(path)).getLen();
      if (size > maxBytes) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TOO_LARGE, Level.FINE,
            "Spine file is " + size + " bytes; the limit is " + maxBytes + ".");
      }
    } catch (IOException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_FILE_UNREADABLE, Level.FINE,
          "Spine file " + path + " could not be read: " + e.getMessage(), e.getMessage(), e);
    } finally {
      // The client is closed on every path, including when one of the exceptions above is thrown.
      dfs.closeDfsClient(udfso);
    }
    return path;
  }

  /**
   * Move a filter written on the root query onto the feature group it reads,
   * so it runs in that group's own scan. Only a filter confined to one
   * feature group is allowed.
   */
  private void distributeRootFilter(Query root) throws FeaturestoreException {
    if (root.getFilter() == null) {
      return;
    }
    // The root filter is split into top-level AND parts and cleared before re-appending, so no
    // part is applied twice.
    List<FilterLogic> conjuncts = new ArrayList<>();
    conjuncts(root.getFilter(), conjuncts);
    root.setFilter(null);
    for (FilterLogic conjunct : conjuncts) {
      List<Feature> features = new ArrayList<>();
      collectFilterFeatures(conjunct, features);
      // Features without a group are ignored; the linked set keeps first-seen order for the error
      // message.
      Set<Featuregroup> groups = features.stream().map(Feature::getFeatureGroup).filter(fg -> fg != null)
          .collect(Collectors.toCollection(LinkedHashSet::new));
      if (groups.size() > 1) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_NOT_SUPPORTED, Level.FINE,
            "A filter that references more than one feature group (" + groups.stream()
                .map(Featuregroup::getName).collect(Collectors.joining(", "))
                + ") cannot be applied with an inference spine: each feature group is looked up on its own, "
                + "so there is no single place the predicate can go. Filter each feature group separately.");
      }
      // A part with no group, or whose group is not joined, stays on the root; otherwise it is
      // ANDed onto that group's lookup.
      Query target = groups.isEmpty() ? root : lookupFor(root, groups.iterator().next());
      queryController.appendFilter(target, SqlFilterLogic.AND, conjunct);
    }
  }

  private void conjuncts(FilterLogic logic, List<FilterLogic> out) {
    // A non-AND node is kept whole, so an OR is never split: AND(a, AND(b, OR(c, d))) yields a, b
    // and OR(c, d).
    if (logic.getType() != SqlFilterLogic.AND) {
      out.add(logic);
      return;
    }
    if (logic.getLeftFilter() != null) {
      // Leaf filters are wrapped so every collected part is a FilterLogic that appendFilter can
      // take.
      out.add(new FilterLogic(logic.getLeftFilter()));
    }
    if (logic.getLeftLogic() != null) {
      conjuncts(logic.getLeftLogic(), out);
    }
    if (logic.getRightFilter() != null) {
      out.add(new FilterLogic(logic.getRightFilter()));
    }
    if (logic.getRightLogic() != null) {
      conjuncts(logic.getRightLogic(), out);
    }
  }

  private Query lookupFor(Query root, Featuregroup fg) {
    for (Join join : root.getJoins()) {
      // The first join whose group equals the target wins; with no match the root is returned.
      if (fg.equals(join.getRightQuery().getFeaturegroup())) {
        return join.getRightQuery();
      }
    }
    return root;
  }

  private void rejectFiltersOnSpineColumns(Query root, Set<String> spineColumns)
      throws FeaturestoreException {
    List<Feature> filtered = new ArrayList<>();
    // Filters are read after distribution, from the root and every joined query.
    collectFilterFeatures(root.getFilter(), filtered);
    for (Join join : root.getJoins()) {
      collectFilterFeatures(join.getRightQuery().getFilter(), filtered);
    }
    String eventTime = root.getFeaturegroup().getEventTime();
    for (Feature f : filtered) {
      // Only root-group features count; the event time is exempt, so a time filter on the root
      // stays allowed.
      if (f.getFeatureGroup() != null && f.getFeatureGroup().equals(root.getFeaturegroup())
          && spineColumns.contains(f.getName()) && !f.getName().equals(eventTime)) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_FILTER_ON_SPINE_COLUMN,
            Level.FINE, "Filter on `" + f.getName() + "` is not allowed: the spine supplies that column, "
            + "and a filter on it would remove spine rows.");
      }
    }
  }

  private void collectFilterFeatures(FilterLogic logic, List<Feature> out) {
    // Null-safe recursion over the whole filter tree, left filter and right filter before
    // sub-logics.
    if (logic == null) {
      return;
    }
    if (logic.getLeftFilter() != null) {
      out.addAll(logic.getLeftFilter().getFeatures());
    }
    if (logic.getRightFilter() != null) {
      out.addAll(logic.getRightFilter().getFeatures());
    }
    collectFilterFeatures(logic.getLeftLogic(), out);
    collectFilterFeatures(logic.getRightLogic(), out);
  }

  /**
   * Drops the lookup from the spine unless the frame carries all of its join
   * keys.
   */
  private void dropOrKeep(InferenceSpine spine, Query lookup, Set<String> spineColumns) {
    // A lookup with no bindings is dropped; so is one missing any key, e.g. keys `id` and `b_cust`
    // with a frame holding only `id`.
    List<InferenceSpine.KeyBinding> bindings = spine.keyBindingsFor(lookup.getAs());
    boolean keyed = !bindings.isEmpty()
        && bindings.stream().allMatch(b -> spineColumns.contains(b.getSpineColumn()));
    if (!keyed) {
      spine.drop(lookup.getAs());
    }
  }

  /**
   * Bounds one scan by the spine's largest prediction time, expressed against
   * the lookup's own event time.
   */
  private void appendUpperBound(Query lookup, Date upperBound) throws FeaturestoreException {
    // The bound is written against this lookup's own event time, which must be one of its
    // available features.
    String eventTime = lookup.getFeaturegroup().getEventTime();
    Feature feature = lookup.getAvailableFeatures().stream().filter(f -> f.getName().equals(eventTime)).findFirst()
        .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.EVENT_TIME_FEATURE_NOT_FOUND,
            Level.FINE, "Event time `" + eventTime + "` is not a feature of "
            + lookup.getFeaturegroup().getName()));
    // The date is converted to the event-time feature's value format; the comparison is inclusive,
    // so rows stamped exactly at the max time remain.
    String value = filterController.convertToEventTimeFeatureValue(feature, upperBound);
    queryController.appendFilter(lookup, SqlFilterLogic.AND,
        new FilterLogic(new Filter(feature, SqlCondition.LESS_THAN_OR_EQUAL, value)));
  }

}
