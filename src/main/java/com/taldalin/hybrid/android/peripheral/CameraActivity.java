/*
 * Takes a photo through the system camera app into a file under AFApplication.APP_DATA, then
 * watermarks a reduced copy, JPEG-encodes it over the same file, and returns a script callback
 * that points at it. onCreate reads the JSON "param" extra (file, callback, requestCode, and later
 * watermark), asks for the camera permission if needed and starts the capture. onActivityResult
 * then calls touchImage, which decodes at a smaller size and passes the bitmap to compressImage.
 * compressImage draws the text through drawWatermark and writes the bytes. fileName and callback
 * are set in onCreate and read after the camera returns.
 */
package com.taldalin.hybrid.android.peripheral;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * 拍照，对获取到的图片压缩，返回本地URL
 *
 */
public class CameraActivity extends Activity {
    //压缩图片的标准(e.g. 500KB)
    private static final int JPEG_SIZE = 500;
    //图片文件名
    private String fileName;
    //回调函数(统一处理)
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        // requestPermissions returns at once; without the permission the capture intent is
        // started only after the user grants it (onRequestPermissionsResult recreates the screen).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
        // Before M a permission declared in the manifest is granted at install, so this check
        // passes there. From M on it fails until the user answers the request dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent intent = this.getIntent();
        if (intent == null) {
            return;
        }

