/*
 * Stand-in for the platform library's alert dialog base (not served by any registry): a Dialog
 * that shows an optional title, then a message with a progress bar (hidden until asked for) and a
 * content view, in the panels of layout alert_dialog.
 */
package com.htc.lib1.cc.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.htc.mobiledata.R;

public class DelayedCommand extends Dialog {
    private CharSequence message;
    private View content;
    private boolean titleEnabled = true;
    private boolean created;

    public DelayedCommand(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!titleEnabled) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        created = true;
        if (content != null) {
            ((ViewGroup) findViewById(R.id.custom)).addView(content);
        }
        setMessage(message);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (created) {
            TextView view = (TextView) findViewById(R.id.message);
            view.setText(message);
            view.setVisibility(message == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setDialogContent(View view) {
        content = view;
    }

    public void setTitleEnabled(boolean enabled) {
        titleEnabled = enabled;
    }

    /** The least height of a content panel: two large margins. */
    public static int getMinimumPanelHeight(Context context, boolean hasTitle) {
        return 2 * context.getResources().getDimensionPixelSize(R.dimen.margin_l);
    }
}
