/*
 * Tests the location side of PhoneStatusReceiver through its AMap listener: which fixes are stored
 * in shared preferences, which ones reset the position to "0", and how the page's address calls
 * read those preferences. Fixes go straight into receiver.locationListener, so each test controls
 * the location type, satellite count, accuracy and GPS status. Location starts only with a
 * location permission and a stopPhoneState value other than "TRUE", and starting shows up as a
 * started APSService.
 */
package com.taldalin.hybrid.android.receiver;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationQualityReport;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.util.CommUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // the receiver is a process-wide singleton holding its first context
        Field instance = PhoneStatusReceiver.class.getDeclaredField("instance");
        // The field is private, hence the reflection. Without clearing it, getInstance would
        // return the receiver built in an earlier test.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void mainPageStartsLocationStoresAcceptedFixesAndAnswersTheAddress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Gives the package a signature. Opening the main page prints a fingerprint of it to
        // standard output, which is captured below and checked.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("abc".getBytes())};
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        ActivityController<MainActivity> main;
        try {
            main = Pages.openMain();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D"));
        MainActivity page = main.get();
        assertEquals("com.amap.api.location.APSService", shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the SDK finds no fix here and reports an error: the position is reset
        for (int i = 0; i < 600 && !"0".equals(pref("longitude")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("0", pref("latitude"));
        assertEquals("未获取到地址", Pages.call(page, "getGpsDetailAddress").getString("value"));

        // A GPS fix (type 1) with 6 satellites and 20 m accuracy is accepted. Coordinates,
        // provider, satellites and address are stored, and both address calls add the bracketed
        // suffix.
        PhoneStatusReceiver.getInstance(page).locationListener.onLocationChanged(fix(1, 6, 20f, "陕西省西安市雁塔区"));
        assertEquals("108.94", pref("longitude"));
        assertEquals("34.34", pref("latitude"));
        assertEquals("gps", pref("provider"));
        assertEquals("6", pref("satellite"));
        assertEquals("陕西省西安市雁塔区(附近)", Pages.call(page, "getGpsDetailAddress").getString("value"));
        assertEquals("陕西省西安市雁塔区(附近)", Pages.call(page, "getDetailAddress").getString("value"));

        ShadowLog.clear();
        // Tearing the page down logs the location state with the stored longitude and latitude, as
        // the first entry under that tag.
        main.pause().stop().destroy();
        assertEquals("true：108.94,34.34", ShadowLog.getLogsForTag("本地定位状态").get(0).msg);
    }

    @Test
    public void qualityFilterKeepsOnlyGoodFixesAndErrorsReset() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PhoneStatusReceiver receiver = PhoneStatusReceiver.getInstance(app);
        receiver.setupGPSReceiver(true);
        receiver.stopLocation(); // keep the SDK's own report out of the way; its settings stay
        receiver.locationListener.onLocationChanged(fix(5, 0, 100f, "雁塔路1号")); // wifi fix within 150 m
        assertEquals("108.94", pref("longitude"));

        AMapLocation fewSatellites = fix(1, 3, 10f, "x");
        fewSatellites.setLongitude(1);
        receiver.locationListener.onLocationChanged(fewSatellites);
        // The satellite count is stored even for a fix the filter then rejects: longitude 1 never
        // appears.
        assertEquals("3", pref("satellite"));
        // Each of the next three is rejected: 151 m accuracy on a GPS fix (100 m passed above),
        // location type 8, and a GPS status of off. Each has its own longitude, and the stored
        // longitude stays 108.94.
        AMapLocation coarse = fix(1, 8, 151f, "x");
        coarse.setLongitude(2);
        receiver.locationListener.onLocationChanged(coarse);
        AMapLocation offline = fix(8, 8, 10f, "x");
        offline.setLongitude(3);
        receiver.locationListener.onLocationChanged(offline);
        AMapLocation gpsOff = fix(1, 8, 10f, "x");
        gpsOff.setLongitude(4);
        gpsOff.getLocationQualityReport().setGpsStatus(AMapLocationQualityReport.GPS_STATUS_OFF);
        receiver.locationListener.onLocationChanged(gpsOff);
        assertEquals("108.94", pref("longitude"));
        assertEquals("雁塔路1号", pref("address"));

        AMapLocation failed = fix(1, 8, 10f, "x");
        // An error code resets the stored longitude and speed to "0" instead of keeping the last
        // good fix.
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        receiver.locationListener.onLocationChanged(failed);
        assertEquals("0", pref("longitude"));
        assertEquals("0", pref("speed"));
        // This check works only because the error above reset latitude to "0"; a 30 m cell fix is
        // then stored again.
        receiver.locationListener.onLocationChanged(fix(6, 0, 30f, "y")); // cell fix
        assertEquals("34.34", pref("latitude"));
        // A null fix is handled like an error and resets the position.
        receiver.locationListener.onLocationChanged(null);
        assertEquals("0", pref("latitude"));
    }

    /** The teardown a failed fix posts skips a client already stopped, or one rebuilt before it runs. */
    @Test
    public void failedFixTearsDownOnlyTheClientThatFailed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PhoneStatusReceiver receiver = PhoneStatusReceiver.getInstance(app);
        receiver.setupGPSReceiver(true);
        AMapLocation failed = fix(1, 8, 10f, "x");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        receiver.locationListener.onLocationChanged(failed);
        // Stops the client before the teardown posted by the failed fix has run, so that teardown
        // meets a client that is already stopped and must do nothing.
        receiver.stopLocation();
        shadowOf(Looper.getMainLooper()).idle();

        receiver.startLocation();
        receiver.locationListener.onLocationChanged(failed);
        // The failed fix posted a teardown for the old client, and startLocation returns a new
        // client before idle runs it; the assertion shows the teardown left the new client in
        // place.
        Object rebuilt = receiver.startLocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(rebuilt, ReflectionHelpers.getField(receiver, "mLocationClient"));
        receiver.stopLocation();
    }

    @Test
    public void locationStartsWithFineOrCoarsePermissionOnlyAndNotWhenStopped() throws Exception {
        PhoneStatusReceiver.getInstance(app).setupGPSReceiver(true);
        // With no location permission granted, the SDK service is never started.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // "TRUE" in capitals still counts as stopped.
        CommUtil.setSharedPreference(app, "stopPhoneState", "TRUE");
        Pages.openMain();
        assertNull(shadowOf(app).getNextStartedService());

        CommUtil.setSharedPreference(app, "stopPhoneState", "false");
        // Coarse permission alone is enough once stopPhoneState is "false".
        Pages.openMain();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.amap.api.location.APSService", started.getComponent().getClassName());
        PhoneStatusReceiver.getInstance(app).stopLocation();
    }

    @Test
    public void addressFallsBackWhenNothingOrNoAddressIsStored() throws Exception {
        MainActivity page = Pages.openMain().get();
        assertEquals("未获取到地址", Pages.call(page, "getGpsDetailAddress").getString("value"));
        CommUtil.setSharedPreference(app, "longitude", "108.94");
        CommUtil.setSharedPreference(app, "latitude", "34.34");
        assertEquals("未获取到地址", Pages.call(page, "getDetailAddress").getString("value"));
        // An address of "0" also gives the fallback text.
        CommUtil.setSharedPreference(app, "address", "0");
        assertEquals("未获取到地址", Pages.call(page, "getDetailAddress").getString("value"));
    }

    private String pref(String key) {
        return CommUtil.getSharedPreference(app, key);
    }

    /** A fix as the AMap SDK reports it: location type, satellites in view, accuracy in metres, address. */
    private static AMapLocation fix(int type, int satellites, float accuracy, String address) {
        // The provider name "gps" becomes the stored provider, as the first test reads back.
        AMapLocation location = new AMapLocation("gps");
        // Every fix has the same coordinates, so tests that need to tell fixes apart change the
        // longitude afterwards.
        location.setLongitude(108.94);
        location.setLatitude(34.34);
        location.setAccuracy(accuracy);
        location.setLocationType(type);
        location.setAddress(address);
        AMapLocationQualityReport report = new AMapLocationQualityReport();
        report.setGpsStatus(AMapLocationQualityReport.GPS_STATUS_OK);
        report.setGPSSatellites(satellites);
        report.setWifiAble(true);
        location.setLocationQualityReport(report);
        return location;
    }
}
