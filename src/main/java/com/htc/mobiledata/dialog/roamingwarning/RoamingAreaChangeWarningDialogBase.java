/*
 * Shared base for the carrier-specific roaming warning dialogs. Subclasses decide in show whether
 * to open a dialog and may report the user's answer through sendResult. A listener stored by
 * setListener is kept here for subclasses to notify.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.htc.apputil.NoActivityDialog;

import java.util.Map;

public abstract class RoamingAreaChangeWarningDialogBase extends NoActivityDialog {

    protected RoamingStateListener listener;

    @Override
    public String getLogTag() {
        return "MdUiRoamingUi";
    }

    protected void sendResult(Boolean result) {
        StringBuilder sb = new StringBuilder();
        sb.append("user");
        // The log line reads user1 for true, user0 for false and user- for null.
        appendState(sb, result);
        Log.d(getLogTag(), sb.toString());

        Bundle args = new Bundle();
        // A null result leaves the bundle empty, so request 23 carries neither key; otherwise both
        // keys hold the same value.
        if (result != null) {
            args.putBoolean("result", result);
            args.putBoolean("internationalRoaming", result);
        }

        sendServiceRequest(23, null, args, getLogTag());
    }

    private void appendState(StringBuilder sb, Boolean state) {
        sb.append(state == null ? '-' : (state ? '1' : '0'));
    }

    public void setListener(RoamingStateListener listener) {
        this.listener = listener;
    }

    public abstract boolean show(Context context, Map extras);
    public abstract boolean close(Context context);
}
