/*
 * Both overloads pass the URL to route; true means the activity handled it and WebView skips the
 * load, false lets WebView load it itself.
 */
package org.bralavo.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Sends every navigation through MainActivity.route. */
public class Client extends WebViewClient {
  private final MainActivity act;
  public Client(MainActivity act) { this.act = act; }

  @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
    return act.route(r.getUrl().toString());
  }

  /**
   * Older platform versions call only this string form, so it routes the same way as the request
   * overload.
   */
  @Override @SuppressWarnings("deprecation")
  public boolean shouldOverrideUrlLoading(WebView v, String url) {
    return act.route(url);
  }
}
