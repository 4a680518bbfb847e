package com.taldalin.hybrid.service;

import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {
    MainActivity page;

    @Before
    public void sync() throws Exception {
        page = Synced.open();
    }

    @After
    public void stop() {
        Synced.stop();
    }

    private JSONObject rest(String action, String path, String data) throws Exception {
        return Synced.task(page, "rest", new JSONObject().put("action", action).put("url", Synced.base() + path).put("data", data));
    }

    @Test
    public void getAnswersTheParsedJson() throws Exception {
        JSONObject r = rest("get", "/rs/dir/version", null);
        assertEquals(r.toString(), 200, r.getInt("code"));
        assertEquals(1, r.getJSONObject("data").getInt("appVer"));
    }

    @Test
    public void postSendsTheDataAsItIs() throws Exception {
        // The body reaches the server unchanged, as its log shows.
        JSONObject r = rest("POST", "/rs/log", "{\"f_gas\":12}");
        assertEquals(r.toString(), 200, r.getJSONObject("data").getInt("code"));
        assertEquals("{\"f_gas\":12}", Synced.server.logs.get(0));
    }

    @Test
    public void failuresAnswer500() throws Exception {
        // An unserved path, a post to the server root and the unsupported put each answer their
        // own message.
        assertEquals("调用失败。", rest("get", "/rs/nothing", null).getString("data"));
        assertEquals("调用rest服务失败。", rest("post", "/", "x").getString("data"));
        assertEquals("不支持的rest调用方式。", rest("put", "/rs/log", "x").getString("data"));
    }
}
