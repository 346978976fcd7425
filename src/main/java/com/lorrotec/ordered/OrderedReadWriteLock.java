/*
 * Marker type for the ordered read-write lock, adding nothing to ReadWriteLock.
 */
package com.lorrotec.ordered;

import java.util.concurrent.locks.ReadWriteLock;

public interface OrderedReadWriteLock extends ReadWriteLock {
}
