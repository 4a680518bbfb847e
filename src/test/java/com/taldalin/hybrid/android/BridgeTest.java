package com.taldalin.hybrid.android;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void versionComesBackThroughTheBridge() throws Exception {
        MainActivity page = Pages.openMain().get();
        JSONObject reply = Pages.call(page, "getAppVersion");
        assertEquals(reply.toString(), 1, reply.getInt("value"));
    }
}
