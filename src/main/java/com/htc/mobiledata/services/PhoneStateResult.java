/*
 * Value that PhoneStateQueryTask.execute returns and its onFinished reads back.
 */
package com.htc.mobiledata.services;

class PhoneStateResult {

    final SvcpPhoneState phoneState;
    String[] actions;
    boolean changed;
    Integer phoneCount;
    Long[] times;

    PhoneStateResult(SvcpPhoneState state) {
        super();
        phoneState = state;
    }

}
