package com.htc.telecomm.parcel;

/**
 * The user took up the failure notification: PcoCallHandler clears the failed activation.
 */
public class RemoveNotificationParcel extends ClearFailureEvent {

    public RemoveNotificationParcel(String string) {
        super(string);
    }
}
