// Stand-in for the gas-card cloud (pref cloud_url, used by CardAgent) and its CPU-card relay (pref
// socket_url, used by CPUSocket). An HTTP program on this machine plus a TCP relay:
//   POST <cloud>/ReadCard                 parse a card, or give its passwords (operatetype "0")
//   POST <cloud>/WriteGasCard[/...]       a purchase: new card image (Kdata), passwords, Kmm
//   POST <cloud>/WriteNewCard[/...]       a new card: card image from the page's kh/ql/cs
//   POST <cloud>//atm/anonymous/getInfoNet?... (A10) passwords or parse, {"result":..,"data":..}
//   TCP  <relay>: the app sends "<GUID>C"; the cloud then drives that card with "OK", "cpu_reset",
//        "cpu_protocol;0;<00 00 len APDU>" and reads the reader's hex answers.
// Card layout (its own, simple): an 18-byte record R = card number (8 bytes, 16 hex digits), purchase
// count (2 bytes), gas (4 bytes), money (4 bytes), all big-endian, at
//   4442/24C01/24C02/24C16 (CardType 1-4): byte 32 of the registers; 102 (0): byte 22;
//   1608 (6): start of area 2 (5th "|" field); M1 (8): byte 16 of the "|" blocks joined (card blocks
//   17-18, sector 4); 153 (11): area 0 (3rd "|" field);
//   CPU (7): the card file read with READ BINARY 00B0950012 (written back with UPDATE BINARY 00D6950012 + R).
//   M1TT (10) and 5557 (1001) have none: no reader in the app reports those chips.
// A record whose card number is all 0 is not a gas card (Exception). Passwords come from the card
// number: 4442 current "FFFFFF" (new card) or the last 6 digits, new = last 6 digits; 102 current
// "F0F0" or the last 4 digits, new = last 4; 1608 every area's read and write key "FFFFFF" or the last
// 6 digits ("FFFFFF" twice while the number is unknown); M1 six sector keys A, all "FFFFFFFFFFFF" but
// [5] (sector 5, the app's read key) = the last 12 digits; 153 (whose key request carries only the
// configuration area) [0] area 0's write key = config bytes 3-5, [1] its read key = config bytes 0-2;
// 24Cxx/CPU none. Only 4442 and 102 passwords change. A purchase (kh must match the card) adds 1 to the count,
// ql to the gas and money to the money; Kmm = kh + the new count (4 digits). With aesKey set, bodies and replies
// are AES/ECB/PKCS5 Base64 (as EncryUtil).
// Bodies need org.json on the class path (android-all under Robolectric).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardCloud {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile String aesKey;
    private final HttpServer server;
    private final ServerSocket relay;
    private final Map<String, Socket> cpu = new ConcurrentHashMap<>();

    public CardCloud(int port, int relayPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        relay = new ServerSocket(relayPort, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept);
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public int relayPort() { return relay.getLocalPort(); }

    public void stop() throws IOException {
        server.stop(0);
        relay.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = relay.accept();
                byte[] id = new byte[37];
                int n = 0;
                for (int r = 0; n < 37 && r >= 0; n += Math.max(r, 0)) r = s.getInputStream().read(id, n, 37 - n);
                if (n == 37) cpu.put(new String(id, 0, 36, StandardCharsets.US_ASCII), s);
            }
        } catch (IOException e) {
            // relay closed
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (aesKey != null && body.length() > 0) body = aes(Cipher.DECRYPT_MODE, body);
            requests.add(path + " " + body);
            JSONObject out;
            if (path.endsWith("/anonymous/getInfoNet")) { // "<cloud_url>/atm/..." arrives as authority "atm"
                out = infoNet(query(ex.getRequestURI().getRawQuery()));
            } else if (path.contains("/WriteGasCard") || path.contains("/WriteNewCard")) {
                out = write(new JSONObject(body), path.contains("/WriteNewCard"));
            } else if (path.endsWith("/ReadCard")) {
                out = read(new JSONObject(body));
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            reply = out.toString();
        } catch (Exception e) {
            reply = "{\"Exception\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        try {
            if (aesKey != null) reply = aes(Cipher.ENCRYPT_MODE, reply);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private JSONObject read(JSONObject in) throws Exception {
        String type = in.getString("CardType");
        String op = in.optString("operatetype");
        String info = in.getString("cardinfo");
        JSONObject out = new JSONObject();
        if ("6".equals(type) && !"2".equals(op)) {
            // 1608 keys (the number in area 2 is not sent): every area's write/read pair
            return out.put("CscKmm", current("6", null));
        }
        if ("0".equals(op)) {
            String no = number(type, info);
            return out.put("CscKmm", "11".equals(type) ? keys153(info) : current(type, no));
        }
        byte[] r = "7".equals(type) ? cpuRead(in.getString("GUID")) : record(type, info);
        String no = hex(r, 0, 8);
        if (no.matches("0+")) throw new Exception("not a gas card");
        return out.put("CardID", no).put("Factory", "STANDIN").put("CardType", type)
                .put("Times", num(r, 8, 2)).put("Gas", num(r, 10, 4)).put("Money", num(r, 14, 4))
                .put("AREA", in.optString("AREA"));
    }

    private JSONObject write(JSONObject in, boolean issue) throws Exception {
        String type = in.getString("CardType");
        String data = in.getString("CardData");
        String kh = String.format("%16s", in.getString("kh")).replace(' ', '0');
        byte[] r = "7".equals(type) ? cpuRead(in.getString("GUID")) : record(type, data);
        String no = issue ? null : hex(r, 0, 8);
        if (!issue && !kh.equalsIgnoreCase(no)) throw new Exception("card number " + no + " is not " + kh);
        long times = issue ? in.optLong("cs", 0) : num(r, 8, 2) + 1;
        long gas = (issue ? 0 : num(r, 10, 4)) + in.optLong("ql", 0);
        long money = (issue ? 0 : num(r, 14, 4)) + in.optLong("money", 0);
        byte[] n = bytes(kh + String.format("%04X%08X%08X", times, gas, money));
        JSONObject out = new JSONObject().put("Kmm", kh + String.format("%04d", times))
                .put("CscKmm", "11".equals(type) ? keys153(data) : current(type, no)).put("WscKmm", fresh(type, kh));
        if ("7".equals(type)) {
            String sw = cpuSend(in.getString("GUID"), "00D6950012" + hex(n, 0, n.length));
            if (!sw.endsWith("9000")) throw new Exception("card answered " + sw);
            return out;
        }
        return out.put("Kdata", place(type, data, n));
    }

    private JSONObject infoNet(Map<String, String> q) throws Exception {
        JSONObject out = new JSONObject();
        if (q.getOrDefault("mdmCode", "").isEmpty()) return out.put("result", false).put("msg", "no mdmCode");
        String type = q.get("cardType");
        String info = q.get("cardReading");
        JSONObject in = new JSONObject().put("CardType", type).put("operatetype", q.get("operateType")).put("cardinfo", info);
        JSONObject r = read(in);
        JSONObject data = new JSONObject().put("token", "TK" + q.get("mdmCode"));
        if (r.has("CscKmm")) {
            data.put("checkPassword", r.getString("CscKmm"));
        } else {
            data.put("dllVersion", "STANDIN1").put("serialNumber", r.getString("CardID"))
                    .put("Times", r.get("Times")).put("Gas", r.get("Gas")).put("Money", r.get("Money"));
        }
        return out.put("result", true).put("data", data);
    }

    /** Current password candidates for the card (no = null or unknown: the new-card password only). */
    private static String current(String type, String no) {
        String fresh = no == null || no.matches("0+|F+") ? "" : fresh(type, no);
        if ("1".equals(type)) return "FFFFFF" + fresh;
        if ("0".equals(type)) return "F0F0" + fresh;
        if ("6".equals(type)) {
            // each area's write and read key: "FFFFFF" then the number's key ("FFFFFF" again when unknown)
            String k = "FFFFFF" + (no == null || no.matches("0+|F+") ? "FFFFFF" : no.substring(10));
            StringBuilder s = new StringBuilder(k);
            for (int i = 1; i < 16; i++) s.append('|').append(k);
            return s.toString();
        }
        if ("8".equals(type)) {
            String k = "FFFFFFFFFFFF";
            return k + "|" + k + "|" + k + "|" + k + "|" + k + "|" + (no == null ? k : no.substring(4));
        }
        return "";
    }

    /** 153: area 0's write and read keys, from the configuration area (1st "|" field). */
    private static String keys153(String info) {
        return info.substring(6, 12) + "|" + info.substring(0, 6);
    }

    private static String fresh(String type, String no) {
        if ("1".equals(type)) return no.substring(10);
        if ("0".equals(type)) return no.substring(12);
        return "";
    }

    private static String number(String type, String info) {
        try {
            String no = hex(record(type, info), 0, 8);
            return no.matches("0+|F+") ? null : no;
        } catch (Exception e) {
            return null;
        }
    }

    /** {field index in the "|" list (-1 = whole), byte offset} of R for a card type. */
    private static int[] where(String type) throws Exception {
        switch (type) {
            case "1": case "2": case "3": case "4": return new int[]{-1, 32};
            case "0": return new int[]{-1, 22};
            case "6": return new int[]{4, 0};
            case "8": return new int[]{-1, 16};
            case "11": return new int[]{2, 0};
            default: throw new Exception("card type " + type + " not supported");
        }
    }

    private static byte[] record(String type, String info) throws Exception {
        int[] w = where(type);
        String f = w[0] < 0 ? info.replace("|", "") : info.split("\\|", -1)[w[0]];
        byte[] b = bytes(f);
        byte[] r = new byte[18];
        System.arraycopy(b, w[1], r, 0, 18);
        return r;
    }

    private static String place(String type, String info, byte[] r) throws Exception {
        int[] w = where(type);
        String[] parts = w[0] < 0 ? new String[]{info.replace("|", "")} : info.split("\\|", -1);
        int i = Math.max(w[0], 0);
        String f = parts[i];
        parts[i] = f.substring(0, w[1] * 2) + hex(r, 0, 18) + f.substring(w[1] * 2 + 36);
        if (w[0] < 0 && info.contains("|")) return String.join("|", parts[0].split("(?<=\\G.{32})")); // M1 blocks
        return String.join("|", parts);
    }

    private byte[] cpuRead(String guid) throws Exception {
        cpuSend(guid, null);
        String a = cpuSend(guid, "00B0950012");
        if (!a.endsWith("9000") || a.length() != 40) throw new Exception("card answered " + a);
        return bytes(a.substring(0, 36));
    }

    /** apdu null: wait for the card's connection, then "OK" and "cpu_reset". Returns the answer. */
    private String cpuSend(String guid, String apdu) throws Exception {
        Socket s = null;
        for (int i = 0; i < 100 && s == null; i++) {
            s = cpu.get(guid);
            if (s == null) Thread.sleep(50);
        }
        if (s == null) throw new Exception("no card connection for " + guid);
        s.setSoTimeout(10000);
        OutputStream os = s.getOutputStream();
        if (apdu == null) {
            os.write("OK".getBytes());
            os.flush();
            Thread.sleep(100);
        }
        String cmd = apdu == null ? "cpu_reset" : "cpu_protocol;0;0000" + String.format("%02X", apdu.length() / 2) + apdu;
        os.write(cmd.getBytes(StandardCharsets.US_ASCII));
        os.flush();
        byte[] buf = new byte[4096];
        int n = s.getInputStream().read(buf);
        return n <= 0 ? "" : new String(buf, 0, n, StandardCharsets.US_ASCII);
    }

    private String aes(int mode, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String q) throws Exception {
        Map<String, String> m = new java.util.HashMap<>();
        for (String p : q == null ? new String[0] : q.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1).replace("+", "%2B"), "UTF-8"));
        }
        return m;
    }

    private static long num(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(String.format("%02X", b[off + i] & 0xFF));
        return sb.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CardCloud c = new CardCloud(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("cloud_url http://127.0.0.1:" + c.port() + "/  socket_url 127.0.0.1:" + c.relayPort());
    }
}
