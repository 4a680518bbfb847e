/*
 * Checks the phone status that the page reads through getPhoneStatus, and the signal strength that
 * TickService writes to shared preferences. Each test resets the PhoneStatusReceiver singleton,
 * sets up a GSM phone with a device id, and sends a sticky battery broadcast, so the values come
 * from the shadows and not from the host. The signal tests create TickService first; after that,
 * the stored signal follows each setSignalStrength.
 */
package com.taldalin.hybrid.android.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.android.service.TickService;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneStatusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelephonyManager phone;

    @Before
    public void phone() throws Exception {
        Field instance = PhoneStatusReceiver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setDeviceId("861234567890123");
        // Level 45 on a scale of 50; the page reports it as a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
    }

    @Test
    public void pageGetsBatteryStorageIdTrafficSignalAndPosition() throws Exception {
        Robolectric.buildService(TickService.class).create(); // as PreludeActivity starts it ("startService" "true")
        // Before any signal is reported, the stored strength is "0".
        assertEquals("0", CommUtil.getSharedPreference(app, "signalStrength"));
        shadowOf(phone).setSignalStrength(gsm(-75));
        CommUtil.setSharedPreference(app, "longitude", "108.94");
        MainActivity page = Pages.openMain().get();

        JSONObject status = Pages.call(page, "getPhoneStatus").getJSONObject("value");
        // 45 / 50 = 0.9, reported as 90.
        assertEquals(90, status.getInt("f_battery_level"));
        assertEquals("861234567890123", status.getString("f_sn"));
        // -75 dBm gives 3, the same band as -77 in the band test below.
        assertEquals(3, status.getInt("f_signal_strength"));
        assertEquals(0, status.getInt("f_traffic"));
        assertTrue(status.getLong("f_internal_quote") >= 0);
        assertEquals("108.94", status.getString("f_longitude"));
        // Only the longitude was stored, and an unset latitude comes back as an empty string.
        assertEquals("", status.getString("f_latitude"));
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Today's traffic base is kept under traffic_ plus the date as yyyyMMdd, and it holds a
        // whole number that may be negative.
        assertTrue(CommUtil.getSharedPreference(app, "traffic_" + today + "_base").matches("-?\\d+"));
    }

    @Test
    public void signalFollowsTheFourBands() throws Exception {
        Robolectric.buildService(TickService.class).create();
        // Worked bands: -63 gives 4, -77 gives 3, -87 gives 2, -97 gives 1 and -111 gives 0, each
        // written to the preference on the change.
        int[] dbm = {-63, -77, -87, -97, -111};
        for (int i = 0; i < dbm.length; i++) {
            shadowOf(phone).setSignalStrength(gsm(dbm[i]));
            assertEquals(String.valueOf(4 - i), CommUtil.getSharedPreference(app, "signalStrength"));
        }
        // Sets a known level first, so the unknown reading must overwrite it with "0" and cannot
        // pass by leaving the initial value in place.
        shadowOf(phone).setSignalStrength(gsm(-63));
        shadowOf(phone).setSignalStrength(gsm(Integer.MAX_VALUE)); // unknown: ASU 99
        assertEquals("0", CommUtil.getSharedPreference(app, "signalStrength"));
    }

    /** A GSM signal of the given dBm as the modem reports it. */
    private static SignalStrength gsm(int dbm) {
        // Builds the report from a single GSM cell whose RSSI is the given dBm.
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build();
    }
}
