package com.htc.apputil;

/**
 * An object that can release what it holds
 */
public interface Releasable {
    /**
     * Release what is held
     */
    void release();
}
