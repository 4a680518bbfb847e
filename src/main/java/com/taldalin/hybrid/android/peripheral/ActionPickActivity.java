/*
 * Lets the user pick an image from the gallery, copies it to a file under AFApplication.APP_DATA
 * and returns a script to the caller. onCreate stores the file name and callback template in
 * fields and opens the picker. onActivityResult copies the picked stream with copy and returns the
 * formatted callback in extra "callback", which HybridActivity.onActivityResult runs as script.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 从相册选择图片，保存到本地并返回本地URL（相机的替代，DevConfig.isAlbum()）
 */
public class ActionPickActivity extends Activity {
    //图片文件名
    private String fileName;
    //回调函数(统一处理)
    private String callback;

    /**
     * Reads the JSON text in extra "param" (file, callback, requestCode) as CameraActivity does and opens the
     * gallery. A missing key throws before the gallery opens, so the activity stays open with no result set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        if (intent == null) {
            return;
        }

        try {
            Bundle bundle = intent.getExtras();
            JSONObject param = new JSONObject(bundle.getString("param"));
            fileName = AFApplication.APP_DATA + param.getString("file");
            callback = param.getString("callback");
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // The caller's requestCode only tags the picker request; the result always returns to
            // this activity.
            startActivityForResult(pick, param.getInt("requestCode"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing picked, or the picked image cannot be copied, finishes with RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                copy(data.getData());
                Intent intent = new Intent();
                //触发回调
                String httpImg = CommUtil.getSharedPreference(ActionPickActivity.this, "httpImg");
                if ("".equals(httpImg)) {
                    intent.putExtra("callback", String.format(callback, "file://" + fileName));
                } else {
                    intent.putExtra("callback", String.format(callback, "http://newimg" + fileName));
                }
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * 将选中的图片写入fileName
     */
    private void copy(Uri uri) throws Exception {
        // The input stream is closed in finally even when creating or writing the file fails.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IllegalStateException("cannot open " + uri);
        }
        OutputStream out = null;
        try {
            // The result of mkdirs is not checked. If the directory still doesn't exist, the
            // FileOutputStream constructor throws and the pick ends as canceled.
            new File(fileName).getParentFile().mkdirs();
            out = new FileOutputStream(fileName);
            // Copies in 8 KB chunks, so the image is never held whole in memory.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
