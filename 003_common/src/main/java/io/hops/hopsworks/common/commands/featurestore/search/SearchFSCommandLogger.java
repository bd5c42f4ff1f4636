/*
 * Each public overload builds an artifact's document name and finds its project, then hands both
 * to one of two private builders. Reindex commands are tied to a run, while tag updates carry no
 * run. Both builders set the status, the operation and the single artifact link through a
 * callback, then persist the command within the current container transaction without flushing it.
 * Callers pass stored entities, since the id is concatenated into the name: feature group 42 gives
 * "fg42".
 */
package io.hops.hopsworks.common.commands.featurestore.search;

import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommand;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommandOp;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommandRun;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.function.Consumer;

/**
 * Logs commands in the search command queue, each a NEW command about one artifact, whose document
 * is named by a kind prefix and the artifact's id: "fg", "fv", "td", "job", "mv" (model version)
 * and "dep" (serving).
 */
@Stateless
public class SearchFSCommandLogger {

  /**
   * A container-managed entity manager, so commands are written when the surrounding transaction
   * commits.
   */
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public void reindex(Featuregroup featureGroup, SearchFSCommandRun run) {
    // Feature groups, feature views and training datasets reach their project through their
    // feature store; jobs and servings hold it directly.
    reindex("fg" + featureGroup.getId(), featureGroup.getFeaturestore().getProject(), run,
      command -> command.setFeatureGroup(featureGroup));
  }

  public void reindex(FeatureView featureView, SearchFSCommandRun run) {
    reindex("fv" + featureView.getId(), featureView.getFeaturestore().getProject(), run,
      command -> command.setFeatureView(featureView));
  }

  public void reindex(TrainingDataset trainingDataset, SearchFSCommandRun run) {
    reindex("td" + trainingDataset.getId(), trainingDataset.getFeaturestore().getProject(), run,
      command -> command.setTrainingDataset(trainingDataset));
  }

  public void reindex(Jobs job, SearchFSCommandRun run) {
    reindex("job" + job.getId(), job.getProject(), run, command -> command.setJob(job));
  }

  /**
   * The model version's command names the project of the model that holds the version.
   */
  public void reindex(ModelVersion modelVersion, SearchFSCommandRun run) {
    reindex("mv" + modelVersion.getId(), modelVersion.getModel().getProject(), run,
      command -> command.setModelVersion(modelVersion));
  }

  public void reindex(Serving serving, SearchFSCommandRun run) {
    reindex("dep" + serving.getId(), serving.getProject(), run, command -> command.setServing(serving));
  }

  /**
   * Shared by every reindex overload: it fills the fields common to all commands, then lets the
   * callback set the one artifact link that the overload knows.
   */
  private void reindex(String hopsworksId, Project project, SearchFSCommandRun run,
                       Consumer<SearchFSCommand> setArtifact) {
    SearchFSCommand command = new SearchFSCommand();
    command.setHopsworksId(hopsworksId);
    command.setProject(project);
    command.setStatus(CommandStatus.NEW);
    command.setOp(SearchFSCommandOp.REINDEX);
    setArtifact.accept(command);
    // getReference gives a managed proxy for the run by its id without loading it, so the run the
    // caller holds can be linked even when it is detached; only its id is read.
    command.setRun(em.getReference(SearchFSCommandRun.class, run.getId()));
    // persist only schedules the insert; it reaches the database at flush or commit, so a failure
    // to store the command may surface then rather than here.
    em.persist(command);
  }
  /**
   * The tag overloads build the same document names as the reindex ones, so both kinds of command
   * about one artifact share its name, such as "job7".
   */
  public void updateTags(Featuregroup featureGroup) {
    updateTags("fg" + featureGroup.getId(), featureGroup.getFeaturestore().getProject(),
      command -> command.setFeatureGroup(featureGroup));
  }

  public void updateTags(FeatureView featureView) {
    updateTags("fv" + featureView.getId(), featureView.getFeaturestore().getProject(),
      command -> command.setFeatureView(featureView));
  }

  public void updateTags(TrainingDataset trainingDataset) {
    updateTags("td" + trainingDataset.getId(), trainingDataset.getFeaturestore().getProject(),
      command -> command.setTrainingDataset(trainingDataset));
  }

  public void updateTags(Jobs job) {
    updateTags("job" + job.getId(), job.getProject(), command -> command.setJob(job));
  }

  public void updateTags(ModelVersion modelVersion) {
    updateTags("mv" + modelVersion.getId(), modelVersion.getModel().getProject(),
      command -> command.setModelVersion(modelVersion));
  }

  public void updateTags(Serving serving) {
    updateTags("dep" + serving.getId(), serving.getProject(), command -> command.setServing(serving));
  }

  /**
   * An UPDATE_TAGS command, logged by a tag change rather than by a reindex run.
   */
  private void updateTags(String hopsworksId, Project project, Consumer<SearchFSCommand> setArtifact) {
    SearchFSCommand command = new SearchFSCommand();
    command.setHopsworksId(hopsworksId);
    command.setProject(project);
    command.setStatus(CommandStatus.NEW);
    command.setOp(SearchFSCommandOp.UPDATE_TAGS);
    setArtifact.accept(command);
    // No run is set on this path, unlike the reindex builder.
    em.persist(command);
  }
}
