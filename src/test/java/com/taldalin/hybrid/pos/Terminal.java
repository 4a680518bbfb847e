/*
 * Test support that puts the app into a chosen POS terminal setup before a page is opened.
 * configure writes the settings the launcher would leave and puts the shared SDK singletons back
 * to logged out, status 0 and an empty print log, so tests do not leak into each other. serve must
 * be called before open for terminals whose device binds a system service, because open runs the
 * POS set-up that binds and reads it. open runs that set-up first and only then opens the main
 * page.
 */
package com.taldalin.hybrid.pos;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.CTYSDevice;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.util.CommUtil;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test support: a terminal configured as the settings name it, its SDK stand-ins back at their start. */
public final class Terminal {
    /**
     * Package prefix that turns the relative class names tests pass, such as "device.CTDevice",
     * into the fully qualified names the settings hold.
     */
    public static final String P = "com.taldalin.hybrid.pos.";

    private Terminal() {
    }

    /** Stores the POS settings PreludeActivity keeps (pos, cloud_url, device/reader/printer class names). */
    public static void configure(String pos, String device, String reader, String printer) {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher leaves its context behind for the devices (PreludeActivity runs before any page).
        PreludeActivity.context = app;
        // A null device, reader or printer name is stored as "" rather than as a prefixed name, so
        // that role is left unconfigured; passing "" for pos gives the off-POS setup the tests
        // use.
        CommUtil.setSharedPreference(app, "pos", pos);
        // Cloud calls go to a loopback address, so no test reaches a real server.
        CommUtil.setSharedPreference(app, "cloud_url", "http://127.0.0.1:9/");
        CommUtil.setSharedPreference(app, "device", device == null ? "" : P + device);
        CommUtil.setSharedPreference(app, "reader", reader == null ? "" : P + reader);
        CommUtil.setSharedPreference(app, "printer", printer == null ? "" : P + printer);
        // The static handles are cleared so the next initPos builds fresh objects from the
        // settings just written instead of reusing a previous test's.
        AFApplication.device = null;
        AFApplication.card = null;
        AFApplication.printer = null;
        LDDevice.logout();
        // After the device logouts, the login flags, printer status and print logs are forced back
        // anyway, so each test starts with no login, status 0 and nothing printed.
        com.landicorp.android.eptapi.DeviceService.logined = false;
        com.landicorp.android.eptapi.device.Printer.getInstance().status = 0;
        com.landicorp.android.eptapi.device.Printer.getInstance().printed.clear();
        CTYSDevice.logout();
        com.ums.upos.sdk.system.BaseSystemManager.getInstance().loginStatus = 0;
        com.ums.upos.sdk.printer.PrinterManager.status = 0;
        com.ums.upos.sdk.printer.PrinterManager.printed.clear();
    }

    /** Answers bindService(action, package) with the given binder, as the terminal's system service does. */
    public static void serve(String action, String pkg, IBinder binder) {
        // The intent is matched on action and package, and the bind is answered with a component
        // named after the package plus ".Service".
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setAction(action).setPackage(pkg), new ComponentName(pkg, pkg + ".Service"), binder);
    }

    /** The main page, opened after the POS set-up PreludeActivity runs before it. */
    public static MainActivity open() throws Exception {
        // POS set-up runs before the page opens, with Pages.idle after each step, so the page that
        // is returned already has its devices.
        AFApplication.initPos(RuntimeEnvironment.getApplication());
        Pages.idle();
        MainActivity page = Pages.openMain().get();
        Pages.idle();
        return page;
    }
}
