/*
 * Holds the Context passed in through setContext for subclasses; getContext returns null until
 * setContext has been called.
 */
package com.taldalin.hybrid.ext;

import android.content.Context;

/**
 * Base of the script plugins listed in assets/plugin.txt. LogicService creates each one with the
 * no-argument constructor and hands it the app context.
 */
public class Logic {

    private Context context;

    public Logic() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
