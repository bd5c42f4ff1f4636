package io.hops.hopsworks.common.opensearch;

import io.hops.hopsworks.exceptions.OpenSearchException;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.IndicesOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Map;

/**
 * The documents the platform keeps in OpenSearch: the messages of the brewer chats, one index per
 * project, each message a document with its chat's id in {@code chatId}.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class OpenSearchController {

  /**
   * Every message document must hold this field for deleteBrewerChatMessages to match it.
   */
  private static final String CHAT_ID_FIELD = "chatId";

  @EJB
  private OpenSearchClientController openSearchClientController;

  public void addBrewerChatMessage(Map<String, Object> message, String index) throws OpenSearchException {
    openSearchClientController.indexDoc(new IndexRequest(index).source(message));
  }

  /**
   * Deletes the chat's messages; an index that does not exist yet holds none.
   */
  public void deleteBrewerChatMessages(String index, Integer chatId) throws OpenSearchException {
    DeleteByQueryRequest request = new DeleteByQueryRequest(index)
      .setQuery(QueryBuilders.termQuery(CHAT_ID_FIELD, chatId));
    // lenientExpandOpen ignores a missing index, so the delete removes nothing instead of failing
    // with not found.
    request.setIndicesOptions(IndicesOptions.lenientExpandOpen());
    openSearchClientController.deleteByQuery(request);
  }
}
