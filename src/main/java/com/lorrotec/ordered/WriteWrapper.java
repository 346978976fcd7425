package com.lorrotec.ordered;

/**
 * The ordered lock: the impl's mutex, held by one thread at a time. It serializes its holders
 * without blocking readers or writers of the read/write lock, so it may be taken while either is
 * held and no order is checked.
 */
class WriteWrapper extends CountingLock {

	WriteWrapper(OrderedReadWriteLockImpl impl) {
		super(impl.mutex);
	}

	@Override
	void checkOrder() {
	}
}
