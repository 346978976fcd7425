/*
 * Runs decode tasks, trying each task's decoder classes in order and, once none is left, reporting
 * the failure to the owning decoder. In synchronous mode steps advance through posted messages (2
 * run, 3 finish, 4 abort); otherwise tasks wait in a local queue that runLoop drains when called
 * with syn true. obtainTask issues ids and recycles pooled tasks, and finishTask returns them. A
 * level and its version decide when an abort may cancel the newest running task.
 */
package com.htc.decode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;

public class DecodeHandler extends Handler {

	private boolean synchronous;
	/**
	 * Tasks whose decoder returned no error; finishTask removes them by id and abort takes the
	 * last one.
	 */
	private LinkedList<DecodeTask> running;
	private LinkedList<DecodeTask> queue;
	private LinkedList<DecodeTask> pool;
	private long sequence;
	private Object lock;
	DecodeException exception;
	/**
	 * 0 after new, retried or failed work, 2 after a run step, 3 after a finish or abort;
	 * levelVersion counts each change and serves as an abort token.
	 */
	private int level;
	private long levelVersion;
	private String tag;

	public DecodeHandler() {
	}

	@Override
	public void handleMessage(Message msg) {
		final int MSG_RUNLOOP = 2;
		final int MSG_FINISH = 3;
		final int MSG_ABORT = 4;		

		Long abort = null;
		switch (msg.what) {
		case MSG_RUNLOOP:
			abort = updateLevel(msg.what);
			if (msg.obj != null && msg.obj instanceof DecodeTask) {
				runLoop((DecodeTask) msg.obj, false);
			}
			break;
			
		case MSG_FINISH:
			abort = updateLevel(msg.what);
			if (msg.obj != null && msg.obj instanceof DecodeTask) {
				finishTask((DecodeTask) msg.obj);
			}
			break;
			
		case MSG_ABORT:
			if (msg.obj != null && msg.obj instanceof Long) {
				abort = abort((Long) msg.obj);
			}
			break;
		}
		// Example: from level 0 at version 5, a run step returns token 6; if the run leaves the
		// level at 2, an abort carrying 6 is posted, while any reset to 0 stops the chain.
		if (abort != null && level != 0) {
			sendMessage(obtainMessage(MSG_ABORT, abort));
		}
	}

	/**
	 * Call before use; the lock and sequence survive repeated calls, the lists do not.
	 */
	public void init(boolean synchronous, String logTag) {
		if (this.lock == null)
			this.lock = new Object();
		this.tag = logTag;
		if (this.tag == null)
			this.tag = "Decoder";
		this.exception = new DecodeException();
		this.synchronous = synchronous;
		if (!synchronous) {
			this.queue = new LinkedList<DecodeTask>();
		}
		this.running = new LinkedList<DecodeTask>();
		this.pool = new LinkedList<DecodeTask>();
	}

	public long enqueue(Decoder decoder,
			Class<? extends Decoder> decoderClass, Object input, boolean debug) {
		long id;
		if (decoder != null && decoderClass != null
				&& Decoder.class.isAssignableFrom(decoderClass)) {

			LinkedList<Class<? extends Decoder>> decoderClasses = new LinkedList<Class<? extends Decoder>>();
			decoderClasses.add(decoderClass);
			
			DecodeTask task = obtainTask(decoder, decoderClasses, input, debug);
			
			if (synchronous) {
				final int MSG_RUNLOOP = 2;
				sendMessage(obtainMessage(MSG_RUNLOOP, task));			
			} else {
				this.queue.add(task);
			}
			id = task.id;
		} else {
			throw new IllegalArgumentException();
		}
		return id;
	}
	
	/**
	 * One bad entry rejects the whole list; the list is stored on the task as given and sets the
	 * retry order.
	 */
	public long enqueueList(Decoder decoder,
			LinkedList<Class<? extends Decoder>> classes, Object input, boolean debug) {
		long id;
		if (decoder != null && classes != null && classes.size() > 0) {
			for (Class<? extends Decoder> clazz: classes) {
				if (clazz == null || !Decoder.class.isAssignableFrom(clazz)) {
					throw new IllegalArgumentException();					
				}
			}
			DecodeTask task = obtainTask(decoder, classes, input, debug);
			
			if (synchronous) {
				final int MSG_RUNLOOP = 2;
				sendMessage(obtainMessage(MSG_RUNLOOP, task));			
			} else {
				this.queue.add(task);
			}
			id = task.id;
		} else {
			throw new IllegalArgumentException();
		}
		return id;
	}	
	
