package com.lorrotec.ordered;

/**
 * The ordered lock: the impl's mutex, held by one thread at a time. It comes first in the
 * order, so a thread holding the read or the write lock may only take it again, not newly.
 */
class WriteWrapper extends CountingLock {
	final OrderedReadWriteLockImpl impl;

	WriteWrapper(OrderedReadWriteLockImpl impl) {
		super(impl.mutex);
		this.impl = impl;
	}

	@Override
	void checkOrder() {
		if (getCounter().count == 0
				&& (impl.readWrapper.getCounter().count > 0 || impl.writeView.getCounter().count > 0)) {
			throw new IllegalMonitorStateException("ordered lock taken after the read or write lock");
		}
	}
}
