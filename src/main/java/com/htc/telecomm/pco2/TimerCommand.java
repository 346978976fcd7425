/*
 * Command type that only passes its name to the ApiCall constructor.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class TimerCommand extends ApiCall {
    public TimerCommand(String name) {
        super(name);
    }
}
