/*
 * Serves the viewer's pages over HTTP on the loopback address and lets in only requests that prove
 * they hold a random key made at start-up. Each exchange passes through answer, which checks the
 * Host header, then the key (from a cookie or the query), then, for requests other than GET and
 * HEAD, the Origin and a key in the form or header, before handing a Request to the Routes
 * callback. The Response it gets back goes to send, which adds fixed security headers. A first GET
 * carrying the key in its query is redirected to the same address without it, and the key is set
 * as a cookie.
 */
package info.evvizo.aip.viewer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ViewerServer implements AutoCloseable {

  /**
   * Content-Security-Policy sent with every response unless the Response carries its own value for
   * that header, in which case send uses that value in place of this one.
   */
  public static final String POLICY = String.join("; ",
          "default-src 'self'",
          "script-src 'self'",
          "style-src 'self' 'unsafe-inline'",
          "img-src 'self' data: blob:",
          "font-src 'self' data:",
          "connect-src 'self'",
          "frame-src 'self'",
          "object-src 'none'",
          "base-uri 'none'",
          "form-action 'self'",
          "frame-ancestors 'self'");

  static final String COOKIE = "aip-viewer-key";

  static final String LANGUAGE_COOKIE = "aip-viewer-language";

  private final HttpServer server;

  private final String key;

  private final Routes routes;

  private final ExecutorService executor;

  /**
   * Header names in headers are lower-cased and keep only their first value. Body is null, and
   * form is empty, for a streamed upload.
   */
  record Request(String method, String path, Map<String, String> query,
                 Map<String, String> form,
                 byte[] body, Map<String, String> headers,
                 String language) {
    /**
     * The query value wins over a form field of the same name.
     */
    String param(String name) {
      String v = query.get(name);
      return v != null ? v : form.get(name);
    }
  }

  record Response(int status, String type, byte[] body, Map<String, String> headers) {

    static Response html(String page) {
      return new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Response text(int status, String text) {
      return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Response redirect(String to) {
      return new Response(303, "text/plain; charset=utf-8", new byte[0], Map.of("Location", to));
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores, so
     * "résumé 1.pdf" is sent as "r_sum__1.pdf". A null name gives no Content-Disposition header,
     * so the browser is not told to download the file.
     */
    static Response file(String type, byte[] body, String downloadName) {
      Map<String, String> h = new LinkedHashMap<>();
      if (downloadName != null)
        h.put("Content-Disposition", "attachment; filename=\"" + downloadName.replaceAll("[^A-Za-z0-9._-]", "_") + "\"");
      return new Response(200, type, body, h);
    }

    /**
     * Copies the headers into a new map, so the Response this is called on keeps its own headers
     * unchanged.
     */
    Response with(String header, String value) {
      Map<String, String> h = new LinkedHashMap<>(headers);
      h.put(header, value);
      return new Response(status, type, body, h);
    }
  }

  interface Routes {

    Response handle(Request request) throws IOException;
  }

  public ViewerServer(int port, Routes routes) throws IOException {
    this.routes = routes;
    // 24 random bytes give a 32-character URL-safe Base64 key with no padding, usable as is in a
    // query or a cookie.
    byte[] random = new byte[24];
    new SecureRandom().nextBytes(random);
    this.key = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    // Binding to the loopback address keeps other machines from connecting. With port 0 the system
    // picks a free port, which port() then reports.
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // Daemon threads don't keep the JVM alive once the other threads end. Each request runs on one
    // of these four threads from start to finish, which the upload ThreadLocal relies on.
    this.executor = Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "aip-viewer-http");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.createContext("/", this::exchange);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String key() {
    return key;
  }

  public URI address() {
    // Carries the key in the query so the first GET can trade it for the cookie.
    return URI.create("http://127.0.0.1:" + port() + "/?key=" + key);
  }

  private void exchange(HttpExchange x) throws IOException {
    // Closing the exchange in every case frees the connection, even if send throws.
    try (x) {
      Response r;
      try {
        r = answer(x);
      } catch (RuntimeException | IOException e) {
        r = Response.text(500, "Something went wrong: " + e);
      }
      send(x, r);
    }
  }

  private Response answer(HttpExchange x) throws IOException {
    String host = x.getRequestHeaders().getFirst("Host");
    if (host == null || (!host.equals("127.0.0.1:" + port()) && !host.equals("localhost:" + port())))
      return Response.text(421, "This is the AIP Viewer, on this computer only.");
    Map<String, String> query = parse(x.getRequestURI().getRawQuery());
    Map<String, String> cookies = cookies(x.getRequestHeaders().getFirst("Cookie"));
    boolean byCookie = same(cookies.get(COOKIE), key);
    boolean byQuery = same(query.get("key"), key);
    if (!byCookie && !byQuery)
      return Response.text(403, "The AIP Viewer answers only its own window: open it from the AIP Viewer, or with the address it printed when it started.");
    String method = x.getRequestMethod().toUpperCase(Locale.ROOT);
    String path = x.getRequestURI().getPath();
    // Redirecting moves the key from the address into an HttpOnly, SameSite=Strict cookie. The
    // other query parameters are kept, so "/x?key=K&a=1" becomes "/x?a=1".
    if (byQuery && !byCookie && method.equals("GET")) {
      query.remove("key");
      String rest = query.isEmpty() ? "" : "?" + encode(query);
      return Response.redirect(path + rest).with("Set-Cookie", COOKIE + "=" + key + "; Path=/; HttpOnly; SameSite=Strict");
    }
    byte[] body = new byte[0];
    Map<String, String> form = Map.of();
    if (!method.equals("GET") && !method.equals("HEAD")) {
      String origin = x.getRequestHeaders().getFirst("Origin");
      // A missing Origin is allowed. A present one must name this server exactly.
      if (origin != null && !origin.equals("http://127.0.0.1:" + port()) && !origin.equals("http://localhost:" + port()))
        return Response.text(403, "Forms are taken only from the AIP Viewer's own pages.");
      String type = x.getRequestHeaders().getFirst("Content-Type");
      // Only URL-encoded forms are read here, up to 1 << 20 = 1,048,576 bytes. Any other content
      // type is treated as a streamed upload, marked by a null body and read later by the route.
      long max = type != null && type.startsWith("application/x-www-form-urlencoded") ? 1 << 20 : Long.MAX_VALUE;
      if (max == Long.MAX_VALUE)
        body = null;
      else {
        try (InputStream in = x.getRequestBody()) {
          body = in.readNBytes((int)max);
        }
        form = parse(new String(body, StandardCharsets.UTF_8));
        if (!same(form.get("key"), key) && !same(x.getRequestHeaders().getFirst("X-Viewer-Key"), key))
          return Response.text(403, "That form didn't come from the AIP Viewer.");
      }
    }
    Map<String, String> headers = new LinkedHashMap<>();
    x.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
    String language = language(cookies.get(LANGUAGE_COOKIE), headers.get("accept-language"));
    // A streamed upload must carry the key in the X-Viewer-Key header, since there is no form to
    // hold it.
    if (body == null) {
      if (!same(headers.get("x-viewer-key"), key))
        return Response.text(403, "That upload didn't come from the AIP Viewer.");
      // Routes read the unread body through upload(). The value is removed in finally so a pooled
      // thread does not hand a stale stream to its next request.
      upload.set(x.getRequestBody());
      try {
        return routes.handle(new Request(method, path, query, Map.of(), null, headers, language));
      } finally {
        upload.remove();
      }
    }
    return routes.handle(new Request(method, path, query, form, body, headers, language));
  }

  // Unread body of a streamed upload, for the thread handling that request.
  private static final ThreadLocal<InputStream> upload = new ThreadLocal<>();

  static InputStream upload() {
    return upload.get();
  }

  /**
   * The cookie choice comes first, then the Accept-Language entries in the order listed, ignoring
   * q weights, then the system locale, then "en". For example "fr-CA;q=0.8" reduces to "fr". A
   * cookie naming a language not in Templates.LANGUAGES is passed over.
   */
  static String language(String chosen, String accept) {
    if (chosen != null && Templates.LANGUAGES.contains(chosen))
      return chosen;
    if (accept != null) for (String part : accept.split(",")) {
      String l = part.split(";")[0].strip().split("-")[0].toLowerCase(Locale.ROOT);
      if (Templates.LANGUAGES.contains(l))
        return l;
    }
    String system = Locale.getDefault().getLanguage();
    return Templates.LANGUAGES.contains(system) ? system : "en";
  }

  private void send(HttpExchange x, Response r) throws IOException {
    Headers h = x.getResponseHeaders();
    h.set("Content-Type", r.type());
    // Headers from the Response are applied after these defaults, so a route can replace any of
    // them. The one exception is Content-Security-Policy, which is chosen here and skipped in the
    // loop below.
    h.set("Content-Security-Policy",
            r.headers().getOrDefault("Content-Security-Policy", POLICY));
    h.set("X-Content-Type-Options", "nosniff");
    h.set("Referrer-Policy", "no-referrer");
    h.set("X-Frame-Options", "SAMEORIGIN");
    h.set("Cache-Control", "no-store");
    h.set("Cross-Origin-Opener-Policy", "same-origin");
    h.set("Cross-Origin-Resource-Policy", "same-origin");
    r.headers().forEach((k, v) -> {
      if (!k.equals("Content-Security-Policy"))
        h.set(k, v);
    });
    boolean head = x.getRequestMethod().equalsIgnoreCase("HEAD");
    // A length of -1 tells HttpServer there is no body. HEAD requests still get the status and
    // headers of the matching GET.
    x.sendResponseHeaders(r.status(), head || r.body().length == 0 ? -1 : r.body().length);
    if (!head && r.body().length > 0) {
      try (OutputStream out = x.getResponseBody()) {
        out.write(r.body());
      }
    }
  }

  private static boolean same(String a, String b) {
    // Null on either side never matches. MessageDigest.isEqual compares the bytes in time that
    // does not depend on where they first differ.
    return a != null && b != null
            && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Pairs are split on "&" and the first value of a repeated name is kept, so "a=1&a=2&b" gives
   * {a=1, b=""}. A pair with a bad percent escape is dropped and the others are still kept.
   */
  static Map<String, String> parse(String raw) {
    Map<String, String> out = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty())
      return out;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      try {
        out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
      } catch (IllegalArgumentException ignored) {
      }
    }
    return out;
  }

  private static String encode(Map<String, String> query) {
    StringBuilder sb = new StringBuilder();
    query.forEach((k, v) -> sb.append(sb.isEmpty() ? "" : "&").append(Graphs.enc(k)).append('=').append(Graphs.enc(v)));
    return sb.toString();
  }

  /**
   * Parts are split on ";" and trimmed, and the first cookie of a name is kept. Parts with no "="
   * or an empty name are skipped.
   */
  private static Map<String, String> cookies(String header) {
    Map<String, String> out = new LinkedHashMap<>();
    if (header == null)
      return out;
    for (String part : header.split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0)
        out.putIfAbsent(part.substring(0, eq).strip(), part.substring(eq + 1).strip());
    }
    return out;
  }

  @Override
  public void close() {
    // The listener stops first, so no new exchanges arrive while the worker threads are
    // interrupted.
    server.stop(0);
    executor.shutdownNow();
  }
}
