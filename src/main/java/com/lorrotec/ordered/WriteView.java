package com.lorrotec.ordered;

/**
 * The exclusive side of the read/write lock. A thread that holds only the read lock would wait
 * for itself, so the attempt is refused.
 */
class WriteView extends CountingLock {
	final OrderedReadWriteLockImpl impl;

	WriteView(OrderedReadWriteLockImpl impl) {
		super(impl.rwLock.writeLock());
		this.impl = impl;
	}

	@Override
	void checkOrder() {
		if (getCounter().count == 0 && impl.readWrapper.getCounter().count > 0) {
			throw new IllegalMonitorStateException("write lock taken while holding the read lock");
		}
	}
}
