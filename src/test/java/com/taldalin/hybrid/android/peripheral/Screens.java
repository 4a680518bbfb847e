/*
 * Helpers that let a Robolectric test act as a user would. The helper order is openMain, then an
 * action on the page, then open (or request, for intents aimed at other apps), then back once the
 * screen has finished. openMain opens the main page with the POS statics cleared. open and request
 * pick up the screen or intent the page started for result, and back hands the result to the page.
 * request and open take entries off the shadow's queue of started intents, so each started screen
 * can be picked up only once.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the main page with the POS set up from the current preferences, and screens started for result. */
public final class Screens {

    private Screens() {
    }

    /**
     * Writes to the test application's shared preferences; call it before openMain so the page
     * reads the new value.
     */
    public static void pref(String key, String value) {
        CommUtil.setSharedPreference(RuntimeEnvironment.getApplication(), key, value);
    }

    /** Pages.openMain() after clearing the POS statics, so MainActivity.onResume runs initPos on the preferences set. */
    public static MainActivity openMain() {
        AFApplication.device = null;
        AFApplication.card = null;
        AFApplication.printer = null;
        return Pages.openMain().get();
    }

    /** The screen `from` last started for result, built and resumed as the system would. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = request(from);
        // Fails unless the page asked for exactly this class and the manifest declares it, which a
        // real device needs in order to start it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertNotNull("declared in the manifest", from.getPackageManager().resolveActivity(intent, 0));
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        Pages.idle();
        return screen;
    }

    /** The next activity started for result (a screen, or another app: camera, gallery, scanner), past permission requests. */
    public static Intent request(Activity from) {
        ShadowActivity.IntentForResult next;
        // Entries are consumed one at a time. Permission requests are dropped, and an emptied
        // queue gives null.
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        return null;
    }

    /** Hands the finished screen's result back to the page that started it. */
    public static void back(Activity page, Activity screen) {
        assertEquals(true, screen.isFinishing());
        // The screen's own intent identifies the request, so the page gets back the request code
        // it started with.
        shadowOf(page).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Pages.idle();
    }
}
