/*
 * Wraps an ordered read-write lock, returning a Boolean token from each acquire method that
 * releaseLock uses to unlock the same lock.
 */
package com.htc.apputil2;

import com.lorrotec.ordered.OrderedReadWriteLockImpl;

public class ReadWriteLockHolder {
    private OrderedReadWriteLockImpl rwLock;

    public ReadWriteLockHolder(long attemptTimeout, String lockName) {
        this.rwLock = new OrderedReadWriteLockImpl();
    }

    public Object acquireReadLock() {
        this.rwLock.orderedLock().lock();
        return Boolean.FALSE;
    }

    public Object acquireWriteLock() {
        this.rwLock.writeLock().lock();
        return Boolean.TRUE;
    }

    // The token tells which lock was taken: TRUE for the write lock, FALSE for the other.
    public Throwable releaseLock(Object lockToken) {
        // A null or non-Boolean token unlocks nothing, and the method returns null in every case.
        if (lockToken != null && (lockToken instanceof Boolean)) {
            if (((Boolean) lockToken).booleanValue()) {
                this.rwLock.writeLock().unlock();
            } else {
                this.rwLock.orderedLock().unlock();
            }
        }
        return null;
    }

    public void reset() {
    }
}
