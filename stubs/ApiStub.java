/*
 * Stand-in for the charity's API (https://charity.example/api), which can't be had here: a small
 * JDK-only server on 127.0.0.1 that keeps what it is sent in memory and answers under /api.
 * The donor sign-in and payment paths are plain stand-ins that send and check nothing.
 * Run it alone with: java stubs/ApiStub.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStub {
  private static final Pattern ESCAPE = Pattern.compile("\\\\([\"\\\\/bfnrt]|u[0-9a-fA-F]{4})");
  private static final Pattern SCALAR =
      Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?|true|false|null");
  private final HttpServer server;
  private final Map<String, String> fundraisers = new LinkedHashMap<>();
  private final List<String> forms = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    new ApiStub(Integer.parseInt(args[0]));
  }

  /** Serves on 127.0.0.1:port; requests are handled one at a time on the server's own thread. */
  public ApiStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange x) throws IOException {
    String method = x.getRequestMethod();
    String path = x.getRequestURI().getPath().substring("/api".length());
    String query = x.getRequestURI().getRawQuery();
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int code = 404;
    String reply = "{\"error\":\"Not found\"}";
    if ("POST".equals(method) && "/fundraiser".equals(path)) {
      if (isObject(body)) {
        String id = String.format("FR%08X", fundraisers.size() + 1);
        String rest = body.trim().substring(1).trim();
        fundraisers.put(id, "{\"id\":\"" + id + "\"" + ("}".equals(rest) ? "" : ",") + rest);
        code = 201;
        reply = "{\"id\":\"" + id + "\"}";
      } else {
        code = 400;
        reply = "{\"error\":\"A fundraiser must be a JSON object\"}";
      }
    } else if ("GET".equals(method) && "/fundraisers".equals(path)) {
      code = 200;
      reply = "[" + String.join(",", fundraisers.values()) + "]";
    } else if ("GET".equals(method) && "/fundraiser".equals(path) && query != null
        && query.startsWith("id=") && fundraisers.containsKey(query.substring(3))) {
      code = 200;
      reply = fundraisers.get(query.substring(3));
    } else if ("POST".equals(method) && "/forms".equals(path)) {
      forms.add(body);
      code = 201;
      reply = "{\"id\":" + forms.size() + "}";
    } else if ("GET".equals(method) && path.matches("/(settings|milaap|stories|docs)")) {
      code = 200;
      reply = Files.readString(Path.of("stubs/api" + path + ".json"));
    } else if ("POST".equals(method) && path.matches("/donor/(code|verify)")) {
      code = 503;
      reply = "{\"error\":\"Donor codes are not available\"}";
    } else if ("POST".equals(method) && "/pay".equals(path)) {
      code = 402;
      reply = "{\"error\":\"Not paid\"}";
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, out.length);
    try (OutputStream os = x.getResponseBody()) { os.write(out); }
  }

  /** True when the text is exactly one JSON object. */
  private static boolean isObject(String s) {
    int[] at = {skip(s, 0)};
    return at[0] < s.length() && s.charAt(at[0]) == '{' && value(s, at) && skip(s, at[0]) == s.length();
  }

  /** Reads one JSON value at at[0], moving at[0] past it; false when there is none. */
  private static boolean value(String s, int[] at) {
    int i = skip(s, at[0]);
    if (i >= s.length()) return false;
    char c = s.charAt(i);
    if (c == '{' || c == '[') {
      char close = c == '{' ? '}' : ']';
      i = skip(s, i + 1);
      if (i < s.length() && s.charAt(i) == close) { at[0] = i + 1; return true; }
      while (true) {
        at[0] = i;
        if (c == '{') {
          if (i >= s.length() || s.charAt(i) != '"' || !value(s, at)) return false;
          i = skip(s, at[0]);
          if (i >= s.length() || s.charAt(i) != ':') return false;
          at[0] = i + 1;
        }
        if (!value(s, at)) return false;
        i = skip(s, at[0]);
        if (i >= s.length()) return false;
        if (s.charAt(i) == close) { at[0] = i + 1; return true; }
        if (s.charAt(i) != ',') return false;
        i = skip(s, i + 1);
      }
    }
    if (c == '"') {
      for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
        if (s.charAt(i) < ' ') return false;
        if (s.charAt(i) == '\\' && !ESCAPE.matcher(s).region(i, s.length()).lookingAt()) return false;
        if (s.charAt(i) == '\\') i++;
      }
      at[0] = i + 1;
      return i < s.length();
    }
    Matcher m = SCALAR.matcher(s).region(i, s.length());
    if (!m.lookingAt()) return false;
    at[0] = m.end();
    return true;
  }

  private static int skip(String s, int i) {
    while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    return i;
  }
}
