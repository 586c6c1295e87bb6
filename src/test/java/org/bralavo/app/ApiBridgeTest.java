/*
 * Tests the JavaScript interface that MainActivity registers on its WebView as HFNative, calling
 * its request and share methods directly and reading back the script it evaluates into the page.
 * One ApiStub server serves the whole class on the port taken from the charity.api property, so
 * anything stored there lasts until that server is restarted. Each test launches a fresh activity.
 * The call helper then waits for the window.__hfDone script carrying the matching request id. A
 * reply reaches the page as a status code plus the body written as an escaped JavaScript string
 * literal.
 */
package org.bralavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiStub;

/** The page's HFNative bridge, against the stand-in API on the port that charity.api names. */
@RunWith(RobolectricTestRunner.class)
public class ApiBridgeTest {
  /**
   * Prefix of every reply script; the && guard makes the script do nothing when the page has not
   * defined __hfDone.
   */
  private static final String DONE = "window.__hfDone && window.__hfDone(";
  /**
   * The server code in ApiStub never answers "Not allowed", so a reply ending this way was refused
   * by the bridge before any request went out.
   */
  private static final String NOT_ALLOWED = "400,\"{\\\"error\\\":\\\"Not allowed\\\"}\")";
  private static ApiStub stub;
  private MainActivity act;
  private WebView web;
  private ApiBridge bridge;

  @BeforeClass public static void startStub() throws Exception { stub = new ApiStub(port()); }

  @AfterClass public static void stopStub() { stub.stop(); }

  /**
   * The property must be a URI with an explicit port: getPort gives -1 when it has none, and a
   * missing property makes URI.create throw.
   */
  private static int port() { return URI.create(System.getProperty("charity.api")).getPort(); }

  @Before public void launch() {
    act = Robolectric.setupActivity(MainActivity.class);
    web = MainActivityTest.web(act);
    // The cast fails the test if anything other than ApiBridge was registered under that name.
    bridge = (ApiBridge) shadowOf(web).getJavascriptInterface("HFNative");
  }

  /** Sends one request and returns the script that hands the page its reply, or null when none came. */
  private String call(String id, String method, String path, String body) throws Exception {
    bridge.request(id, method, path, body);
    // Idling the main looper runs whatever the bridge has posted to it; 500 rounds of 10 ms give a
    // reply about five seconds.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // The closing quote and comma in the match keep id "1" from matching a script for id "12".
      if (js != null && js.startsWith(DONE + "\"" + id + "\",")) return js;
      Thread.sleep(10);
    }
    return null;
  }

  @Test public void fundraiserIsStoredAndReadBack() throws Exception {
    String made = call("1", "POST", "/fundraiser", "{\"title\":\"Wells\"}");
    // ApiStub numbers ids from how many fundraisers it already holds, so the id depends on earlier
    // tests and is searched for, not assumed.
    Matcher m = Pattern.compile("FR[0-9A-F]{8}").matcher(made);
    assertTrue(made, m.find());
    String id = m.group();
    assertEquals(DONE + "\"1\",201,\"{\\\"id\\\":\\\"" + id + "\\\"}\")", made);
    // ApiStub keeps the posted object with the id spliced in first, so the read-back is the id,
    // then the title.
    String one = "{\\\"id\\\":\\\"" + id + "\\\",\\\"title\\\":\\\"Wells\\\"}";
    // Only contains, because the list may also hold fundraisers stored by other tests.
    assertTrue(call("2", "GET", "/fundraisers", null).contains(one));
    assertEquals(DONE + "\"3\",200,\"" + one + "\")",
        call("3", "GET", "/fundraiser?id=" + id, null));
    // Uppercase hex passes the bridge, so the request reaches the server, which holds no such id
    // and answers with its default 404.
    assertEquals(DONE + "\"4\",404,\"{\\\"error\\\":\\\"Not found\\\"}\")",
        call("4", "GET", "/fundraiser?id=FRFFFFFFFF", null));
  }

  @Test public void requestsOffTheListOrTooLongAreRefusedHere() throws Exception {
    // Twelve is the length of the {"story":""} wrapper, so the body is exactly one character over
    // 20000.
    String big = "{\"story\":\"" + "x".repeat(20001 - 12) + "\"}";
    assertEquals(20001, big.length());
    assertEquals(DONE + "\"1\"," + NOT_ALLOWED, call("1", "DELETE", "/fundraisers", null));
    assertEquals(DONE + "\"2\"," + NOT_ALLOWED, call("2", "GET", "/settings?x=1", null));
    // The same id shape with lowercase hex is refused by the bridge and never reaches the server.
    assertEquals(DONE + "\"3\"," + NOT_ALLOWED, call("3", "GET", "/fundraiser?id=FR00a1b2c3", null));
    assertEquals(DONE + "\"4\"," + NOT_ALLOWED, call("4", "POST", "/forms", big));
    // /fundraiser accepts the body that /forms refused, so the length limit is not the same for
    // every path.
    assertTrue(call("5", "POST", "/fundraiser", big).startsWith(DONE + "\"5\",201,"));
  }

  @Test public void badRequestIdGetsNoCallback() throws Exception {
    // One id is ten digits long; the other contains characters that would break out of the string
    // literal in the reply script.
    bridge.request("1234567890", "GET", "/settings", null);
    bridge.request("1);alert(1", "GET", "/settings", null);
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    // A fresh activity has evaluated no script, so null here means neither refused request got any
    // callback at all.
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void noServerGivesStatusZero() throws Exception {
    stub.stop();
    try {
      assertEquals(DONE + "\"7\",0,\"{\\\"error\\\":\\\"No internet connection. Please try again.\\\"}\")",
          call("7", "GET", "/settings", null));
    } finally {
      // Restarting on the same port leaves a server for later tests; the new one starts with no
      // fundraisers or forms.
      stub = new ApiStub(port());
    }
  }

  @Test public void replyWithQuotesAndLineBreaksIsOneStringLiteral() throws Exception {
    // ApiStub serves /stories from a file, so the reply holds quotes and line breaks.
    String js = call("8", "GET", "/stories", null);
    assertTrue(js, js.contains("\\\"date\\\": \\\"2026-10-02\\\"},\\n {\\\"title\\\""));
    assertTrue(js.endsWith("}]\\n\")"));
    // A raw line break would end the JavaScript string literal, so every break must arrive escaped
    // as \n.
    assertEquals(-1, js.indexOf('\n'));
  }

  @Test public void percentEscapesInAReplyReachThePageAsSent() throws Exception {
    String made = call("1", "POST", "/fundraiser", "{\"link\":\"/search?q=clean%20water\"}");
    Matcher m = Pattern.compile("FR[0-9A-F]{8}").matcher(made);
    assertTrue(made, m.find());
    // ApiStub stores the body as sent, so finding the escape unchanged shows the bridge does not
    // decode replies.
    assertTrue(call("2", "GET", "/fundraiser?id=" + m.group(), null).contains("clean%20water"));
  }

  @Test public void shareOpensTheChooserWithTheText() {
    bridge.share("Help us");
    Intent chooser = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Help us", send.getStringExtra(Intent.EXTRA_TEXT));
    // getNextStartedActivity already took the chooser from the queue, so null below means neither
    // the null text nor the 2001-character text started anything.
    bridge.share(null);
    bridge.share("x".repeat(2001));
    assertNull(shadowOf(act).getNextStartedActivity());
  }
}
