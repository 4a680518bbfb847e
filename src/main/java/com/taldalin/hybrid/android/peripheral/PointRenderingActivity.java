/*
 * Shows a map with one marker per entry of the JSON array passed in the "points" extra, plus the
 * device's own location. onCreate parses the points, records privacy consent with MapsInitializer,
 * inflates the layout and adds the markers. Each lifecycle callback is forwarded to the MapView,
 * which the map library needs in order to draw, pause and free the map.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.taldalin.hybrid.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *地图显示点坐标
 *
 */
public class PointRenderingActivity extends Activity {

    private MapView mapView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 获取传递过来的坐标
        JSONArray arr = null;
        try {
            arr = new JSONArray(this.getIntent().getStringExtra("points"));
            // 同意隐私
            MapsInitializer.updatePrivacyShow(this, true, true);
            MapsInitializer.updatePrivacyAgree(this, true);
            setContentView(R.layout.activity_point);
            mapView = findViewById(R.id.pot_rend_map);

            // 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
            mapView.onCreate(savedInstanceState);
            // 初始化地图控制器对象
            AMap aMap = mapView.getMap();

            // 地图点击事件
            aMap.addOnMapClickListener(new AMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    System.out.println("用户点击了地图-------返回经纬度" + latLng.latitude + "----" + latLng.longitude);
                }
            });
            // 自定义系统定位蓝点
            System.out.println("初始化定位蓝点");
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            // 连续定位间隔2000毫秒
            myLocationStyle.interval(2000);
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.setMyLocationEnabled(true);
            // 持续定位模式，定位点和地图中心点不同
            myLocationStyle.myLocationType(5);
            // 定义标记点

            for (int i = 0; i < arr.length(); i++) {
                // Each element needs f_latitude, f_longitude and msg. A missing key throws
                // JSONException; the markers added so far stay and the map stays open.
                LatLng positionPre = new LatLng(arr.getJSONObject(i).getDouble("f_latitude"), arr.getJSONObject(i).getDouble("f_longitude"));
                // Every marker gets the same fixed title, and msg becomes its snippet.
                aMap.addMarker(new MarkerOptions().position(positionPre).title("西安").snippet(arr.getJSONObject(i).getString("msg")));

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Text that is no JSON array leaves no map to show: the screen closes.
            if (mapView == null) finish();
        }

    }

    @Override
    protected void onDestroy() {
        // When finish runs inside onCreate, Android goes straight to onDestroy without onResume or
        // onPause. That is why mapView is null-checked only here.
        super.onDestroy();
        // 在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }
}
