/*
 * Drives the signature screen through the page's getSignature call. The page starts SignActivity
 * for result; the test draws on the pad or clears it, presses Return, and Screens.back delivers
 * the result so the page can run the callback script. The SCREEN_ORIENTATION preference selects
 * the orientation and the layout, and the two layouts are told apart by their first view. The
 * signature is saved under AFApplication.APP_DATA with the requested name, and its file URL
 * replaces %s in the callback.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.android.sign.SignatureView;
import com.taldalin.hybrid.application.AFApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.taldalin.hybrid.android.peripheral.Screens.back;
import static com.taldalin.hybrid.android.peripheral.Screens.open;
import static com.taldalin.hybrid.android.peripheral.Screens.pref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignJobsTest {

    private static final String CALLBACK = "javascript:onSign('%s')";

    private static SignActivity sign(MainActivity page, String file) throws Exception {
        Pages.call(page, "getSignature", new JSONObject().put("file", file).put("callback", CALLBACK));
        return open(page, SignActivity.class);
    }

    private static void stroke(SignActivity screen) {
        View pad = screen.findViewById(R.id.signPad);
        // The pad must already be laid out with a real size before touches are sent, so setup()
        // must have run on the screen.
        assertTrue(pad instanceof SignatureView && pad.getWidth() > 0 && pad.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // One stroke of down, move and up through three points, 20 ms apart.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 80, 0));
    }

    private static View firstOfLayout(Activity screen) {
        // The first child of the screen's root layout: a TextView in the portrait layout, and the
        // SignatureView itself in the landscape layout, as the two tests assert.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Portrait setting: the signshu pad; a drawn signature is saved as a PNG on Return and its URL reaches the page. */
    @Test
    public void drawnSignatureIsSavedAndItsUrlReachesPage() throws Exception {
        // The value "1" gives portrait; the landscape test uses "2".
        pref("SCREEN_ORIENTATION", "1");
        MainActivity page = Screens.openMain();
        SignActivity screen = sign(page, "s1.png");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertTrue(firstOfLayout(screen) instanceof TextView);

        stroke(screen);
        screen.findViewById(R.id.button_return).performClick();
        back(page, screen);

        String path = AFApplication.APP_DATA + "s1.png";
        assertEquals("javascript:onSign('file://" + path + "')", Pages.lastScript(page));
        // Only the first four bytes, the PNG signature, are compared, so any drawn image passes.
        byte[] png = Arrays.copyOf(Files.readAllBytes(new File(path).toPath()), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, png);
    }

    /** Landscape setting: the sign pad. A signature left from before is removed, and an empty or cleared pad gives no file and no callback. */
    @Test
    public void emptyOrClearedPadGivesNoFileAndNoCallback() throws Exception {
        pref("SCREEN_ORIENTATION", "2");
        MainActivity page = Screens.openMain();
        File old = new File(AFApplication.APP_DATA + "s2.png");
        old.getParentFile().mkdirs();
        // Leaves an earlier signature file under the same name; Return on an empty pad must delete
        // it.
        Files.write(old.toPath(), new byte[]{1});

        SignActivity screen = sign(page, "s2.png");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertTrue(firstOfLayout(screen) instanceof SignatureView);
        screen.findViewById(R.id.button_return).performClick();
        back(page, screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(old.exists());

        screen = sign(page, "s2.png");
        stroke(screen);
        // Clear removes the stroke just drawn, so Return must behave as it does on an untouched
        // pad.
        screen.findViewById(R.id.button_clear).performClick();
        screen.findViewById(R.id.button_return).performClick();
        back(page, screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(old.exists());
        // String.valueOf keeps this check from throwing when the page has run no script at all.
        assertNotEquals(true, String.valueOf(Pages.lastScript(page)).startsWith("javascript:onSign"));
    }

    /** A file name that climbs out of the folder is refused: Return does nothing, no file is written outside, Back leaves. */
    @Test
    public void nameLeavingFolderIsRefused() throws Exception {
        MainActivity page = Screens.openMain();
        SignActivity screen = sign(page, "../s3.png");
        stroke(screen);
        screen.findViewById(R.id.button_return).performClick();
        // The refused name keeps the screen open, so Screens.back, which asserts that the screen
        // is finishing, cannot be used here.
        assertFalse(screen.isFinishing());
        assertFalse(new File(AFApplication.APP_DATA + "../s3.png").exists());
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
