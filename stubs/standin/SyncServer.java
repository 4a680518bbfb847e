// Stand-in for the hybrid app's back-end server (settings, page/script/schema sync, logs, sales).
// A small HTTP program on this machine serving the files of a data folder (stubs/standin/data):
//   POST <any prefix>/            settings check, 200
//   GET  <any prefix>/<name>      the data folder's file of that name (the app's APK), else 404
//   POST .../rs/dir/global        global.json with "{{BASE}}" replaced by this server's address
//   GET  .../rs/dir/version       {"appVer": <version.json>, "hybrid_version": newest file time}
//   POST .../rs/db/meta2/         meta.json (the ORM meta)
//   GET  .../rs/dir?path=P        "P<rel>,<mtime ms>|..." for every file under P
//   POST .../rs/dir[/]            body = remote path: the file's bytes
//   GET  .../rs/dir2              "<bz><rel>,<md5>|..." for every file under the business root
//   POST .../rs/dir2              body = remote path: the file's bytes
//   POST .../rs/log               keeps the text, {"code":200}
//   POST .../rs/logic/<name>      keeps the sale (saveSellGas, *SaveCharge), {"code":200,"id":n}
// Start: java -cp <classes> standin.SyncServer [port] [dataDir]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SyncServer {
    public final File data;
    public final String bzRoot;
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> sales = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public SyncServer(int port, File data, String bzRoot) throws IOException {
        this.data = data;
        this.bzRoot = bzRoot;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            int rs = path.indexOf("/rs/");
            if (rs < 0) {
                File f = new File(data, path.substring(path.lastIndexOf('/') + 1));
                if (path.endsWith("/")) {
                    reply(ex, 200, "ok".getBytes());
                } else if (f.isFile()) {
                    reply(ex, 200, Files.readAllBytes(f.toPath()));
                } else {
                    reply(ex, 404, "not found".getBytes());
                }
                return;
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, rs);
            String op = path.substring(rs + 3);
            if (op.equals("/dir/global")) {
                reply(ex, 200, text("global.json").replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8));
            } else if (op.equals("/dir/version")) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(newest(data)));
                reply(ex, 200, ("{\"appVer\":" + text("version.json").trim() + ",\"hybrid_version\":\"" + time + "\"}").getBytes());
            } else if (op.startsWith("/db/meta2")) {
                reply(ex, 200, Files.readAllBytes(new File(data, "meta.json").toPath()));
            } else if (op.equals("/dir") && "GET".equals(ex.getRequestMethod())) {
                String q = ex.getRequestURI().getRawQuery();
                String root = URLDecoder.decode(q.substring(q.indexOf("path=") + 5), "UTF-8");
                reply(ex, 200, list(root, false).getBytes(StandardCharsets.UTF_8));
            } else if (op.equals("/dir2") && "GET".equals(ex.getRequestMethod())) {
                reply(ex, 200, list(bzRoot, true).getBytes(StandardCharsets.UTF_8));
            } else if (op.equals("/dir") || op.equals("/dir/") || op.equals("/dir2")) {
                File f = new File(data, body.trim().replace('\\', '/'));
                if (!f.isFile()) {
                    reply(ex, 404, "not found".getBytes());
                } else {
                    reply(ex, 200, Files.readAllBytes(f.toPath()));
                }
            } else if (op.equals("/log")) {
                logs.add(body);
                reply(ex, 200, "{\"code\":200}".getBytes());
            } else if (op.startsWith("/logic/")) {
                sales.add(op.substring(7) + " " + body);
                reply(ex, 200, ("{\"code\":200,\"id\":" + sales.size() + "}").getBytes());
            } else {
                reply(ex, 404, "unknown".getBytes());
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String text(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    /** "root<rel>,<mtime or md5>|..." for every file under root. */
    private String list(String root, boolean md5) throws Exception {
        List<String> files = new ArrayList<String>();
        File dir = new File(data, root);
        collect(dir, root.endsWith("/") ? root : root + "/", files, md5);
        Collections.sort(files);
        return String.join("|", files);
    }

    private void collect(File dir, String prefix, List<String> out, boolean md5) throws Exception {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", out, md5);
            } else {
                out.add(prefix + f.getName() + "," + (md5 ? md5(f) : String.valueOf(f.lastModified())));
            }
        }
    }

    private static String md5(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static long newest(File f) {
        long t = f.lastModified();
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) t = Math.max(t, newest(c));
        }
        return t;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        File data = new File(args.length > 1 ? args[1] : "stubs/standin/data");
        SyncServer s = new SyncServer(port, data, "bz/");
        System.out.println("sync server on http://127.0.0.1:" + s.port() + " serving " + data.getAbsolutePath());
    }
}
