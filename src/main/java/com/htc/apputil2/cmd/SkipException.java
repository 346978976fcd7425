/*
 * Signals that a forward found no target, so the insert is treated as skipped rather than failed.
 */
package com.htc.apputil2.cmd;

class SkipException extends Throwable
{
    public SkipException ()
    {
    }
}