        try {
            Bundle bundle = intent.getExtras();
            JSONObject param = new JSONObject(bundle.getString("param"));
            // fileName is both the path the camera writes to and the file compressImage later
            // overwrites. A missing "file", "callback" or "requestCode" key throws; the exception
            // is only printed, and the screen stays open with no capture started.
            fileName = AFApplication.APP_DATA + param.getString("file");
            //拍照通过startActivityForResult回调intent没有参数
            Uri uri = null;
            File file = new File(fileName);
            // The folders above the photo must exist before the camera app can create it; mkdirs
            // does nothing when they already exist.
            file.getParentFile().mkdirs();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.taldalin.hybridwork.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full-size photo to this file rather than
            // putting it into the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            callback = param.getString("callback");
            // The outcome arrives in onActivityResult, which treats every request code alike.
            startActivityForResult(intent, param.getInt("requestCode"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final String[] permissions = new String[]{
            Manifest.permission.CAMERA,
    };

    /**
     * 权限检测
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the value onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, permissions,
                    1); // 动态申请相机权限
        } else {
            Log.i("tag", "已申请权限");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // A result array whose length differs from the single requested permission, e.g.
                // an empty one from an interrupted request, is only logged and the screen stays as
                // it is.
                if (grantResults.length != this.permissions.length) {
                    Log.d("TAG", "onRequestPermissionsResult: 已授权");
                } else {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            Log.d("tag", "onRequestPermissionsResult: 请求权限被拒绝");
                            finish();
                            return;
                        }
                    }
                    // With everything granted, recreate runs onCreate again; it now passes the
                    // permission check and starts the camera.
                    recreate();
                }
            }
            break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                Intent intent = new Intent();
                // The photo file is rewritten in place before the callback is built. Any failure
                // (no file, an undecodable image, a missing "watermark" key) lands in the catch
                // below and cancels.
                touchImage(1024, 600);
                //触发回调
                String httpImg = CommUtil.getSharedPreference(CameraActivity.this, "httpImg");
                if ("".equals(httpImg)) {
                    intent.putExtra("callback", String.format(callback,"file://"+fileName));
                }else{
                    intent.putExtra("callback", String.format(callback,"http://newimg"+fileName));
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
     * 加载原图
     *
     * @param reqWidth  指定的目标宽度
     * @param reqHeight 指定的目标高度
     * @throws Exception
     */
    public void touchImage(int reqWidth, int reqHeight) throws Exception {
        // This first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size is known before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        options.inJustDecodeBounds = false;
        // The decoded bitmap is copied into a mutable ARGB_8888 one because drawWatermark draws on
        // it through a Canvas. If decodeFile cannot read the file it returns null, and the
        // resulting NullPointerException cancels the result in onActivityResult.
        Bitmap result = BitmapFactory.decodeFile(fileName, options).copy(
                Bitmap.Config.ARGB_8888, true);
        compressImage(result, JPEG_SIZE);
    }

    /**
     * 压缩图片并写回原文件<br>
     * 不改变原图片的名字
     *
     * @param image
     * @param imageSize 目标大小(KB)
     * @throws Exception
     */
    public void compressImage(Bitmap image, int imageSize) throws Exception {
        drawWatermark(image);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //压缩质量
        int quality = 100;
        // Compression is on when the needCompressed preference is empty or "true" in any letter
        // case. Any other value keeps quality 100 and skips the size loop.
        String needCompressed = CommUtil.getSharedPreference(this, "needCompressed").toLowerCase();
        if(needCompressed.equals("") || needCompressed.equals("true")){
            quality = 30;
        }
        //压缩图片并存储
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        if (quality != 100) {
            // Sizes are whole KB, so with imageSize 500 the loop runs only from 513024 bytes up.
            // Starting at 30, it encodes at 30 again, then 25, 20 and 15, and leaves once quality
            // has dropped to 10. So 15 is the lowest quality written, even if the data is still
            // larger.
            while (baos.toByteArray().length / 1024 > imageSize) {
                if (quality <= 10) {
                    break;
                }
                // temp is the size of the previous encoding, logged next to the quality that
                // replaces it.
                int temp = baos.toByteArray().length / 1024;
                baos.reset();//清空baos 
                image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                Log.d("CameraActivity", "compression ratio:" + quality + ", size:" + temp);
                quality -= 5;
            }
        }
        // The JPEG bytes replace the camera's original file under the same name.
        FileOutputStream fos = new FileOutputStream(fileName);
        fos.write(baos.toByteArray());
        fos.flush();
        fos.close();
        baos.close();
    }

    /**
     * 添加水印
     *
     * @param src
     */
    private void drawWatermark(Bitmap src) throws Exception {
        // Text scales with the smaller of w/480 and h/800. A 1000×750 bitmap gives min(2.083,
        // 0.9375) = 0.9375 and a text size of round(20 × 0.9375) = 19.
        int h = src.getHeight();
        int w = src.getWidth();
        // 开始文字
        int initTextSize = 20;
        int offsetTop = h / 2;
        int offsetLeft = 0;
        // 适应比例
        float ratioWidth = w / 480f;
        float ratioHeight = h / 800f;
        // 像素密度
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float scale = dm.density;
        // 文字大小
        float ratio = Math.min(ratioWidth, ratioHeight);
        // 计算文本大小
        int textSize = Math.round(initTextSize * ratio);
        Canvas canvas = new Canvas(src);
        // 添加位置
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        JSONObject param = new JSONObject(bundle.getString("param"));
        // Each tab-separated part of "watermark", read from the intent that started this screen,
        // becomes one drawn line. Without that key getString throws to the caller.
        String[] lines = param.getString("watermark").split("\t");
        offsetLeft = initTextSize;
        // The block is placed so its lines end near the bottom edge. For h 750, ratio 0.9375 and
        // two lines, the baselines fall at round(750 − 37.5) = 713 and 732, 20 px from the left.
        offsetTop = Math.round(h - initTextSize * ratio * lines.length);
        // 画笔
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 去掉阴影
        paint.setColor(Color.TRANSPARENT);
        // 透明度
        paint.setAlpha(50);
        // 字体大小
        paint.setTextSize(textSize);
        // 设置抗锯齿
        paint.setAntiAlias(true);
        // 加粗
        paint.setFakeBoldText(true);
        // 字体颜色
        paint.setColor(0xFF0000FF);
        // Drawing uses the color set last, 0xFF0000FF. Each line moves down by round(20 × ratio),
        // the same value as the text size.
        for (String line : lines) {
            canvas.drawText(line, offsetLeft, offsetTop, paint);
            // 按RTIO比例放大间距（根据图片大小自动调整）
            offsetTop += Math.round(initTextSize * ratio);
        }
    }

    /**
     * 计算缩放图片所用的采样率
     *
     * @param options
     * @param reqWidth  指定的目标宽度
     * @param reqHeight 指定的目标高度
     * @return
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // For example, a 4000×3000 photo against 1024×600 gives heightRatio round(5.0) = 5 and
        // widthRatio round(3.91) = 4. The smaller, 4, decodes it at 1000×750.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // When only one side exceeds its target, the other ratio can round to 0: 1100×200 gives
        // min(1, 0) = 0. The decoder treats 0 like 1, which means no subsampling.
        if (height > reqHeight || width > reqWidth) {
            // 计算实际高度和目标高度的比率
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            // 计算实际宽度和目标宽度的比率
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 将最小的比率值当做缩放比率值，这样保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
