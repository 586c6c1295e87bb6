/*
 * Checks that MainActivity configures its WebView, attaches the bridge and both clients, and loads
 * the bundled index page. Also checks that a recreated activity brings back saved history instead
 * of loading that page again.
 */
package org.bralavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launch: Robolectric starts MainActivity as Android would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Assumes the WebView is the only child set directly as the content view; any other layout makes
   * the cast fail. ApiBridgeTest and RouteTest reuse this helper.
   */
  static WebView web(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    return (WebView) content.getChildAt(0);
  }

  @Test public void launchShowsTheBundledSite() throws Exception {
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    WebView w = web(a);
    WebSettings s = w.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    assertFalse(s.getAllowFileAccess());
    assertFalse(s.getAllowContentAccess());
    assertTrue(s.getMediaPlaybackRequiresUserGesture());
    assertEquals(100, s.getTextZoom());
    ShadowWebView sw = shadowOf(w);
    assertTrue(sw.getJavascriptInterface("HFNative") instanceof ApiBridge);
    assertTrue(sw.getWebViewClient() instanceof Client);
    assertTrue(sw.getWebChromeClient() instanceof Chrome);
    assertEquals("file:///android_asset/site/index.html", sw.getLastLoadedUrl());
    // open throws if the asset is missing, so this proves the URL loaded above exists in the
    // packaged assets.
    a.getAssets().open("site/index.html").close();
  }

  @Test public void recreatedActivityRestoresItsHistory() {
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    // Stands for having navigated to a second page; saveInstanceState then runs the activity's own
    // save step into the bundle.
    shadowOf(web(first.get())).pushEntryToHistory("file:///android_asset/site/org-news.html");
    Bundle saved = new Bundle();
    first.saveInstanceState(saved);

    // setup(saved) hands the bundle to onCreate, as Android does after the activity is recreated.
    WebView w = web(Robolectric.buildActivity(MainActivity.class).setup(saved).get());
    // The saved page comes back in the history; loading index.html anew would make it the last URL.
    assertEquals(1, w.copyBackForwardList().getSize());
    assertEquals("file:///android_asset/site/org-news.html", shadowOf(w).getLastLoadedUrl());
  }
}
