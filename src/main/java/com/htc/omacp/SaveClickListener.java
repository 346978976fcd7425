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
        // The text in pinEdit is the user PIN that the stored USERPIN record is checked with.
        activity.mFeature.showUserPinRequest(activity.pinEdit.getText()
                .toString());
        activity.finish();
    }

}
