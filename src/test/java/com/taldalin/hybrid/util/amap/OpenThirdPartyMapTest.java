/*
 * Checks openThirdPartyMap on the main page. With no map app installed, it shows a toast naming
 * the three supported apps. Once an activity accepting baidumap VIEW intents is registered, it
 * starts that app with a navigation URI built from the target. Robolectric's activity checking is
 * switched on during the test, so an intent that no registered activity matches fails as it would
 * on a device, and it is switched off again afterwards.
 */
package com.taldalin.hybrid.util.amap;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenThirdPartyMapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Switches the activity check back off after each test, whatever the test left it at.
     */
    @After
    public void anyActivityStartsAgain() {
        shadowOf(app).checkActivities(false);
    }

    @Test
    public void navigationStartsInTheInstalledMapAppOrSaysNoneIsInstalled() throws Exception {
        MainActivity page = Pages.openMain().get();
        shadowOf(app).checkActivities(true); // an intent no installed app handles fails, as on a phone
        JSONObject target = new JSONObject().put("lon", 108.94).put("lat", 34.34).put("address", "雁塔区");

        Pages.call(page, "openThirdPartyMap", target);
        assertEquals("未安装地图应用（高德、百度或腾讯地图）", ShadowToast.getTextOfLatestToast());

        ComponentName baidu = new ComponentName("com.baidu.BaiduMap", "com.baidu.baidumaps.WelcomeScreen");
        // Registers an activity under the Baidu map package with a DEFAULT-category VIEW filter
        // for the baidumap scheme, which is what lets the second call find an app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(baidu);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("baidumap");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(baidu, filter);
        // Drops activity starts recorded so far, so getNextStartedActivity returns the one made by
        // the second call.
        shadowOf(page).clearNextStartedActivities();

        Pages.call(page, "openThirdPartyMap", target);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", started.getPackage());
        // The target's lon 108.94 and lat 34.34 appear latitude first, as location=34.34,108.94.
        assertTrue(started.getDataString(), started.getDataString().startsWith("baidumap://map/navi?location=34.34,108.94&"));
    }
}
