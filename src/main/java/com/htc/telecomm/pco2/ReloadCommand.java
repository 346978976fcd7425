/*
 * Command type that adds nothing to ApiCall beyond a name-taking constructor.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class ReloadCommand extends ApiCall {
    public ReloadCommand(String name) {
        super(name);
    }
}
