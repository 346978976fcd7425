// Stand-in for the platform's alert dialog under its public name
// (com.htc.lib1.cc.widget.HtcAlertDialog): the dialog an builds.
package com.htc.lib1.cc.widget;

import android.content.Context;

public class HtcAlertDialog extends am {

    protected HtcAlertDialog(Context context) {
        super(context);
    }
}
