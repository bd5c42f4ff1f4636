package io.hops.hopsworks.persistence.entity.serving;

/**
 * A serving seen as a deployment: the predictor that answers its requests, and whether it serves a
 * packaged artifact of its model.
 */
public class Deployment {

  private final Serving serving;

  public Deployment(Serving serving) {
    this.serving = serving;
  }

  /**
   * Built anew on every call from the serving's current model server and tracing config.
   */
  public Predictor getPredictor() {
    return new Predictor(serving.getModelServer(), serving.getTracingConfig());
  }

  /** Artifact version 0 stands for a predictor script deployed without a packaged model artifact. */
  public boolean hasModelArtifact() {
    // Null counts as no artifact: null or 0 gives false, and 1 gives true.
    return serving.getArtifactVersion() != null && serving.getArtifactVersion() > 0;
  }
}
