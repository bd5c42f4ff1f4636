/*
 * Keeps Hopsworks execution records in step with the Spark operator's SparkApplication resources
 * on Kubernetes. An EJB interval timer runs on the primary node only, and on each tick it restarts
 * a shared informer and a draining task on a managed executor if either is not running. The
 * informer's onUpdate stores the newest update per execution label in a concurrent map. The
 * drainer maps each resource state to a JobState and updates the execution, and it starts log
 * aggregation when the state becomes final. Once aggregation finishes, it deletes the resource.
 * The event map and the aggregation futures are the state shared between these threads.
 */
package io.hops.hopsworks.jobs.spark;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.informers.ResourceEventHandler;
import io.fabric8.kubernetes.client.informers.SharedIndexInformer;
import io.fabric8.kubernetes.client.informers.SharedInformerFactory;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.jobs.JobsMonitor;
import io.hops.hopsworks.common.jobs.execution.ExecutionUpdateController;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;
import io.hops.hopsworks.jobs.spark.util.KubeSparkExecutionFinalizer;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.concurrent.ManagedExecutorService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeSparkJobsMonitor implements JobsMonitor {

  private static final Logger LOGGER = Logger.getLogger(KubeSparkJobsMonitor.class.getName());
  /**
   * Resync period in milliseconds (5 s) given to the informer, so cached resources are
   * re-delivered to onUpdate at that interval.
   */
  private static final long RSYNC_PERIOD = 5 * 1000L;

  @EJB
  private KubeSparkClientService kubeSparkClientService;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ExecutionUpdateController executionUpdateController;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private KubeSparkExecutionFinalizer kubeSparkExecutionFinalizer;
  @EJB
  private Settings settings;

  private ManagedExecutorService executorService;

  @Resource
  private TimerService timerService;
  private Timer timer;

  /**
   * Newest update per execution id label; a later update for the same execution replaces an
   * unhandled earlier one, so only the latest state is processed.
   */
  private final ConcurrentHashMap<String, SparkJobUpdateEvent> applicationUpdateEventMap =
    new ConcurrentHashMap<>();
  /**
   * Log-aggregation futures keyed by application id; an entry blocks a second aggregation for the
   * same app and marks the resource for deletion once done.
   */
  private final Map<String, Future<Execution>> aggregateLogsFutures = new HashMap<>();

  /**
   * Handle to the task that builds and starts the informer, cancelled before it is replaced.
   */
  private Future informerFuture = null;
  private Future processJobUpdateEventsFuture = null;
  private SharedInformerFactory sharedInformerFactory = null;

  @PostConstruct
  public void init() {
    // Two minutes; with initial delay 0 the first tick fires at once, and the false flag makes the
    // timer non-persistent.
    long intervalDuration = 2 * 60 * 1000L;
    timer = timerService.createIntervalTimer(0, intervalDuration,
      new TimerConfig("Kube Jobs Monitor", false));
    try {
      // The informer setup and the drainer run on this managed executor rather than on the timer
      // thread.
      executorService = InitialContext.doLookup("concurrent/condaExecutorService");
    } catch (NamingException e) {
      LOGGER.log(Level.SEVERE, "Error looking up for the condaExecutorService", e);
    }

    try {
      // A failure is only logged; each timer tick retries creating the factory while it is still
      // null.
      sharedInformerFactory = kubeSparkClientService.handleClientOp(c -> c.informers());
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error creating shared informer factory", e);
    }
  }

  @PreDestroy
  public void destroy() {
    if (timer != null) {
      timer.cancel();
    }

    if (informerFuture != null) {
      // Cancelling with interrupt ends the drainer, whose sleep throws InterruptedException and
      // returns.
      informerFuture.cancel(true);
    }

    if (processJobUpdateEventsFuture != null) {
      processJobUpdateEventsFuture.cancel(true);
    }
  }

  @Timeout
  public void monitorKubeSparkJobs(Timer timer) {
    // Only the primary cluster node runs the informer and drainer, so each update is applied once
    // in the cluster.
    if (!payaraClusterManager.amIThePrimary()) {
      LOGGER.log(Level.FINE, "Will not run KubeSparkJobsMonitor timer");
      return;
    }

    try {
      if (sharedInformerFactory == null) {
        sharedInformerFactory = kubeSparkClientService.handleClientOp(c -> c.informers());
      }
      SharedIndexInformer<SparkJobResource> sparkJobInformer =
        sharedInformerFactory.getExistingSharedIndexInformer(SparkJobResource.class);

      if (sparkJobInformer != null && sparkJobInformer.isRunning()) {
        LOGGER.log(Level.FINE, "KubeSparkJobsMonitor informer is running!");
      } else {
        if (informerFuture != null) {
          informerFuture.cancel(true);
        }
        LOGGER.log(Level.FINE, "KubeSparkJobsMonitor informer is not running, restarting it ...");
        informerFuture = executorService.submit(this::createInformer);
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error with spark job informer", e);
    }

    // The drainer is resubmitted only if none exists or the previous one ended, for example after
    // an interruption.
    if (processJobUpdateEventsFuture == null || processJobUpdateEventsFuture.isDone()) {
      processJobUpdateEventsFuture = executorService.submit(this::processJobUpdateEvents);
    }
  }

  /**
   * Runs until its thread is interrupted. It drains the update map about every 100 ms and handles
   * each execution's latest event.
   */
  private void processJobUpdateEvents() {
    int timeoutMillis = 100;

    while (true) {
      // Iteration over a ConcurrentHashMap is weakly consistent, so onUpdate can keep inserting
      // while this loop runs.
      Iterator<Map.Entry<String, SparkJobUpdateEvent>> iter =
        applicationUpdateEventMap.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<String, SparkJobUpdateEvent> entry = iter.next();
        SparkJobUpdateEvent event = entry.getValue();
        try {
          if (event != null) {
            updateJobState(event.getNewCRDState());
            // The resource's metadata name serves as the app id for looking up its aggregation
            // future.
            String appId = event.getNewCRDState().getMetadata().getName();
            if (aggregateLogsFutures.containsKey(appId)) {
              Future<Execution> futureResult = aggregateLogsFutures.get(appId);
              if (futureResult.isDone()) {
                // After aggregation is done, the resource is deleted if the removal setting is on,
                // or else only if the execution did not end FAILED; get() does not block because
                // isDone is true.
                if (settings.getBoolean(Settings.HopsworksSettingKeys.REMOVE_SPARK_JOB_WHEN_COMPLETED)
                  || futureResult.get().getState() != JobState.FAILED) {

                  Optional<Project> project = getSparkJobProject(event.getNewCRDState());
                  if (project.isPresent()) {
                    kubeSparkClientService.delete(project.get(), appId);
                  }
                }

                // The future is dropped even when deletion was skipped, so a finished aggregation
                // is handled only once.
                aggregateLogsFutures.remove(appId);
              }
            }
          }
        } catch (Throwable e) {
          LOGGER.log(Level.WARNING, "Failed to retrieve and process event", e);
        }

        // The entry is removed whether handling succeeded or threw, so a failed event waits for
        // the informer's next update.
        iter.remove();
      }

      try {
        Thread.sleep(timeoutMillis);
      } catch (InterruptedException e) {
        LOGGER.log(Level.SEVERE, "Interrupted while sleeping in monitor", e);
        // The interrupt flag is restored before returning, so the cancelled future completes.
        Thread.currentThread().interrupt();
        return;
      }
    }

  }

  private Optional<Project> getSparkJobProject(SparkJobResource sparkJobResource) {
    // Integer.valueOf throws NumberFormatException for a missing or non-numeric project-id label.
    String projectId = sparkJobResource.getMetadata().getLabels().get("project-id");
    Optional<Project> project = projectFacade.findById(Integer.valueOf(projectId));

    return project;
  }

  private void createInformer() {
    LOGGER.log(Level.FINE, "Creating informer ...");
    // SparkApplication of sparkoperator.k8s.io/v1beta2 is registered with the client serializer,
    // so it deserializes into SparkJobResource before the informer is built.
    kubeSparkClientService.handleClientOp(c -> c.getKubernetesSerialization()).registerKubernetesResource(
      String.format("%s/%s", "sparkoperator.k8s.io", "v1beta2"), "SparkApplication",
      SparkJobResource.class);

    try {
      SharedIndexInformer<SparkJobResource> sparkJobInformer =
        sharedInformerFactory.sharedIndexInformerFor(SparkJobResource.class, RSYNC_PERIOD);

      sparkJobInformer.addEventHandler(new ResourceEventHandler<SparkJobResource>() {
        @Override
        public void onAdd(SparkJobResource jobResource) {
          LOGGER.log(Level.FINE, "Job: " + jobResource.getMetadata().getName() + " created  in namespace" + jobResource.getMetadata().getNamespace());
        }

        @Override
        public void onUpdate(SparkJobResource prevCRDState, SparkJobResource newCRDState) {
          LOGGER.log(Level.FINE, "Spark job with applicationId: " + newCRDState.getStatus().getSparkApplicationId()
            + ", updated to " + newCRDState.getStatus().getApplicationState().getState());

          int timeoutMillis = 100;
          try {
            if (!payaraClusterManager.amIThePrimary()) {
              LOGGER.log(Level.FINE, "Will not put spark job application update event because I am not the primary");
              return;
            }

            // Keyed by the execution label, so the map holds one pending event per execution.
            applicationUpdateEventMap.put(newCRDState.getMetadata().getLabels().get("execution"),
              new SparkJobUpdateEvent(prevCRDState, newCRDState));
          } catch (Throwable e) {
            // Failures whose message contains the undeployed-container text are not logged; all
            // other failures are logged as warnings.
            if (e.getMessage() == null
              || !e.getMessage().contains("Attempt to invoke when container is in Undeployed")) {
              LOGGER.log(Level.WARNING, "Failed to put application update event", e);
            }
          }
        }

        @Override
        public void onDelete(SparkJobResource jobResource, boolean deletedFinalStateUnknown) {
          LOGGER.log(Level.INFO, "Job: " + jobResource.getMetadata().getName() + " deleted  in namespace" +
                  jobResource.getMetadata().getNamespace());
        }
      });

      // Logs if the informer stops with an error; the next timer tick finds it not running and
      // recreates it.
      sparkJobInformer.stopped().whenComplete((v, t) -> {
        if (t != null) {
          LOGGER.log(Level.INFO, "Exception occurred, caught: {}", t);
        }
      });

      LOGGER.log(Level.FINE, "Created informer ...");
      LOGGER.log(Level.FINE, "Starting all registered informers");
      // Starts every informer registered on the shared factory, including the one just added.
      sharedInformerFactory.startAllRegisteredInformers();
    } catch (KubernetesClientException e) {
      LOGGER.log(Level.WARNING, "Error in kube spark job monitor", e);
    }
  }

  private void updateJobState(SparkJobResource newCRDState) {
    // Null while the resource has no status or application state yet.
    JobState newState = getState(newCRDState);

    String executionId = newCRDState.getMetadata().getLabels().get("execution");
    String projectId = newCRDState.getMetadata().getLabels().get("project-id");

    // Without an execution label the event cannot be matched to a row, so it is skipped.
    if (Strings.isNullOrEmpty(newCRDState.getMetadata().getLabels().get("execution"))) {
      LOGGER.log(Level.WARNING, "Did not get execution id for spark application");
      return;
    }

    Optional<Execution> optional =
      executionFacade.findById(Integer.parseInt(executionId));

    // The execution row is gone: any aggregation for this app is cancelled, and resources labelled
    // with this execution and project are deleted.
    if (!optional.isPresent()) {
      LOGGER.log(Level.WARNING, "Could not find the execution with id: " + executionId);
      String appId = newCRDState.getMetadata().getName();
      if (aggregateLogsFutures.containsKey(appId)) {
        aggregateLogsFutures.get(appId).cancel(true);
        aggregateLogsFutures.remove(appId);
      }
      removeCRDForDeletedExecutionOrJobs(executionId, projectId);
      return;
    }

    Execution execution = optional.get();
    if (newState == null) {
      if (execution.getJob() != null) {
        LOGGER.log(Level.WARNING, "New state is null for execution: " + execution.getJob().getName() +
                ", execution id: " + executionId);
      } else {
        LOGGER.log(Level.WARNING, "New state is null for execution id: " + executionId);
      }
      return;
    }

    // An execution whose job was deleted is marked KILLED, which updateFinalStatus maps to
    // SUCCEEDED, and its resources are removed.
    if((execution.getJob() == null)) {
      LOGGER.log(Level.WARNING,
              "Job for execution " + executionId + " has been deleted ");
      updateFinalStatus(execution, JobState.KILLED);
      if (aggregateLogsFutures.containsKey(execution.getAppId())) {
        aggregateLogsFutures.get(execution.getAppId()).cancel(true);
        aggregateLogsFutures.remove(execution.getAppId());
      }
      removeCRDForDeletedExecutionOrJobs(executionId, projectId);
      return;
    }

    String sparkApplicationId = getApplicationId(newCRDState);
    // The internal Spark app id is stored only once, the first time the resource reports one.
    if (!Strings.isNullOrEmpty(sparkApplicationId) && Strings.isNullOrEmpty(execution.getSparkAppIdInternal())) {
      execution = executionUpdateController.updateSparkAppIdInternal(sparkApplicationId, execution);
    }

    checkAndSendAlert(execution);

    // While aggregation for this app is tracked, an AGGREGATING_LOGS execution needs nothing until
    // the drainer sees the future done.
    if (execution.getState() == JobState.AGGREGATING_LOGS && aggregateLogsFutures.containsKey(execution.getAppId())) {
      LOGGER.log(Level.FINE, "Execution is already in AGGREGATING_LOGS state");
      return;
    } else if (execution.getState() == JobState.AGGREGATING_LOGS
      && !aggregateLogsFutures.containsKey(execution.getAppId())) {
      //A killed execution keeps KILLED as its final state
      JobState finalState = (execution.getFinalStatus() == JobFinalStatus.KILLED) ? JobState.KILLED : newState;
      // AGGREGATING_LOGS with no tracked future starts aggregation, keeping KILLED as the final
      // state if the final status already says so.
      Optional<Project> project = getSparkJobProject(newCRDState);
      Future<Execution> futureResult =
        kubeSparkExecutionFinalizer.aggregateAndWriteLogsToHopsFs(project.get(), execution, finalState);
      aggregateLogsFutures.put(execution.getAppId(), futureResult);
      return;
    } else if (execution.getState() != newState && !execution.getState().isFinalState()
      && execution.getFinalStatus() == JobFinalStatus.UNDEFINED) {
      // This runs only on a real change away from a non-final state with UNDEFINED final status;
      // e.g. RUNNING to FINISHED sets SUCCEEDED and starts aggregation, while RUNNING to another
      // non-final state just updates the state.
      if (newState.isFinalState()) {
        updateFinalStatus(execution, newState);

        // This guard prevents a second aggregation when a repeated update reports the same final
        // state.
        if (!aggregateLogsFutures.containsKey(execution.getAppId())) {
          Optional<Project> project = getSparkJobProject(newCRDState);
          Future<Execution> futureResult =
            kubeSparkExecutionFinalizer.aggregateAndWriteLogsToHopsFs(project.get(), execution, newState);
          aggregateLogsFutures.put(execution.getAppId(), futureResult);
        }
      } else {
        updateState(newState, execution);
      }
      return;
    }
  }

  @Override
  public void updateFinalStatus(Execution execution, JobState state) {
    JobFinalStatus finalStatus;
    // FAILED and SUBMISSION_FAILED map to FAILED; every other state, KILLED included, maps to
    // SUCCEEDED.
    switch (state) {
      case FAILED:
      case SUBMISSION_FAILED:
        finalStatus = JobFinalStatus.FAILED;
        break;
      default:
        finalStatus = JobFinalStatus.SUCCEEDED;
    }

    executionUpdateController.updateFinalStatusAndSendAlert(finalStatus, execution);
  }

  @Override
  public Execution updateProgress(float progress, Execution execution) {
    return executionUpdateController.updateProgress(progress, execution);
  }

  @Override
  public Execution updateState(JobState newState, Execution execution) {
    return executionUpdateController.updateState(newState, execution);
  }

  private JobState getState(SparkJobResource app) {
    if (app.getStatus() == null || app.getStatus().getApplicationState() == null) {
      return null;
    }

    // The operator's COMPLETED becomes FINISHED and SUBMISSION_FAILED becomes FAILED; other parsed
    // states pass through unchanged.
    JobState jobState = JobState.fromString(app.getStatus().getApplicationState().getState());
    if (jobState == JobState.COMPLETED) {
      return JobState.FINISHED;
    } else if (jobState == JobState.SUBMISSION_FAILED) {
      return JobState.FAILED;
    }
    return jobState;
  }

  private String getApplicationId(SparkJobResource app) {
    // Same guard as getState: no application id is read until the status has an application state.
    if (app.getStatus() == null || app.getStatus().getApplicationState() == null) {
      return null;
    }

    return app.getStatus().getSparkApplicationId();
  }

  @Override
  public void checkAndSendAlert(Execution execution) {
    executionUpdateController.checkAndSendAlert(execution);
  }

  private void removeCRDForDeletedExecutionOrJobs(String executionId, String projectId) {
    // Double-brace initialisation builds an anonymous HashMap subclass holding the two labels.
    Map<String, String> labels = new HashMap<>(){{
      put("execution", executionId);
      put("project-id", projectId);
    }};

    // Deletes the Spark resources matching both the execution and the project-id labels.
    kubeSparkClientService.delete(labels);
  }

}
