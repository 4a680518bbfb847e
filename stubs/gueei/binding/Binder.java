// Stand-in for the Android-Binding library class gueei.binding.Binder. The binding format read at
// inflate time: attributes in the namespace xmlns:binding="http://www.gueei.com/android-binding/"
//
//     binding:text="<field>"     field is a StringObservable; the TextView shows its value and
//                                follows set(); an EditText also writes what is typed back into it
//     binding:onClick="<field>"  field is a Command; a click on the view calls Invoke(view)
//
// <field> names a public field (inherited ones included) of the first model that has it; a name
// no model has throws IllegalArgumentException. No Binder.init is needed.
package gueei.binding;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import gueei.binding.observables.StringObservable;

public class Binder {
    public static final String NAMESPACE = "http://www.gueei.com/android-binding/";

    private static final String[] PREFIXES = { "android.widget.", "android.view.", "android.webkit." };

    /** Inflates layoutId, sets it as the activity's content view and binds it to the models. */
    public static View setAndBindContentView(Activity activity, int layoutId, Object... models) {
        final LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        final List<View> views = new ArrayList<View>();
        final List<String[]> decls = new ArrayList<String[]>();
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Only the text and onClick attributes are read; the library also binds others
                // such as visibility, which this stub ignores, and a view carrying only those
                // others is left to the default inflater.
                String text = attrs.getAttributeValue(NAMESPACE, "text");
                String click = attrs.getAttributeValue(NAMESPACE, "onClick");
                if (text == null && click == null) {
                    return null;
                }
                View view = createView(inflater, name, context, attrs);
                views.add(view);
                decls.add(new String[] { text, click });
                return view;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        View root = inflater.inflate(layoutId, null);
        activity.setContentView(root);
        for (int i = 0; i < views.size(); i++) {
            String[] decl = decls.get(i);
            if (decl[0] != null) {
                bindText((TextView) views.get(i), (StringObservable) field(models, decl[0]));
            }
            if (decl[1] != null) {
                bindClick(views.get(i), (Command) field(models, decl[1]));
            }
        }
        return root;
    }

    private static View createView(LayoutInflater inflater, String name, Context context, AttributeSet attrs) {
        try {
            if (name.indexOf('.') >= 0) {
                return inflater.createView(context, name, null, attrs);
            }
            for (String prefix : PREFIXES) {
                try {
                    return inflater.createView(context, name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            throw new ClassNotFoundException(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown view class " + name, e);
        }
    }

    private static Object field(Object[] models, String name) {
        for (Object model : models) {
            try {
                Field f = model.getClass().getField(name);
                return f.get(model);
            } catch (NoSuchFieldException e) {
                // not on this model
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(name, e);
            }
        }
        throw new IllegalArgumentException("no model has a public field " + name);
    }

    private static void bindText(final TextView view, final StringObservable value) {
        final boolean[] updating = { false };
        view.setText(value.get());
        value.subscribe(new StringObservable.Observer() {
            @Override
            public void onChanged(String text) {
                if (!TextUtils.equals(view.getText(), text)) {
                    updating[0] = true;
                    view.setText(text);
                    updating[0] = false;
                }
            }
        });
        if (view instanceof EditText) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!updating[0]) {
                        value.set(s.toString());
                    }
                }
            });
        }
    }

    private static void bindClick(View view, final Command command) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                command.Invoke(v);
            }
        });
    }
}
