/*
 * Tests the three pay screens that the page's HostApp.pay opens for result 555:
 * PayTransferActivity, BOCPayActivity and ChinaUmsPayActivity. pay() makes the call and builds the
 * started screen from its intent. Replies from a bank app are simulated with pause, receiveResult
 * and resume, while UMS replies come from AppHelper, which records each call and answers as
 * approveNext or backOutNext set up. Sales go to SyncServer, which lists each one as "name body"
 * in sales. saved() waits while a save is in progress, and backToPage() passes the screen's result
 * to the page and checks the callback.
 */
package com.taldalin.hybrid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;
import com.sun.net.httpserver.HttpServer;
import com.ums.AppHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import standin.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three pay screens, opened by the page's pay call, paying through the bank app and saving the sale. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {
    /**
     * The page's callback script; backToPage() reports true only when the page's last script
     * equals it.
     */
    private static final String CALLBACK = "javascript:payDone()";
    /**
     * Package names the screens send their for-result requests to; asked() checks them.
     */
    private static final String LANDI = "com.landicorp.android.unionpay";
    private static final String BOC = "com.boc.smartpos.bankpay";

    private SyncServer server;
    private MainActivity page;
    private Intent payIntent;

    @Before
    public void setUp() throws Exception {
        // The fixture data is served directly and not copied, because these tests only record
        // sales and never change the served files.
        server = new SyncServer(0, new File("stubs/standin/data"), "bz/");
        page = Pages.openMain().get();
        serve(server);
        // sellgas_id is static, so it is cleared before each test so that getSellId reflects only
        // this test's sale.
        MainActivity.sellgas_id = "";
        // The SN goes into f_out_trade_no as SN + yyyyMMdd + trace number, for example "SN01" +
        // the date + "000077".
        AFApplication.SN = "SN01";
        // Clearing the recorded calls makes calls.get(0) this test's first UMS call.
        AppHelper.calls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(SyncServer s) {
        // Sales are posted under cc_base_url plus /app; serve() is called again whenever the
        // server is replaced, because the new one has a different port.
        CommUtil.setSharedPreference(page, "cc_base_url", "http://127.0.0.1:" + s.port() + "/app");
    }

    /** The page's HostApp.pay(params[, way]) and the screen it opens, as Android starts it. */
    private <T extends Activity> ActivityController<T> pay(Class<T> screen, String data, Object... way) throws Exception {
        // With no way, the page opens PayTransferActivity; "LD_BANKOFCHINA" opens BOCPayActivity,
        // "CT_CHINAUMS" opens ChinaUmsPayActivity, and "LD_BANKOFHEBEI" also opens
        // PayTransferActivity.
        JSONObject params = new JSONObject().put("data", new JSONObject(data)).put("callback", CALLBACK);
        JSONObject reply = way.length == 0 ? Pages.call(page, "pay", params) : Pages.call(page, "pay", params, way[0]);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        ShadowActivity.IntentForResult sent = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(555, sent.requestCode);
        assertEquals(screen.getName(), sent.intent.getComponent().getClassName());
        payIntent = sent.intent;
        // The screen is built from the exact intent sent, so it gets the data and callback as
        // Android would deliver them.
        return Robolectric.buildActivity(screen, sent.intent).setup();
    }

    private static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        Pages.idle();
        // Any click may start a save, so each click waits for one to finish.
        saved(a);
    }

    /** Waits while the screen saves the sale (off the UI thread) until it reports back. */
    private static void saved(Activity a) throws InterruptedException {
        // Polls for up to 500 rounds of at least 10 ms while either progress text is shown, and
        // returns at once when neither is shown.
        for (int i = 0; i < 500 && (shows(a, "支付成功，正在入账请稍等...") || shows(a, "正在重新发起入账请求，请稍候...")); i++) {
            Thread.sleep(10);
            Pages.idle();
        }
    }

    /** The request the screen sent to a bank app. */
    private static Intent asked(Activity a, String app) {
        // Consumes the next for-result intent and checks which bank app's package it targets.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(app, asked.getComponent().getPackageName());
        return asked;
    }

    /** The bank app closes with this answer: the screen is paused, gets the result, resumes. */
    private static void answer(ActivityController<?> c, Intent asked, int code, Intent data) throws InterruptedException {
        // Android delivers onActivityResult before onResume, so the screen is paused, given the
        // result, then resumed in that order.
        c.pause();
        shadowOf(c.get()).receiveResult(asked, code, data);
        c.resume();
        Pages.idle();
        saved(c.get());
    }

    /** The UMS app (through AppHelper) answers while the screen is paused behind it. */
    private static void umsAnswers(ActivityController<?> c) throws InterruptedException {
        c.pause();
        // Idling while paused lets AppHelper's queued answer reach the screen before it resumes.
        Pages.idle();
        c.resume();
        Pages.idle();
        saved(c.get());
    }

    private static void confirm(String message) {
        // Checks the latest dialog's exact message, then presses its positive button.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
    }

    private static String texts(View v) {
        // Each text is followed by "|", so shows() matches whole texts only: "|12.5|" will not
        // match a view showing "112.5".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static boolean shows(Activity a, String text) {
        return texts(a.getWindow().getDecorView()).contains("|" + text + "|");
    }

    /** The saved sale's path and body. */
    private JSONObject sale(int i, String name) throws Exception {
        // Each entry has the form "name body", for example "saveSellGas {...}"; the name ends at
        // the first space and the rest is JSON.
        String s = server.sales.get(i);
        assertEquals(name, s.substring(0, s.indexOf(' ')));
        return new JSONObject(s.substring(s.indexOf(' ') + 1));
    }

    /** The screen closes back to the page; true when the page got its callback. */
    private boolean backToPage(Activity screen) {
        assertTrue(screen.isFinishing());
        // The screen's result code and intent are forwarded to the page as Android would deliver
        // them when the screen closes.
        shadowOf(page).receiveResult(payIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Pages.idle();
        return CALLBACK.equals(Pages.lastScript(page));
    }

    private static Intent extras(String... kv) {
        Intent i = new Intent();
        // Reads the arguments as key and value pairs, so an odd count would overrun the array.
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    // ---- Landi (default way) ----

    @Test
    public void landiPaymentIsSavedAndCalledBack() throws Exception {
        ActivityController<PayTransferActivity> c = pay(PayTransferActivity.class, "{\"f_preamount\":\"12.5\",\"f_user\":\"u1\"}");
        PayTransferActivity screen = c.get();
        assertTrue(shows(screen, "12.5"));
        click(screen, R.id.btnEnsure);
        Intent asked = asked(screen, LANDI);
        assertEquals("消费", asked.getStringExtra("transName"));
        // Amounts go out as 12-digit fen: 12.5 yuan is 1250 fen, sent as "000000001250".
        assertEquals("000000001250", asked.getStringExtra("amount"));
        answer(c, asked, Activity.RESULT_OK, extras("type", "消费", "traceNo", "000123", "terminalId", "T9"));
        JSONObject sale = sale(0, "saveSellGas");
        assertEquals("000123", sale.getString("f_serial_id"));
        assertEquals("T9", sale.getString("f_terminal_id"));
        assertEquals("u1", sale.getString("f_user"));
        assertTrue(backToPage(screen));
        // After the saved sale, the page reports sell id "1".
        assertEquals("1", Pages.call(page, "getSellId").getString("value"));
    }

    @Test
    public void landiRefusedThenCancelledLeavesNoPayment() throws Exception {
        ActivityController<PayTransferActivity> c = pay(PayTransferActivity.class, "{\"f_preamount\":1}");
        PayTransferActivity screen = c.get();
        click(screen, R.id.btnEnsure);
        // A cancel with a reason gives a toast of the failure prefix plus the reason; with null
        // data the reason part is empty.
        answer(c, asked(screen, LANDI), Activity.RESULT_CANCELED, extras("reason", "余额不足"));
        assertEquals("支付失败:余额不足", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.btnEnsure);
        answer(c, asked(screen, LANDI), Activity.RESULT_CANCELED, null);
        assertEquals("支付失败:", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.btnCancel);
        // Cancelling with nothing paid asks for confirmation, and the screen then closes without
        // the callback and with no sale saved.
        confirm("尚未支付，确认要返回吗？");
        assertFalse(backToPage(screen));
        assertTrue(server.sales.isEmpty());
    }

    @Test
    public void landiUnsavedPaymentIsReSavedOrRefunded() throws Exception {
        // With the server stopped, the payment succeeds but its save fails, which brings up the
        // re-save or refund dialog and shows btns2.
        server.stop();
        ActivityController<PayTransferActivity> c = pay(PayTransferActivity.class, "{\"f_preamount\":\"0.3\"}");
        PayTransferActivity screen = c.get();
        click(screen, R.id.btnEnsure);
        answer(c, asked(screen, LANDI), Activity.RESULT_OK, extras("type", "扫码付消费", "traceNo", "7", "terminalId", "T9"));
        confirm("入账失败，请点击重新保存或退款返回...");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btns2).getVisibility());
        // refund of a scan payment goes by amount
        click(screen, R.id.btnRefund);
        Intent asked = asked(screen, LANDI);
        // A scan payment is refunded by amount: 0.3 yuan becomes 30 fen, sent as "000000000030".
        assertEquals("扫码付消费退货", asked.getStringExtra("transName"));
        assertEquals("000000000030", asked.getStringExtra("amount"));
        answer(c, asked, Activity.RESULT_CANCELED, extras("reason", "已取消"));
        assertEquals("退款失败:已取消", ShadowToast.getTextOfLatestToast());
        // the server is back: re-save
        server = new SyncServer(0, new File("stubs/standin/data"), "bz/");
        serve(server);
        click(screen, R.id.btnReSave);
        assertEquals("7", sale(0, "saveSellGas").getString("f_serial_id"));
        assertTrue(backToPage(screen));
    }

    @Test
    public void landiCardRefundVoidsByTraceAndClosesWithoutCallback() throws Exception {
        server.stop();
        ActivityController<PayTransferActivity> c = pay(PayTransferActivity.class, "{\"f_preamount\":\"5\"}");
        PayTransferActivity screen = c.get();
        click(screen, R.id.btnEnsure);
        answer(c, asked(screen, LANDI), Activity.RESULT_OK, extras("type", "消费", "traceNo", "000042", "terminalId", "T9"));
        confirm("入账失败，请点击重新保存或退款返回...");
        click(screen, R.id.btnRefund);
        Intent asked = asked(screen, LANDI);
        // A card payment is refunded as a void that carries the original traceNo as oldTrace.
        assertEquals("消费撤销", asked.getStringExtra("transName"));
        assertEquals("000042", asked.getStringExtra("oldTrace"));
        answer(c, asked, Activity.RESULT_OK, extras("type", "消费撤销", "traceNo", "000043", "terminalId", "T9"));
        // After the refund, the screen closes without calling the page back.
        assertFalse(backToPage(screen));
    }

    // ---- BOC ----

    @Test
    public void bocCardPaymentIsSavedAndCalledBack() throws Exception {
        // BOC and UMS amounts arrive in fen: 1234 is shown as "12.34" and sent as "000000001234".
        ActivityController<BOCPayActivity> c = pay(BOCPayActivity.class, "{\"money\":1234,\"f_revenue\":\"gas\",\"f_user\":\"u2\"}", "LD_BANKOFCHINA");
        BOCPayActivity screen = c.get();
        assertTrue(shows(screen, "12.34"));
        click(screen, R.id.btnEnsure);
        // Pressing ensure before choosing a way only shows a dialog and leaves the button enabled.
        confirm("请先选择支付方式，然后点击确认按钮");
        assertTrue(screen.findViewById(R.id.btnEnsure).isEnabled());
        click(screen, R.id.btnSwipeCard);
        click(screen, R.id.btnEnsure);
        Intent asked = asked(screen, BOC);
        assertEquals("消费", asked.getStringExtra("transName"));
        assertEquals("000000001234", asked.getStringExtra("amount"));
        answer(c, asked, Activity.RESULT_OK, extras("type", "消费", "traceNo", "000077", "cardNo", "6222****1234"));
        assertTrue(shows(screen, "6222****1234"));
        JSONObject sale = sale(0, "gasSaveCharge");
        assertEquals("SN01" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "000077", sale.getString("f_out_trade_no"));
        assertEquals("u2", sale.getString("f_user"));
        assertTrue(backToPage(screen));
        assertEquals("1", Pages.call(page, "getSellId").getString("value"));
    }

    @Test
    public void bocWeChatCancelledWithNoDataIsFoundByQuery() throws Exception {
        ActivityController<BOCPayActivity> c = pay(BOCPayActivity.class, "{\"money\":500,\"f_revenue\":\"gas\"}", "LD_BANKOFCHINA");
        BOCPayActivity screen = c.get();
        // The query button stays hidden until a scan payment ends without a result.
        assertEquals(View.GONE, screen.findViewById(R.id.btnQuery).getVisibility());
        click(screen, R.id.btnWXCode);
        click(screen, R.id.btnEnsure);
        Intent asked = asked(screen, BOC);
        assertEquals("微信扫码消费", asked.getStringExtra("transName"));
        answer(c, asked, Activity.RESULT_CANCELED, null);
        assertEquals("支付失败:", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(screen, "如已付款请点击查询订单按钮！否则重新支付或返回"));
        assertTrue(server.sales.isEmpty());
        click(screen, R.id.btnQuery);
        asked = asked(screen, BOC);
        assertEquals("微信扫码查询", asked.getStringExtra("transName"));
        answer(c, asked, Activity.RESULT_OK, extras("type", "微信", "orderNo", "WX5"));
        // The order number found by the query becomes the sale's f_out_trade_no.
        assertEquals("WX5", sale(0, "gasSaveCharge").getString("f_out_trade_no"));
        assertTrue(backToPage(screen));
    }

    @Test
    public void bocScanRefundSendsTheOrderNumberUnderItsKey() throws Exception {
        server.stop();
        // Each row gives the pay transName, the result key that carries the order number, the
        // refund transName and the key the refund sends that number under.
        int[] buttons = { R.id.btnUnionCode, R.id.btnAliCode };
        String[][] ways = { { "二维码消费", "unionPayTradeNo", "二维码撤销", "oldUnionPayTradeNo" },
                { "支付宝扫码消费", "orderNo", "支付宝扫码撤销", "oldOrderNo" } };
        for (int i = 0; i < buttons.length; i++) {
            String[] w = ways[i];
            ActivityController<BOCPayActivity> c = pay(BOCPayActivity.class, "{\"money\":100,\"f_revenue\":\"gas\"}", "LD_BANKOFCHINA");
            BOCPayActivity screen = c.get();
            click(screen, buttons[i]);
            click(screen, R.id.btnEnsure);
            Intent asked = asked(screen, BOC);
            assertEquals(w[0], asked.getStringExtra("transName"));
            answer(c, asked, Activity.RESULT_OK, extras("type", w[0], w[1], "NO" + i));
            confirm("入账失败，请点击重新保存或退款返回...");
            click(screen, R.id.btnRefund);
            asked = asked(screen, BOC);
            assertEquals(w[2], asked.getStringExtra("transName"));
            // For i = 0, the refund carries "NO0" under oldUnionPayTradeNo.
            assertEquals("NO" + i, asked.getStringExtra(w[3]));
            answer(c, asked, Activity.RESULT_OK, extras("type", w[2]));
            assertFalse(backToPage(screen));
        }
    }

    // ---- UMS ----

    @Test
    public void umsCardPaymentIsSavedAndCalledBack() throws Exception {
        // The appId preference is passed on in AppHelper's call data.
        CommUtil.setSharedPreference(page, "appId", "APP1");
        ActivityController<ChinaUmsPayActivity> c = pay(ChinaUmsPayActivity.class, "{\"money\":250,\"f_revenue\":\"water\"}", "CT_CHINAUMS");
        ChinaUmsPayActivity screen = c.get();
        assertTrue(shows(screen, "2.50"));
        click(screen, R.id.btnSwipeCard);
        click(screen, R.id.btnEnsure);
        // Queues AppHelper's next answer, with trace "000321" and reference "REF1", before the
        // confirm dialog starts the payment.
        AppHelper.approveNext("000321", "REF1");
        confirm("请先拔下燃气卡，再点击\"确定\"按钮进行支付！");
        umsAnswers(c);
        AppHelper.Trans t = AppHelper.calls.get(0);
        assertEquals("银行卡收款 消费", t.app + " " + t.type);
        assertEquals("250", t.data.getString("amt"));
        assertEquals("APP1", t.data.getString("appId"));
        assertTrue(shows(screen, "REF1"));
        // The card sale's trade number is SN + date + trace, the same shape as on the BOC screen.
        assertEquals("SN01" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "000321", sale(0, "waterSaveCharge").getString("f_out_trade_no"));
        // After the save, a second dialog asks for the card again before the screen closes.
        confirm("请先插好燃气卡，再点击\"确定\"按钮进行写卡！");
        assertTrue(backToPage(screen));
        assertEquals("1", Pages.call(page, "getSellId").getString("value"));
    }

    @Test
    public void umsUnpaidScanLeavesNoSaleUntilTheQueryFindsIt() throws Exception {
        ActivityController<ChinaUmsPayActivity> c = pay(ChinaUmsPayActivity.class, "{\"money\":300,\"f_revenue\":\"water\"}", "CT_CHINAUMS");
        ChinaUmsPayActivity screen = c.get();
        click(screen, R.id.btnUnionCode);
        click(screen, R.id.btnEnsure);
        // With no approveNext queued, the scan call ends unpaid, so no sale is saved and the query
        // button appears.
        umsAnswers(c);
        assertEquals("POS通码上收 码上收", AppHelper.calls.get(0).app + " " + AppHelper.calls.get(0).type);
        assertEquals("支付失败:码上收已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnQuery).getVisibility());
        assertTrue(server.sales.isEmpty());
        AppHelper.approveNext("55", "REF5");
        click(screen, R.id.btnQuery);
        umsAnswers(c);
        AppHelper.Trans t = AppHelper.calls.get(1);
        // The query is a second AppHelper call, with tradeType "useScan".
        assertEquals("POS通码上收 交易查询 useScan", t.app + " " + t.type + " " + t.data.getString("tradeType"));
        assertEquals("55", sale(0, "waterSaveCharge").getString("f_out_trade_no"));
        assertTrue(backToPage(screen));
    }

    @Test
    public void umsRefundBackedOutIsNotARefund() throws Exception {
        server.stop();
        ActivityController<ChinaUmsPayActivity> c = pay(ChinaUmsPayActivity.class, "{\"money\":300,\"f_revenue\":\"water\"}", "CT_CHINAUMS");
        ChinaUmsPayActivity screen = c.get();
        click(screen, R.id.btnUnionCode);
        AppHelper.approveNext("56", "REF6");
        click(screen, R.id.btnEnsure);
        umsAnswers(c);
        confirm("入账失败，请点击重新保存或退款返回...");
        // backOutNext makes the next refund return without completing it: the screen shows the
        // refund failure toast and stays open.
        AppHelper.backOutNext();
        click(screen, R.id.btnRefund);
        umsAnswers(c);
        assertEquals("退款失败:", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        AppHelper.approveNext("57", "REF7");
        click(screen, R.id.btnRefund);
        umsAnswers(c);
        AppHelper.Trans t = AppHelper.calls.get(2);
        // The third call refunds with REF6 from the original payment and the original amount of
        // 300.
        assertEquals("公共资源 退货 REF6 300", t.app + " " + t.type + " " + t.data.getString("refNo") + " " + t.data.getString("amt"));
        assertFalse(backToPage(screen));
    }

    // ---- all screens ----

    @Test
    public void theSaleIsSavedWhileTheScreenStaysUsable() throws Exception {
        // The semaphore holds each reply until the test releases it, for at most 3 s, so a save
        // stays in progress while the screen is checked.
        Semaphore answer = new Semaphore(0);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            try {
                answer.tryAcquire(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Replies with code 200 and id 9; the context "/" answers any path, so no /app suffix
            // is needed in the URL below.
            byte[] b = "{\"code\":200,\"id\":9}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        slow.start();
        CommUtil.setSharedPreference(page, "cc_base_url", "http://127.0.0.1:" + slow.getAddress().getPort());
        for (int i = 0; i < 2; i++) {
            ActivityController<? extends Activity> c = i == 0 ? pay(PayTransferActivity.class, "{\"f_preamount\":1}")
                    : pay(BOCPayActivity.class, "{\"money\":100,\"f_revenue\":\"gas\"}", "LD_BANKOFCHINA");
            if (i == 1) click(c.get(), R.id.btnSwipeCard);
            click(c.get(), R.id.btnEnsure);
            Intent asked = asked(c.get(), i == 0 ? LANDI : BOC);
            c.pause();
            shadowOf(c.get()).receiveResult(asked, Activity.RESULT_OK, extras("type", "消费", "traceNo", "1"));
            c.resume();
            Pages.idle();
            // While the save is held, the progress text is shown and the screen still handles
            // looper work; the release then lets the save finish.
            assertTrue(shows(c.get(), "支付成功，正在入账请稍等..."));
            answer.release();
            saved(c.get());
            assertTrue(backToPage(c.get()));
        }
        slow.stop(0);
    }

    @Test
    public void backAfterAnUnsavedPaymentGoesThroughTheConfirmDialog() throws Exception {
        server.stop();
        ActivityController<PayTransferActivity> ld = pay(PayTransferActivity.class, "{\"f_preamount\":1}");
        click(ld.get(), R.id.btnEnsure);
        answer(ld, asked(ld.get(), LANDI), Activity.RESULT_OK, extras("type", "消费", "traceNo", "1"));
        ActivityController<BOCPayActivity> boc = pay(BOCPayActivity.class, "{\"money\":100,\"f_revenue\":\"gas\"}", "LD_BANKOFCHINA");
        click(boc.get(), R.id.btnSwipeCard);
        click(boc.get(), R.id.btnEnsure);
        answer(boc, asked(boc.get(), BOC), Activity.RESULT_OK, extras("type", "消费", "traceNo", "2"));
        ActivityController<ChinaUmsPayActivity> ums = pay(ChinaUmsPayActivity.class, "{\"money\":100,\"f_revenue\":\"gas\"}", "CT_CHINAUMS");
        click(ums.get(), R.id.btnUnionCode);
        AppHelper.approveNext("3", "REF3");
        click(ums.get(), R.id.btnEnsure);
        umsAnswers(ums);
        // The Landi screen asks with the plain message, while the BOC and UMS screens add the note
        // about an existing payment.
        String[] asks = { "尚未支付，确认要返回吗？", "尚未支付，确认要返回吗？（如已付款请点击取消）", "尚未支付，确认要返回吗？（如已付款请点击取消）" };
        Activity[] screens = { ld.get(), boc.get(), ums.get() };
        for (int i = 0; i < screens.length; i++) {
            // Both down and up are dispatched, so the Back handling runs whichever event it acts
            // on.
            screens[i].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screens[i].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            Pages.idle();
            assertFalse(screens[i].isFinishing());
            confirm(asks[i]);
            // Confirming brings up a second dialog asking for a refund first, and the screen stays
            // open.
            assertEquals("你的该笔账单尚未退款请先退款", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(screens[i].isFinishing());
        }
    }

    @Test
    public void amountsConvertBetweenYuanAndFen() throws Exception {
        // 1234.56 yuan becomes 123456 fen, sent as "000000123456".
        ActivityController<PayTransferActivity> ld = pay(PayTransferActivity.class, "{\"f_preamount\":1234.56}", "LD_BANKOFHEBEI");
        assertTrue(shows(ld.get(), "1234.56"));
        click(ld.get(), R.id.btnEnsure);
        assertEquals("000000123456", asked(ld.get(), LANDI).getStringExtra("amount"));
        ActivityController<BOCPayActivity> boc = pay(BOCPayActivity.class, "{\"money\":5,\"f_revenue\":\"gas\"}", "LD_BANKOFCHINA");
        // 5 fen is shown as "0.05", and 100000 fen as "1000.00"; UMS receives the amount unpadded
        // as "100000".
        assertTrue(shows(boc.get(), "0.05"));
        click(boc.get(), R.id.btnAliCode);
        click(boc.get(), R.id.btnEnsure);
        assertEquals("000000000005", asked(boc.get(), BOC).getStringExtra("amount"));
        ActivityController<ChinaUmsPayActivity> ums = pay(ChinaUmsPayActivity.class, "{\"money\":100000,\"f_revenue\":\"gas\"}", "CT_CHINAUMS");
        assertTrue(shows(ums.get(), "1000.00"));
        click(ums.get(), R.id.btnUnionCode);
        click(ums.get(), R.id.btnEnsure);
        assertEquals("100000", AppHelper.calls.get(0).data.getString("amt"));
    }
}
