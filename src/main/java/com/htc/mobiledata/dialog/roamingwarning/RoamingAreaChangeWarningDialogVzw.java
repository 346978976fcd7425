/*
 * Vzw variant: show opens a single-choice roaming-option dialog when data is on, roaming is off
 * and a roamingOption extra is present, and passes that option on as curOpt. createDialog
 * preselects an item from curOpt, and prepareDialog inserts a description and a divider at the top
 * of the content panel. Picking an item sends the mapped option through dismissDialogById with
 * request code 27, then finishes. The cancel button only finishes.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.mobiledata.R;

import java.util.Map;

public class RoamingAreaChangeWarningDialogVzw extends RoamingAreaChangeWarningDialogBase {

    @Override
    public String getLogTag() {
        return "MdUiRoamingUiVzw";
    }

    @Override
    public void prepareDialog(int id, Dialog dialog) {
        Log.d(getLogTag(),"dialog="+dialog);
        switch (id) {
        case 3:
            // Looks up the content panel id by name at runtime; getIdentifier returns 0 when no
            // such id exists in the package.
            int layoutId = getResources().getIdentifier("contentPanel", "id", getPackageName());
            LinearLayout mLL = (LinearLayout) dialog.getWindow().findViewById(layoutId);
            // When the panel is not found, the dialog shows without the extra text and only a
            // warning is logged.
            if(mLL != null)
            {
                Log.w(getLogTag(),"mLL is exist");
                TextView tv = new TextView(this);
                tv.setTextColor(0xFF000000);
                tv.setTextAppearance(this,R.style.list_body_primary_m);
                // Left and right padding use margin_l, top uses spacing_2 and bottom uses
                // margin_xs_2, each cast to whole pixels by truncation.
                tv.setPadding((int)getResources().getDimension(R.dimen.margin_l),(int)getResources().getDimension(R.dimen.spacing_2)
                        ,(int)getResources().getDimension(R.dimen.margin_l),(int)getResources().getDimension(R.dimen.margin_xs_2));
                tv.setText(R.string.description_global_roaming_option_2);                
                // Index 0 puts the description above the existing content, and index 1 puts a
                // full-width, one-pixel divider directly beneath it.
                mLL.addView(tv,0);
                View div = new View(this);
                div.setBackgroundResource(R.drawable.common_div);
                div.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                mLL.addView(div,1,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            else
                Log.w(getLogTag(),"mLL is null");
            break;
        }
    }

    @Override
    public Dialog createDialog(Context context, int id, Bundle args) {
        Dialog dialog = null;
        // curOpt falls back to 0 when the key is absent.
        int curOpt = args.getInt("curOpt", 0);
        switch (id) {
        case 3:
            // Options 1 and 2 check the second item, anything else the first
            int checkedIdx = 0;
            // For example, curOpt 2 gives checkedIdx 1, while 5 matches no case and keeps 0.
            switch (curOpt) {
            case 1:
            case 2:
                checkedIdx = 1;
                break;
            case 0:
                checkedIdx = 0;
                break;
            }

            // Item order matters: the deny string sits at index 0 and the this-trips string at
            // index 1, which VzwOptionClickListener turns back into results 0 and 2.
            String[] options = new String[] {
                    getString(R.string.global_roaming_option_deny_2),
                    getString(R.string.global_roaming_option_this_trips_2)
            };

            dialog = createHelper()
                    .setTitle(R.string.roaming)
                    .setPositiveButton(R.string.va_cancel, new VzwCancelClickListener(this))
                    .setSingleChoiceItems(options, checkedIdx, new VzwOptionClickListener(this)).create();
            dialog.setCancelable(true);
            if (!useFragmentDialogs()) {
                dialog.setOnCancelListener(createCancelListener());
            }
            dialog.setCanceledOnTouchOutside(false);
            break;
        }
        return dialog;
    }

    /**
     * Sends the chosen option as the int result with request code 27; VzwOptionClickListener calls
     * this just before finishing.
     */
    void dismissDialogById(int id) {
        Log.d(getLogTag(),"user feedback " + id);

        Bundle args = new Bundle();
        args.putInt("result", id);

        sendServiceRequest(27, null, args, getLogTag());
    }

    @Override
    public boolean show(Context context, Map extras)  {
        Boolean dataOn = null;
        Boolean roamingOn = null;
        boolean show = false;
        if (extras != null) {
            dataOn = (Boolean) extras.get("dataOn");
            roamingOn = (Boolean) extras.get("roamingOn");
        }

        if (roamingOn != null && !roamingOn &&
                dataOn != null && dataOn) {
            show = true;
        }

        // The listener is told before roamingOption is checked, so it can hear true even when no
        // dialog starts.
        if (listener != null) {
            listener.onRoamingStateChanged(show);
        }

        if (show) {
            Integer curOpt = null;
            if (extras != null) {
                curOpt = (Integer) extras.get("roamingOption");
            }
            // Without a roamingOption extra, nothing starts and false is returned. For example,
            // dataOn=true, roamingOn=false and roamingOption=1 start the dialog with the second
            // item checked.
            if (curOpt != null) {
                Bundle args = new Bundle();
                args.putInt("dialogType", 3);
                args.putInt("curOpt", curOpt);
                return startDialog(context, RoamingAreaChangeWarningDialogVzw.class,
                        args, "fail to create " + RoamingAreaChangeWarningDialogVzw.class.getSimpleName() + " dialog: ");
            }
        }

        return false;
    }

    @Override
    public boolean close(Context context) {
        return closeDialog(context, RoamingAreaChangeWarningDialogVzw.class,
                "fail to close " + RoamingAreaChangeWarningDialogVzw.class.getSimpleName() + " dialog: ");
    }

}
