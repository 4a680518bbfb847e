/*
 * Screen that scans a code through an external scan service instead of opening the camera itself.
 * onCreate reads callback and frontCamera from the "param" extra. It then works out the preview
 * size, rotation and camera index from the screen size, API level, brand and the cameras present.
 * onResume starts a scan with those values. The scan callbacks post codes 0, 2 or 3 to myHandlers,
 * which calls handleDecode. handleDecode stores the text in the static codeStr, sets RESULT_OK
 * with the callback or RESULT_CANCELED, and finishes the screen.
 */
package com.taldalin.hybrid.android.peripheral;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.pos.device.CTDevice;
import com.centerm.smartpos.aidl.qrscan.AidlScanCallback;
import com.centerm.smartpos.aidl.qrscan.CameraBeanZbar;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 扫码接口
 */
public class AutoQuickScanActivity extends Activity {
    // 相机
    private Camera camera;
    private boolean cameraBack;
    // 大屏幕
    private boolean isBigScreen = false;
    // 是否改变屏幕宽高
    private boolean changeScreen = false;
    // 设备屏幕类型标识
    private int bigSize = 9604;
    // 相机宽度
    private int bestWidth = 640;
    // 相机高度
    private int bestHeight = 480;
    // 图片旋转度数
    private int spinDegree = 90;
    // 大屏幕宽度
    private static final int bigScreenWidth = 1024;
    // 大屏幕高度
    private static final int bigScreenHeight = 768;
    // 更大屏幕宽度
    private static final int biggerScreenWidth = 1280;
    // 更大屏幕高度
    private static final int biggerScreenHeight = 800;

    private final int currentApiVersion = Build.VERSION.SDK_INT;
    // 系统版本
    private int systemVersion;

    // 扫码结果
    public static String codeStr;

    // 是否用前置摄像头
    private String frontCamera = "";
    private String callback;

    // 要显示的数据
    private TextView message;
    // 显示扫码结果
    private TextView authorCode;

