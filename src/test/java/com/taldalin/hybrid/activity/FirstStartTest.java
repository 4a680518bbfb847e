/*
 * Runs the app's first start under Robolectric against a local SyncServer that serves a per-test
 * copy of the fixture data. Each test gets its own data folder, so a test can delete or rewrite
 * served files without affecting the others. configure() writes what SetActivity would store on
 * success. start() launches PreludeActivity, and next() then polls for the activity it starts,
 * pumping the main looper and sleeping so background sync threads can post their results.
 * Assertions check the started intents, the preferences, the files synced into the app's files
 * directory and the hint text.
 */
package com.taldalin.hybrid.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.android.receiver.PhoneStatusReceiver;
import com.taldalin.hybrid.android.service.TickService;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.modelview.SetModel;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.sync.SyncDBAndPagesTask;
import com.taldalin.hybrid.sync.SyncDBHelper;
import com.taldalin.hybrid.util.CommUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start: settings, configuration import, sync from the stand-in server, main page. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards, so rewritten
     * or deleted server files never leak into another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag is static on PreludeActivity, so it is reset explicitly before every test
        // instead of relying on a new activity instance to clear it.
        PreludeActivity.getVersionErr = false;
        data = tmp.newFolder("data");
        // Files.walk yields a directory before its contents, so each directory exists before files
        // are copied into it; try-with-resources closes the walk's open handles.
        try (Stream<Path> files = Files.walk(new File("stubs/standin/data").toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The path is made relative to the source root and then resolved under data, so
                // stubs/standin/data/bz/logics/hello.logic lands at data/bz/logics/hello.logic.
                Path to = data.toPath().resolve(new File("stubs/standin/data").toPath().relativize(p).toString());
                if (Files.isDirectory(p)) to.toFile().mkdirs(); else Files.copy(p, to);
            }
        }
        // Port 0 lets the server pick a free port, which is read back through port(); the test for
        // an empty business folder passes "none/" here instead of "bz/".
        server = new SyncServer(0, data, "bz/");
    }

    @After
    public void tearDown() {
        // Stopping in tearDown frees the port even when a test fails; tests that replace server
        // rely on this to stop the latest instance.
        server.stop();
    }

    private String url() {
        // Built from the live port, so the URL stored by configure() and the URL compared in
        // assertions are identical strings.
        return "http://127.0.0.1:" + server.port();
    }

    /**
     * One polling step: it runs everything queued on the main looper, then sleeps 20 ms so worker
     * threads can finish and post more work; callers repeat it in bounded loops.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /**
     * Returns the first started intent that names a component, or null after tries rounds; intents
     * without a component are consumed and skipped. At 20 ms or more per round, 500 tries bounds
     * the wait at about 10 s plus looper work.
     */
    private static Intent next(Activity a, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            idle();
            Intent intent = shadowOf(a).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) return intent;
        }
        return null;
    }

    private SetActivity settings() {
        // SetActivity is started with the orientation extra it reads; setup() drives create, start
        // and resume, so the views are ready for input.
        Intent intent = new Intent(app, SetActivity.class).putExtra("SCREEN_ORIENTATION", "-1");
        return Robolectric.buildActivity(SetActivity.class, intent).setup().get();
    }

    /**
     * Joins the text of every TextView in the window, one per line, so an assertion can find a
     * message without knowing which view shows it.
     */
    private static String notice(SetActivity set) {
        StringBuilder sb = new StringBuilder();
        collect(set.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Depth-first walk; EditText and Button extend TextView, so typed input and button labels are
     * included too.
     */
    private static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** What the settings screen stores: globals.txt from the server and the preference sync_url. */
    private void configure() throws Exception {
        // The {{BASE}} placeholder in global.json is replaced with this server's URL; without the
        // replacement, cc_base_url would not point at the running server.
        String globals = new String(Files.readAllBytes(new File(data, "global.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(app.getFilesDir(), "globals.txt").toPath(), globals.replace("{{BASE}}", url()).getBytes(StandardCharsets.UTF_8));
        CommUtil.setSharedPreference(app, "sync_url", url());
    }

    /** Starts PreludeActivity and returns the main page's intent (or null), leaving the activity in holder[0]. */
    private Intent start(PreludeActivity[] holder, int tries) throws Exception {
        // The sync runs from the lifecycle callbacks that setup() drives, so the started main page
        // only shows up after next() has polled long enough.
        ActivityController<PreludeActivity> c = Robolectric.buildActivity(PreludeActivity.class).setup();
        holder[0] = c.get();
        return next(c.get(), tries);
    }

    private static String hint(PreludeActivity p) {
        return ((TextView) p.findViewById(R.id.tvHint)).getText().toString();
    }

    @Test
    public void settingsCheckAndEnsureStoreTheConfiguration() throws Exception {
        SetActivity set = settings();
        ((EditText) set.findViewById(R.id.ip)).setText("127.0.0.1");
        ((EditText) set.findViewById(R.id.port)).setText(String.valueOf(server.port()));
        set.findViewById(R.id.checkUrl).performClick();
        // The ensure button is enabled only after the asynchronous check succeeds, so the loop
        // polls for up to 200 rounds before the notice is checked.
        for (int i = 0; i < 200 && !set.findViewById(R.id.ensure).isEnabled(); i++) idle();
        assertTrue(notice(set).contains("检测通过，请保存配置"));

        set.findViewById(R.id.ensure).performClick();
        // Saving returns to PreludeActivity, which then starts from the stored configuration.
        Intent back = next(set, 200);
        assertEquals(PreludeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(url(), CommUtil.getSharedPreference(app, "sync_url"));
        String globals = new String(Files.readAllBytes(new File(app.getFilesDir(), "globals.txt").toPath()), StandardCharsets.UTF_8);
        // Shows that the placeholder was replaced with the address entered on the screen.
        assertTrue(globals, globals.contains("\"cc_base_url\": \"" + url() + "\""));
    }

    @Test
    public void settingsReportEmptyAndUnreachableAddresses() throws Exception {
        SetActivity set = settings();
        // With no address entered, the check answers synchronously, so no polling is needed before
        // the assertion.
        set.findViewById(R.id.checkUrl).performClick();
        assertTrue(notice(set).contains("请输入ip地址或域名"));

        // The stopped server still reports its old port, which gives an address where nothing
        // listens.
        server.stop();
        ((EditText) set.findViewById(R.id.ip)).setText("127.0.0.1");
        ((EditText) set.findViewById(R.id.port)).setText(String.valueOf(server.port()));
        set.findViewById(R.id.checkUrl).performClick();
        for (int i = 0; i < 200 && !notice(set).contains("连接失败"); i++) idle();
        assertTrue(notice(set).contains("连接失败，请检查配置后重新检测"));
        // A failed check leaves ensure disabled and writes no configuration file.
        assertFalse(set.findViewById(R.id.ensure).isEnabled());
        assertFalse(new File(app.getFilesDir(), "globals.txt").exists());
    }

    @Test
    public void settingsTakeADomainNameWithoutPort() throws Exception {
        SetActivity set = settings();
        ((EditText) set.findViewById(R.id.ip)).setText("localhost");
        set.findViewById(R.id.checkUrl).performClick();
        assertEquals("http://localhost", ((SetModel) ReflectionHelpers.getField(set, "model")).url);
        for (int i = 0; i < 200 && notice(set).contains("正在检查url连接..."); i++) idle();
    }

    @Test
    public void settingsStoreNoServerErrorAsConfiguration() throws Exception {
        // Removing global.json lets the reachability check pass while the configuration download
        // fails.
        new File(data, "global.json").delete();
        SetActivity set = settings();
        ((EditText) set.findViewById(R.id.ip)).setText("127.0.0.1");
        ((EditText) set.findViewById(R.id.port)).setText(String.valueOf(server.port()));
        set.findViewById(R.id.checkUrl).performClick();
        for (int i = 0; i < 200 && !set.findViewById(R.id.ensure).isEnabled(); i++) idle();
        set.findViewById(R.id.ensure).performClick();
        for (int i = 0; i < 200 && !notice(set).contains("下载配置文件失败"); i++) idle();
        assertTrue(notice(set).contains("下载配置文件失败"));
        // sync_url stays empty, so the preference is written only after the configuration download
        // succeeds.
        assertEquals("", CommUtil.getSharedPreference(app, "sync_url"));
        assertFalse(new File(app.getFilesDir(), "globals.txt").exists());
    }

    @Test
    public void startWithConfigurationSyncsAndOpensTheMainPage() throws Exception {
        configure();
        PreludeActivity[] prelude = new PreludeActivity[1];
        // A full first sync downloads pages, business files and tables, hence the larger polling
        // bound of 500.
        Intent main = start(prelude, 500);

        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        H5Param param = (H5Param) main.getSerializableExtra("param");
        // The main page loads www/index.html from the files directory, with the native class name
        // taken from the configuration.
        assertEquals("file://" + app.getFilesDir().getAbsolutePath() + "/www/index.html", param.getUrl());
        assertEquals("com.taldalin.hybridwork.android.ProjectNativeMethod", param.getNativeClassName());
        assertEquals(url(), CommUtil.getSharedPreference(app, "cc_base_url"));
        // The first start also starts TickService, whose component is the next started service.
        assertEquals(TickService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(AFApplication.device);

        assertTrue(new File(app.getFilesDir(), "www/index.html").exists());
        assertTrue(new File(app.getFilesDir(), "sqls/userList.sql").exists());
        assertTrue(new File(app.getFilesDir(), "logics/hello.logic").exists());
        assertTrue(new File(app.getFilesDir(), "paths/users.path").exists());
        assertTrue(new File(app.getFilesDir(), "logic.xml").exists());
        assertTrue(new File(app.getFilesDir(), "files.md5").exists());
        // The table must exist after the sync, in addition to the files checked above.
        assertTrue(SyncDBHelper.hasTable(app, "t_user"));
        // A successful sync records UPDATE_MOST_RECENT_TIME; the failure test below checks that it
        // stays null.
        assertNotNull(CommUtil.getPreference(app, app.getPackageName(), SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME));
        // The progress dialog must be dismissed once the main page is started.
        assertFalse(prelude[0].pd.isShowing());
    }

    @Test
    public void secondStartIsUpToDateAndStillOpensThePages() throws Exception {
        configure();
        PreludeActivity[] prelude = new PreludeActivity[1];
        assertNotNull(start(prelude, 500));
        // The local page is changed after the first sync; because the version is unchanged, the
        // second start must leave it alone.
        Files.write(new File(app.getFilesDir(), "www/index.html").toPath(), "local".getBytes());

        Intent main = start(prelude, 500);
        assertNotNull(main);
        assertEquals("系统版本已是最新，无需更新。", hint(prelude[0]));
        assertEquals("local", new String(Files.readAllBytes(new File(app.getFilesDir(), "www/index.html").toPath())));
    }

    @Test
    public void businessFilesAreDownloadedOnlyWhenTheirMd5Changed() throws Exception {
        configure();
        PreludeActivity[] prelude = new PreludeActivity[1];
        assertNotNull(start(prelude, 500));
        File localSql = new File(app.getFilesDir(), "sqls/userList.sql");
        // The local SQL file is changed while its server copy is not, and "kept" surviving shows
        // that an unchanged server file is not fetched again even though the local copy now
        // differs.
        Files.write(localSql.toPath(), "kept".getBytes());
        Files.write(new File(data, "bz/logics/hello.logic").toPath(), "changed".getBytes());
        // The modification time is pushed 5 s ahead, so the change shows in the file's timestamp
        // as well as in its content.
        new File(data, "bz/logics/hello.logic").setLastModified(System.currentTimeMillis() + 5000);

        assertNotNull(start(prelude, 500));
        assertEquals("kept", new String(Files.readAllBytes(localSql.toPath())));
        assertEquals("changed", new String(Files.readAllBytes(new File(app.getFilesDir(), "logics/hello.logic").toPath())));
    }

    @Test
    public void zippedPagesAreUnpacked() throws Exception {
        // Builds pages.zip with a single index.html entry under data/zip.
        new File(data, "zip").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "zip/pages.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("from zip".getBytes());
            zip.closeEntry();
        }
        configure();
        CommUtil.setSharedPreference(app, "ZIP_WWW_PREFIX", "zip/");
        assertNotNull(start(new PreludeActivity[1], 500));
        assertEquals("from zip", new String(Files.readAllBytes(new File(app.getFilesDir(), "www/index.html").toPath())));
    }

    /** Starts PreludeActivity on a sync that fails; its hint. */
    private String failedStart() throws Exception {
        // Polls up to 500 rounds until the hint starts with the failure prefix, asserts that no
        // page was started, and returns the hint for an exact comparison.
        PreludeActivity p = Robolectric.buildActivity(PreludeActivity.class).setup().get();
        for (int i = 0; i < 500 && !hint(p).startsWith("系统"); i++) idle();
        assertNull(shadowOf(p).getNextStartedActivity());
        return hint(p);
    }

    @Test
    public void aFailedUpdateDownloadOrABrokenZipFailsTheSync() throws Exception {
        configure();
        // Changing version.json to "2" makes the start attempt an update whose download fails.
        Files.write(new File(data, "version.json").toPath(), "2".getBytes());
        assertEquals("系统更新失败，请检查网络是否正常。", failedStart());

        Files.write(new File(data, "version.json").toPath(), "1".getBytes());
        new File(data, "zip").mkdirs();
        File zip = new File(data, "zip/pages.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(new byte[4096]);
        }
        // A zip local header is 30 bytes, so with the 10-byte name "index.html" the first 42 bytes
        // hold the header, the name and only 2 bytes of data; the archive is unreadable from there
        // on.
        Files.write(zip.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(zip.toPath()), 42));
        CommUtil.setSharedPreference(app, "ZIP_WWW_PREFIX", "zip/");
        assertEquals("系统更新失败，请检查网络是否正常。", failedStart());
        // Neither failure records an update time.
        assertNull(CommUtil.getPreference(app, app.getPackageName(), SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME));
    }

    @Test
    public void anEmptyBusinessFolderSyncsAndStartsAgain() throws Exception {
        server.stop();
        // The same data is served with "none/" as the business folder.
        server = new SyncServer(0, data, "none/");
        configure();
        assertNotNull(start(new PreludeActivity[1], 500));
        // The second start must also succeed, after a first sync that recorded no business files.
        assertNotNull(start(new PreludeActivity[1], 500));
    }

    @Test
    public void versionErrorShowsTheRetryHintAndATapRetries() throws Exception {
        configure();
        // The port is saved so that a new server can later listen on the same address that
        // configure() stored.
        int port = server.port();
        server.stop();
        PreludeActivity[] prelude = new PreludeActivity[1];
        // The larger bound of 1500 allows for the failed version request to finish before the hint
        // appears; no page may be started.
        assertEquals(null, start(prelude, 1500));
        assertTrue(hint(prelude[0]).startsWith("获取后台版本信息失败"));

        server = new SyncServer(port, data, "bz/");
        // Tapping the hint retries the start against the restored server.
        prelude[0].findViewById(R.id.tvHint).performClick();
        Intent main = next(prelude[0], 500);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void tickServiceRunsInTheForeground() {
        // The static instance is cleared so that the service's create() does not find one left by
        // another test.
        ReflectionHelpers.setStaticField(PhoneStatusReceiver.class, "instance", null);
        TickService service = Robolectric.buildService(TickService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(service, AFApplication.service);
        // The service records "0" as the initial signalStrength preference.
        assertEquals("0", CommUtil.getSharedPreference(app, "signalStrength"));
    }

    /**
     * A local helper, because Assert.assertNull is not among this file's static imports; it
     * compares with null through assertEquals.
     */
    private static void assertNull(Object o) {
        assertEquals(null, o);
    }
}
