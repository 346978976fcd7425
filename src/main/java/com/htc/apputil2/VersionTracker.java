/*
 * Tracks the newest known version and any pending load request for that version. requestLoad marks
 * a load as pending and calls the onLoad hook. offerVersion or offerFrom then accept a version
 * that is not older, and clear a pending request that it meets. getState reads both values under
 * one lock.
 */
package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class VersionTracker {
    private AtomicReference lock = new AtomicReference(new Object()) ;
    /**
     * -1 stands for no version, and getVersion maps any negative value to null.
     */
    private AtomicLong latestVersion = new AtomicLong(-1L) ; // cannot assign null !!
    private AtomicLong pendingVersion = new AtomicLong(-1L) ; // cannot assign null !!

    public Long getVersion() {
        return currentVersion() ;
    }
    public LoadStatus getState() {
        return computeState() ;
    }
    public boolean offerVersion(long version) {
        return applyVersion(version) ;
    }
    public void requestLoad(long version, Object... args) {
        claimLoad(version, args) ;
    }
    public boolean offerFrom(VersionTracker vt) {
        return applyFrom(vt) ;
    }

    /**
     * Called by requestLoad after the lock is released, with the requested version plus one.
     */
    public void onLoad(long version, Object... args) {
        ; // to be override by derived class
    }

    private Long currentVersion() {
        long current = latestVersion.get() ;
        return current < 0 ? null : current ;
    }
    private LoadStatus computeState() {
        LoadStatus status = LoadStatus.READY ;
        synchronized (lock.get()) {
            if (latestVersion.get() < 0) {
                status = pendingVersion.get() >= 0 ? LoadStatus.LOADING : LoadStatus.NOT_LOADED ;
            } else {
                status = pendingVersion.get() >= 0 ? LoadStatus.EXPIRED : status ; // expired-in-loading
            }
        }
        return status ;
    }

    // accepts a version not older than the latest one and clears a pending load that it satisfies
    private boolean applyVersion(long version) {
        boolean applied = false ;
        // Negative versions are ignored. Example: latest 5 and pending 5; offering 6 sets latest
        // to 6 and clears pending, so getState returns READY. Offering 4 returns false.
        if ( version >= 0 ) synchronized (lock.get()) {
            long currentVersion = latestVersion.get() ;
            if (currentVersion < version) { latestVersion.set(version); applied = true ;
            } else if (currentVersion == version) applied = true ;
            if (applied) {
                long pv = pendingVersion.get() ;
                if (0 <= pv && pv <= version) pendingVersion.set(-1);
            }
        }
        return applied ;
    }
    private void claimLoad(long version, Object... args) {
        long seek = -1L ;
        synchronized (lock.get()) {
            // The request is skipped when latest is newer, or when a pending request already
            // covers it. With latest 5, requestLoad(5) sets pending to 5 and calls onLoad(6), but
            // requestLoad(4) does nothing.
            if ( latestVersion.get() > version || pendingVersion.get() >= version ) ;
            else { seek = 1 + version ; pendingVersion.set(version); }
        }
        if (seek >= 0) {
            onLoad(seek, args) ;
        }
    }
    private boolean applyFrom(VersionTracker vt) {
        // Reads the other tracker's value without taking its lock. An empty tracker's -1 is then
        // rejected by applyVersion.
        return vt != null && applyVersion(vt.latestVersion.get()) ;
    }
}
