/*
 * Test helpers that open MainActivity under Robolectric with the same extras the app itself uses.
 * They send bridge calls as JSON text through HybridActivity.dispatch and read back what the
 * WebView was asked to run. After each call, the main looper is drained so that posted work has
 * run before the test checks results.
 */
package com.taldalin.hybrid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.plugin.H5Param;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the main page as PreludeActivity opens it, and calls made the way the page makes them. */
public final class Pages {
    public static final String BRIDGE = "com.taldalin.hybridwork.android.ProjectNativeMethod";

    private Pages() {
    }

    /** MainActivity started as PreludeActivity.gotoMain(true) starts it. */
    public static ActivityController<MainActivity> openMain() {
        Bundle bundle = new Bundle();
        // The page URL is www/index.html under the app's files folder. BRIDGE names the class that
        // serves the page's native calls.
        bundle.putSerializable("param", new H5Param("file://" + RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath()
                + "/www/index.html", BRIDGE));
        bundle.putString("SCREEN_ORIENTATION", "1");
        bundle.putString("full_screen", "false");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(bundle);
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs HostApp.name(args...) through the bridge and returns its reply ({"ok":..,"value"|"error":..}). */
    public static JSONObject call(HybridActivity page, String name, Object... args) throws Exception {
        JSONArray list = new JSONArray();
        // Null arguments are sent as JSON null, so their positions in the args array are kept.
        for (Object a : args) list.put(a == null ? JSONObject.NULL : a);
        // The message is {"name": name, "args": [...]}. dispatch returns the reply text directly,
        // and idle then runs anything the call posted, such as callbacks into the page.
        JSONObject reply = new JSONObject(page.dispatch(new JSONObject().put("name", name).put("args", list).toString()));
        idle();
        return reply;
    }

    /** A JS function argument, as the injected HostApp script sends it. */
    public static JSONObject fn(String key) throws Exception {
        // The "__fn__" marker object stands for a JavaScript callback identified by key.
        return new JSONObject().put("__fn__", key);
    }

    /** The JavaScript the page was last asked to run. */
    public static String lastScript(HybridActivity page) {
        // Reads the last script recorded by Robolectric's shadow of the page's WebView.
        return shadowOf((android.webkit.WebView) page.mWebView.getView()).getLastEvaluatedJavascript();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
