/*
 * Shows the boot-time data warning with an OK button and a checkbox, optionally linking to a
 * carrier page. showIfNeeded checks the dontShowAgain parameter, asks getCarrierUri for a page,
 * drops the page unless some app can open it, and starts this dialog with type 2 and the uri.
 * createDialog then builds the message and stores the uri in an instance field. The OK and cancel
 * listeners pass that field to finishWithResult, together with dontShowAgain.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.htc.apputil.IntentForwarder;
import com.htc.lib1.cc.widget.am;
import com.htc.mobiledata.R;

import java.util.ArrayList;
import java.util.Map;

public class BootWarningDialogGeneric extends BootWarningDialogBase {
    @Override
    public String getLogTag() {
        return "MdUiBootUiGeneric";
    }

    @Override
    public Dialog createDialog(Context context, int dialogType, Bundle args) {
        Dialog dlg = null;
        
        switch (dialogType) {
            case 2:
                int strId;
                String msgTxt;
                TextView tv;
                BootWarningCheckedListener ocl;
                String urlTxt;
                
                // Reset first, so a dialog built without a uri argument never reuses an older
                // link.
                uri = null;
                if (args != null)
                    uri = args.getString("uri");
                
                msgTxt = getString(R.string.data_warning_boot_up_message);
                if (uri != null) {
                    // insert URL
                    strId = R.string.data_warning_boot_up_message_url;
                    urlTxt = getString(strId);
                    // Every occurrence of the link text inside the message is wrapped in an
                    // anchor. If the message lacks that text, no link appears, though the TextView
                    // is still used.
                    msgTxt = msgTxt.replace(urlTxt, "<a href=\"" + uri + "\">" + urlTxt + "</a>");
                    
                    final int margin_l = getResources().getDimensionPixelSize(R.dimen.margin_l);
                    final int spacing_2 = getResources().getDimensionPixelSize(R.dimen.spacing_2);
                    final int margin_xs_2 = getResources().getDimensionPixelSize(R.dimen.margin_xs_2);
                    
                    tv = new TextView(this);
                    tv.setText(Html.fromHtml(msgTxt));
                    // Needed for the anchor to respond to taps; Html.fromHtml alone only styles
                    // it.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setPadding(margin_l, spacing_2, margin_l, margin_xs_2);
                    tv.setTextAppearance(this, R.style.list_body_primary_m);
                } else
                    tv = null;
                
                // The checkbox starts unchecked and writes into dontShowAgain on each change.
                ocl = new BootWarningCheckedListener(this);
                
                dlg = createHelper().a(R.string.warning_title)
                    .a(R.string.btn_ok, new BootWarningOkListener(this))
                    .a(getString(R.string.data_warning_boot_up_message_checkbox_title), false, ocl, true)
                    .a();
                // Setting the message depends on the built dialog being of type am. Any failure is
                // swallowed, and the dialog then shows without its message text.
                try {
                    if (tv == null)
                        ((am)dlg).a(msgTxt);
                    else
                        ((am)dlg).a(tv);

                } catch (Throwable ignored) {
                }
                
                dlg.setCancelable(true);
                // Cancelling counts as a negative answer through BootWarningCancelListener.
                setCancelListener(dlg, new BootWarningCancelListener(this));
                dlg.setCanceledOnTouchOutside(false);
                break;
        }
        return dlg;
    }
    
    @Override
    public void showIfNeeded(Context ctxt, Map params) {
        Boolean dontShow = null;
        String imsi = null;
        
        // No params, or a missing or true dontShowAgain value, means no dialog. Only an explicit
        // false continues.
        if (params != null) {
            dontShow = (Boolean)params.get("dontShowAgain");
            imsi = (String)params.get("imsi");
        }
        if (dontShow == null || dontShow)
            return;
        
        // The imsi value is handed to getCarrierUri as the string to match. This class returns
        // null there, so only subclasses supply a page.
        String URL = getCarrierUri(ctxt, imsi);
        Bundle extras = new Bundle();
        extras.putInt("dialogType", 2);
        
        Intent it = null;
        if (!TextUtils.isEmpty(URL)) {
            // A URL that fails to parse is logged and treated as no page.
            try {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                it.putExtra("com.android.browser.application_id", ctxt.getPackageName());
            } catch (Throwable ignored) {
                Log.w("MdUiBootUiGeneric", "unable to launch " + URL, ignored);
                it = null;
            }
        }
        
        ArrayList panes = null;
        if (it != null) {
            Throwable err = null;
            
            // check whether any application can handle this intent
            IntentForwarder fwder = new IntentForwarder(0, it, 1);
            // A lookup failure is kept in err, so the log can tell a failed query apart from one
            // that found nothing.
            try {
                panes = fwder.queryReceivers(ctxt, true);
            } catch (Throwable err2) {
                err = err2;
                panes = null;
            }
            
            if (panes == null || panes.size() <= 0) {
                StringBuilder buf = new StringBuilder();
                if (err == null)
                    buf.append("no");
                else
                    buf.append("unable to access");
                buf.append(" application");
                if (!TextUtils.isEmpty(URL))
                    buf.append(" for ").append(URL);
                Log.w("MdUiBootUiGeneric", buf.toString(), err);
            }
        }
        // The link is kept only when at least one receiver was found. For example, a page that no
        // installed app can open becomes a plain message.
        URL = (panes == null || panes.size() <= 0) ? null : URL;
        extras.putString("uri", URL);
        
        Bundle data = extras;
        startDialog(ctxt, BootWarningDialogGeneric.class, data, "fail to create " + BootWarningDialogGeneric.class.getSimpleName() + " dialog: ");
    }
    
    /**
     * Hook for subclasses. A null or empty result means the dialog has no link.
     */
    protected String getCarrierUri(Context ctxt, String curMccMnc) {
        return null;
    }

    // internal use
    String uri;
    /**
     * Null until the checkbox is first toggled; finishWithResult then leaves out the dontShow
     * extra.
     */
    Boolean dontShowAgain;
}
