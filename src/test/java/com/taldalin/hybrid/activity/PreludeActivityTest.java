/*
 * Checks that the first start of PreludeActivity, with no configuration stored, opens SetActivity
 * and passes the orientation extra "-1".
 */
package com.taldalin.hybrid.activity;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreludeActivityTest {

    @Test
    public void firstStartWithoutConfigurationOpensSettings() throws Exception {
        PreludeActivity prelude = Robolectric.buildActivity(PreludeActivity.class).setup().get();
        Intent next = null;
        // Polls up to 100 times, draining the main looper and sleeping 20 ms each pass, so the
        // test waits up to about two seconds for the start instead of requiring it on the first
        // pass.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            next = shadowOf(prelude).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(SetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("-1", next.getStringExtra("SCREEN_ORIENTATION"));
    }
}
