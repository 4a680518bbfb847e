/*
 * Checks whether a package is installed, and downloads and starts installing an APK from the sync
 * server. CheckInstall asks the PackageManager for the package and treats NameNotFoundException,
 * or a null or empty name, as not installed. The download runs on the calling thread with blocking
 * HTTP. It saves the body under the safecheck folder of external storage and then opens the system
 * installer with an ACTION_VIEW intent. Every failure, including a non-200 status, is thrown to
 * the caller.
 */
package com.taldalin.hybrid.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.taldalin.hybrid.util.CommUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Installs the signature app the pages need (pref hasSign). The APK is fetched from the sync
 * server root like the app update (SyncDBAndPagesTask.updateApp) and handed to the installer.
 */
public class SyncAPKHelper {

    public static boolean CheckInstall(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs on the sync task's worker thread: GET &lt;sync_url or cc_base_url&gt;/&lt;apkName&gt;, save it
     * under &lt;external&gt;/safecheck/ and start the install.
     */
    public static void downloadSignAPKBackground(Context context, String apkName) throws Exception {
        // A blank name throws instead of requesting the bare server root.
        if (apkName == null || apkName.trim().length() == 0) {
            throw new Exception("未配置签名应用安装包名称");
        }
        String base = CommUtil.getSharedPreference(context, "sync_url");
        // The cc_base_url preference is used only when sync_url is exactly empty.
        if ("".equals(base)) {
            base = CommUtil.getSharedPreference(context, "cc_base_url");
        }
        HttpGet get = new HttpGet(base + "/" + apkName);
        HttpClient client = CommUtil.getTimeoutHttpClient();
        HttpResponse res = client.execute(get);
        int code = res.getStatusLine().getStatusCode();
        // A non-200 status throws before any file is touched, so an APK from an earlier download
        // stays on disk unchanged.
        if (code != 200) {
            throw new Exception("下载签名应用出错，状态码" + code);
        }

        File dir = new File(Environment.getExternalStorageDirectory() + "/safecheck");
        dir.mkdirs();
        File apk = new File(dir, apkName);
        // Any earlier download under the same name is deleted before the new bytes are written.
        if (apk.exists()) {
            apk.delete();
        }
        InputStream is = res.getEntity().getContent();
        FileOutputStream fos = new FileOutputStream(apk);
        // Both streams are closed even when copying fails; a partly written file then stays in
        // place.
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } finally {
            fos.close();
            is.close();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the context passed in may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, "com.taldalin.hybridwork.provider", apk);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
