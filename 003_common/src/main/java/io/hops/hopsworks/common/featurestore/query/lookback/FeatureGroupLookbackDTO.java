package io.hops.hopsworks.common.featurestore.query.lookback;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A lookback: how far back a read goes. Nothing here reads one, so it carries no fields yet.
 */
@XmlRootElement
public class FeatureGroupLookbackDTO {
}
