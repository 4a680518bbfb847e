/*
 * Sends one JSON POST per call over HttpURLConnection and reads the whole reply as UTF-8 text. The
 * connection is configured, written, checked for its status and read, in that order. The outer
 * finally always disconnects it, whether the call ends normally or throws.
 */
package com.taldalin.hybrid.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP POST returning the reply text.
 */
public class OkhttpUtil {

    public static final String TOKEN_HEADER = "token";

    /**
     * Posts body (UTF-8, may be empty) to url; a non-empty token goes in the "token" header. A
     * status other than 2xx throws.
     */
    public static String post(String url, String body, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // These are 30 s to connect and 120 s for each read. Hitting either limit throws a
            // SocketTimeoutException.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (token != null && token.length() != 0) {
                conn.setRequestProperty(TOKEN_HEADER, token);
            }
            byte[] data = (body == null ? "" : body).getBytes("UTF-8");
            // The length must be fixed before getOutputStream. It sends a Content-Length header
            // and stops the body from being buffered in memory.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }

            int code = conn.getResponseCode();
            // A non-2xx status throws before the input stream is opened, so an error reply body is
            // never read.
            if (code < 200 || code >= 300) {
                throw new Exception("请求失败，状态码" + code);
            }
            InputStream is = conn.getInputStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return new String(bos.toByteArray(), "UTF-8");
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
