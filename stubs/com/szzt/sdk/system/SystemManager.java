// Stand-in for the SZZT SDK: system manager. It connects on the main looper after getInstance returns
// (serviceEventNotify(0)); until then getDeviceInfo() is null. SN, model and static IP are the fields
// a test sets.

package com.szzt.sdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SystemManager {

    public static String sn;
    public static String model;
    public static String staticIp;

    private boolean connected;

    public static SystemManager getInstance(Context context, final SystemManagerListener listener) {
        final SystemManager manager = new SystemManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.connected = true;
                listener.serviceEventNotify(0);
            }
        });
        return manager;
    }

    public DeviceInfo getDeviceInfo() {
        return connected ? new DeviceInfo(sn, model) : null;
    }

    public NetManager getNetManager() {
        return new NetManager(staticIp);
    }

    public static class DeviceInfo {
        private final String sn;
        private final String model;

        DeviceInfo(String sn, String model) {
            this.sn = sn;
            this.model = model;
        }

        public String getSn() {
            return sn;
        }

        public String getModel() {
            return model;
        }
    }

    public static class NetManager {
        private final String staticIp;

        NetManager(String staticIp) {
            this.staticIp = staticIp;
        }

        public String getStaticIp() {
            return staticIp;
        }
    }

    public interface SystemManagerListener {
        int serviceEventNotify(int event);
    }
}
