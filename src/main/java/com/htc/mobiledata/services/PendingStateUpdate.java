/*
 * Result of merging one snapshot: merged state, column values to write, target row id and a change
 * flag.
 */
package com.htc.mobiledata.services;

import android.content.ContentValues;

class PendingStateUpdate {
    ContentValues    values;
    SimStateSnapshot state;
    Long             rowId;
    boolean          changed;
}
