package io.hops.hopsworks.common.opensearch;

import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.OpenSearchException;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.OpenSearchTags;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;
import org.apache.http.HttpHost;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;

import jakarta.annotation.PreDestroy;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client of the cluster's OpenSearch ({@code rest.opensearch} in service discovery, over https
 * when {@code opensearch_https_enabled}), made on first use and kept.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class OpenSearchClientController {

  private static final Logger LOGGER = Logger.getLogger(OpenSearchClientController.class.getName());

  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private Settings settings;

  private volatile RestHighLevelClient client;

  public void indexDoc(IndexRequest request) throws OpenSearchException {
    try {
      getClient().index(request, RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("index a document in " + request.index(), e);
    }
  }

  public BulkByScrollResponse deleteByQuery(DeleteByQueryRequest request) throws OpenSearchException {
    try {
      return getClient().deleteByQuery(request, RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("delete by query in " + String.join(",", request.indices()), e);
    }
  }

  private RestHighLevelClient getClient() throws OpenSearchException {
    if (client == null) {
      synchronized (this) {
        if (client == null) {
          try {
            Service service = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
              HopsworksService.OPENSEARCH.getNameWithTag(OpenSearchTags.rest));
            String scheme = settings.getBoolean(Settings.HopsworksSettingKeys.OPENSEARCH_HTTPS_ENABLED) ? "https"
              : "http";
            client = new RestHighLevelClient(RestClient.builder(new HttpHost(service.getAddress(), service.getPort(),
              scheme)));
          } catch (ServiceDiscoveryException e) {
            throw failed("find OpenSearch", e);
          }
        }
      }
    }
    return client;
  }

  private OpenSearchException failed(String what, Exception e) {
    return new OpenSearchException(RESTCodes.OpenSearchErrorCode.OPENSEARCH_QUERY_ERROR, Level.WARNING,
      "Could not " + what, e.getMessage(), e);
  }

  @PreDestroy
  public void close() {
    if (client != null) {
      try {
        client.close();
      } catch (IOException e) {
        LOGGER.log(Level.FINE, "Could not close the OpenSearch client", e);
      }
    }
  }
}
