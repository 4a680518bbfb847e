/*
 * Checks how the page call makeAPhoneCall depends on the CALL_PHONE permission. Without the
 * permission, the call asks for it and starts no ACTION_CALL intent. Once the permission is
 * granted, the same call starts an ACTION_CALL whose data is a tel: URI built from the number as
 * given.
 */
package com.taldalin.hybrid.android;

import android.Manifest;
import android.content.Intent;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    @Test
    public void callIsDialledOnceCallPermissionIsGranted() throws Exception {
        // PreludeActivity is built first because the permission request is asserted on its shadow,
        // not on the page's.
        PreludeActivity prelude = Robolectric.buildActivity(PreludeActivity.class).setup().get();
        MainActivity page = Pages.openMain().get();
        // Clears intents queued while the page opened, so the loop below only sees what the first
        // call started.
        shadowOf(page).clearNextStartedActivities();

        Pages.call(page, "makeAPhoneCall", "029-88886666");
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(prelude).getLastRequestedPermission().requestedPermissions);
        // Drains every queued intent, because any of them being an ACTION_CALL before the grant
        // would be a failure.
        for (Intent started; (started = shadowOf(page).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }

        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Pages.call(page, "makeAPhoneCall", "029-88886666");
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:029-88886666", call.getDataString());
    }
}
