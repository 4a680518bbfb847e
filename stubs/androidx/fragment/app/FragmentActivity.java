// Stand-in for AndroidX fragment (androidx.fragment:fragment, an AAR the build does not unpack): only the type,
// which the class verifier loads for zxing-android-embedded's IntentIntegrator (its forSupportFragment, unused here).

package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
