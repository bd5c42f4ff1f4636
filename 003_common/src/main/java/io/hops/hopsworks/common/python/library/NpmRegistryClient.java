package io.hops.hopsworks.common.python.library;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * HTTP client for npm registry requests, with a size cap on response bodies, an overall deadline per request and a
 * small in-memory cache of successful responses. Redirects are followed.
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class NpmRegistryClient {
  
  /**
   * Upper bound on the characters cached across all entries; once exceeded, the least recently used entries are
   * evicted. Only responses with status 200 are cached.
   */
  private static final long CACHE_MAX_TOTAL_CHARS = 64L * 1024 * 1024;
  
  /**
   * How long a cached response is served before it is fetched again.
   */
  private static final long CACHE_TTL_NANOS = Duration.ofMinutes(5).toNanos();
  
  /**
   * Set once in init and only read afterwards, so requests share it with no lock.
   */
  private HttpClient client;
  
  /**
   * Access-ordered, so iteration starts at the least recently used entry; guarded by synchronizing on itself.
   */
  private final Map<String, CachedBody> cache = new LinkedHashMap<>(16, 0.75f, true);
  
  /**
   * Guarded by the cache lock; it must always equal the summed body lengths that liveChars
   * computes.
   */
  private long cacheTotalChars;
  
  public static final class Response {
    public final int statusCode;
    public final String body;
    
    Response(int statusCode, String body) {
      this.statusCode = statusCode;
      this.body = body;
    }
  }
  
  /**
   * Thrown while the body is still being received, once it exceeds the allowed size.
   */
  public static final class ResponseTooLargeException extends IOException {
    ResponseTooLargeException(long maxBytes) {
      super("The response exceeds " + maxBytes + " bytes");
    }
  }
  
  @PostConstruct
  public void init() {
    this.client = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5))
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();
  }
  
  /**
   * Fetches {@code request} and returns its status code and body, serving repeats from the cache. Every status code
   * is returned as received.
   *
   * @param request   the http request
   * @param maxBytes  the largest body accepted; bigger responses are aborted before they are fully received
   * @param totalDeadline an overall deadline for the request
   * @return the status and the body
   * @throws IOException {@link ResponseTooLargeException} when the response is bigger than allowed, otherwise the
   *                     underlying io exception
   * @throws InterruptedException if the request is interrupted
   */
  public Response get(HttpRequest request, long maxBytes, Duration totalDeadline)
    throws IOException, InterruptedException {
    // The Accept header is part of the key because the same URL can answer with different bodies
    // for different Accept values.
    String cacheKey = request.uri() + "|" +
      request.headers().firstValue("Accept").orElse("");
    synchronized (cache) {
      CachedBody cached = cache.get(cacheKey);
      if (cached != null) {
        // The elapsed time is compared as a difference of nanoTime values, which stays correct
        // when the clock value wraps around.
        if (System.nanoTime() - cached.storedAtNanos < CACHE_TTL_NANOS) {
          return cached.response;
        }
        cache.remove(cacheKey);
        // Expired entries are removed and subtracted together so the running total matches the
        // contents.
        cacheTotalChars -= cached.response.body.length();
      }
    }
    // The body is collected as bytes by a subscriber that aborts once maxBytes is exceeded.
    final CompletableFuture<HttpResponse<byte[]>> future =
      client.sendAsync(request, responseInfo -> new CappedBodySubscriber(maxBytes));
    final HttpResponse<byte[]> httpResponse;
    try {
      httpResponse = future.get(totalDeadline.toMillis(), TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      // On timeout the request is cancelled so the exchange is not left running after the caller
      // has given up.
      future.cancel(true);
      throw new IOException(
        "The registry did not deliver the response within " + totalDeadline.getSeconds() + "s");
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      // A ResponseTooLargeException arrives here as the cause and is rethrown unchanged.
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      throw new IOException(cause);
    }
    final Response response = new Response(
      httpResponse.statusCode(),
      new String(httpResponse.body(), StandardCharsets.UTF_8));
    // bodies above 32 MiB characters are returned but not cached
    if (response.statusCode == 200 && response.body.length() <= 33554432L) {
      synchronized (cache) {
        // put counts as an access, so the new entry moves to the most-recent end and is evicted
        // last.
        CachedBody replaced = cache.put(cacheKey, new CachedBody(response, System.nanoTime()));
        if (replaced != null) {
          cacheTotalChars -= replaced.response.body.length();
        }
        cacheTotalChars += response.body.length();
        final Iterator<Map.Entry<String, CachedBody>> eldest = cache.entrySet().iterator();
        // Eviction goes from least recently used and stops once the total fits; the entry just
        // added is the last candidate.
        while (cacheTotalChars > CACHE_MAX_TOTAL_CHARS && eldest.hasNext()) {
          Map.Entry<String, CachedBody> entry = eldest.next();
          cacheTotalChars -= entry.getValue().response.body.length();
          eldest.remove();
        }
      }
    }
    return response;
  }
  
  /**
   * The running total of characters the cache holds.
   */
  long cachedChars() {
    synchronized (cache) {
      return cacheTotalChars;
    }
  }

  /** Sums the stored bodies rather than reading the running counter. */
  long liveChars() {
    synchronized (cache) {
      long total = 0;
      for (CachedBody body : cache.values()) {
        total += body.response.body.length();
      }
      return total;
    }
  }

  private static final class CachedBody {
    final Response response;
    final long storedAtNanos;
    
    CachedBody(Response response, long storedAtNanos) {
      this.response = response;
      this.storedAtNanos = storedAtNanos;
    }
  }

  /**
   * Collects the body up to the limit. Once the limit is exceeded the subscription is cancelled and the future
   * completes exceptionally with a {@link ResponseTooLargeException}.
   */
  private static final class CappedBodySubscriber implements HttpResponse.BodySubscriber<byte[]> {
    private final CompletableFuture<byte[]> result = new CompletableFuture<>();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final long maxBytes;
    private Flow.Subscription subscription;
    private long received;
    
    CappedBodySubscriber(long maxBytes) {
      this.maxBytes = maxBytes;
    }
    
    @Override
    public CompletionStage<byte[]> getBody() {
      return result;
    }
    
    @Override
    public void onSubscribe(Flow.Subscription s) {
      subscription = s;
      // Chunks are requested one at a time so the size can be checked before more data is pulled.
      s.request(1);
    }
    
    @Override
    public void onNext(List<ByteBuffer> items) {
      for (ByteBuffer bb : items) {
        received += bb.remaining();
        // The total is checked before the chunk is copied, so at most maxBytes bytes are ever
        // buffered.
        if (received > maxBytes) {
          subscription.cancel();
          result.completeExceptionally(new ResponseTooLargeException(maxBytes));
          // Returning without a new request stops delivery; the rest of this chunk list is
          // ignored.
          return;
        }
        byte[] chunk = new byte[bb.remaining()];
        bb.get(chunk);
        buffer.write(chunk, 0, chunk.length);
      }
      subscription.request(1);
    }
    
    @Override
    public void onError(Throwable throwable) {
      result.completeExceptionally(throwable);
    }
    
    @Override
    public void onComplete() {
      result.complete(buffer.toByteArray());
    }
  }
}
