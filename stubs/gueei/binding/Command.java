// Stand-in for the Android-Binding library class gueei.binding.Command: an action a layout binds
// to a view's click (binding:onClick="<field>"); the click calls Invoke(view).
package gueei.binding;

import android.view.View;

public abstract class Command {
    public abstract void Invoke(View view, Object... args);
}
