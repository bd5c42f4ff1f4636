/*
 * A stateless bean that must be called outside any transaction and returns a copy that stays
 * usable after the source response is closed.
 */
package io.hops.hopsworks.common.trino.client;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

// Copies a client response (status, headers and buffered body) into a standalone response
// and closes the original one.
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ProxyResponse {

  public ProxyResponse() {}

  public Response wrapResponse(Response clientResponse) {
    // The try block closes the client response when the method returns, so the body is read into a
    // byte array before the copy is built.
    try (Response response = clientResponse) {
      final int status = clientResponse.getStatus();
      // With no entity, body stays null and the copy carries no entity.
      final byte[] body = clientResponse.hasEntity()
          ? clientResponse.readEntity(byte[].class)
          : null;
      Response.ResponseBuilder builder = Response.status(status);

      // Each value of a multi-valued header is added on its own, so all values are kept.
      for (Map.Entry<String, List<Object>> entry: clientResponse.getHeaders().entrySet()) {
        final String headerName = entry.getKey();
        for (Object value: entry.getValue()) {
          builder.header(headerName, value);
        }
      }

      if (body != null) {
        builder.entity(body);
      }
      return builder.build();
    }
  }
}
