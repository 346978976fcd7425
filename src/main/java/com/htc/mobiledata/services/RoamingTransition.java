/*
 * Holds the previous and new slot states of one service state change.
 */
package com.htc.mobiledata.services;

class RoamingTransition {
    public SlotState from;
    public SlotState to;

    public RoamingTransition(SlotState from,
                             SlotState to) {
        this.from = from;
        this.to = to;
    }
}
