// Stand-in for the UMS upos SDK class BaseSystemManager: device-service login and logout. One
// manager per process. deviceServiceLogin records the business id and reports loginStatus (a
// field a test sets, 0 = logged in) to the listener. loggedIn tells whether the last login
// succeeded and no logout followed.
package com.ums.upos.sdk.system;

import android.content.Context;
import android.os.Bundle;

import com.ums.upos.sdk.exception.SdkException;

public class BaseSystemManager {
    private static BaseSystemManager instance;

    public int loginStatus = 0;
    public boolean loggedIn;
    public String businessId;

    public static synchronized BaseSystemManager getInstance() {
        if (instance == null) {
            instance = new BaseSystemManager();
        }
        return instance;
    }

    public void deviceServiceLogin(Context context, Bundle bundle, String businessId,
                                   OnServiceStatusListener listener) throws SdkException {
        this.businessId = businessId;
        loggedIn = loginStatus == 0;
        listener.onStatus(loginStatus);
    }

    public void deviceServiceLogout() {
        loggedIn = false;
    }
}
