/*
 * Turns a clear-code request into a user warning. It reads the temporary failure code from the
 * request data, maps it through the owning TelcelComponent, and shows a warning dialog with the
 * mapped code unless the mapping returned -1.
 */
package com.htc.mobiledata.services;

import android.os.Bundle;
import android.util.Log;

import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.dialog.TelcelClearCodeWarningDialog;

class TelcelClearCodeTask extends WorkRequest {
  final TelcelComponent owner;  
  TelcelClearCodeTask(TelcelComponent tcs) {
    owner = tcs;
  }

  @Override
  public Object execute(WorkRequest config) {
    owner.getService();
    Bundle data = result.data;
    String errorCode = data.getString("temporary_fail_error_code");
    int attentionCode = TelcelComponent.access$000(owner, errorCode);
    if (owner.isLoggingEnabled()) {
        Log.d(owner.getLogTag(), owner.describeRequest(null, result) + " received clear code:" + attentionCode);
    }
    if (attentionCode != -1) {
      TelcelClearCodeWarningDialog.showErrorDialog(owner.getContext(), attentionCode);
    }
    return null;
  }
  
  @Override
  public void onFinished(boolean anyHandler){
    // The owner is resumed and then detached whether or not a dialog was shown.
    owner.resume();
    owner.detach();
  }
  
}
