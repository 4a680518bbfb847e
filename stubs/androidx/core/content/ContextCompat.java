// Stand-in for AndroidX core (androidx.core:core, an AAR the build does not unpack): the permission
// check zxing-android-embedded's CaptureManager calls before it opens the camera.

package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
