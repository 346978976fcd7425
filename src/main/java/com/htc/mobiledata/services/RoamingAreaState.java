package com.htc.mobiledata.services;

/**
 * Compares the from and to sides of a RoamingTransition. A nonzero bytesIn on either side vetoes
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
        if (((RoamingTransition) target).to.bytesIn != null && ((RoamingTransition) target).to.bytesIn.intValue() != 0) {
            return false;
        }
        if (((RoamingTransition) target).from != null) {
            if (((RoamingTransition) target).from.bytesIn != null && ((RoamingTransition) target).from.bytesIn.intValue() != 0) {
                return false;
            }
        }

        // Enables only when operatorName turns true: to is true and from is false or absent.
        if (((RoamingTransition) target).to == null || !((RoamingTransition) target).to.operatorName) {
            return false;
        }

        return ((RoamingTransition) target).from == null || !((RoamingTransition) target).from.operatorName;
    }

    @Override
    public boolean shouldDisable() {
        // Disabling needs both sides present. It fires only when operatorName goes from true to
        // false.
        if (((RoamingTransition) target).to == null || ((RoamingTransition) target).from == null) {
            return false;
        }
        if (((RoamingTransition) target).to.bytesIn != null && ((RoamingTransition) target).to.bytesIn.intValue() != 0) {
            return false;
        }
        if (((RoamingTransition) target).from.bytesIn != null && ((RoamingTransition) target).from.bytesIn.intValue() != 0) {
            return false;
        }

        if (((RoamingTransition) target).to.operatorName) {
            return false;
        }

        return ((RoamingTransition) target).from.operatorName;
    }
}
