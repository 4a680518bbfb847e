// Stand-in for the Landi EPT API: the device service session. login sets the flag the printer checks.

package com.landicorp.android.eptapi;

import android.content.Context;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;

public class DeviceService {

    public static boolean logined;

    public static void login(Context context)
            throws RequestException, ServiceOccupiedException, ReloginException, UnsupportMultiProcess {
        if (logined) {
            throw new ReloginException("already logged in");
        }
        logined = true;
    }

    public static void logout() {
        logined = false;
    }
}
