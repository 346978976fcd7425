// Stand-in for the platform's theme helper (com.htc.lib1.cc.d.c): gives the theme to use for a
// theme category (this host has one, the device default light theme) and tells the listeners
// registered for a change type of that change.
package com.htc.lib1.cc.d;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class c {
    private static final SparseArray<List<f>> listeners = new SparseArray<>();

    public static int a(Context context, int category) {
        return android.R.style.Theme_DeviceDefault_Light_NoActionBar;
    }

    /** Applies the category's theme to the activity. */
    public static void a(Activity activity, int category) {
        activity.setTheme(a((Context) activity, category));
    }

    public static synchronized void a(Context context, int type, f listener) {
        List<f> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public static synchronized void a(int type, f listener) {
        List<f> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Tells the listeners registered for the change type. */
    public static void b(Activity activity, int type) {
        List<f> list;
        synchronized (c.class) {
            list = listeners.get(type) == null ? new ArrayList<>() : new ArrayList<>(listeners.get(type));
        }
        for (f listener : list) {
            listener.a(type);
        }
    }
}
