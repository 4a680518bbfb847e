/*
 * Tests the BLE calls a page makes (scanBle, connectBle, wirteBle, unconnectBle) against
 * Robolectric's Bluetooth shadows. They check the adapter's scan callbacks, the GATT writes and
 * the __callback__ scripts the page is asked to run. Scan results and GATT events are fired by
 * hand through the shadows, so each script is checked right after its event. EnablingFails
 * replaces the adapter shadow for all tests. Only while endsWithin20s runs does it make enabling
 * fail, so a call waiting for the adapter can be seen to give up on a simulated clock.
 */
package com.taldalin.hybrid.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothToolsTest {

    /**
     * Device address used for the connection test.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Service, write and notify characteristic UUIDs in the Bluetooth base form, as the page names
     * them.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /** The adapter BluetoothTools took when it loaded (an earlier test's, when tests share the JVM). */
    private static BluetoothAdapter adapter() throws Exception {
        // Reflection reads the private static adapter, because BluetoothTools keeps the one it
        // took when its class loaded.
        Field field = BluetoothTools.class.getDeclaredField("mBtAdapter");
        field.setAccessible(true);
        return (BluetoothAdapter) field.get(null);
    }

    /**
     * Every test's adapter (robolectric.properties names this shadow). While endsWithin20s runs,
     * its enabling is accepted, starts and then fails: it falls back to off.
     */
    @Implements(BluetoothAdapter.class)
    public static class EnablingFails extends ShadowBluetoothAdapter {
        /**
         * Volatile because the test thread sets it while the call's thread reads it.
         */
        private static volatile boolean failing;

        @Implementation
        protected boolean enable() {
            if (!failing) return super.enable();
            // Reports turning on and then off yet returns true, so the caller sees enabling
            // accepted but the adapter never comes on.
            setState(BluetoothAdapter.STATE_TURNING_ON);
            setState(BluetoothAdapter.STATE_OFF);
            return true;
        }
    }

    /** Runs a call on its own thread, as a page's bridge does, while enabling fails and the clock moves on 20 s; true when the call ended. */
    public static boolean endsWithin20s(Runnable call) throws InterruptedException {
        Thread caller = new Thread(call);
        // A daemon thread, so a call that never ends cannot keep the JVM alive.
        caller.setDaemon(true);
        EnablingFails.failing = true;
        try {
            caller.start();
            // Each round waits 100 ms of real time and then moves the simulated clock 1 s, so 20
            // rounds cover 20 s. The call then gets up to 2 s more real time to finish.
            for (int second = 0; second < 20 && caller.isAlive(); second++) {
                caller.join(100);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }
            caller.join(2000);
        } finally {
            // Reset in finally so later tests enable normally even when this one fails.
            EnablingFails.failing = false;
        }
        return !caller.isAlive();
    }

    @Test
    public void pageScansConnectsWritesAndReceives() throws Exception {
        MainActivity page = Pages.openMain().get();
        BluetoothAdapter adapter = adapter();
        // Scanning turns the adapter on when it is off.
        Pages.call(page, "scanBle", true);
        assertTrue(adapter.isEnabled());
        BluetoothDevice meter = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(meter).setName("Meter \"A\"");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(meter, -60, new byte[0]);
        // Name and address are passed as quoted arguments, with the quotes in the name escaped.
        assertEquals("javascript:HostApp.__callback__(\"Meter \\\"A\\\"\",\"AA:BB:CC:DD:EE:01\");", Pages.lastScript(page));

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2901 is the user description descriptor and 0x2902 the client characteristic
        // configuration; only the latter must be written.
        BluetoothGattDescriptor label = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        read.addDescriptor(label);
        read.addDescriptor(config);
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        Pages.call(page, "connectBle", ADDRESS, WRITE.toString(), READ.toString());
        // connectBle opens a GATT on the device; the test then offers the service and allows
        // notifications before reporting the connection.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(read);
        // The connection leads to service discovery, notification set-up on the read
        // characteristic and the CONN script.
        link.notifyConnection(ADDRESS);
        assertEquals("javascript:HostApp.__callback__(\"CONN\",\"蓝牙已连接\");", Pages.lastScript(page));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertNull("only the client configuration descriptor is written", label.getValue());

        Pages.call(page, "wirteBle", "A1b2");
        // Hex text in either case becomes bytes: "A1b2" gives 0xA1, 0xB2.
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, link.getLatestWrittenBytes());
        link.getGattCallback().onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        assertEquals("javascript:HostApp.__callback__(\"WRITE\",\"发送成功\");", Pages.lastScript(page));
        // Any status but GATT_SUCCESS, here 257, reports the send as failed.
        link.getGattCallback().onCharacteristicWrite(gatt, write, 257);
        assertEquals("javascript:HostApp.__callback__(\"WRITE\",\"发送失败\");", Pages.lastScript(page));
        read.setValue(new byte[]{0x01, 0x0F, (byte) 0xFE});
        link.getGattCallback().onCharacteristicChanged(gatt, read);
        // Notified bytes reach the page as uppercase hex with two digits each: 01, 0F and FE give
        // "010FFE".
        assertEquals("javascript:HostApp.__callback__(\"BACK\",\"010FFE\");", Pages.lastScript(page));

        Pages.call(page, "unconnectBle");
        // Disconnecting closes the GATT and reports the link as down.
        assertTrue(link.isClosed());
        assertEquals("javascript:HostApp.__callback__(\"CONN\",\"蓝牙已断开\");", Pages.lastScript(page));
    }

    @Test
    public void scanReportsEachDeviceOncePerScanAndStopsAfterItsTime() throws Exception {
        MainActivity page = Pages.openMain().get();
        BluetoothAdapter adapter = adapter();
        BluetoothDevice a = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:0A");
        BluetoothDevice b = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:0B");
        // The filter is a comma-separated list of UUIDs, and 5 is the scan's length in seconds.
        Pages.call(page, "scanBle", true, SERVICE + "," + READ, 5);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(a, -60, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(b, -60, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(a, -50, new byte[0]);
        // The repeated report of a is dropped, so b's script stays the last one.
        assertTrue(Pages.lastScript(page).endsWith("\"AA:BB:CC:DD:EE:0B\");"));
        // At 4 s the scan is still running; by 6 s it has stopped on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // A new scan reports a again, so the set of seen devices is reset for each scan.
        Pages.call(page, "scanBle", true, SERVICE.toString());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(a, -60, new byte[0]);
        assertTrue(Pages.lastScript(page).endsWith("\"AA:BB:CC:DD:EE:0A\");"));
        // scanBle false stops the scan at once.
        Pages.call(page, "scanBle", false);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanEndsWhenEnablingStartsAndThenFails() throws Exception {
        MainActivity page = Pages.openMain().get();
        shadowOf(adapter()).setEnabled(false);
        // Given as the bridge's raw JSON, so dispatch handles it as it would a page's call.
        String scan = new JSONObject().put("name", "scanBle").put("args", new JSONArray().put(true)).toString();
        // With the adapter off and enabling failing, the scan must give up within 20 simulated
        // seconds and leave no scan callback registered.
        assertTrue(endsWithin20s(() -> page.dispatch(scan)));
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }
}
