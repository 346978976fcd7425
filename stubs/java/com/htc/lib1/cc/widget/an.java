// Stand-in for the platform's alert dialog builder (com.htc.lib1.cc.widget.an), on
// android.app.AlertDialog. It builds an am, the dialog.
package com.htc.lib1.cc.widget;

import android.content.Context;

public class an {
    protected final Context context;

    public an(Context context) {
        this.context = context;
    }
}
