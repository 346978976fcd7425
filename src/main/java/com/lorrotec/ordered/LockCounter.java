/*
 * Mutable per-thread hold count changed by CountingLock on each acquire and release.
 */
package com.lorrotec.ordered;

class LockCounter {
	int count;
}
