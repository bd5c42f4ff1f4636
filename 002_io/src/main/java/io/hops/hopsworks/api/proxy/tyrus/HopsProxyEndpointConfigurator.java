/*
 * Decides during a WebSocket handshake whether a proxied connection to a Jupyter, terminal or
 * Python app backend may go ahead, and works out where and how to forward it. modifyHandshake
 * checks the caller's cookies and builds a HandshakeState. That state is either an accept state
 * (upstream URI, remaining path, rewritten headers, user) or a reject state carrying a close code.
 * The state travels through a thread-local to getEndpointInstance, which attaches it to the new
 * HopsWsBridgeBase endpoint. The two calls must therefore run on the same thread, or the endpoint
 * receives a "Handshake state missing" reject. The CDI collaborators are looked up once per
 * configurator instance and cached in volatile fields.
 */
package io.hops.hopsworks.api.proxy.tyrus;

import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.common.apps.PythonAppServiceName;
import io.hops.hopsworks.common.proxy.tyrus.ProxyAuthController;
import io.hops.hopsworks.common.proxy.tyrus.UpstreamResolver;
import io.hops.hopsworks.exceptions.ProxyException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.websocket.CloseReason;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HopsProxyEndpointConfigurator extends ServerEndpointConfig.Configurator {

    /**
     * Carries the state from modifyHandshake to getEndpointInstance. It is removed on read so a
     * pooled thread never hands a stale state to a later handshake.
     */
    private static final ThreadLocal<HandshakeState> PENDING_STATE = new ThreadLocal<>();
    private static final Logger LOGGER = Logger.getLogger(HopsProxyEndpointConfigurator.class.getName());
    private static final String PROXY_COOKIE = "proxy_session";
    /**
     * Token cookie for public Python apps; it is read only for PYTHONAPP but removed from the
     * forwarded headers on every accept path.
     */
    private static final String PUBLIC_COOKIE = "hopsworks_public_app";
    private static final String X_FORWARDED_PREFIX_HEADER = "X-Forwarded-Prefix";
    /**
     * Header carrying the terminal session secret upstream; it is added only when the session has
     * a non-empty secret.
     */
    private static final String TERMINAL_SECRET_HEADER = "x-terminal-secret";

    /**
     * The kind selects the URL pattern, the authorization path and which CDI beans resolveDeps
     * must fetch.
     */
    public enum Kind { JUPYTER, TERMINAL, PYTHONAPP }

    private final Kind kind;

    // Resolved lazily from CDI on the first handshake.
    private volatile JWTHelper jwtHelper;
    private volatile UpstreamResolver upstreamResolver;
    /**
     * Resolved only for TERMINAL and PYTHONAPP; it stays null for JUPYTER, which never calls it.
     */
    private volatile ProxyAuthController proxyAuthController;

    public HopsProxyEndpointConfigurator(Kind kind) {
      this.kind = kind;
    }

    /**
     * The greedy prefix makes the last "/terminal/<digits>" segment win. For example,
     * "/api/terminal/42/ws" gives session "42" and tail "/ws".
     */
    private static final Pattern TERMINAL_PATTERN =
            Pattern.compile(".*/terminal/([0-9]+)(/.*)?");
    /**
     * Group 1 is the project, group 2 is the job and group 3 is the optional tail. For example,
     * "/x/pythonapp/demo/app1/static/a.js" gives "demo", "app1" and "/static/a.js".
     */
    private static final Pattern PYTHONAPP_PATTERN =
            Pattern.compile(".*/pythonapp/([^/]+)/([^/]+)(/.*)?");
    private static final Set<String> ALLOWED_ROLES = new HashSet<>(Arrays.asList("HOPS_ADMIN", "HOPS_USER"));
    private static final Set<String> PROXY_AUDIENCES = Collections.singleton("proxy");
    /**
     * Terminal handshakes accept tokens with either audience, while Python app handshakes accept
     * only "proxy".
     */
    private static final Set<String> TERMINAL_AUDIENCES = new HashSet<>(Arrays.asList("proxy", "proxy-terminal"));

    /**
     * Never throws: every outcome, including unexpected errors, ends as a HandshakeState stored
     * for getEndpointInstance. JUPYTER skips the cookie and JWT checks here and builds its state
     * with a null user.
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        URI inboundUri = request.getRequestURI();
        HandshakeState state;
        try {
            resolveDeps();
            if (kind == Kind.JUPYTER) {
                state = buildAcceptState(request, null);
                LOGGER.log(Level.INFO,
                        "WS handshake accept [kind=JUPYTER, inboundUri={0}, upstream={1}, remaining={2}, headerNames={3}]",
                        new Object[]{inboundUri, state.upstreamUri, state.remainingPath, request.getHeaders().keySet()});
            } else {
                String publicToken = (kind == Kind.PYTHONAPP)
                        ? readCookie(request, PUBLIC_COOKIE) : null;
                // The JWT is validated even when a public token is present, but the public branch
                // below ignores its result.
                String jwt = readCookie(request, PROXY_COOKIE);
                Set<String> allowedAudiences = (kind == Kind.TERMINAL) ? TERMINAL_AUDIENCES : PROXY_AUDIENCES;
                Users user = jwtHelper.validateProxyTokenForHandshake(jwt, allowedAudiences, ALLOWED_ROLES);
                // A public cookie takes precedence, so a Python app request carrying it is
                // authorized by token alone, whatever the JWT outcome.
                if (publicToken != null) {
                    state = buildPublicPythonAppState(request, publicToken);
                    LOGGER.log(Level.INFO,
                            "WS handshake accept [kind=PYTHONAPP, public=true, inboundUri={0}, upstream={1}]",
                            new Object[]{inboundUri, state.upstreamUri});
                } else if (user == null) {
                    LOGGER.log(Level.INFO,
                            "WS handshake reject [kind={0}, uri={1}]: JWT missing/invalid (cookie present={2})",
                            new Object[]{kind, inboundUri, jwt != null});
                    state = new HandshakeState(
                            CloseReason.CloseCodes.VIOLATED_POLICY, "proxy_session JWT missing or invalid");
                } else if (kind == Kind.TERMINAL && !jwtHelper.consumeTerminalAttachToken(jwt)) {
                    LOGGER.log(Level.INFO,
                            "WS handshake reject [kind={0}, uri={1}]: attach token already consumed",
                            new Object[]{kind, inboundUri});
                    state = new HandshakeState(
                            CloseReason.CloseCodes.VIOLATED_POLICY, "proxy_session JWT missing or invalid");
                } else {
                    state = buildAcceptState(request, user);
                    LOGGER.log(Level.INFO,
                            "WS handshake accept [kind={0}, user={1}, inboundUri={2}, upstream={3}, remaining={4}, headerNames={5}]",
                            new Object[]{kind, user.getUsername(), inboundUri, state.upstreamUri, state.remainingPath,
                                    request.getHeaders().keySet()});
                }
            }
        } catch (ProxyException e) {
            LOGGER.log(Level.INFO, "WS handshake reject [kind={0}, uri={1}, code={2}]: {3}",
                    new Object[]{kind, inboundUri, e.getErrorCode(), e.getUsrMsg()});
            // Authorization failures close with VIOLATED_POLICY (1008); other proxy errors, such
            // as an unmatched URL, close with CANNOT_ACCEPT (1003).
            CloseReason.CloseCode code = isForbidden(e)
                    ? CloseReason.CloseCodes.VIOLATED_POLICY
                    : CloseReason.CloseCodes.CANNOT_ACCEPT;
            state = new HandshakeState(code, e.getUsrMsg());
        } catch (Exception e) {
            // Any other failure, such as a CDI lookup error or a number-parsing error, becomes
            // 1011 with a generic reason; the detail appears only in the log.
            LOGGER.log(Level.WARNING, "Unexpected error in WS handshake [kind=" + kind + ", uri=" + inboundUri + "]", e);
            state = new HandshakeState(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Internal proxy error");
        }
        // Stored on reject paths too, so the endpoint always has a state describing what happened.
        PENDING_STATE.set(state);
    }

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        // The state is read and cleared before the endpoint is created, so it does not linger on
        // the thread if creation throws.
        HandshakeState state = PENDING_STATE.get();
        PENDING_STATE.remove();
        T instance = super.getEndpointInstance(endpointClass);
        // Endpoints that are not HopsWsBridgeBase are returned without any state.
        if (instance instanceof HopsWsBridgeBase) {
            ((HopsWsBridgeBase) instance).setHandshakeState(state != null ? state
                    : new HandshakeState(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Handshake state missing"));
        }
        return instance;
    }

    @Override
    public String getNegotiatedSubprotocol(java.util.List<String> supported, java.util.List<String> requested) {
        // Accept the first subprotocol the client offers, or none if it offers none.
        return (requested != null && !requested.isEmpty()) ? requested.get(0) : "";
    }

    /**
     * Builds the accept state for an authenticated, or for JUPYTER unauthenticated, request. It
     * starts from the request headers with the public cookie removed. ProxyExceptions from
     * resolution or authorization propagate to modifyHandshake.
     */
    private HandshakeState buildAcceptState(HandshakeRequest request, Users user) throws ProxyException {
        String requestPath = request.getRequestURI().getPath();
        boolean forwardFullRequestPath = false;
        Map<String, List<String>> upstreamHeaders = stripPublicCookieFromHeaders(request.getHeaders());
        URI upstream;
        String remaining;
        if (kind == Kind.JUPYTER) {
            // Matches the first "/jupyter" anywhere in the path. For example,
            // "/api/jupyter/8888/api/kernels" gives "/8888/api/kernels", and a path ending in
            // "/jupyter" gives "/".
            String pathInfo = stripPrefix(requestPath, "/jupyter");
            if (pathInfo == null) {
                throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
                        "Invalid Jupyter proxy URL");
            }
            // A one-slot array acts as an out-parameter: the resolver returns the upstream and
            // writes the remaining path into slot 0.
            String[] remainingOut = new String[1];
            upstream = upstreamResolver.resolveJupyterUpstream(pathInfo, remainingOut);
            remaining = remainingOut[0];
            forwardFullRequestPath = true;
        } else if (kind == Kind.TERMINAL) {
            Matcher m = TERMINAL_PATTERN.matcher(requestPath);
            if (!m.find()) {
                throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
                        "Invalid terminal proxy URL");
            }
            // A digit run too long for an int throws NumberFormatException, which modifyHandshake
            // turns into a 1011 close.
            Integer sessionId = Integer.parseInt(m.group(1));
            // If the attach token names a session, it must equal the session in the URL; a null
            // binding leaves the check to authorizeTerminalSession.
            Integer boundSessionId = jwtHelper.terminalAttachTokenSessionId(readCookie(request, PROXY_COOKIE));
            if (boundSessionId != null && !boundSessionId.equals(sessionId)) {
                throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_FORBIDDEN, Level.FINE,
                        "Terminal attach token is bound to a different session");
            }
            TerminalSession session = proxyAuthController.authorizeTerminalSession(user, sessionId);
            upstream = upstreamResolver.resolveTerminalUpstream(session);
            remaining = m.group(2);
            // Copied before removals; the browser's Cookie and Authorization headers are not
            // forwarded to the terminal backend, which instead receives only the session secret.
            upstreamHeaders = new HashMap<>(upstreamHeaders);
            removeHeaderIgnoreCase(upstreamHeaders, "Cookie");
            removeHeaderIgnoreCase(upstreamHeaders, "Authorization");
            if (session.getSecret() != null && !session.getSecret().isEmpty()) {
                upstreamHeaders.put(TERMINAL_SECRET_HEADER,
                        Collections.singletonList(session.getSecret()));
            }
        } else {
            Matcher m = PYTHONAPP_PATTERN.matcher(requestPath);
            if (!m.find()) {
                throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
                        "Invalid Python App proxy URL");
            }
            // The path segments are URL-decoded, so "my%20proj" becomes "my proj" before
            // authorization.
            String projectName = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            String jobName = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
            Jobs job = proxyAuthController.authorizePythonApp(user, projectName, jobName);
            // appConfig is null when the job's config is of another type; the port, tail and
            // prefix then fall back to defaults.
            PythonAppJobConfiguration appConfig = job.getJobConfig() instanceof PythonAppJobConfiguration
                    ? (PythonAppJobConfiguration) job.getJobConfig() : null;
            int port = PythonAppServiceName.getAppPort(appConfig);
            upstream = upstreamResolver.resolvePythonAppUpstream(
                    job.getProject().getNamespace(), job.getName(), port);
            // An empty or missing tail becomes "/", and a config may then rewrite it into the path
            // the app expects.
            remaining = appConfig == null
                    ? normalizeTail(m.group(3))
                    : appConfig.getEffectiveUpstreamRequestPath(normalizeTail(m.group(3)));
            // The full request path is forwarded when there is no config or the config says the
            // app uses the proxy prefix.
            forwardFullRequestPath = appConfig == null || appConfig.usesProxyPrefix();
            String baseUrlPath = PythonAppServiceName.getBaseUrlPath(job.getProject().getName(), job.getName());
            // The prefix is the base URL path or the config's public path, with one trailing slash
            // removed.
            upstreamHeaders = addForwardedPrefixHeader(upstreamHeaders,
                    stripTrailingSlash(appConfig == null ? baseUrlPath : appConfig.getEffectivePublicPath(baseUrlPath)));
        }
        return new HandshakeState(upstream, remaining, request.getRequestURI(), request.getQueryString(), user,
                upstreamHeaders, forwardFullRequestPath);
    }

    /**
     * Mirrors the PYTHONAPP branch of buildAcceptState but authorizes with the public token and
     * records no user. It builds the base path from the decoded URL names rather than the job's
     * project.
     */
    private HandshakeState buildPublicPythonAppState(HandshakeRequest request, String publicToken)
            throws ProxyException {
        Matcher m = PYTHONAPP_PATTERN.matcher(request.getRequestURI().getPath());
        if (!m.find()) {
            throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
                    "Invalid Python App proxy URL");
        }
        String projectName = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        String jobName = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
        Jobs job = proxyAuthController.authorizePublicPythonApp(projectName, jobName, publicToken);

        PythonAppJobConfiguration appConfig = job.getJobConfig() instanceof PythonAppJobConfiguration
                ? (PythonAppJobConfiguration) job.getJobConfig() : null;
        int port = PythonAppServiceName.getAppPort(appConfig);
        URI upstream = upstreamResolver.resolvePythonAppUpstream(
                job.getProject().getNamespace(), job.getName(), port);
        Map<String, List<String>> upstreamHeaders = addForwardedPrefixHeader(
                stripPublicCookieFromHeaders(request.getHeaders()),
                stripTrailingSlash(appConfig == null
                        ? PythonAppServiceName.getBaseUrlPath(projectName, jobName)
                        : appConfig.getEffectivePublicPath(PythonAppServiceName.getBaseUrlPath(projectName, jobName))));
        return new HandshakeState(upstream,
                appConfig == null ? normalizeTail(m.group(3))
                        : appConfig.getEffectiveUpstreamRequestPath(normalizeTail(m.group(3))),
                request.getRequestURI(), request.getQueryString(), null, upstreamHeaders,
                appConfig == null || appConfig.usesProxyPrefix());
    }

    /**
     * Keeps the public app token from reaching the upstream app.
     */
    private static Map<String, List<String>> stripPublicCookieFromHeaders(Map<String, List<String>> headers) {
        return stripCookieFromHeaders(headers, PUBLIC_COOKIE);
    }

    /**
     * Works on a copy whose "cookie" keys match in any case. Cookie header values left empty after
     * stripping are dropped, so a key can remain with an empty list.
     */
    private static Map<String, List<String>> stripCookieFromHeaders(Map<String, List<String>> headers,
            String cookieName) {
        Map<String, List<String>> copy = new HashMap<>(headers);
        for (Map.Entry<String, List<String>> e : copy.entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("cookie") || e.getValue() == null) {
                continue;
            }
            List<String> rewritten = new ArrayList<>();
            for (String h : e.getValue()) {
                String stripped = stripCookie(h, cookieName);
                if (stripped != null && !stripped.isEmpty()) {
                    rewritten.add(stripped);
                }
            }
            copy.put(e.getKey(), rewritten);
        }
        return copy;
    }

    /**
     * Any client-sent prefix header, in any letter case, is removed first, so upstream sees only
     * the computed prefix.
     */
    private static Map<String, List<String>> addForwardedPrefixHeader(
            Map<String, List<String>> headers, String prefix) {
        Map<String, List<String>> copy = new HashMap<>(headers);
        removeHeaderIgnoreCase(copy, X_FORWARDED_PREFIX_HEADER);
        copy.put(X_FORWARDED_PREFIX_HEADER, Collections.singletonList(prefix));
        return copy;
    }

    /**
     * Mutates the given map; both callers pass their own copies.
     */
    private static void removeHeaderIgnoreCase(Map<String, List<String>> headers, String name) {
        headers.keySet().removeIf(k -> k != null && k.equalsIgnoreCase(name));
    }

    /**
     * The name comparison is exact and case-sensitive, and the surviving pairs are rejoined with
     * "; ". For example, "a=1; hopsworks_public_app=x;b=2" becomes "a=1; b=2". Null or empty input
     * is returned unchanged.
     */
    private static String stripCookie(String cookieHeader, String name) {
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            return cookieHeader;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : cookieHeader.split(";")) {
            String trimmed = part.trim();
            int eq = trimmed.indexOf('=');
            String key = eq >= 0 ? trimmed.substring(0, eq) : trimmed;
            if (key.equals(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(trimmed);
        }
        return sb.toString();
    }

    /**
     * Only the forbidden and unauthorized codes count as policy violations.
     */
    private static boolean isForbidden(ProxyException e) {
        return e.getErrorCode() == RESTCodes.ProxyErrorCode.PROXY_FORBIDDEN
                || e.getErrorCode() == RESTCodes.ProxyErrorCode.PROXY_UNAUTHORIZED;
    }

    private static String stripPrefix(String path, String prefix) {
        int idx = path.indexOf(prefix);
        if (idx < 0) return null;
        String rest = path.substring(idx + prefix.length());
        if (rest.isEmpty()) rest = "/";
        return rest;
    }

    private static String normalizeTail(String tail) {
        // Null or empty tails become "/".
        return tail != null && !tail.isEmpty() ? tail : "/";
    }

    private static String stripTrailingSlash(String path) {
        // Removes at most one slash and leaves "/" alone. For example, "/p/app/" becomes "/p/app"
        // and "/p/app//" becomes "/p/app/".
        if (path == null || path.length() <= 1 || !path.endsWith("/")) {
            return path;
        }
        return path.substring(0, path.length() - 1);
    }

    private static String readCookie(HandshakeRequest request, String name) {
        // Only the exact keys "cookie" and "Cookie" are checked. Pairs without a name are skipped,
        // the first matching pair wins, and its value is trimmed but not decoded. For example,
        // "a=1; proxy_session=abc" yields "abc".
        List<String> cookieHeaders = request.getHeaders().get("cookie");
        if (cookieHeaders == null) {
            cookieHeaders = request.getHeaders().get("Cookie");
        }
        if (cookieHeaders == null) return null;
        for (String header : cookieHeaders) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = pair.substring(0, eq).trim();
                if (key.equals(name)) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    /**
     * Double-checked locking over the volatile fields. Each field is set as soon as its lookup
     * succeeds, so if a later lookup throws, the next handshake retries only the missing beans.
     */
    private void resolveDeps() {
        if (depsResolved()) return;
        synchronized (this) {
            if (depsResolved()) return;
            BeanManager bm = CDI.current().getBeanManager();
            if (jwtHelper == null) jwtHelper = cdiRef(bm, JWTHelper.class);
            if (upstreamResolver == null) upstreamResolver = cdiRef(bm, UpstreamResolver.class);
            if (proxyAuthController == null
                    && (kind == Kind.TERMINAL || kind == Kind.PYTHONAPP)) {
                proxyAuthController = cdiRef(bm, ProxyAuthController.class);
            }
        }
    }

    private static <T> T cdiRef(BeanManager bm, Class<T> type) {
        // bm.resolve picks one bean among candidates; when there are none, the
        // IllegalStateException surfaces in modifyHandshake as a 1011 close.
        Bean<?> bean = bm.resolve(bm.getBeans(type, new Annotation[0]));
        if (bean == null) {
            throw new IllegalStateException("No CDI bean for " + type.getName());
        }
        CreationalContext<?> cc = bm.createCreationalContext(bean);
        return (T) bm.getReference(bean, type, cc);
    }

    /**
     * Must stay in step with resolveDeps: JUPYTER needs only the first two beans.
     */
    private boolean depsResolved() {
        return jwtHelper != null && upstreamResolver != null
                && (!(kind == Kind.TERMINAL || kind == Kind.PYTHONAPP) || proxyAuthController != null);
    }

    /**
     * Either an accept state, where rejectCode is null and the routing fields are set, or a reject
     * state, where rejectCode is set and the routing fields are null or empty. The endpoint can
     * tell them apart by rejectCode alone.
     */
    public static final class HandshakeState {
        public final URI upstreamUri;
        public final String remainingPath;
        public final URI requestUri;
        public final String requestQuery;
        public final Users user;
        public final Map<String, List<String>> upstreamHeaders;
        public final boolean forwardFullRequestPath;
        public final CloseReason.CloseCode rejectCode;
        public final String rejectReason;

        private HandshakeState(URI upstreamUri, String remainingPath, URI requestUri, String requestQuery,
                               Users user, Map<String, List<String>> upstreamHeaders, boolean forwardFullRequestPath) {
            this.upstreamUri = upstreamUri;
            // A null remaining path is stored as "" so readers need no null check.
            this.remainingPath = remainingPath == null ? "" : remainingPath;
            this.requestUri = requestUri;
            this.requestQuery = requestQuery;
            this.user = user;
            // Null headers become an empty map for the same reason.
            this.upstreamHeaders = upstreamHeaders == null ? Collections.emptyMap() : upstreamHeaders;
            this.forwardFullRequestPath = forwardFullRequestPath;
            this.rejectCode = null;
            this.rejectReason = null;
        }

        /**
         * Reject states carry no user and no upstream, so nothing can be forwarded from them.
         */
        private HandshakeState(CloseReason.CloseCode rejectCode, String rejectReason) {
            this.upstreamUri = null;
            this.remainingPath = "";
            this.requestUri = null;
            this.requestQuery = null;
            this.user = null;
            this.upstreamHeaders = Collections.emptyMap();
            this.forwardFullRequestPath = false;
            this.rejectCode = rejectCode;
            this.rejectReason = rejectReason;
        }
    }
}
