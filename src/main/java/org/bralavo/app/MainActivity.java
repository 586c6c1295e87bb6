package org.bralavo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The whole app: one WebView showing the bundled site from assets.
 *
 * Links are routed by route():
 *   1. Launch                      -> bundled index.html
 *   2. Site pages (bundled or on   -> bundled page, nested paths joined with
 *      the site's own host)           dashes + .html (org/news -> org-news.html)
 *   3. Documents, other sites,     -> handed to another app
 *      mailto / tel / upi
 */
public class MainActivity extends Activity {

  /** Routing constants. */
  private static final String BASE = "file:///android_asset/site/";
  /**
   * Request code used in onActivityResult to recognise photo-picker results.
   */
  private static final int PICK = 7;
  private static final String WEB = "https://charity.example/";

  private WebView web;
  private ValueCallback<Uri[]> picked;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);              // localStorage
    s.setAllowFileAccess(false);               // bundled assets only - no file browsing
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setTextZoom(100);                        // fixed text zoom

    web.setWebViewClient(new Client(this));
    web.addJavascriptInterface(new ApiBridge(this, web), "HFNative");
    web.setWebChromeClient(new Chrome(this));

    setContentView(web);
    // Restoring state instead of reloading keeps the current page and its history when the
    // activity is recreated, e.g. on rotation.
    if (savedInstanceState != null) web.restoreState(savedInstanceState);
    else web.loadUrl(BASE + "index.html");
  }

  /**
   * <input type="file"> in the page - opens the system picker for a single
   * image. Any earlier pending callback is cancelled first.
   */
  boolean pick(ValueCallback<Uri[]> cb) {
    // Every WebView file callback must be answered once. The older one gets null, meaning "no
    // file".
    if (picked != null) picked.onReceiveValue(null);
    picked = cb;
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
    try {
      startActivityForResult(Intent.createChooser(i, "Choose a photo"), PICK);
      return true;
    } catch (ActivityNotFoundException e) {
      // Answered with null here so the callback is not left pending.
      picked = null; cb.onReceiveValue(null);
      return false;
    }
  }

  /** The routing rule. Returns true = handled here, WebView takes no
   *  navigation; false = WebView loads it itself. */
  boolean route(String url) {
    // 1. Links inside the bundled site
    if (url.startsWith(BASE)) {
      String rel = url.substring(BASE.length());
      String path = rel.split("[?#]")[0].toLowerCase();
      // Downloadable files aren't bundled -> fetched from the real site and
      // opened in another app.
      if (path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".png")
          || path.endsWith(".apk") || path.endsWith(".xml")) {
        return open(Uri.parse(WEB + rel), Intent.ACTION_VIEW);
      }
      // Other bundled URLs return false, and WebView loads the asset itself.
      return false;
    }
    if (url.startsWith("file:///")) {
      Uri u = Uri.parse(url);
      String lp = localPage(u.getPath());
      if (lp != null) {
        web.loadUrl(BASE + lp + (u.getEncodedQuery() != null ? "?" + u.getEncodedQuery() : "")
            + (u.getEncodedFragment() != null ? "#" + u.getEncodedFragment() : ""));
        return true;
      }
      return open(Uri.parse(WEB), Intent.ACTION_VIEW);
    }
    // 2. mailto: -> mail app, tel: -> dialler.
    Uri u = Uri.parse(url);
    String scheme = u.getScheme() == null ? "" : u.getScheme();
    if (scheme.equals("mailto")) return open(u, Intent.ACTION_SENDTO);
    if (scheme.equals("tel")) return open(u, Intent.ACTION_DIAL);
    // 3. https/http links to the site's own host that match a bundled page
    //    -> swap to the bundled file; everything else opens in another app.
    if (scheme.equals("https") || scheme.equals("http")) {
      String host = u.getHost() == null ? "" : u.getHost();
      if (host.equals("charity.example") || host.endsWith(".charity.example")) {
        String lp = localPage(u.getPath());
        if (lp != null) {
          String q = u.getEncodedQuery();
          String f = u.getEncodedFragment();
          web.loadUrl(BASE + lp + (q != null ? "?" + q : "") + (f != null ? "#" + f : ""));
          return true;
        }
      }
      return open(u, Intent.ACTION_VIEW);
    }
    // Remaining schemes, such as upi, go to whatever app claims them; open() shows a UPI-specific
    // toast.
    return open(u, Intent.ACTION_VIEW);
  }

  /** Maps a site path to a bundled page: nested paths are joined with dashes.
   *  Paths with other characters, or with no bundled page, give null. */
  private String localPage(String path) {
    // "/org/news/" becomes "org/news", then "org-news", then "org-news.html". "/about/index.html"
    // skips the two-segment rule and becomes "about.html". Three or more segments, uppercase
    // letters or dots give null.
    if (path == null || path.equals("") || path.equals("/")) return "index.html";
    if (path.startsWith("/")) path = path.substring(1);
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    if (path.matches("[a-z0-9-]+/[a-z0-9-]+(/index\\.html)?"))
      path = path.replaceAll("/index\\.html$", "").replace('/', '-');
    // 11 is the length of "/index.html".
    if (path.endsWith("/index.html")) path = path.substring(0, path.length() - 11);
    if (!path.matches("[a-z0-9-]+(\\.html)?")) return null;
    if (!path.endsWith(".html")) path += ".html";
    // A page counts as bundled only if its asset actually opens.
    try { getAssets().open("site/" + path).close(); return path; }
    catch (IOException e) { return null; }
  }

  /** Opens a link in another app; shows a toast if no app can handle it. */
  private boolean open(Uri u, String action) {
    try { startActivity(new Intent(action, u)); }
    catch (ActivityNotFoundException e) {
      Toast.makeText(this,
          "upi".equals(u.getScheme()) ? "No UPI app found. Please pay by bank transfer."
                                      : "No app found to open this link.",
          Toast.LENGTH_LONG).show();
    }
    // Always true, even when no app was found, so WebView never loads these URLs itself.
    return true;
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == PICK) {
      Uri[] r = null;
      // Only the single data Uri is read; a cancelled or empty pick gives null.
      if (res == Activity.RESULT_OK && data != null && data.getData() != null)
        r = new Uri[]{data.getData()};
      if (picked != null) picked.onReceiveValue(r);
      // Cleared so a later pick() doesn't answer this callback a second time.
      picked = null;
      return;
    }
    super.onActivityResult(req, res, data);
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    web.saveState(state);
  }

  @Override  // back goes page-to-page, not straight out of the app
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) { web.goBack(); return true; }
    return super.onKeyDown(keyCode, event);
  }
}
