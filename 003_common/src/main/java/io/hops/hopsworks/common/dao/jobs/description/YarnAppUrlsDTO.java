package io.hops.hopsworks.common.dao.jobs.description;

/**
 * The URLs of a YARN application, such as its TensorBoards; no YARN runs here, so none is listed.
 */
public class YarnAppUrlsDTO {
}
