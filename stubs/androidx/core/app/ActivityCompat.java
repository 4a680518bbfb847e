// Stand-in for AndroidX core (androidx.core:core, an AAR the build does not unpack): the permission
// request zxing-android-embedded's CaptureManager makes when the camera is not granted.

package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
