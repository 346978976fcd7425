/*
 * Item handler for the Vzw option list: it maps the tapped index to a result and reports it
 * through dismissDialogById before finishing.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.content.DialogInterface;

class VzwOptionClickListener implements DialogInterface.OnClickListener {

    final RoamingAreaChangeWarningDialogVzw owner;

    VzwOptionClickListener(RoamingAreaChangeWarningDialogVzw owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The second item reports option 2, any other choice reports 0
        int id = 0;
        // Tapping index 1 sends 2 and index 0 sends 0, which mirrors how createDialog maps curOpt
        // 2 back to index 1.
        switch (which) {
        case 1:
            id = 2;
            break;
        }

        owner.dismissDialogById(id);
        owner.finish();
    }

}
