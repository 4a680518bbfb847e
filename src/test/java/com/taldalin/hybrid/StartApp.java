/*
 * Drives the app's startup screen by screen under Robolectric, using a local SyncServer and
 * printing each screen's visible texts and every activity it starts. follow waits for the next
 * started activity and builds it with the same intent. show and print walk the view tree. On a
 * first start, the settings screen is filled and confirmed, and the path then continues through
 * PreludeActivity to a HybridActivity.
 */
package com.taldalin.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.activity.SetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.SyncServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs it under Robolectric from its launcher activity, with the stand-in server
 * on this machine, and prints what each screen shows and where it goes next. On a first start it
 * fills the settings screen with the server's address as a user would, presses Check and Ensure,
 * and goes on through the sync to the main page. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the "port" system property and defaults to 0. The actual port is
        // read back from server.port() for display and input.
        SyncServer server = new SyncServer(Integer.getInteger("port", 0), new File("stubs/standin/data"), "bz/");
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        ActivityController<PreludeActivity> prelude = Robolectric.buildActivity(PreludeActivity.class).setup();
        show(prelude.get());
        Activity next = follow(prelude.get());
        if (next instanceof SetActivity) {
            EditText ip = next.findViewById(R.id.ip), port = next.findViewById(R.id.port);
            ip.setText("127.0.0.1");
            port.setText(String.valueOf(server.port()));
            System.out.println("user types 127.0.0.1 and " + server.port() + ", presses Check");
            next.findViewById(R.id.checkUrl).performClick();
            Button ensure = next.findViewById(R.id.ensure);
            // Waits up to 200 rounds of idle and a 50 ms sleep for Check's result to enable
            // Ensure.
            for (int i = 0; i < 200 && !ensure.isEnabled(); i++) idle();
            show(next);
            System.out.println("user presses Ensure");
            ensure.performClick();
            next = follow(next);
            // A null result means nothing new was started, or that PreludeActivity was asked for
            // again. The existing prelude is then paused and resumed instead of building a second
            // one.
            if (next == null || next instanceof PreludeActivity) {
                prelude.pause().resume();
                show(prelude.get());
                next = follow(prelude.get());
            }
        }
        // Follows the chain of started activities until a HybridActivity, the main page, is
        // reached or nothing more starts.
        while (next != null && !(next instanceof HybridActivity)) {
            next = follow(next);
        }
        server.stop();
    }

    /** Waits for the activity to start another one, builds it, prints it and returns it. */
    static Activity follow(Activity from) throws Exception {
        // Each round drains the main looper and sleeps 50 ms, so the wait lasts at least 30 s
        // before giving up.
        for (int i = 0; i < 600; i++) {
            idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            // An intent without a component, such as a system action, is only printed, and the
            // wait goes on.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> asks " + intent.getAction());
            } else if (intent != null) {
                System.out.println("-> opens " + intent.getComponent().getClassName());
                // Returning null for PreludeActivity lets the caller reuse its own controller for
                // it.
                if (intent.getComponent().getClassName().equals(PreludeActivity.class.getName())) return null;
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The new activity is built from the same intent, so it gets the extras its
                // starter put in.
                Activity next = Robolectric.buildActivity(cls, intent).setup().get();
                idle();
                show(next);
                return next;
            }
        }
        show(from);
        return null;
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background threads time to progress between drains of the main looper.
        Thread.sleep(50);
    }

    static void show(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        if (a instanceof HybridActivity) {
            System.out.println("   page: " + ((HybridActivity) a).mWebView.getUrl());
        }
        print(a.getWindow().getDecorView(), "   ");
    }

    private static void print(View v, String indent) {
        // Returning here skips an invisible view and its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof android.webkit.WebView)) {
            TextView t = (TextView) v;
            // EditText is tested before Button, since both are TextView subclasses.
            String kind = v instanceof EditText ? "field" : v instanceof Button ? "button" : "text";
            String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
            // Fields are always printed. Other texts are printed only when they have text, a hint
            // or a resource id, which leaves out empty decoration.
            if (v instanceof EditText || t.getText().length() > 0 || t.getHint() != null || !id.isEmpty()) {
                System.out.println(indent + kind + " " + id + ": " + t.getText()
                        + (t.getHint() != null ? " (" + t.getHint() + ")" : "") + (t.isEnabled() ? "" : " [disabled]"));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
