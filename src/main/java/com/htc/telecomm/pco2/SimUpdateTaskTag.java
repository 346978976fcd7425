/*
 * An empty package-private class with only a no-argument constructor and no state.
 */
package com.htc.telecomm.pco2;

class SimUpdateTaskTag {
    SimUpdateTaskTag() {
    }
}
