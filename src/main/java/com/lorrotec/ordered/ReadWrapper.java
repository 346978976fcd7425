package com.lorrotec.ordered;

/**
 * The shared side of the read/write lock. A read lock may be taken while any other lock of the
 * same impl is held, so no order is checked.
 */
class ReadWrapper extends CountingLock {

	ReadWrapper(OrderedReadWriteLockImpl impl) {
		super(impl.rwLock.readLock());
	}

	@Override
	void checkOrder() {
	}
}
