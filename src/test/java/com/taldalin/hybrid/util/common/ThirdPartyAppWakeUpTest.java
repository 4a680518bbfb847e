/*
 * Checks openThirdOtherApp on the main page. It starts the launcher activity of the package named
 * by apppackage and passes the remaining request fields as one JSON string extra stored under the
 * name given in servicekey. It reports the outcome as a message in "value": a package with no
 * launcher activity gets a not-installed message naming it, and a request without servicekey gets
 * the error message.
 */
package com.taldalin.hybrid.util.common;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAppWakeUpTest {

    @Test
    public void otherAppWakesWithTheDataUnderItsKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a main/launcher activity for com.example.sso before the page opens, so that
        // package counts as installed.
        ComponentName sso = new ComponentName("com.example.sso", "com.example.sso.LoginActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sso);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sso, launcher);
        MainActivity page = Pages.openMain().get();
        // Drops activity starts recorded while opening the page, so the next started activity is
        // the one from the call.
        shadowOf(page).clearNextStartedActivities();

        JSONObject request = new JSONObject().put("apppackage", "com.example.sso").put("servicekey", "ssoData")
                .put("user", "zhang");
        assertEquals("单点登录app调用成功", Pages.call(page, "openThirdOtherApp", request).getString("value"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(sso, started.getComponent());
        // Only user is left in the extra: apppackage and servicekey are not passed on, and the
        // data arrives as one JSON string rather than separate extras.
        assertEquals("{\"user\":\"zhang\"}", started.getStringExtra("ssoData"));

        JSONObject absent = new JSONObject().put("apppackage", "com.example.none").put("servicekey", "k");
        assertEquals("未安装应用：com.example.none", Pages.call(page, "openThirdOtherApp", absent).getString("value"));
        JSONObject noKey = new JSONObject().put("apppackage", "com.example.sso");
        // The package is installed here, so the error comes from the missing servicekey alone.
        assertEquals("单点登录app调用异常", Pages.call(page, "openThirdOtherApp", noKey).getString("value"));
    }
}
