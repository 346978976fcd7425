/*
 * Lifecycle phases that TransActivity records for its window.
 */
package com.htc.apputil2;

public enum WindowState{
    CREATED,
    IN_DISPLAY,
    IN_BACKGROUND,
    ENDING,
    ;//ENUM

}//cls
