/*
 * Tests the bridge between page JavaScript and a page's host class. setUp asks MainActivity to
 * open an h5 page with Host as its method class, then builds a HybridActivity from the intent that
 * MainActivity started. value() and error() send one named call through Pages.call and unwrap the
 * reply object, which holds ok plus either value or error. The tests cover overload choice by
 * argument count and JSON type, number conversion with range checks, function arguments answered
 * through a callback script, exceptions returned as errors, the prompt path, and the orientation
 * and full-screen extras.
 */
package com.taldalin.hybrid.activity;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.plugin.NativeCallJS;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bridge: how HostApp calls reach the host class's methods and how answers come back. */
@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {

    /** A page's host class, as `_open_a_page` h5 names one. */
    public static class Host {
        /**
         * Instance state: next() is not static, and the replies 1 then 2 show that successive
         * calls on one page reach the same Host instance.
         */
        private int calls;

        public static String kind(WebView v, String s) { return "string " + s; }
        public static String kind(WebView v, boolean b) { return "boolean " + b; }
        public static String kind(WebView v, JSONObject o) { return "object " + o.optString("k"); }
        public static String kind(WebView v, String a, String b) { return "two " + a + b; }
        /**
         * 3000000000 × 2 = 6000000000 fits in a long but not in an int, which is why the numbers
         * test uses this method.
         */
        public static long twice(WebView v, long n) { return n * 2; }
        public static int plus(WebView v, int n) { return n + 1; }
        public static double half(WebView v, double d) { return d / 2; }
        public static boolean isNull(WebView v, JSONObject o) { return o == null; }
        /**
         * The callback data itself contains "javascript:", to show the generated script is not
         * split at that text.
         */
        public static void answer(WebView v, NativeCallJS f) throws Exception { f.apply(new JSONObject().put("v", "javascript:")); }
        public static void fail(WebView v) { throw new IllegalStateException("boom"); }
        public int next(WebView v) { return ++calls; }
    }

    private HybridActivity page;

    @Before
    public void openHostPage() throws Exception {
        // Reset before opening; the orientation test shows that opening from MainActivity then
        // sets it to "1".
        HybridActivity.SCREEN_ORIENTATION = "-1";
        MainActivity main = Pages.openMain().get();
        Pages.call(main, "_open_a_page", new JSONObject().put("type", "h5").put("page", "host.html").put("method", Host.class.getName()));
        // The HybridActivity is built from the exact intent MainActivity started, so the page and
        // method extras reach it unchanged.
        page = Robolectric.buildActivity(HybridActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Fails the test unless the reply has ok true, and returns the value as a string; error() is
     * the mirror image and returns the error message.
     */
    private String value(String name, Object... args) throws Exception {
        JSONObject reply = Pages.call(page, name, args);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.get("value").toString();
    }

    private String error(String name, Object... args) throws Exception {
        JSONObject reply = Pages.call(page, name, args);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }

    @Test
    public void overloadsArePickedByCountAndJsType() throws Exception {
        assertEquals("string a", value("kind", "a"));
        assertEquals("boolean true", value("kind", true));
        assertEquals("object x", value("kind", new JSONObject().put("k", "x")));
        assertEquals("two ab", value("kind", "a", "b"));
        // null is accepted for isNull's single JSONObject parameter, while kind(null), kind(1),
        // kind() with no arguments and an unknown name all come back as errors.
        assertEquals("true", value("isNull", (Object) null));
        error("kind", 1);
        error("kind", (Object) null);
        error("kind");
        error("noSuchMethod");
    }

    @Test
    public void numbersBecomeTheParameterType() throws Exception {
        // JSON numbers are converted to the parameter type: 3000000000 goes to a long, 2 to an int
        // and 5 to a double (giving 2.5). A fraction or an out-of-range value for an int is
        // rejected, and so is the string "3" for a long.
        assertEquals("6000000000", value("twice", 3000000000L));
        assertEquals("3", value("plus", 2));
        assertEquals("2.5", value("half", 5));
        error("plus", 2.5);
        error("plus", 3000000000L);
        error("twice", "3");
    }

    @Test
    public void functionArgumentIsCalledBackInThePage() throws Exception {
        // Pages.fn("fn7") stands for a JavaScript function argument; the host calls it, and the
        // reply is a callback script that carries the id fn7.
        value("answer", Pages.fn("fn7"));
        // data that holds "javascript:" stays whole
        assertEquals("javascript:HostApp.__callback__(\"fn7\",{\"v\":\"javascript:\"});", Pages.lastScript(page));
    }

    @Test
    public void exceptionComesBackAsAnErrorAndThePageGoesOn() throws Exception {
        // The exception's message becomes the error, and the later next() calls show that the page
        // and its Host instance keep working.
        assertEquals("boom", error("fail"));
        assertEquals("1", value("next"));
        assertEquals("2", value("next"));
    }

    @Test
    public void pagePromptReachesTheDispatch() throws Exception {
        android.webkit.WebView view = (android.webkit.WebView) page.mWebView.getView();
        // Finishing the page load injects a script that names the host's methods (such as twice)
        // and defines the __callback__ route.
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///host.html");
        String script = Pages.lastScript(page);
        assertTrue(script, script.startsWith("javascript:") && script.contains("\"twice\"") && script.contains("__callback__"));

        final String[] answer = new String[1];
        // JsPromptResult has no public constructor, so reflection builds one whose receiver
        // captures the string the prompt handler confirms with.
        android.webkit.JsPromptResult result = ReflectionHelpers.callConstructor(android.webkit.JsPromptResult.class,
                ClassParameter.from(android.webkit.JsResult.ResultReceiver.class, (android.webkit.JsResult.ResultReceiver) r ->
                        answer[0] = ((android.webkit.JsPromptResult) r).getStringResult()));
        // A prompt message of "HostApp:" followed by JSON {name, args} is dispatched; true means
        // the prompt was handled, and the answer holds 21 × 2 = 42.
        assertTrue(shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///host.html",
                "HostApp:{\"name\":\"twice\",\"args\":[21]}", "", result));
        assertEquals(42, new JSONObject(answer[0]).getInt("value"));
    }

    @Test
    public void orientationAndFullScreenComeFromTheExtras() throws Exception {
        // Opening from MainActivity set the orientation to "1", which maps to portrait, with no
        // full-screen flag.
        assertEquals("1", HybridActivity.SCREEN_ORIENTATION);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The extras "2" and full_screen "true" give landscape and set FLAG_FULLSCREEN, and "2" is
        // also stored in the static field.
        android.content.Intent intent = new android.content.Intent(page, HybridActivity.class)
                .putExtra("SCREEN_ORIENTATION", "2").putExtra("full_screen", "true");
        HybridActivity landscape = Robolectric.buildActivity(HybridActivity.class, intent).setup().get();
        assertEquals("2", HybridActivity.SCREEN_ORIENTATION);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getRequestedOrientation());
        assertTrue((landscape.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
