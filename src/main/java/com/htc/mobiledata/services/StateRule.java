/*
 * Base for rules deciding enable or disable against a target set beforehand.
 */
package com.htc.mobiledata.services;

abstract class StateRule {

    Object target;
    public abstract boolean shouldEnable();
    public abstract boolean shouldDisable();
    public void setTarget(Object state) {
        target = state;
    }
}
