package com.htc.omacp;

import android.content.DialogInterface;

class SaveClickListener implements DialogInterface.OnClickListener {

    final OmaCpDialogActivity activity;

    SaveClickListener(OmaCpDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.cancelNotification();
        // The text in pinEdit is passed as the IMSI to keep, and rows with any other IMSI are
        // deleted.
        activity.helper.deleteEntriesForOtherImsi(activity.pinEdit.getText()
                .toString());
        activity.finish();
    }

}
