/*
 * Combines a fair ReentrantReadWriteLock with a separate ReentrantLock and exposes three wrapper
 * views built once in the constructor. readLock, writeLock and orderedLock return the ReadWrapper,
 * WriteView and WriteWrapper instances respectively, the same object on every call.
 */
package com.lorrotec.ordered;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OrderedReadWriteLockImpl implements OrderedReadWriteLock {

	final ReadWriteLock rwLock;
	final Lock mutex;
	final ReadWrapper readWrapper;
	final WriteWrapper writeWrapper;
	final WriteView writeView;

	public OrderedReadWriteLockImpl() {
		rwLock = new ReentrantReadWriteLock(true);
		mutex = new ReentrantLock();
		readWrapper = new ReadWrapper(this);
		writeWrapper = new WriteWrapper(this);
		writeView = new WriteView(this);
	}

	public Lock orderedLock() {
		return writeWrapper;
	}

	@Override
	public Lock readLock() {
		return readWrapper;
	}

	@Override
	public Lock writeLock() {
		return writeView;
	}
}
