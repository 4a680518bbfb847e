/*
 * Drives the script-backed calls (logic, bzLogic, syncBzLogic, logicWithHint, syncLogic,
 * runSyncLogic) and checks what each answers or which callback it triggers. Synchronous calls
 * return their result as Pages.call's value. Background calls are awaited with Synced.awaitScript
 * until the page is asked to run the named callback, whose JSON argument is then parsed. Some
 * calls read text built up beforehand by param_cache or organizeJSON, so those calls must come
 * first and in order.
 */
package com.taldalin.hybrid.service;

import android.app.ProgressDialog;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogicServiceTest {
    MainActivity page;

    @Before
    public void sync() throws Exception {
        page = Synced.open();
    }

    @After
    public void stop() {
        Synced.stop();
    }

    @Test
    public void logicRunsTheMappedScriptWithTheServices() throws Exception {
        // The orderScreen script's value combines a query row, its id, a greeting, a user count
        // and appVer, so one script reaches several services.
        JSONObject v = Pages.call(page, "logic", new JSONObject().put("logic", "orderScreen").put("name", "Ann"))
                .getJSONObject("value");
        assertEquals(v.toString(), "Ann", v.getJSONArray("rows").getJSONObject(0).getString("name"));
        // The id the script answers must match the row's id.
        assertEquals(v.getString("id"), v.getJSONArray("rows").getJSONObject(0).get("id").toString());
        assertEquals("hello Ann", v.getString("greeting"));
        assertEquals(1, v.getInt("users"));
        assertEquals(1, v.getInt("appVer"));
    }

    @Test
    public void bzLogicTakesAnObjectOrItsText() throws Exception {
        // bzLogic takes the data here as a nested object and below as JSON text.
        JSONObject v = Pages.call(page, "bzLogic", new JSONObject().put("logic", "hello")
                .put("data", new JSONObject().put("name", "Bob"))).getJSONObject("value");
        assertEquals("hello Bob", v.getString("msg"));
        // an alias logic.xml does not name runs <alias>.logic
        v = Pages.call(page, "bzLogic", "{\"logic\":\"echo\",\"data\":{\"n\":7}}").getJSONObject("value");
        // The echo script returns its data under "echo".
        assertEquals(7, v.getJSONObject("echo").getInt("n"));
    }

    @Test
    public void aFailingScriptAnswersNok() throws Exception {
        // A script failing on the missing table t_none answers state nok with the error text
        // rather than throwing to the page.
        JSONObject v = Pages.call(page, "logic", new JSONObject().put("logic", "broken")).getJSONObject("value");
        assertEquals(v.toString(), "nok", v.getString("state"));
        assertTrue(v.getString("err_msg"), v.getString("err_msg").contains("t_none"));
        // hello without data also answers nok.
        v = Pages.call(page, "bzLogic", new JSONObject().put("logic", "hello")).getJSONObject("value");
        assertEquals("nok", v.getString("state"));
    }

    @Test
    public void syncBzLogicRunsTheCachedText() throws Exception {
        // param_cache appends pieces, and only their concatenation is valid JSON. The two calls
        // must therefore come in this order before syncBzLogic reads the text.
        Pages.call(page, "param_cache", "{\"logic\":\"hello\",");
        Pages.call(page, "param_cache", "\"data\":{\"name\":\"Cai\"}}");
        JSONObject v = Pages.call(page, "syncBzLogic").getJSONObject("value");
        assertEquals("hello Cai", v.getString("msg"));
    }

    @Test
    public void logicWithHintPromptsAndCallsBack() throws Exception {
        // The callback named in the request is run with the result once the background script
        // ends.
        Pages.call(page, "logicWithHint", new JSONObject().put("logic", "echo").put("callback", "done()")
                .put("data", new JSONObject().put("n", 1).put("m", 2)));
        JSONObject r = Synced.argument(Synced.awaitScript(page, "done("));
        assertEquals(2, r.getJSONObject("echo").getInt("m"));
        // While the script runs, a progress dialog shows "echo 2 keys" for the two-key data; it
        // must be closed once the callback has run.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("echo 2 keys", shadowOf(dialog).getMessage().toString());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void syncLogicRunsTheCachedTextInTheBackground() throws Exception {
        // The cached pieces join to {"n":5}, which syncLogic uses as the script's data.
        Pages.call(page, "param_cache", "{\"n\":");
        Pages.call(page, "param_cache", "5}");
        Pages.call(page, "syncLogic", new JSONObject().put("logic", "echo").put("callback", "shown"));
        JSONObject r = Synced.argument(Synced.awaitScript(page, "shown("));
        assertEquals(5, r.getJSONObject("echo").getInt("n"));
    }

    @Test
    public void runSyncLogicGetsTheOrganizedRowWithItsDevices() throws Exception {
        // isStart begins a new row, isJSON supplies the row's fields from jsonstr, and each
        // isDevice call appends to f_devices in call order, so D2 is index 1.
        Pages.call(page, "organizeJSON", new JSONObject().put("isStart", true));
        Pages.call(page, "organizeJSON", new JSONObject().put("isJSON", true)
                .put("jsonstr", new JSONObject().put("row", "{\"f_name\":\"pump\"}").toString()));
        Pages.call(page, "organizeJSON", new JSONObject().put("isDevice", true).put("device", "{\"sn\":\"D1\"}"));
        Pages.call(page, "organizeJSON", new JSONObject().put("isDevice", true).put("device", "{\"sn\":\"D2\"}"));
        // With backresult set, the callback gets state ok and the script's answer as text in
        // result, which is parsed again below.
        Pages.call(page, "runSyncLogic", new JSONObject().put("logic", "echo").put("callback", "saved").put("backresult", 1));
        JSONObject r = Synced.argument(Synced.awaitScript(page, "saved("));
        assertEquals("ok", r.getString("state"));
        JSONObject row = new JSONObject(r.getString("result")).getJSONObject("echo").getJSONObject("row");
        assertEquals("pump", row.getString("f_name"));
        assertEquals("D2", row.getJSONArray("f_devices").getJSONObject(1).getString("sn"));
    }

    @Test
    public void pluginsReachScriptsByTheirNames() throws Exception {
        // The plugins script writes the shift to shared preferences and logs it under the tag
        // "hint: ".
        JSONObject v = Pages.call(page, "bzLogic", new JSONObject().put("logic", "plugins")
                .put("data", new JSONObject().put("shift", "night"))).getJSONObject("value");
        assertEquals("night", v.getString("shift"));
        assertEquals("night", CommUtil.getSharedPreference(page, "shift"));
        assertEquals("night", ShadowLog.getLogsForTag("hint: ").get(0).msg);
    }
}
