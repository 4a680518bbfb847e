/*
 * Tests MainActivity's key handling against the WebView's shadow history. visit() pushes URLs onto
 * that history, back() dispatches a Back key-down and lets the main looper run, and home() drains
 * the started intents looking for one with the HOME category. The tests cover stepping back
 * through history, double Back on a main page, and the pos and full_screen preferences that make
 * Back do nothing.
 */
package com.taldalin.hybrid.activity;

import android.content.Intent;
import android.view.KeyEvent;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.util.CommUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's own keys: Back in page history, twice on a main page to Home, and the kiosk mode. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityKeysTest {

    /**
     * Page URLs share this prefix; a page under main/ counts as a main page, and one under list/
     * does not.
     */
    private static final String WWW = "file:///data/files/www/";

    private static void back(MainActivity page) {
        // Only key-down is sent; the assertions show that a single down event is enough for
        // MainActivity to act.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Pages.idle();
    }

    /** The page navigates (a link followed inside the WebView). */
    private static void visit(MainActivity page, String url) {
        shadowOf((android.webkit.WebView) page.mWebView.getView()).pushEntryToHistory(url);
    }

    private static Intent home(MainActivity page) {
        // Consumes every started intent until one in the HOME category is found, so a second call
        // sees only intents started after the first.
        for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null; ) {
            if (i.hasCategory(Intent.CATEGORY_HOME)) return i;
        }
        return null;
    }

    @Test
    public void backStepsBackInPageHistory() {
        MainActivity page = Pages.openMain().get();
        visit(page, WWW + "list/index.html");
        visit(page, WWW + "list/item.html");
        back(page);
        assertEquals(WWW + "list/index.html", page.mWebView.getUrl());
        assertNull(home(page));
    }

    @Test
    public void backTwiceOnAMainPageLeavesToHome() {
        MainActivity page = Pages.openMain().get();
        visit(page, WWW + "list/index.html");
        visit(page, WWW + "main/index.html");
        back(page);
        // The first Back on a main page stays on the page and shows a toast instead of leaving.
        assertEquals(WWW + "main/index.html", page.mWebView.getUrl());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNull(home(page));
        back(page);
        // The second Back starts the Home intent.
        assertTrue(home(page) != null);
    }

    @Test
    public void kioskSettingsSwallowOnlyHomeBackAndClear() {
        // Both preferences are set before the page is opened, so MainActivity reads them when it
        // is created.
        CommUtil.setSharedPreference(RuntimeEnvironment.getApplication(), "pos", "true");
        CommUtil.setSharedPreference(RuntimeEnvironment.getApplication(), "full_screen", "true");
        MainActivity page = Pages.openMain().get();
        visit(page, WWW + "list/index.html");
        visit(page, WWW + "list/item.html");
        back(page);
        back(page);
        // Neither Back press moved the history or showed a toast.
        assertEquals(WWW + "list/item.html", page.mWebView.getUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(home(page));
        // onKeyDown reports Back as consumed in this mode.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // the keypad's digits go on to the page
        assertFalse(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
    }
}
