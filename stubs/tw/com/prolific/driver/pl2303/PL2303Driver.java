// Stand-in for the Prolific PL2303 USB-serial driver (tw.com.prolific.driver.pl2303.PL2303Driver).
// A test sets whether USB host is supported and whether an adapter is attached; InitByBaudRate
// records the line settings on the attached adapter.

package tw.com.prolific.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbManager;

public class PL2303Driver {

    public enum BaudRate { B9600, B19200, B38400, B57600, B115200 }

    /**
     * Set by tests; the real driver queries the device instead.
     */
    public static boolean usbHostSupported;
    public static boolean adapterAttached;

    public final UsbManager usbManager;
    public final Context context;
    public final String permissionAction;
    public boolean enumerated;
    public BaudRate baudRate;
    public int timeout;

    public PL2303Driver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public boolean PL2303USBFeatureSupported() {
        return usbHostSupported;
    }

    public boolean enumerate() {
        enumerated = usbHostSupported && adapterAttached;
        return enumerated;
    }

    /**
     * Only records settings; the real driver sends them to the adapter.
     */
    public int InitByBaudRate(BaudRate baudRate, int timeout) {
        if (!enumerated || !adapterAttached) {
            return -1;
        }
        this.baudRate = baudRate;
        this.timeout = timeout;
        return 0;
    }
}
