/*
 * An ApiCall that sets its retained flag when it is constructed.
 */
package com.htc.apputil2;

public class ApiCallRetained extends ApiCall {

    public ApiCallRetained(String name) {
        super(name);
        this.retained = true;
    }
    
}
