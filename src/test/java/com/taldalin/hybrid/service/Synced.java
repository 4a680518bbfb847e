package com.taldalin.hybrid.service;

import android.content.Context;
import android.content.Intent;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.android.NativeBaseMethod;
import com.taldalin.hybrid.orm.SqlHelper;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import standin.SyncServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the app as a user has it after the first start. The settings screen's result
 * (globals.txt and sync_url pointing at the stand-in server) is in place, PreludeActivity syncs the
 * server's files and tables, and the main page it opens is returned.
 */
final class Synced {
    /**
     * The current test's server, shared so tests can inspect its posted logs; null after stop.
     */
    static SyncServer server;

    private Synced() {
    }

    static MainActivity open() throws Exception {
        // Port 0 lets the server take any free port; base and the written settings use the port it
        // got.
        server = new SyncServer(0, new File("stubs/standin/data"), "bz/");
        Context app = RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + server.port();
        byte[] global = Files.readAllBytes(new File("stubs/standin/data/global.json").toPath());
        // Every {{BASE}} in the template is replaced by the server's address, so the app's
        // settings point at it.
        Files.write(new File(app.getFilesDir(), "globals.txt").toPath(),
                new String(global, StandardCharsets.UTF_8).replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8));
        CommUtil.setSharedPreference(app, "sync_url", base);
        // process-wide statics an earlier test may have filled
        Field services = NativeBaseMethod.class.getDeclaredField("services");
        // The services map, the cached json_str and the entity metadata would otherwise keep what
        // an earlier test loaded in the same JVM.
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        NativeBaseMethod.json_str = "";
        EntityService.metaMap = null;

        PreludeActivity prelude = Robolectric.buildActivity(PreludeActivity.class).setup().get();
        // Waits for the sync in up to 600 rounds of running pending work and sleeping 20 ms, about
        // 12 s.
        for (int i = 0; i < 600; i++) {
            Pages.idle();
            Intent next = shadowOf(prelude).getNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                // The main page is built from the started intent, so it gets the extras the
                // prelude set.
                return Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the sync did not open the main page");
    }

    static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    static String base() {
        return "http://127.0.0.1:" + server.port();
    }

    /** HostApp._executeTask({type, data}) as the page calls it; its answer. */
    static JSONObject task(HybridActivity page, String type, JSONObject data) throws Exception {
        // _executeTask's answer wraps the result under value.
        JSONObject reply = Pages.call(page, "_executeTask", new JSONObject().put("type", type).put("data", data));
        return reply.getJSONObject("value");
    }

    /** Rows of a query on the app's database. */
    static JSONArray rows(String sql) throws Exception {
        return SqlHelper.list(RuntimeEnvironment.getApplication(), sql);
    }

    /** Waits for background work until the page is asked to run a script holding text. */
    static String awaitScript(HybridActivity page, String text) throws Exception {
        // Polls up to 500 rounds of 10 ms, about 5 s, checking only the last script the page was
        // asked to run.
        for (int i = 0; i < 500; i++) {
            Pages.idle();
            String js = Pages.lastScript(page);
            if (js != null && js.contains(text)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no script with " + text + ", last: " + Pages.lastScript(page));
    }

    /** The JSON object a script "javascript:f(..., {json});" hands to the page. */
    static JSONObject argument(String js) throws Exception {
        // Takes the text from the first '{' to the last '}', so "javascript:listed({...});" yields
        // the object, with any nested braces kept inside.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }
}
