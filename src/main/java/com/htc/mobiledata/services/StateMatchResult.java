/*
 * Output of state matching: per new state, the paired cached index and the claimed id.
 */
package com.htc.mobiledata.services;

class StateMatchResult {
    Long[]    longIds;
    Integer[] intIds;
}
