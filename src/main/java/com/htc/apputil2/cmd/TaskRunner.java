package com.htc.apputil2.cmd;

import com.htc.apputil2.ServiceThread;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The utility to support threading job which adopts a concurrent queue.
 */
public class TaskRunner extends ServiceThread {
	private com.htc.apputil2.TimerListener listener;
	
	/**
	 * create a TaskRunner with specific priority and intervals and an AtomicReference of keys for cooperation
	 * @param priority set null to adopt the priority of calling thread
	 */
	public TaskRunner(Integer queueQuota, Integer priority, long[] intervals, AtomicReference keyStore, String tag) {
		super(
				(priority == null) ? Thread.currentThread().getPriority() : priority, 
				intervals, keyStore, tag);
		this.listener = new com.htc.apputil2.TimerListener(queueQuota, this, tag);
	}
	
	public Throwable offerItem( com.htc.apputil2.QueueNode item ) {
		return this.listener.offer( item );
	}
	
	/** process incoming node, override to support different items/task(s) */
	public void onItem(com.htc.apputil2.QueueNode fromItem) {
	}
	
	/** runs one queued item; returns false when the queue is empty */
	@Override
	public final boolean shouldRetry() {
		boolean retried = true;
		final com.htc.apputil2.QueueNode item = this.listener.poll();
		if (item != null) {
			if (item instanceof Runnable) {
				// Exceptions from an item are swallowed, so a failing item still counts as
				// processed and true is returned.
				try { ((Runnable) item).run(); } catch (Throwable e) {}
			} else {
				// Items that are not Runnable go to onItem, which does nothing unless overridden.
				try { onItem(item); } catch (Throwable e) {}
			}
		} else {
			retried = false;
		}
		return retried;
	}
}
