/*
 * Empty package-private class with only a no-argument constructor and no state.
 */
package com.htc.apputil2;

class SettingsStub {

    SettingsStub() {
    }
}
