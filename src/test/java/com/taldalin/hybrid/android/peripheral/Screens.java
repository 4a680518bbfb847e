package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the main page with the POS set up from the current preferences, and screens started for result. */
public final class Screens {

    private Screens() {
    }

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
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertNotNull("declared in the manifest", from.getPackageManager().resolveActivity(intent, 0));
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        Pages.idle();
        return screen;
    }

    /** The other app `from` last started for result (camera, gallery, scanner). */
    public static Intent request(Activity from) {
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    /** Hands the finished screen's result back to the page that started it. */
    public static void back(Activity page, Activity screen) {
        assertEquals(true, screen.isFinishing());
        shadowOf(page).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Pages.idle();
    }
}