    private int indexCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.aotu_quickscan_activity);
        super.onCreate(savedInstanceState);
        message = findViewById(R.id.message);
        authorCode = findViewById(R.id.authorCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }

        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        try {
            Bundle bundle = intent.getExtras();
            // Returning early here skips screen and camera selection, so onResume scans with the
            // defaults: camera index 0, 640x480 and rotation 90.
            if (null == bundle) {
                return;
            }

            JSONObject jo = new JSONObject(bundle.getString("param"));
            callback = jo.getString("callback");
            if (jo.has("frontCamera")) {
                frontCamera = jo.getString("frontCamera");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // 屏幕操作 获取屏幕宽高
        @SuppressWarnings("deprecation")
        WindowManager wm = this.getWindowManager();
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        int screenwidth = display.getWidth();
        int screenheight = display.getHeight();
        // 普通屏幕时 旋转90度，大屏幕时就不旋转
        if (screenwidth >= bigScreenWidth && screenheight >= bigScreenHeight) {
            isBigScreen = true;
            if (changeScreen) {
                bestWidth = screenwidth;
                bestHeight = screenheight;
            } else {
                spinDegree = 0;
            }
        }

        if (isBigScreen) {

            // Only exact 1280x800 or 1024x768 screens change bigSize. Any other big screen keeps
            // 9604.
            if (screenwidth == biggerScreenWidth && screenheight == biggerScreenHeight) {
                if (currentApiVersion == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    bigSize = 9605;
                } else {
                    bigSize = 9604;
                }
            } else if (screenwidth == bigScreenWidth && screenheight == bigScreenHeight) {
                // The first character of Build.BRAND must be a digit. A "5" gives 9505 and any
                // other digit gives 9506.
                systemVersion = Integer.parseInt(Build.BRAND.subSequence(0, 1).toString());
                if (systemVersion == 5) {
                    bigSize = 9505;
                } else {
                    bigSize = 9506;
                }
            }
        }

        // 选择摄像头
        if (Camera.getNumberOfCameras() < 2) {
            // With no camera, the toast is the only feedback. indexCamera stays 0 and the
            // "opening" message is never shown.
            if (findBackCamera() == -1 && findFrontCamera() == -1) {
                Toast.makeText(this, "未检测到摄像头，扫码功能不可使用，按键将不可点击，请返回", Toast.LENGTH_LONG).show();
                return;
            }
            // With one camera, a front-only device normally uses index 1 and a back-only device
            // index 0. When bigSize is 9605 or 9505, these two are swapped.
            if (findBackCamera() == -1) {
                // 只有前置摄像头
                if (bigSize == 9605 || bigSize == 9505) {
                    indexCamera = 0;
                } else {
                    indexCamera = 1;
                }
            } else if (findFrontCamera() == -1) {
                // 只有后置摄像头
                if (bigSize == 9605 || bigSize == 9505) {
                    indexCamera = 1;
                } else {
                    indexCamera = 0;
                }
            }
        } else {// 有两个摄像头
            // With two or more cameras, only a frontCamera of "true", in any letter case, picks
            // index 1.
            if ("true".equals(frontCamera.toLowerCase())) {
                indexCamera = 1;
            } else {
                indexCamera = 0;
            }
        }

        message.setText("正在打开摄像头，请稍等");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a new scan starts each time the screen comes back to the front.
        startFastScan();
    }

    // 子线程操作完成后返回给主线程
    @SuppressLint("HandlerLeak")
    private final Handler myHandlers = new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1 shows the message only, 0 means the scan call threw, 2 means the service reported
            // failure, and 3 carries the scanned text. Codes 0, 2 and 3 all end the screen through
            // handleDecode.
            if (1 == msg.what) {
                Toast.makeText(AutoQuickScanActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (0 == msg.what) {
                Toast.makeText(AutoQuickScanActivity.this, "打开扫码接口失败:" + msg.obj,Toast.LENGTH_SHORT).show();
                handleDecode("");
            } else if (2 == msg.what) {
                Toast.makeText(AutoQuickScanActivity.this, "扫码失败或未扫码",Toast.LENGTH_SHORT).show();
                message.setText("扫码失败或未扫码");
                // 扫码失败处理器
                handleDecode("");
            } else if (3 == msg.what) {
                Toast.makeText(AutoQuickScanActivity.this, "扫码成功",Toast.LENGTH_SHORT).show();
                message.setText("扫码成功，结果如下");
                authorCode.setText("" + msg.obj.toString());
                // 扫码成功处理器
                handleDecode(msg.obj.toString());
            }
        }
    };

    /**
     * 保存扫码结果并返回调用方
     *
     * @param result
     *            扫码结果，为空表示扫码失败
     */
    public void handleDecode(String result) {
        // 设置为空
        codeStr = "";
        // A result made only of spaces counts as a failure. The scanned text is not put into the
        // intent, so callers read it from the static codeStr.
        if (!"".equals(result.trim())) {
            // 如果不为空
            codeStr = result;
            Intent intent = new Intent();
            intent.putExtra("callback", this.callback);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        // 强制销毁
        finish();
    }

    /**
     * Returns the index of the first camera facing the front, or -1 if there is none.
     * findBackCamera works the same way for the back.
     */
    private int findFrontCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return camIdx;
            }
        }
        return -1;
    }

    private int findBackCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return camIdx;
            }
        }
        return -1;
    }

    /**
     * 调用接口扫码
     */
    public void startFastScan() {
        try {
            // The camera index is passed both to the constructor and through setCameraId. The size
            // and rotation come from onCreate.
            CameraBeanZbar cameraBean = new CameraBeanZbar(indexCamera, bestWidth, bestHeight, 4, 60 * 1000L, spinDegree, 1);
            cameraBean.setCameraId(indexCamera);
            HashMap<String, Object> externalMap = new HashMap<>();
            externalMap.put("ShowPreview", true);
            cameraBean.setExternalMap(externalMap);
            // If the service field is null, the NullPointerException is caught below and reported
            // as code 0.
            CTDevice.aidlQuickScanService.scanQRCode(cameraBean, new AidlScanCallback.Stub() {
                @Override
                public void onFailed(int i) throws RemoteException {
                    // The error code i is dropped. Every failure is shown with the same message.
                    Message msg = new Message();
                    msg.what = 2;
                    myHandlers.sendMessage(msg);

                }

                @Override
                public void onCaptured(String s, int i) throws RemoteException {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = s;
                    myHandlers.sendMessage(msg);
                }

            });

        } catch (Exception ex) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = ex.getMessage();
            myHandlers.sendMessage(msg);
        }
    }

    //请求的权限
    private String[] permissions = new String[]{
        Manifest.permission.CAMERA
    };

    //判断是否获取了权限
    public void checkPermission() {
        //6.0以上才需要
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            Log.i("tag", "已申请权限");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // The result is only logged. A refused camera permission does not close the screen
                // or stop the scan.
                if (grantResults.length == this.permissions.length) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            Log.d("tag", "onRequestPermissionsResult: 请求权限被拒绝");
                            return;
                        }
                    }
                } else {
                    Log.d("TAG", "onRequestPermissionsResult: 已授权");
                }
                break;
            default:
                break;
        }
    }
}
