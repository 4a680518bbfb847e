/*
 * Scans a code with the ScanDecoder camera scanner and returns the caller's callback when
 * something is read. onCreate opens the decoder with resultCallback and starts scanning. Each
 * outcome (a result, a cancel, a timeout or a failed start) ends in handleDecode. handleDecode
 * stores the text in the static codeStr, sets the result, releases the decoder and closes the
 * screen.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.landicorp.android.scan.scanDecoder.ScanDecoder;

import org.json.JSONObject;

/**
 * 二维码扫描激活类
 *
 */
public class LDScanActivity extends Activity{

    public static String codeStr;
    private ScanDecoder scanDecoder;

    /**
     * 回调函数接收地址，统一处理
     */
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
             Bundle bundle = intent.getExtras();   // 获取Intent的Extras
            JSONObject param = new JSONObject(bundle.getString("param"));
            callback = param.getString("callback");
            scanDecoder = new ScanDecoder(this);
            //打开摄像头，失败返回
            int ret = scanDecoder.Create(0,resultCallback);
            if (ret != 0) {
                Toast.makeText(this, "打开摄像头失败", Toast.LENGTH_LONG).show();
                handleDecode("");
            }else{
                //扫描二维码
                ret = scanDecoder.startScanDecode(this, null);
                if (ret != 0) {
                    Toast.makeText(this, "扫描二维码失败", Toast.LENGTH_LONG).show();
                    handleDecode("");
                }
            }
        } catch (Exception e) {
            // A missing or malformed "param" extra is only printed; no scan starts and the screen
            // stays open.
            e.printStackTrace();
        }
    }



    private ScanDecoder.ResultCallback resultCallback = new ScanDecoder.ResultCallback() {
        @Override
        public void onResult(String data) {
            handleDecode(data);
        }

        @Override
        public void onCancel() {
            handleDecode("");
        }


        @Override
        public void onTimeout() {
            Toast.makeText(LDScanActivity.this, "扫描超时", Toast.LENGTH_LONG).show();
            handleDecode("");
        }
    };



    /**
     * 扫描完成后回调函数
     * @param result
     */
    private void handleDecode(String result){
        codeStr = "";
        // Text that is empty or only whitespace counts as no result. Non-blank text is stored
        // untrimmed.
        if (!"".equals(result.trim())) {
            codeStr = result;
            //触发回调
            Intent intent = new Intent();
            intent.putExtra("callback", String.format(callback) );
            setResult(RESULT_OK, intent);
        }else{
            setResult(RESULT_CANCELED);
        }
        scanDecoder.Destroy();
        finish();
    }
}
