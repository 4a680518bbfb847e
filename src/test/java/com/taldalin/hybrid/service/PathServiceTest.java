package com.taldalin.hybrid.service;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PathServiceTest {
    MainActivity page;

    @Before
    public void sync() throws Exception {
        page = Synced.open();
        String[] amounts = {"0.01", "0.1", "0.2", "0.3"};
        for (int i = 0; i < amounts.length; i++) {
            Synced.task(page, "sql", new JSONObject().put("cmd", true)
                    .put("sql", "insert into t_order (id, f_amount) values ('o" + i + "', " + amounts[i] + ")"));
        }
    }

    @After
    public void stop() {
        Synced.stop();
    }

    @Test
    public void pathAnswersTheRowsOfItsEntityPageByPage() throws Exception {
        // min 0.05 keeps o1, o2 and o3. With page size 2, page 1 holds o1 and o2, and page 2 holds
        // only o3 (0.3).
        JSONObject request = new JSONObject().put("alias", "orders").put("data", new JSONObject().put("min", 0.05))
                .put("pageNo", 1).put("pageSize", 2);
        JSONObject r = Pages.call(page, "path", request).getJSONObject("value");
        JSONArray rows = r.getJSONArray("data");
        assertEquals(r.toString(), 2, rows.length());
        assertEquals("o1", rows.getJSONObject(0).getString("id"));
        assertEquals(0.1, rows.getJSONObject(0).getDouble("f_amount"), 0);
        // put changes the same request in place, so only pageNo differs; the path answers the same
        // way through _executeTask.
        r = Synced.task(page, "path", request.put("pageNo", 2));
        assertEquals(r.toString(), 1, r.getJSONArray("data").length());
        assertEquals(0.3, r.getJSONArray("data").getJSONObject(0).getDouble("f_amount"), 0);
    }

    @Test
    public void aFailingPathAnswers500AndPostsItsTrace() throws Exception {
        JSONObject r = Pages.call(page, "path", new JSONObject().put("alias", "broken").put("data", new JSONObject()))
                .getJSONObject("value");
        assertEquals(500, r.getInt("code"));
        assertTrue(r.getString("data"), r.getString("data").contains("t_none"));
        // Exactly one log is posted for the failure, and it names the exception.
        assertEquals(1, Synced.server.logs.size());
        assertTrue(Synced.server.logs.get(0).contains("IllegalArgumentException"));
    }
}
