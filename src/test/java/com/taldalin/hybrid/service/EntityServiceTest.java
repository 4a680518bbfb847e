package com.taldalin.hybrid.service;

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
public class EntityServiceTest {
    MainActivity page;

    @Before
    public void sync() throws Exception {
        page = Synced.open();
    }

    @After
    public void stop() {
        Synced.stop();
    }

    private JSONObject entity(String method, String entity, JSONObject data) throws Exception {
        return Synced.task(page, "entity", new JSONObject().put("method", method).put("entity", entity).put("data", data));
    }

    private JSONObject saved(String method, String entity, JSONObject data) throws Exception {
        JSONObject r = entity(method, entity, data);
        assertEquals(r.toString(), 200, r.getInt("code"));
        return r.getJSONObject("data");
    }

    @Test
    public void saveInsertsTheOrderWithItsParts() throws Exception {
        String user = saved("saveBatch", "t_user", new JSONObject().put("name", "Ann")).getString("id");
        // One save spreads over several tables. The user is linked by its integer id and items go
        // to t_item with the order's id. Detail goes to t_order_detail and, for kind card, cardNo
        // goes to t_card_order, both under the order's own id.
        JSONObject order = saved("save", "t_order", new JSONObject().put("note", "gas").put("amount", 12)
                .put("kind", "card").put("cardNo", "C-1").put("user", Integer.parseInt(user))
                .put("items", new JSONArray().put(new JSONObject().put("name", "a").put("qty", 2))
                        .put(new JSONObject().put("name", "b").put("qty", 1)))
                .put("detail", new JSONObject().put("address", "Main St")));
        String id = order.getString("id");
        // A generated id is 32 lowercase hex characters.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // The one-to-one detail shares the order's id rather than getting its own.
        assertEquals(id, order.getJSONObject("detail").getString("id"));
        JSONObject row = Synced.rows("select * from t_order").getJSONObject(0);
        assertEquals(user, row.get("f_user_id").toString());
        // A newly inserted row starts at version 1.
        assertEquals(1, row.getInt("f_version"));
        JSONArray items = Synced.rows("select id, f_order_id from t_item order by f_name");
        // Items are sorted by name, so index 1 is "b"; the answer must carry the id each item row
        // received.
        assertEquals(order.getJSONArray("items").getJSONObject(1).get("id").toString(), items.getJSONObject(1).get("id").toString());
        assertEquals(id, items.getJSONObject(0).getString("f_order_id"));
        assertEquals("Main St", Synced.rows("select f_address from t_order_detail where id = '" + id + "'")
                .getJSONObject(0).getString("f_address"));
        assertEquals("C-1", Synced.rows("select f_card_no from t_card_order where id = '" + id + "'")
                .getJSONObject(0).getString("f_card_no"));
    }

    @Test
    public void updateChecksTheVersion() throws Exception {
        String user = saved("save", "t_user", new JSONObject().put("name", "Ann")).getString("id");
        String id = saved("save", "t_order", new JSONObject().put("note", "a")).getString("id");
        // Saving with id and ver 1 updates the row, raises f_version to 2 and also saves the
        // nested user's new name.
        saved("save", "t_order", new JSONObject().put("id", id).put("ver", 1).put("note", "b")
                .put("user", new JSONObject().put("id", Integer.parseInt(user)).put("name", "Bea")));
        JSONObject row = Synced.rows("select * from t_order").getJSONObject(0);
        assertEquals("b", row.getString("f_note"));
        assertEquals(2, row.getInt("f_version"));
        assertEquals("Bea", Synced.rows("select name from t_user").getJSONObject(0).getString("name"));
        // Reusing ver 1 after the row moved to version 2 must fail with code 500 and the
        // concurrent-change message.
        JSONObject stale = entity("save", "t_order", new JSONObject().put("id", id).put("ver", 1).put("note", "c"));
        assertEquals(500, stale.getInt("code"));
        assertEquals("修改失败，数据在其他地方可能被修改。", stale.getString("data"));
    }

    @Test
    public void anAssignedIdInsertsThenUpdates() throws Exception {
        // With a caller-given id, the first save inserts and the second updates the same row,
        // leaving one row with card number "2".
        assertEquals("K1", saved("save", "t_card_order", new JSONObject().put("id", "K1").put("cardNo", "1")).getString("id"));
        saved("save", "t_card_order", new JSONObject().put("id", "K1").put("cardNo", "2"));
        JSONArray rows = Synced.rows("select * from t_card_order");
        assertEquals(1, rows.length());
        assertEquals("2", rows.getJSONObject(0).getString("f_card_no"));
    }

    @Test
    public void aLiftedEntitySavesIntoItsParentsTableWithItsOwnLinks() throws Exception {
        // t_vip rows land in t_user, with the order link written to t_vip's own f_order_id column.
        saved("save", "t_vip", new JSONObject().put("name", "Vic").put("order", "o1"));
        JSONObject row = Synced.rows("select name, f_order_id from t_user").getJSONObject(0);
        assertEquals("Vic", row.getString("name"));
        assertEquals("o1", row.getString("f_order_id"));
    }

    @Test
    public void deleteAnswersTheCount() throws Exception {
        String id = saved("save", "t_user", new JSONObject().put("name", "Ann")).getString("id");
        // Sending the same request twice answers the deleted row count: 1, then 0 when nothing
        // matches.
        JSONObject request = new JSONObject().put("method", "delete").put("entity", "t_user").put("id", id);
        assertEquals(1, Synced.task(page, "entity", request).getInt("data"));
        assertEquals(0, Synced.task(page, "entity", request).getInt("data"));
        assertEquals(0, Synced.rows("select id from t_user").length());
    }
}
