/*
 * Describes one reflective TelephonyManager call option: its method name, lowest SDK level, an
 * optional int-slot or long-slot parameter type, and a lazily cached method handle.
 */
package com.htc.apputil2;

class MethodCandidate {

    Object cachedMethod;
    Class intArgType;
    int minSdk;
    String methodName;
    Class longArgType;

    MethodCandidate(int minSdk, String methodName, Class intArgType, Class longArgType) {
        this.minSdk = minSdk;
        this.methodName = methodName;
        this.intArgType = intArgType;
        this.longArgType = longArgType;
    }

    final boolean takesNoArgs() {
        return this.intArgType == null && this.longArgType == null;
    }
}
