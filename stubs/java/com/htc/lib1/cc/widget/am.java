// Stand-in for the platform's alert dialog (com.htc.lib1.cc.widget.am): an android.app.AlertDialog.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;

public class am extends AlertDialog {

    protected am(Context context) {
        super(context);
    }
}
