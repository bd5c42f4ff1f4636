package io.hops.hopsworks.common.featurestore.query.lookback;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The lookback of one feature group. Nothing here reads one, so it carries no fields yet.
 */
@XmlRootElement
public class FeatureGroupLookbackEntry {
}
