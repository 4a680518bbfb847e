// Stand-in for the Android-Binding library class gueei.binding.app.BindingActivity: an Activity
// whose setAndBindRootView inflates a bound layout, makes it the content view and binds it to the
// models (see gueei.binding.Binder). onCreate is the plain Activity one: no content view is set.
package gueei.binding.app;

import android.app.Activity;
import android.view.View;

import gueei.binding.Binder;

public class BindingActivity extends Activity {
    public View setAndBindRootView(int layoutId, Object... models) {
        return Binder.setAndBindContentView(this, layoutId, models);
    }
}
