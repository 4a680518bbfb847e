/*
 * Calls the host functions a hybrid page reaches through Pages.call on a fresh MainActivity, and
 * checks their effects on Robolectric shadows: started intents, dialogs, toasts, notifications,
 * preferences, files and scripts run in the page. openPage resets shared static state, grants
 * runtime permissions and opens the page before each test. Small helpers read the next started
 * intent and the latest alert text, and flip the private static DevConfig.album by reflection.
 * Replies are JSON with an ok flag and, for queries, a value field.
 */
package com.taldalin.hybrid.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.activity.SetActivity;
import com.taldalin.hybrid.android.peripheral.ActionPickActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.sync.SyncDBAndPagesTask;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell jobs of NativeBaseMethod, each from the page's HostApp call. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private MainActivity page;

    @Before
    public void openPage() {
        // Static fields outlive a test, so they are reset here to keep one test's id or activity
        // list from leaking into the next.
        MainActivity.sellgas_id = "";
        AFApplication.atvlist.clear();
        // Granted up front so calls needing location, storage, audio or phone state act at once
        // instead of stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        page = Pages.openMain().get();
    }

    private static void ok(JSONObject reply) throws Exception {
        // The reply's text is the failure message, so a failed call shows the whole reply.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
    }

    private Intent next() {
        return shadowOf(page).getNextStartedActivity();
    }

    private static String alertText() {
        // Reads the most recent alert dialog only; earlier dialogs are not checked.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void setAlbum(boolean on) throws Exception {
        // album is a private static field, set through reflection with a null receiver. Callers
        // reset it to false in a finally block because the value would otherwise carry into later
        // tests.
        Field f = DevConfig.class.getDeclaredField("album");
        f.setAccessible(true);
        f.setBoolean(null, on);
    }

    @Test
    public void openPageStartsNativeAndH5Pages() throws Exception {
        // A NATIVE page starts the named activity class and passes param as a JSON string extra
        // named "param".
        ok(Pages.call(page, "_open_a_page", new JSONObject("{type:'NATIVE',page:'" + SetActivity.class.getName() + "',param:{a:1}}")));
        Intent nat = next();
        assertEquals(SetActivity.class.getName(), nat.getComponent().getClassName());
        assertEquals(1, new JSONObject(nat.getStringExtra("param")).getInt("a"));

        ok(Pages.call(page, "_open_a_page", new JSONObject("{type:'h5',page:'sub/list.html',method:'" + Pages.BRIDGE + "'}")));
        HybridActivity sub = Robolectric.buildActivity(HybridActivity.class, next()).setup().get();
        assertEquals("file://" + page.getFilesDir().getAbsolutePath() + "/www/sub/list.html",
                shadowOf((android.webkit.WebView) sub.mWebView.getView()).getLastLoadedUrl());
        // goBack on the sub page finishes that activity.
        ok(Pages.call(sub, "goBack"));
        assertTrue(sub.isFinishing());
    }

    @Test
    public void boomerangPageAnswersThroughItsCallback() throws Exception {
        // baseUrl holds the script run when a result's callback is "phoneImg", as the last result
        // below shows.
        CommUtil.setSharedPreference(page, "baseUrl", "javascript:showPhoto()");
        try {
            setAlbum(true);
            // With album on, the boomerang to CameraActivity starts ActionPickActivity for result,
            // keeping requestCode 7 from param.
            ok(Pages.call(page, "_open_a_page", new JSONObject("{type:'boomerang',page:'com.taldalin.hybrid.android.peripheral.CameraActivity',"
                    + "param:{requestCode:7,file:'a.jpg',callback:'javascript:got(\"%s\")'}}")));
        } finally {
            setAlbum(false);
        }
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ActionPickActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);

        // An OK result runs its callback script. A cancelled result leaves the last script
        // unchanged. The callback "phoneImg" runs the baseUrl script instead.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("callback", "javascript:got('x')"));
        assertEquals("javascript:got('x')", Pages.lastScript(page));
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent().putExtra("callback", "javascript:no()"));
        assertEquals("javascript:got('x')", Pages.lastScript(page));
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("callback", "phoneImg"));
        assertEquals("javascript:showPhoto()", Pages.lastScript(page));
    }

    @Test
    public void settingsUpdateAndHomeAreOpened() throws Exception {
        ok(Pages.call(page, "toSet"));
        Intent set = next();
        assertEquals(SetActivity.class.getName(), set.getComponent().getClassName());
        // toSet passes orientation "1", while the prelude's first start passes "-1".
        assertEquals("1", set.getStringExtra("SCREEN_ORIENTATION"));

        ok(Pages.call(page, "updateSystem"));
        Intent prelude = next();
        assertEquals(PreludeActivity.class.getName(), prelude.getComponent().getClassName());
        // updateSystem goes back to PreludeActivity with CLEAR_TOP; back_home sends a
        // home-category intent.
        assertTrue((prelude.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        ok(Pages.call(page, "back_home"));
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sellIdIsReadOnce() throws Exception {
        // The first call returns the id and clears it, so the second call answers "0".
        MainActivity.sellgas_id = "S42";
        assertEquals("S42", Pages.call(page, "getSellId").getString("value"));
        assertEquals("0", Pages.call(page, "getSellId").getString("value"));
    }

    @Test
    public void alertConfirmAndToastShowTheirText() throws Exception {
        // alert takes strings, numbers and booleans and shows their string form.
        ok(Pages.call(page, "alert", "hi"));
        assertEquals("hi", alertText());
        ok(Pages.call(page, "alert", 12));
        assertEquals("12", alertText());
        ok(Pages.call(page, "alert", false));
        assertEquals("false", alertText());

        ok(Pages.call(page, "confirm", "sure?", "javascript:yes()"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sure?", alertText());
        // The positive button runs the confirm script. Pages.idle drains posted work before the
        // script is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        assertEquals("javascript:yes()", Pages.lastScript(page));

        ok(Pages.call(page, "toast", "short"));
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        // A JSON object is shown as its JSON text. A second argument of 1 picks LENGTH_LONG.
        ok(Pages.call(page, "toast", new JSONObject().put("k", 1)));
        assertEquals("{\"k\":1}", ShadowToast.getTextOfLatestToast());
        ok(Pages.call(page, "toast", "long", 1));
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void preferencesAndContextComeFromTheSharedSettings() throws Exception {
        // One shared-preferences store serves setPreference, getPreference and CommUtil.
        // cc_base_url also answers getProxyUrl and appears in getAppContext, and an absent key
        // reads as "".
        ok(Pages.call(page, "setPreference", "cc_base_url", "http://127.0.0.1:1"));
        assertEquals("http://127.0.0.1:1", Pages.call(page, "getPreference", "cc_base_url").getString("value"));
        assertEquals("http://127.0.0.1:1", CommUtil.getSharedPreference(page, "cc_base_url"));
        assertEquals("http://127.0.0.1:1", Pages.call(page, "getProxyUrl").getString("value"));
        assertEquals("http://127.0.0.1:1", Pages.call(page, "getAppContext").getJSONObject("value").getString("cc_base_url"));
        assertEquals("", Pages.call(page, "getPreference", "none").getString("value"));
    }

    @Test
    public void versionAndUpdateCheck() throws Exception {
        // Expects version name "1.1.0" and version code 1.
        assertEquals("1.1.0", Pages.call(page, "getVersion").getString("value"));
        assertEquals(1, Pages.call(page, "getAppVersion").getInt("value"));

        // An appVer of 2 above the installed 1 means an update is needed. Storing "ver_pos" under
        // appVer makes the reply's ver_pos field the one compared, so 3 gives true and 1 gives
        // false.
        assertTrue(Pages.call(page, "needUpdate", new JSONObject("{appVer:2}")).getBoolean("value"));
        CommUtil.setSharedPreference(page, "appVer", "ver_pos");
        assertTrue(Pages.call(page, "needUpdate", new JSONObject("{appVer:1,ver_pos:3}")).getBoolean("value"));
        assertFalse(Pages.call(page, "needUpdate", new JSONObject("{appVer:3,ver_pos:1,hybrid_version:'2020-01-02 00:00:00'}")).getBoolean("value"));

        // The last update time is stored as epoch milliseconds in the local zone, parsed with the
        // same pattern as hybrid_version. A hybrid_version after 2020-01-01 then asks for an
        // update and one before it does not.
        CommUtil.setSharedPreference(page, SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME,
                "" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-01 00:00:00").getTime());
        assertTrue(Pages.call(page, "needUpdate", new JSONObject("{ver_pos:1,hybrid_version:'2020-01-02 00:00:00'}")).getBoolean("value"));
        assertFalse(Pages.call(page, "needUpdate", new JSONObject("{ver_pos:1,hybrid_version:'2019-12-31 00:00:00'}")).getBoolean("value"));
    }

    @Test
    public void notificationsUseTheAppIconAndSound() throws Exception {
        // Both calls must post exactly one notification each, using ic_launcher and the raw ding
        // sound.
        ok(Pages.call(page, "notify2", "T", "M", "true"));
        ok(Pages.call(page, "notify", "T2", "M2", "false", "ic_launcher", "ic_launcher", "ding"));
        List<Notification> all = shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, all.size());
        for (Notification n : all) {
            assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
            assertEquals("android.resource://" + page.getPackageName() + "/" + R.raw.ding, n.sound.toString());
        }
        boolean insistent0 = (all.get(0).flags & Notification.FLAG_INSISTENT) != 0;
        boolean insistent1 = (all.get(1).flags & Notification.FLAG_INSISTENT) != 0;
        // Exactly one notification is insistent, and it carries title "T", so the "true" argument
        // is the one that sets FLAG_INSISTENT. The order of the list is not assumed.
        assertTrue(insistent0 != insistent1);
        assertEquals("T", shadowOf(insistent0 ? all.get(0) : all.get(1)).getContentTitle());
    }

    @Test
    public void filesAreNamedReadAndDeleted() throws Exception {
        String ext = Environment.getExternalStorageDirectory() + File.separator + "safecheck" + File.separator;
        assertEquals("file://" + ext + "p.jpg", Pages.call(page, "getFullFileName", "p.jpg").getString("value"));
        assertEquals("", Pages.call(page, "getFullFileName", " ").getString("value"));

        File photo = new File(ext, "p.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        ok(Pages.call(page, "delFileName", "p.jpg"));
        assertFalse(photo.exists());

        File other = new File(page.getCacheDir(), "o.txt");
        assertTrue(other.createNewFile());
        ok(Pages.call(page, "delfile", "file://" + other.getAbsolutePath() + "?t=1"));
        assertFalse(other.exists());

        File stat = new File(page.getFilesDir(), "www/static/cfg.txt");
        stat.getParentFile().mkdirs();
        // readLocalFile reads from files/www/static and joins lines without a separator, so "a\nb"
        // comes back as "ab". A name climbing out with ../ gets an empty object.
        Files.write(stat.toPath(), "a\nb".getBytes("UTF-8"));
        JSONObject read = Pages.call(page, "readLocalFile", "cfg.txt").getJSONObject("value");
        assertEquals(200, read.getInt("code"));
        assertEquals("ab", read.getString("data"));
        Files.write(new File(page.getFilesDir(), "www/secret.txt").toPath(), "s".getBytes("UTF-8"));
        assertEquals(0, Pages.call(page, "readLocalFile", "../secret.txt").getJSONObject("value").length());
    }

    @Test
    public void picturesAndLinksOpenInViewers() throws Exception {
        ok(Pages.call(page, "viewPic", "file:///sdcard/safecheck/p.jpg"));
        Intent pic = next();
        assertEquals(Intent.ACTION_VIEW, pic.getAction());
        assertEquals("image/*", pic.getType());
        assertEquals("file:///sdcard/safecheck/p.jpg", pic.getDataString());

        ok(Pages.call(page, "startExternalViewer", "http://127.0.0.1/help"));
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/help", link.getDataString());
    }

    @Test
    public void databaseIsBackedUpToExternalStorage() throws Exception {
        File db = page.getDatabasePath("hybrid.db");
        db.getParentFile().mkdirs();
        // Known bytes go into hybrid.db so the copy under dbBackup can be checked byte for byte.
        byte[] content = "db-content".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(db)) {
            out.write(content);
        }
        ok(Pages.call(page, "backupDatabase"));
        File backup = new File(Environment.getExternalStorageDirectory(), "dbBackup/hybrid.db");
        assertArrayEquals(content, Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void closeAppFinishesEveryOpenActivity() {
        MainActivity second = Pages.openMain().get();
        // finishAll must finish every page opened, so both the first and the second page are
        // checked.
        AFApplication.finishAll();
        assertTrue(page.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void asyncTaskAnswerReachesThePageFunction() throws Exception {
        // The static services map is emptied by reflection so this test starts with no entries
        // left from earlier tests.
        Field f = NativeBaseMethod.class.getDeclaredField("services");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        File logic = new File(page.getFilesDir(), "logics/bridgeSum.logic");
        logic.getParentFile().mkdirs();
        // The alias bridgeSum names logics/bridgeSum.logic, whose script adds a and b into
        // data.sum and returns data.
        Files.write(logic.toPath(), "data.sum = data.a + data.b; data".getBytes("UTF-8"));

        ok(Pages.call(page, "_executeAsyncTask", new JSONObject("{type:'logic',data:{alias:'bridgeSum',data:{a:2,b:3}}}"), Pages.fn("k1")));
        String js = Pages.lastScript(page);
        // The answer arrives as HostApp.__callback__("k1", json). The JSON is cut between the
        // first comma and the last parenthesis and must hold code 200 and sum 5 (2 + 3).
        assertTrue(js, js.startsWith("javascript:HostApp.__callback__(\"k1\","));
        JSONObject answer = new JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(')')));
        assertEquals(200, answer.getInt("code"));
        assertEquals(5, answer.getJSONObject("data").getInt("sum"));

        // An unknown task type is refused with ok false.
        assertFalse(Pages.call(page, "_executeAsyncTask", new JSONObject("{type:'nothing',data:{}}"), Pages.fn("k2")).getBoolean("ok"));
    }

    @Test
    public void logicTaskCallsBackWithItsResultByDefault() throws Exception {
        File logic = new File(page.getFilesDir(), "logics/bridgeSum.logic");
        logic.getParentFile().mkdirs();
        Files.write(logic.toPath(), "data.sum = data.a + data.b; data".getBytes("UTF-8"));

        ok(Pages.call(page, "logicWithHint", new JSONObject("{logic:'bridgeSum',callback:'done()',a:2,b:3}")));
        String js = null;
        // The result arrives later, so the test polls up to 250 times, sleeping 20 ms and draining
        // the looper each pass, for about five seconds until a done( call appears.
        for (int i = 0; i < 250 && (js == null || !js.contains("done(")); i++) {
            Thread.sleep(20);
            Pages.idle();
            js = Pages.lastScript(page);
        }
        assertEquals("javascript:done({\"a\":2,\"b\":3,\"sum\":5});", js);
        // The hint dialog shown during the task must be closed once the callback has run.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void payWithUnknownWayShowsItsAlert() throws Exception {
        // An unknown payment way shows its fixed alert text and starts no activity.
        ok(Pages.call(page, "pay", new JSONObject("{money:1}"), "NO_SUCH_WAY"));
        assertEquals("未知支付方式", alertText());
        assertNull(next());
    }

    /** A POS whose set-up fails answers an empty identity. */
    @Test
    public void posIdentityIsEmptyWhenTheTerminalCannotStart() throws Exception {
        CommUtil.setSharedPreference(page, "pos", "true");
        // The POS flag is set while the static device is cleared, so each identity call must still
        // answer.
        AFApplication.device = null;
        for (String call : new String[]{"getSN", "getIP", "getAddress"}) {
            assertEquals("", Pages.call(page, call).getString("value"));
        }
    }
}
