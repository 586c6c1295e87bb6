package org.bralavo.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The page's only way to reach the API. It gets no token or endpoint of its
 * own, only the allow-listed read/submit requests below.
 *
 * Requests run on a worker thread, never on the UI thread. The reply is handed
 * back to the page by posting it onto the UI thread (WebView isn't allowed to
 * be touched from other threads).
 */
public class ApiBridge {

  /**
   * Every request URL is this base plus an allow-listed path, so the page can never choose the
   * host.
   */
  private static final String API = System.getProperty("charity.api", "https://charity.example/api");
  private final Activity act;   // queues share sheets onto the UI thread
  private final WebView web;    // where replies are sent

  ApiBridge(Activity act, WebView web) { this.act = act; this.web = web; }

  /** The API allow-list: GET only for these public reads,
   *  POST only for these submissions, nothing else at all. */
  private static boolean allowed(String m, String p) {
    if (m == null || p == null) return false;
    // Only exact matches pass, so a path with any extra query or suffix returns false. The
    // fundraiser id must be "FR" plus exactly eight uppercase hex digits, e.g.
    // "/fundraiser?id=FR00A1B2C3", and matches() tests the whole string.
    if ("GET".equals(m)) {
      return "/settings".equals(p) || "/milaap".equals(p) || "/stories".equals(p)
          || "/docs".equals(p) || "/fundraisers".equals(p)
          || p.matches("/fundraiser\\?id=FR[0-9A-F]{8}");
    }
    if ("POST".equals(m)) {
      return "/forms".equals(p) || "/pay".equals(p) || "/donor/code".equals(p)
          || "/donor/verify".equals(p) || "/fundraiser".equals(p);
    }
    return false;
  }

  /** Native share sheet for plain text of at most 2000 characters. */
  @JavascriptInterface
  public void share(String text) {
    // Null or over-long text is dropped without telling the page.
    if (text == null || text.length() > 2000) return;
    act.runOnUiThread(new Sharer(act, text));
  }

  @JavascriptInterface
  public void request(String reqId, String method, String path, String body) {
    // reqId arrives over the JS bridge, so anything could be passed - validate the
    // shape before it ever gets interpolated into JavaScript.
    if (reqId == null || !reqId.matches("[0-9]{1,9}")) return;

    // Fundraiser creation gets a larger body cap than the normal 20000 chars.
    int maxLen = ("POST".equals(method) && "/fundraiser".equals(path))
        ? 3400000 : 20000;
    // A rejected request never starts a thread, but the page still gets its callback, with status
    // 400. A 3,400,000-char fundraiser body passes; a 20,001-char form body does not.
    if (!allowed(method, path) || (body != null && body.length() > maxLen)) {
      done(reqId, 400, "{\"error\":\"Not allowed\"}");
      return;
    }
    new Thread(new Worker(this, reqId, method, path, body)).start();
  }

  /** Plain background runnable - one thread per request, not a pool. */
  private static final class Worker implements Runnable {
    private final ApiBridge br;
    private final String id, method, path, body;
    Worker(ApiBridge br, String id, String m, String p, String b) {
      this.br = br; this.id = id; this.method = m; this.path = p; this.body = b;
    }
    @Override public void run() { br.work(id, method, path, body); }
  }

  // Always goes to the fixed API base URL; certificate checks are the platform defaults.
  void work(String reqId, String method, String path, String body) {
    int code = 0;
    String resp = "";
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(API + path).openConnection();
      c.setRequestMethod(method);
      c.setConnectTimeout(15000);
      c.setReadTimeout(20000);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("User-Agent", "CharityApp/2.0");
      if ("POST".equals(method)) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream os = c.getOutputStream();
        os.write((body == null ? "" : body).getBytes("UTF-8"));
        os.close();
      }
      // For status 400 and above the body comes from the error stream, which may be null; resp
      // then stays "".
      code = c.getResponseCode();
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in != null) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The size check runs before each write, so the body can overshoot by one buffer: at most
        // 200000 + 4095 = 204095 bytes. Decoding happens after the cut, so a multi-byte character
        // split at the end becomes a replacement character.
        byte[] buf = new byte[4096];
        int n;
        // Cap the response size so a misbehaving server can't keep a worker
        // thread reading forever.
        while ((n = in.read(buf)) > 0 && bo.size() < 200000) bo.write(buf, 0, n);
        in.close();
        resp = new String(bo.toByteArray(), "UTF-8");
      }
    } catch (Exception e) {
      // Any failure while talking to the server is reported with status 0
      code = 0;
      // Code is set to 0 even if a status was already read, so the page must treat 0 as "no usable
      // reply".
      resp = "{\"error\":\"No internet connection. Please try again.\"}";
    } finally {
      if (c != null) c.disconnect();
    }
    done(reqId, code, resp);
  }

  /** Queue the reply onto the UI thread and call the page-side callback with it. */
  private void done(String reqId, int code, String resp) {
    // The id and the body both go through JSONObject.quote, so they enter the script as JS string
    // literals. A null body is sent as "".
    StringBuilder js = new StringBuilder()
        .append("window.__hfDone && window.__hfDone(")
        .append(JSONObject.quote(reqId)).append(',')
        .append(code).append(',')
        .append(JSONObject.quote(resp == null ? "" : resp))
        .append(')');
    // work() calls this from a worker thread; post() runs the evaluation on the UI thread.
    web.post(new Eval(web, js.toString()));
  }

  private static final class Eval implements Runnable {
    private final WebView w;
    private final String js;
    Eval(WebView w, String js) { this.w = w; this.js = js; }
    @Override public void run() { w.evaluateJavascript(js, null); }
  }

  /** Opens the system share chooser for the given text. */
  static final class Sharer implements Runnable {
    private final Activity act;
    private final String text;
    Sharer(Activity act, String text) { this.act = act; this.text = text; }
    @Override public void run() {
      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/plain");
      i.putExtra(Intent.EXTRA_TEXT, text);
      // If no app can take the share, the exception is swallowed and nothing is shown.
      try { act.startActivity(Intent.createChooser(i, "Share")); } catch (Exception ignored) {}
    }
  }
}
