// Stand-in for the platform's alert dialog builder (com.htc.lib1.cc.widget.an), on
// android.app.AlertDialog. It builds an am, the dialog (an HtcAlertDialog), under both its
// obfuscated names (a, b) and its public ones (setTitle, create, ...).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class an {
    protected final Context context;
    private int positiveText;
    private DialogInterface.OnClickListener positive;
    private int negativeText;
    private DialogInterface.OnClickListener negative;
    private int titleText;
    private int iconId;
    private CharSequence message;
    private CheckBox checkBox;
    private DialogInterface.OnKeyListener keyListener;
    private CharSequence[] items;
    private int checkedItem;
    private DialogInterface.OnClickListener itemListener;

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

    public an a(int textId) {
        titleText = textId;
        return this;
    }

    public an b(int textId) {
        return a(context.getText(textId));
    }

    public an a(CharSequence text) {
        message = text;
        return this;
    }

    /** A check box under the message; the last argument shows it. */
    public an a(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener, boolean visible) {
        if (visible) {
            checkBox = new CheckBox(context);
            checkBox.setText(text);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(listener);
        }
        return this;
    }

    public an setTitle(int textId) {
        return a(textId);
    }

    public an setMessage(int textId) {
        return b(textId);
    }

    public an setMessage(CharSequence text) {
        return a(text);
    }

    public an setIcon(int drawableId) {
        iconId = drawableId;
        return this;
    }

    public an setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return a(textId, listener);
    }

    public an setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return b(textId, listener);
    }

    public an setCheckBox(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener, boolean visible) {
        return a(text, checked, listener, visible);
    }

    public an setOnKeyListener(DialogInterface.OnKeyListener listener) {
        keyListener = listener;
        return this;
    }

    public an setSingleChoiceItems(CharSequence[] choices, int checked, DialogInterface.OnClickListener listener) {
        items = choices;
        checkedItem = checked;
        itemListener = listener;
        return this;
    }

    public HtcAlertDialog create() {
        return (HtcAlertDialog) a();
    }

    public am a() {
        HtcAlertDialog dialog = new HtcAlertDialog(context);
        if (positiveText != 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(positiveText), positive);
        }
        if (negativeText != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(negativeText), negative);
        }
        if (titleText != 0) {
            dialog.setTitle(titleText);
        }
        if (iconId != 0) {
            dialog.setIcon(iconId);
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        if (items != null) {
            dialog.setItems(items, checkedItem, itemListener);
        }
        dialog.checkBox = checkBox;
        if (checkBox != null) {
            dialog.setView(checkBox);
        }
        return dialog;
    }
}
