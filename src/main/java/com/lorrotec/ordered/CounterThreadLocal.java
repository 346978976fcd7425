/*
 * Supplies each thread its own LockCounter for a CountingLock, starting at zero on first use.
 */
package com.lorrotec.ordered;

class CounterThreadLocal extends ThreadLocal<LockCounter> {
	final CountingLock owner;

	CounterThreadLocal(CountingLock owner) {
		this.owner = owner;
	}

	@Override
	protected LockCounter initialValue() {
		return createCounter();
	}

	protected LockCounter createCounter() {
		return new LockCounter();
	}
}