	/**
	 * A task is marked failed at most once until reset. It keeps its currentDecoder, which is how
	 * runLoop's inline drain tells it apart from a task waiting to run.
	 */
	public void fail(DecodeTask task, LinkedList<?> pending, Throwable error) {
		if (task != null) {
			if (task.failed) {
				Log.w(tag, task + " can't be overwritten !", error);
			} else {
				task.failed = true;
				task.pending = pending;
				task.error = error;
				updateLevel(0);
				if (synchronous) {
					final int MSG_FINISH = 3;
					sendMessage(obtainMessage(MSG_FINISH, task));
				} else {
					this.queue.add(task);
				}
			}
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Ids and pool removal happen under lock, so concurrent callers get distinct ids, starting at
	 * 1, and distinct tasks.
	 */
	final DecodeTask obtainTask(Decoder decoder, LinkedList<Class<? extends Decoder>> classes,
			Object input, boolean debug) {

		// Retrieve a unique id for this task, and try to get a recycled task
		// from the pool.
		DecodeTask task;
		long id;
		synchronized (lock) {
			sequence++;
			id = sequence;

			if (pool.size() > 0) {
				task = pool.removeFirst();
			} else {
				task = null;
			}
		}

		// If there's no recycled task, create a new one.
		if (task == null) {
			task = new DecodeTask();
		} else {
			task.reset();
		}

		task.decoder = decoder;
		task.classes = classes;
		task.input = input;
		task.id = id;
		task.index = 0;
		task.debug = debug;
		
		updateLevel(0);
		return task;
	}

	/**
	 * Returns the first decoder instance created, or null. A decoder succeeds only when runDecode
	 * returns null without throwing; it then joins running. Any error, including a failed
	 * newInstance, moves to the next class, e.g. index 1 of three goes to 2, while on the last
	 * class task.finish reports to the owner.
	 */
	Object runLoop(DecodeTask taskIn, boolean syn) {
		DecodeTask task = taskIn;
		Object result = null;
		while (task != null) {
			Decoder decoder;
			Throwable error		= null;
			try {
				decoder = task.classes.get(task.index).newInstance();
			} catch (Throwable tr) {
				error = tr;
				decoder = null;
			}
			task.currentDecoder = decoder;
			
			String logMessage = null;
			String logTag = tag;
			if (task.debug) {
				logMessage = task + " start";
				task.flushLog();
				Log.d(logTag, logMessage, error);
			}

			Throwable cthrowable = null;
			Throwable throwable = error;
			if (decoder != null) {
				try {
					cthrowable = decoder.runDecode(this, task);
				} catch (Throwable tr) {
					throwable = tr;
				}
			}

			if (cthrowable != null || throwable != null) {
				logMessage = task.logFailure(cthrowable, throwable, logTag);
				if (logMessage != null) {
					task.flushLog();
					Log.d(logTag, logMessage, throwable);
				}

				boolean retry = (task.classes != null
					&& task.index + 1 < task.classes.size());
				if (retry) {
					task.index++;
					task.reset();
					updateLevel(0);
					if (synchronous) {
						final int MSG_RUNLOOP = 2;
						sendMessage(obtainMessage(MSG_RUNLOOP, task));	
					} else {
						queue.add(task);
					}
				} else if (task.decoder != null) {
					task.finish(null, cthrowable, throwable, logTag, logMessage);
				}
			} else {
				if (decoder != null) {
					running.add(task);
				}
			}

			task = null;
			// Without message dispatching, drain the queued tasks inline.
			if (syn && !synchronous) {
				while (task == null && queue.size() > 0) {
					task = queue.removeFirst();
					if (task != null) {
						// Reset tasks have no currentDecoder and run next; tasks from fail still
						// hold one and are finished here.
						if (task.currentDecoder == null) {
							updateLevel(2);
							break;
						} else {
							updateLevel(3);
							finishTask(task);
							task = null;
						}
					}
					// With the queue empty, an abort at the current version cancels the newest
					// running task.
					if (task == null && queue.size() <= 0) {
						abort(levelVersion);
					}
				}
			}
			if (result == null)
				result = decoder;
		}
		return result;
	}

	/**
	 * Skips null class entries to find the next one; a retry needs a non-null error, so a failure
	 * with a null error ends the task. The task always leaves running, and only tasks that end
	 * return to the pool.
	 */
	private void finishTask(DecodeTask task) {
		String logMessage = null;
		String logTag = tag;
		
		logMessage = task.logFailure(task.error, null, logTag);
		if (logMessage != null) {
			task.flushLog();
			Log.d(logTag, logMessage);
		}

		boolean retry;
		Class<? extends Decoder> newDecoderClass = null;
		if (task.error != null && task.classes != null) {
			while (newDecoderClass == null
					&& task.index + 1 < task.classes.size()) {

				task.index++;
				newDecoderClass = task.classes.get(task.index);
			}
		}
		retry = newDecoderClass != null;
		if (retry) {
			task.reset();
			updateLevel(0);

			if (synchronous) {
				final int MSG_RUNLOOP = 2;
				sendMessage(obtainMessage(MSG_RUNLOOP, task));
			} else {
				queue.add(task);
			}
		} else if (task.decoder != null) {
			task.finish(task.pending, task.error, null, logTag, logMessage);
		}
		DecodeTask t;
		for (int i = 0; i < running.size(); i++) {
			if ((t = running.get(i)) != null && t.id == task.id) {
				running.remove(i);
				i = running.size();
			}
		}
		if (!retry) {
			synchronized (lock) {
				pool.add(task);
			}
		}
	}
	
	/**
	 * Level 0 resets and returns null; other values only raise it. A rise bumps levelVersion and
	 * returns it: at level 2, version 7, updateLevel(3) returns 8, and a repeat returns null.
	 */
	private Long updateLevel(int level) {
		Long abort = null;
		if (level == 0 ) {
			if (this.level != level) {
				this.level = level;
				this.levelVersion++;
			}
		} else {
			int newLevel = Math.max(this.level, level);
			if (newLevel != this.level) {
				this.level = newLevel;
				this.levelVersion++;
				abort = this.levelVersion; 
			}
		}
		return abort;
	}
	
	/**
	 * Acts only if no level change happened since the token was issued. Cancels the last running
	 * task, skipping nulls, raises the level to 3 and hands the shared exception to the owning
	 * decoder.
	 */
	private Long abort(Long msg) {
		Long abort = null;
		if (msg >= levelVersion && running != null) {
			DecodeTask task = null;
			while (task == null && running.size() > 0) {
				task = running.removeLast();
			}
			if (task != null) {
				if (task.decoder != null) {
					Log.w(tag, task + " abort");
				}
				abort = updateLevel(3);
				task.reportError(exception);
			}
		}
		return abort;
	}
}
