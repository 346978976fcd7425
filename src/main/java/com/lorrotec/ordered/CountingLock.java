/*
 * Wraps another Lock and tracks, per thread, how many times that thread currently holds it. Every
 * acquire path calls checkOrder first, before touching the delegate, and counts only after the
 * delegate succeeds; unlock decrements after the delegate releases.
 */
package com.lorrotec.ordered;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

abstract class CountingLock implements Lock {
	final ThreadLocal<LockCounter> counter;
	final Lock delegate;

	public CountingLock(Lock delegate) {
		this.counter = new CounterThreadLocal(this);
		this.delegate = delegate;
	}

	LockCounter getCounter() {
		return counter.get();
	}

	public void lock() {
		checkOrder();
		delegate.lock();
		LockCounter c = getCounter();
		c.count++;
	}

	public void lockInterruptibly() throws InterruptedException {
		checkOrder();
		delegate.lockInterruptibly();
		LockCounter c = getCounter();
		c.count++;
	}

	public boolean tryLock() {
		checkOrder();
		boolean result = false;
		if (delegate.tryLock()) {
			result = true;
			LockCounter c = getCounter();
			c.count++;
		}
		return result;
	}

	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		checkOrder();
		boolean result = false;
		if (delegate.tryLock(time, unit)) {
			result = true;
			LockCounter c = getCounter();
			c.count++;
		}
		return result;
	}

	/**
	 * If the delegate throws because this thread does not hold it, the count is left unchanged.
	 */
	public void unlock() {
		delegate.unlock();
		LockCounter c = getCounter();
		c.count--;
	}

	public Condition newCondition() {
		throw new UnsupportedOperationException("This lock does not support conditions");
	}

	/**
	 * Throwing here blocks the acquisition without affecting the delegate or the count.
	 */
	abstract void checkOrder();
}
