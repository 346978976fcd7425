package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

/**
 * The request an alarm of TelecommClient posts to the service when it fires.
 */
public class NamedAlarm extends ApiCall {

    public NamedAlarm(String string) {
        super(string);
    }
}
