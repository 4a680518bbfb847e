/*
 * Keeps local copies of remote files current. processFile decides by modification time and
 * processFile2 by a recorded md5. Both go through download, which POSTs the remote path and writes
 * the reply bytes over the local file. A local path is the prefix plus the relative path with
 * backslashes turned into slashes, and parent folders are created before the check. makeRootDir
 * only creates a missing folder.
 */
package com.taldalin.hybrid.sync;

import com.taldalin.hybrid.util.CommUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Brings single synced files up to date. A file is fetched by POSTing its full remote path as
 * the body to the download address; the reply body is the file.
 */
public class SyncFileHelper {

    public static void makeRootDir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Pages: downloads when the local file is missing or older than the server's timestamp, then
     * stamps it with that time.
     */
    public static void processFile(String localDirPrefix, String relPath, long timestamp,
                                   String remoteDir, String fileDownloadUrl) throws Exception {
        File file = localFile(localDirPrefix, relPath);
        // Example: with a server timestamp of 1000, a local file stamped 1000 is kept, and one
        // stamped 999 is fetched again.
        if (file.exists() && file.lastModified() >= timestamp) {
            return;
        }
        download(fileDownloadUrl, remoteDir + relPath, file);
        // Stamping with the server time rather than the download time makes the next run compare
        // equal and skip the file.
        file.setLastModified(timestamp);
    }

    /**
     * Scripts: downloads when the local file is missing or its recorded md5 differs from the
     * server's.
     */
    public static void processFile2(String localDirPrefix, String relPath, String md5,
                                    String remoteDir, String fileDownloadUrl) throws Exception {
        File file = localFile(localDirPrefix, relPath);
        // The recorded md5 is looked up by the full remote path. This method only reads it and
        // never stores the new value.
        String oldMd5 = MD5Manager.getInstance().getMd5(remoteDir + relPath);
        // A null server md5 always forces a download.
        if (file.exists() && md5 != null && md5.equals(oldMd5)) {
            return;
        }
        download(fileDownloadUrl, remoteDir + relPath, file);
    }

    private static File localFile(String localDirPrefix, String relPath) {
        File file = new File((localDirPrefix + relPath).replace('\\', '/'));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    private static void download(String fileDownloadUrl, String remotePath, File file) throws Exception {
        HttpPost post = new HttpPost(fileDownloadUrl);
        post.setEntity(new StringEntity(remotePath, "UTF-8"));
        HttpClient client = CommUtil.getTimeoutHttpClient();
        HttpResponse response = client.execute(post);
        int code = response.getStatusLine().getStatusCode();
        if (code != 200) {
            // The body of a failed reply is consumed before throwing, so the connection is
            // released.
            if (response.getEntity() != null) {
                EntityUtils.consume(response.getEntity());
            }
            throw new Exception("下载文件出错：" + remotePath + "，状态码" + code);
        }
        // The whole file is held in memory before writing. A reply without a body writes an empty
        // file.
        byte[] data = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
