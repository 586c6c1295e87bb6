package org.bralavo.app;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Wires <input type="file"> in the page to the system photo picker. */
final class Chrome extends WebChromeClient {
  private final MainActivity act;
  Chrome(MainActivity act) { this.act = act; }

  @Override
  public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
    // Returns pick()'s answer; true tells WebView the callback will be answered later.
    return act.pick(cb);
  }
}
