// Stand-in for the platform's alert dialog builder (com.htc.lib1.cc.widget.an), on
// android.app.AlertDialog. It builds an am, the dialog.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.DialogInterface;

public class an {
    protected final Context context;
    private int positiveText;
    private DialogInterface.OnClickListener positive;
    private int negativeText;
    private DialogInterface.OnClickListener negative;

    public an(Context context) {
        this.context = context;
    }

    public an a(int textId, DialogInterface.OnClickListener listener) {
        positiveText = textId;
        positive = listener;
        return this;
    }

    public an b(int textId, DialogInterface.OnClickListener listener) {
        negativeText = textId;
        negative = listener;
        return this;
    }

    public am a() {
        am dialog = new am(context);
        if (positiveText != 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(positiveText), positive);
        }
        if (negativeText != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(negativeText), negative);
        }
        return dialog;
    }
}
