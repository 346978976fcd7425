/*
 * Acquires a group of locks in iteration order and, if any step fails, releases those already
 * taken before returning or rethrowing. Taken locks are pushed onto a deque, so the rollback
 * unlocks them newest first. Array overloads wrap their arguments in a list and delegate.
 */
package com.lorrotec.ordered;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Utility methods for multiple locks.
 * 
 * <p/>
 * These wrappers can help avoid common errors that arise with manual resource
 * management.
 * 
 */
public class OrderedLocks {
	/**
	 * Only RuntimeExceptions trigger the rollback; the lock that threw is not in the deque, so it
	 * is not unlocked.
	 */
	public static void lockAll(Iterable<? extends Lock> locks) {
		Deque<Lock> locked = new LinkedList<Lock>();
		try {
			for (Lock l : locks) {
				l.lock();
				locked.push(l);
			}
		} catch (RuntimeException ex) {
			unlockAll(locked);
			throw ex;
		}
	}

	public static void lockAllInterruptibly(Iterable<? extends Lock> locks)
			throws InterruptedException {
		Deque<Lock> locked = new LinkedList<Lock>();
		try {
			for (Lock l : locks) {
				l.lockInterruptibly();
				locked.push(l);
			}
		} catch (InterruptedException ex) {
			unlockAll(locked);
			throw ex;
		} catch (RuntimeException ex) {
			unlockAll(locked);
			throw ex;
		}
	}

	/**
	 * Stops at the first lock that is busy. With no locks, success stays false, so the call
	 * returns false.
	 */
	public static boolean tryLockAll(Iterable<? extends Lock> locks) {
		Deque<Lock> locked = new LinkedList<Lock>();
		boolean success = false;
		try {
			for (Lock l : locks) {
				success = l.tryLock();
				if (success) {
					locked.push(l);
				} else {
					break;
				}
			}
		} catch (RuntimeException ex) {
			unlockAll(locked);
			throw ex;
		}
		if (!success) {
			unlockAll(locked);
		}
		return success;
	}

	public static boolean tryLockAllTimed(long time, TimeUnit unit,
			Iterable<? extends Lock> locks) throws InterruptedException {
		Deque<Lock> locked = new LinkedList<Lock>();
		boolean success = false;
		// Later locks get only what remains: with 100 ms, if the first lock took 30 ms the second
		// waits at most 70 ms; once the budget is spent, tryLock gets a non-positive time and does
		// not wait.
		long maxTime = unit.toNanos(time);
		long startTime = System.nanoTime();
		try {
			long nanos = maxTime;
			for (Lock l : locks) {
				if (success) {
					long elapsed = System.nanoTime() - startTime;
					nanos = maxTime - elapsed;
				}
				success = l.tryLock(nanos, TimeUnit.NANOSECONDS);
				if (success) {
					locked.push(l);
				} else {
					break;
				}
			}
		} catch (RuntimeException ex) {
			unlockAll(locked);
			throw ex;
		} catch (InterruptedException ex) {
			unlockAll(locked);
			throw ex;
		}
		if (!success) {
			unlockAll(locked);
		}
		return success;
	}

	/**
	 * Releases in the order given, unlike the rollback; an exception from one unlock leaves the
	 * rest held.
	 */
	public static void unlockAll(Iterable<? extends Lock> locks) {
		for (Lock l : locks) {
			l.unlock();
		}
	}

	public static void lockAll(Lock... locks) {
		lockAll(Arrays.asList(locks));
	}

	public static void lockAllInterruptibly(Lock... locks)
			throws InterruptedException {
		lockAllInterruptibly(Arrays.asList(locks));
	}

	public static boolean tryLockAll(Lock... locks) {
		return tryLockAll(Arrays.asList(locks));
	}

	public static boolean tryLockAllTimed(long time, TimeUnit unit,
			Lock... locks) throws InterruptedException {
		return tryLockAllTimed(time, unit, Arrays.asList(locks));
	}

	public static void unlockAll(Lock... locks) {
		unlockAll(Arrays.asList(locks));
	}
}
