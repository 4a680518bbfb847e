/*
 * Lets the user pick a point on a map and returns it to the caller. A marker starts at a fixed
 * coordinate, each map tap moves it, and the button reads its position. The marker is the only
 * state shared by the tap listener and the button listener. The MapView is created in onCreate,
 * and each later activity lifecycle callback forwards to it.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.taldalin.hybrid.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选址模块
 */
public class PointSelectionActivity extends Activity {
	private MapView mapView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// Privacy display and consent are recorded before the layout inflates the MapView and it
		// is created below.
		MapsInitializer.updatePrivacyShow(this, true, true);
		MapsInitializer.updatePrivacyAgree(this, true);	

		setContentView(R.layout.activity_pointsel);
		mapView = findViewById(R.id.pot_sel_map);
		mapView.onCreate(savedInstanceState);
		// 此方法必须重写
		AMap aMap = mapView.getMap();
		// Final so both anonymous listeners can capture it; the tap listener moves it and the
		// button reads it back.
		final Marker marker = aMap.addMarker(new MarkerOptions().position(
				new LatLng(34.341568, 108.940174)).title("北京").snippet(
				"DefaultMarker"));
		AMap.OnMapClickListener onMapClickListener = new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				System.out.println("用户点击了地图-------返回经纬度" + latLng.latitude + "----"
						+ latLng.longitude);
				marker.setPosition(latLng);
			}
		};
		aMap.addOnMapClickListener(onMapClickListener);
		// 如果要设置定位的默认状态，可以在此处进行设置
		System.out.println("初始化定位蓝点");
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.interval(2000);
		aMap.setMyLocationStyle(myLocationStyle);
		// 控件是否显示，默认是false不显示。
		aMap.setMyLocationEnabled(true);
		// 设置地图展示模式，即改变地图中定位点的展示模式
		myLocationStyle.myLocationType(5);

		Button btn5 = findViewById(R.id.btn_5);
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				try {
					JSONObject intentParam = new JSONObject(intent.getStringExtra("param"));
					// The "callback" value from the caller's JSON "param" extra is a format
					// template. The position is written as lenient JSON text with unquoted keys l
					// and n, and toString re-serializes it with quoted keys. That text replaces
					// the template's placeholder, so a latitude of 34.5 appears as "l":34.5.
					it.putExtra("callback",  String.format(intentParam.getString("callback"), new JSONObject("{l:"+marker.getPosition().latitude + ",n:"+marker.getPosition().longitude+"}").toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A JSONException leaves the intent without a callback extra, yet RESULT_OK is
				// still returned.
				setResult(RESULT_OK, it);
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView.onResume()，实现地图生命周期管理
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView.onPause()，实现地图生命周期管理
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState(outState)，实现地图生命周期管理
		mapView.onSaveInstanceState(outState);
	}

}
