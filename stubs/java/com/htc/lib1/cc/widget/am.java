// Stand-in for the platform's alert dialog (com.htc.lib1.cc.widget.am): an android.app.AlertDialog.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

public class am extends AlertDialog {

    protected am(Context context) {
        super(context);
    }

    public void a(CharSequence message) {
        setMessage(message);
    }

    /** Sets a button whose click sends the message. */
    public void a(int whichButton, CharSequence text, Message message) {
        setButton(whichButton, text, message);
    }

    public void a(View view) {
        setView(view);
    }
}
