/*
 * Checks the sql task in its forms: raw queries, commands (cmd), cascading commands (cmd2) and the
 * named template orderList. The template is tried with criteria, paging, counting and sums, and
 * through the asynchronous and background calls. setUp inserts o1 to o4 with notes n1 to n4 and
 * amounts 40, 30, 20 and 10; cmd runs a statement and requires code 200. Named results come under
 * data.rows, raw query results directly under data.
 */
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

@RunWith(RobolectricTestRunner.class)
public class SqlServiceTest {
    MainActivity page;

    @Before
    public void sync() throws Exception {
        page = Synced.open();
        for (int i = 1; i <= 4; i++) {
            // 50 - i * 10 gives 40, 30, 20 and 10 for i = 1 to 4.
            cmd("insert into t_order (id, f_note, f_amount) values ('o" + i + "', 'n" + i + "', " + (50 - i * 10) + ")");
        }
    }

    @After
    public void stop() {
        Synced.stop();
    }

    private JSONObject cmd(String sql) throws Exception {
        JSONObject r = Synced.task(page, "sql", new JSONObject().put("cmd", true).put("sql", sql));
        assertEquals(r.toString(), 200, r.getInt("code"));
        return r;
    }

    private static JSONObject named(JSONObject criteria) throws Exception {
        return new JSONObject().put("alias", "orderList").put("criteria", criteria);
    }

    @Test
    public void namedSqlRendersItsTemplateWithTheCriteria() throws Exception {
        // minAmount 25 keeps amounts 30 and 40 in ascending amount order, so n2 comes first and
        // then 40.
        JSONObject r = Synced.task(page, "sql", named(new JSONObject().put("minAmount", 25)));
        JSONArray rows = r.getJSONObject("data").getJSONArray("rows");
        assertEquals(r.toString(), 2, rows.length());
        assertEquals("n2", rows.getJSONObject(0).getString("note"));
        assertEquals(40, rows.getJSONObject(1).getInt("amount"));
    }

    @Test
    public void namedSqlPagesAndCounts() throws Exception {
        // Page 2 of size 3 over four rows holds only the fourth, n1 (amount 40). count and sums
        // cover all rows, not only the page: n = 4 and the amounts sum to 40 + 30 + 20 + 10 = 100.
        JSONObject r = Synced.task(page, "sql", named(new JSONObject()).put("pageNo", 2).put("pageSize", 3)
                .put("count", true).put("sums", new JSONArray().put("amount")));
        JSONObject data = r.getJSONObject("data");
        assertEquals(r.toString(), 1, data.getJSONArray("rows").length());
        assertEquals("n1", data.getJSONArray("rows").getJSONObject(0).getString("note"));
        assertEquals(4, data.getJSONObject("sum").getInt("n"));
        assertEquals(100, data.getJSONObject("sum").getInt("amount"));
    }

    @Test
    public void asyncTaskHandsTheRowsToThePageFunction() throws Exception {
        // The result is handed to the page function registered as k7 through __callback__("k7",
        // ...).
        Pages.call(page, "_executeAsyncTask", new JSONObject().put("type", "sql")
                .put("data", named(new JSONObject().put("minAmount", 40))), Pages.fn("k7"));
        String js = Synced.awaitScript(page, "__callback__(\"k7\"");
        // minAmount 40 includes amount 40, so the bound is inclusive and only n1 matches.
        assertEquals("n1", Synced.argument(js).getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("note"));
    }

    @Test
    public void simpleTaskRunsInTheBackgroundAndCallsBack() throws Exception {
        // The callback is a format string whose %s receives the result; minAmount 30 keeps amounts
        // 30 and 40.
        Pages.call(page, "simpleTask", new JSONObject().put("type", "sql").put("hint", new JSONArray().put("查询中"))
                .put("callback", "javascript:listed(%s)").put("data", named(new JSONObject().put("minAmount", 30))));
        JSONObject r = Synced.argument(Synced.awaitScript(page, "listed("));
        assertEquals(2, r.getJSONObject("data").getJSONArray("rows").length());
    }

    @Test
    public void rawSqlAndCommandsRun() throws Exception {
        // The amounts under 25 are 20 and 10, so o3 and o4 are updated.
        cmd("update t_order set f_note = 'x' where f_amount < 25");
        JSONObject r = Synced.task(page, "sql", new JSONObject().put("sql", "select id from t_order where f_note = 'x' order by id"));
        assertEquals(r.toString(), "o3", r.getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals(2, r.getJSONArray("data").length());
        // A query on a missing table answers code 500.
        r = Synced.task(page, "sql", new JSONObject().put("sql", "select * from t_nothing"));
        assertEquals(500, r.getInt("code"));
    }

    @Test
    public void cmd2DeleteCascadesByTheEntityMeta() throws Exception {
        cmd("insert into t_item (f_name, f_order_id) values ('a', 'o1')");
        cmd("insert into t_item (f_name, f_order_id) values ('b', 'o2')");
        cmd("insert into t_order_detail (id, f_address) values ('o1', 'Main St')");
        cmd("insert into t_card_order (id, f_card_no) values ('o1', 'C-9')");
        // Using the entity meta, cmd2 deletes o1 together with its item, its detail and its card
        // order; o2's item "b" stays.
        JSONObject r = Synced.task(page, "sql", new JSONObject().put("cmd2", true)
                .put("sql", "delete from t_order where id = 'o1'"));
        assertEquals(r.toString(), 200, r.getInt("code"));
        assertEquals(3, Synced.rows("select id from t_order").length());
        assertEquals("b", Synced.rows("select f_name from t_item").getJSONObject(0).getString("f_name"));
        assertEquals(1, Synced.rows("select id from t_item").length());
        assertEquals(0, Synced.rows("select id from t_order_detail").length());
        assertEquals(0, Synced.rows("select id from t_card_order").length());
        // The meta for t_order must then hold one onetoone entry.
        assertEquals(1, ((java.util.Map<?, ?>) EntityService.metaMap.get("t_order").get("onetoone")).size());
    }

    @Test
    public void numbersComeBackWhole() throws Exception {
        // A value beyond int range and one with a fraction must both come back exactly, neither
        // rounded nor in exponent form.
        cmd("update t_order set f_time = 1700000000123, f_amount = 12345678.9 where id = 'o1'");
        // minAmount 1000 matches only o1 after its update.
        JSONObject row = Synced.task(page, "sql", named(new JSONObject().put("minAmount", 1000)))
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals(1700000000123L, row.getLong("time"));
        assertEquals(12345678.9, row.getDouble("amount"), 0);
    }
}
