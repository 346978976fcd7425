// Stand-in for the platform's alert dialog (com.htc.lib1.cc.widget.am): an android.app.AlertDialog.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class am extends AlertDialog {

    protected am(Context context) {
        super(context);
    }

    public void a(CharSequence message) {
        setMessage(message);
    }

    public void a(View view) {
        setView(view);
    }
}
