/*
 * Sends every OpenSearch request through one RestHighLevelClient that is built lazily. Each public
 * method gets the client, runs one request with default options, and turns any IOException or
 * runtime failure into an OpenSearchException through failed(), which picks the error code from
 * the HTTP status. The client is located through service discovery on first use, shared by all
 * callers of this singleton, and closed when the bean is destroyed.
 */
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
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetIndexTemplatesRequest;
import org.opensearch.client.indices.GetIndexTemplatesResponse;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.rest.RestStatus;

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

  /**
   * Volatile, so a thread that sees it non-null also sees a fully built client; it stays null
   * until the first successful getClient().
   */
  private volatile RestHighLevelClient client;

  public void indexDoc(IndexRequest request) throws OpenSearchException {
    try {
      // The index response is dropped; only failures reach the caller.
      getClient().index(request, RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("index a document in " + request.index(), e);
    }
  }

  public BulkByScrollResponse deleteByQuery(DeleteByQueryRequest request) throws OpenSearchException {
    try {
      return getClient().deleteByQuery(request, RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      // indices() gives the target names as an array, joined here with commas for the message.
      throw failed("delete by query in " + String.join(",", request.indices()), e);
    }
  }

  public SearchResponse baseSearch(SearchRequest request) throws OpenSearchException {
    try {
      return getClient().search(request, RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("search in " + String.join(",", request.indices()), e);
    }
  }

  /**
   * The legacy index template of that name; a missing template is OPENSEARCH_INDEX_NOT_FOUND.
   */
  public GetIndexTemplatesResponse templateGet(String name) throws OpenSearchException {
    try {
      return getClient().indices().getIndexTemplate(new GetIndexTemplatesRequest(name), RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("get the index template " + name, e);
    }
  }

  /**
   * Deletes the index; a missing index is OPENSEARCH_INDEX_NOT_FOUND.
   */
  public void mngIndexDelete(String index) throws OpenSearchException {
    try {
      getClient().indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("delete the index " + index, e);
    }
  }

  public boolean mngIndexExists(String index) throws OpenSearchException {
    try {
      // exists answers false for a missing index instead of failing, so only transport or server
      // errors become exceptions.
      return getClient().indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("check the index " + index, e);
    }
  }

  public void mngIndexCreate(CreateIndexRequest request) throws OpenSearchException {
    try {
      getClient().indices().create(request, RequestOptions.DEFAULT);
    } catch (IOException | RuntimeException e) {
      throw failed("create the index " + request.index(), e);
    }
  }

  private RestHighLevelClient getClient() throws OpenSearchException {
    // Bean-managed concurrency lets calls run in parallel. The lock makes only one thread build
    // the client, and the second null check stops a thread that waited on the lock from building
    // another.
    if (client == null) {
      synchronized (this) {
        if (client == null) {
          try {
            // The address is resolved only when the client is created, so a later move of the
            // service is not picked up while this client is kept.
            Service service = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
              HopsworksService.OPENSEARCH.getNameWithTag(OpenSearchTags.rest));
            // The https setting is likewise read only once, at creation.
            String scheme = settings.getBoolean(Settings.HopsworksSettingKeys.OPENSEARCH_HTTPS_ENABLED) ? "https"
              : "http";
            client = new RestHighLevelClient(RestClient.builder(new HttpHost(service.getAddress(), service.getPort(),
              scheme)));
          } catch (ServiceDiscoveryException e) {
            // On a discovery failure the field stays null, so the next call tries again.
            throw failed("find OpenSearch", e);
          }
        }
      }
    }
    return client;
  }

  /**
   * An answer with status 404 (a missing index or template) is OPENSEARCH_INDEX_NOT_FOUND, anything
   * else OPENSEARCH_QUERY_ERROR.
   */
  private OpenSearchException failed(String what, Exception e) {
    // Only OpenSearchStatusException carries a status, so connection IOExceptions and other
    // runtime errors take the OPENSEARCH_QUERY_ERROR path. Not found is given level FINE, and the
    // others WARNING.
    if (e instanceof OpenSearchStatusException && ((OpenSearchStatusException) e).status() == RestStatus.NOT_FOUND) {
      // The message reads "Could not" plus the action, for example "Could not delete the index
      // logs".
      return new OpenSearchException(RESTCodes.OpenSearchErrorCode.OPENSEARCH_INDEX_NOT_FOUND, Level.FINE,
        "Could not " + what, e.getMessage(), e);
    }
    return new OpenSearchException(RESTCodes.OpenSearchErrorCode.OPENSEARCH_QUERY_ERROR, Level.WARNING,
      "Could not " + what, e.getMessage(), e);
  }

  @PreDestroy
  public void close() {
    // There is nothing to close if no call ever built the client. A close failure is only logged,
    // so bean destruction goes on.
    if (client != null) {
      try {
        client.close();
      } catch (IOException e) {
        LOGGER.log(Level.FINE, "Could not close the OpenSearch client", e);
      }
    }
  }
}
