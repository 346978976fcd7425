package com.htc.apputil2;

/**
 * Asks a component to drop the state it keeps.
 */
public class ResetRequest extends ApiCall {

    public ResetRequest(String string) {
        super(string);
    }
}
