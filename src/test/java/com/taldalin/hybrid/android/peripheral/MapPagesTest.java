/*
 * Checks the two map screens reached from the page. amapPointSelection starts
 * PointSelectionActivity for a result, and the picked point comes back into the page's callback as
 * JSON. openAMap starts PointRenderingActivity with one marker per given point. Each screen is
 * built by hand from the intent the page started, and the picker's result is fed back to the page
 * through the shadow.
 */
package com.taldalin.hybrid.android.peripheral;

import android.content.Intent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapPagesTest {

    @Test
    public void pickedPointReachesThePageCallback() throws Exception {
        MainActivity page = Pages.openMain().get();
        Pages.call(page, "amapPointSelection", new JSONObject().put("callback", "javascript:picked(%s)"));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PointSelectionActivity.class.getName(), started.intent.getComponent().getClassName());

        PointSelectionActivity picker = Robolectric.buildActivity(PointSelectionActivity.class, started.intent).setup().get();
        AMap map = ((MapView) picker.findViewById(R.id.pot_sel_map)).getMap();
        // A second tap moves the pick instead of adding one, so one marker remains and the last
        // tap is what gets returned.
        map.tap(new LatLng(34.2658, 108.9541));
        map.tap(new LatLng(34.25, 108.95));
        assertEquals(1, map.getMapScreenMarkers().size());
        // btn_5 confirms the pick and finishes the picker with its result.
        picker.findViewById(R.id.btn_5).performClick();
        assertTrue(picker.isFinishing());

        shadowOf(page).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The point arrives as a JSON object with keys l and n, filled into the callback's %s.
        assertEquals("javascript:picked({\"l\":34.25,\"n\":108.95})", Pages.lastScript(page));
    }

    @Test
    public void pointsOpenOnTheMapOneMarkerEach() throws Exception {
        MainActivity page = Pages.openMain().get();
        JSONArray points = new JSONArray()
                .put(new JSONObject().put("f_latitude", 34.26).put("f_longitude", 108.94).put("msg", "1号表箱"))
                .put(new JSONObject().put("f_latitude", 34.27).put("f_longitude", 108.95).put("msg", "2号表箱"));
        Pages.call(page, "openAMap", new JSONObject().put("points", points));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(PointRenderingActivity.class.getName(), started.getComponent().getClassName());

        PointRenderingActivity shown = Robolectric.buildActivity(PointRenderingActivity.class, started).setup().get();
        List<Marker> markers = ((MapView) shown.findViewById(R.id.pot_rend_map)).getMap().getMapScreenMarkers();
        assertEquals(2, markers.size());
        // Markers keep the order of the points array, so index 1 is the second point, and its msg
        // becomes the snippet.
        assertEquals(34.27, markers.get(1).getPosition().latitude, 0);
        assertEquals(108.95, markers.get(1).getPosition().longitude, 0);
        assertEquals("2号表箱", markers.get(1).getSnippet());

        // Clearing the queue first makes the null below prove openAMap started nothing.
        shadowOf(page).clearNextStartedActivities();
        Pages.call(page, "openAMap", new JSONObject()); // no points, no map
        assertEquals(null, shadowOf(page).getNextStartedActivity());

        // points that are no JSON array: the screen closes (Android then only destroys it)
        ActivityController<PointRenderingActivity> bad =
                Robolectric.buildActivity(PointRenderingActivity.class, new Intent().putExtra("points", "[{")).create();
        // "[{" is cut off mid-array, so parsing fails in onCreate.
        assertTrue(bad.get().isFinishing());
        bad.destroy();
    }
}
