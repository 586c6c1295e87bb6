/*
 * Exercises the WebViewClient's link routing, the WebChromeClient's photo picker and the back key
 * on a freshly launched MainActivity. Links go through shouldOverrideUrlLoading as tapped
 * main-frame GET requests. Each one either starts an Intent, read back from the activity's shadow,
 * or loads a rewritten URL in the same WebView. The picker tests check that each file chooser
 * callback is answered exactly once, with null whenever no photo arrives.
 */
package org.bralavo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Links, the photo picker and the back key, through the Client and Chrome the WebView calls. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
  private static final String BASE = "file:///android_asset/site/";
  /**
   * Marker in the links table, compared by reference in the loop, which works only because each
   * row holds this same String object.
   */
  private static final String LOAD = "loaded in place";
  private MainActivity act;
  private WebView web;

  @Before public void launch() {
    act = Robolectric.setupActivity(MainActivity.class);
    web = MainActivityTest.web(act);
  }

  /** What the WebView asks its client before it follows a link. */
  private boolean follow(String url) {
    // Built as a plain user tap: main frame, with a gesture, not a redirect.
    WebResourceRequest r = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    // Returns true when the client handled the link itself and false when the WebView should load
    // it as usual.
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, r);
  }

  @Test public void linksGoWhereTheyBelong() {
    // A page inside the bundled site is left to the WebView and starts no Intent.
    assertFalse(follow(BASE + "org-news.html"));
    assertNull(shadowOf(act).getNextStartedActivity());

    String[][] links = {  // link, then the Intent action or LOAD, then the Uri it gets (or the same)
      {BASE + "docs/report.pdf", Intent.ACTION_VIEW, "https://charity.example/docs/report.pdf"},
      {BASE + "docs/Report.PDF?v=2", Intent.ACTION_VIEW, "https://charity.example/docs/Report.PDF?v=2"},
      {"https://charity.example/org/news/?a=1#b", LOAD, BASE + "org-news.html?a=1#b"},
      {"http://www.charity.example/org-news/index.html", LOAD, BASE + "org-news.html"},
      {"https://charity.example/org/news/index.html", LOAD, BASE + "org-news.html"},
      {"https://charity.example", LOAD, BASE + "index.html"},
      {"https://charity.example/org/news/more", Intent.ACTION_VIEW, null},
      {"https://charity.example/Org/News", Intent.ACTION_VIEW, null},
      {"https://charity.example/donate", Intent.ACTION_VIEW, null},
      {"file:///org/news/?a=1#b", LOAD, BASE + "org-news.html?a=1#b"},
      {"file:///nowhere.html", Intent.ACTION_VIEW, "https://charity.example/"},
      {"mailto:help@charity.example", Intent.ACTION_SENDTO, null},
      {"tel:+910000000000", Intent.ACTION_DIAL, null},
      {"https://www.example.org/", Intent.ACTION_VIEW, null},
    };
    for (String[] l : links) {
      // A null third column means the Intent or load carries the link unchanged.
      String want = l[2] == null ? l[0] : l[2];
      // Loading about:blank first keeps a LOAD row from passing on the URL left by the row before
      // it.
      web.loadUrl("about:blank");
      // Every row here is handled by the client, unlike the bundled page above.
      assertTrue(l[0], follow(l[0]));
      Intent i = shadowOf(act).getNextStartedActivity();
      if (l[1] == LOAD) {
        assertNull(l[0], i);
        assertEquals(l[0], want, shadowOf(web).getLastLoadedUrl());
      } else {
        assertEquals(l[0], l[1], i.getAction());
        assertEquals(l[0], want, i.getDataString());
      }
    }
  }

  @Test public void linkWithNoAppShowsAToast() {
    // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException when
    // nothing resolves the Intent, as is the case for these schemes here. The client then shows a
    // toast, with its own message for UPI links.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(follow("upi://pay?pa=donate@bank"));
    assertEquals("No UPI app found. Please pay by bank transfer.", ShadowToast.getTextOfLatestToast());
    assertTrue(follow("geo:0,0"));
    assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void photoPickerAnswersThePageOnce() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
    // Null FileChooserParams is passed, so the client must build the chooser without them.
    assertTrue(chrome.onShowFileChooser(web, first::add, null));
    Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
    Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
    assertEquals("image/*", get.getType());
    assertArrayEquals(new String[]{"image/jpeg", "image/png", "image/webp"},
        get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

    // A second pick first answers the pending one with null.
    assertTrue(chrome.onShowFileChooser(web, second::add, null));
    assertEquals(1, first.size());
    assertNull(first.get(0));

    Uri photo = Uri.parse("content://media/external/images/1");
    // receiveResult answers with the chooser's request code and answers the second callback.
    shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
    // A further result must not reach the callback again, so the count stays at one.
    act.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(photo));
    assertEquals(1, second.size());
    assertArrayEquals(new Uri[]{photo}, second.get(0));

    List<Uri[]> cancelled = new ArrayList<>();
    chrome.onShowFileChooser(web, cancelled::add, null);
    // A cancelled pick with no data still answers the page, with null.
    shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertEquals(1, cancelled.size());
    assertNull(cancelled.get(0));
  }

  @Test public void noPickerAppAnswersNull() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    List<Uri[]> got = new ArrayList<>();
    // With no app to pick photos, the client returns false and answers null at once, so the page
    // is not left waiting.
    assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, got::add, null));
    assertEquals(1, got.size());
    assertNull(got.get(0));
  }

  @Test public void backStepsThroughHistoryThenLeaves() {
    // Two entries give one step back; the second press has no history left and finishes the
    // activity.
    shadowOf(web).pushEntryToHistory(BASE + "index.html");
    shadowOf(web).pushEntryToHistory(BASE + "org-news.html");
    pressBack();
    assertEquals(BASE + "index.html", web.getUrl());
    assertFalse(act.isFinishing());
    pressBack();
    assertTrue(act.isFinishing());
  }

  private void pressBack() {
    // Both halves of a real press are sent, so the test holds whichever one the activity acts on.
    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }
}
