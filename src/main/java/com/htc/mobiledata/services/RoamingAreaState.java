package com.htc.mobiledata.services;

/**
 * Compares the from and to sides of a RoamingTransition. A nonzero cellId on either side vetoes
 * both decisions.
 */
class RoamingAreaState extends StateRule {

    RoamingAreaState() {
        super();
    }

    @Override
    public boolean shouldEnable() {
        if (((RoamingTransition) target).to == null) {
            return false;
        }
        if (((RoamingTransition) target).to.cellId != null && ((RoamingTransition) target).to.cellId.intValue() != 0) {
            return false;
        }
        if (((RoamingTransition) target).from != null) {
            if (((RoamingTransition) target).from.cellId != null && ((RoamingTransition) target).from.cellId.intValue() != 0) {
                return false;
            }
        }

        // Enables only when voiceRoaming turns true: to is true and from is false or absent.
        if (((RoamingTransition) target).to == null || !((RoamingTransition) target).to.voiceRoaming) {
            return false;
        }

        return ((RoamingTransition) target).from == null || !((RoamingTransition) target).from.voiceRoaming;
    }

    @Override
    public boolean shouldDisable() {
        // Disabling needs both sides present. It fires only when voiceRoaming goes from true to
        // false.
        if (((RoamingTransition) target).to == null || ((RoamingTransition) target).from == null) {
            return false;
        }
        if (((RoamingTransition) target).to.cellId != null && ((RoamingTransition) target).to.cellId.intValue() != 0) {
            return false;
        }
        if (((RoamingTransition) target).from.cellId != null && ((RoamingTransition) target).from.cellId.intValue() != 0) {
            return false;
        }

        if (((RoamingTransition) target).to.voiceRoaming) {
            return false;
        }

        return ((RoamingTransition) target).from.voiceRoaming;
    }
}
