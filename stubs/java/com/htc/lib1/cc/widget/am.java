// Stand-in for the platform's alert dialog (com.htc.lib1.cc.widget.am): an android.app.AlertDialog.
// The builder an hands it its check box and single-choice items, which it shows as its view; the
// items sit in the content panel (the app's id contentPanel) as in the platform's dialog layout.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

public class am extends AlertDialog {
    CheckBox checkBox;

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

    /** The view goes above the builder's check box, if there is one. */
    public void a(View view) {
        if (checkBox != null) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(view);
            layout.addView(checkBox);
            view = layout;
        }
        setView(view);
    }

    void setItems(CharSequence[] items, int checked, final DialogInterface.OnClickListener listener) {
        final ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_single_choice, items));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (checked >= 0) {
            list.setItemChecked(checked, true);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onClick(this, position);
            }
        });
        LinearLayout panel = new LinearLayout(getContext());
        panel.setId(com.htc.mobiledata.R.id.contentPanel);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list);
        setView(panel);
    }
}
