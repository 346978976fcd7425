/*
 * Worker thread for ThreadPool that runs tasks passed to it through a stamped slot, where the
 * reference is the task and the stamp is its priority. ThreadPool fills the slot and releases a
 * permit. shouldRetry then runs the task, empties the slot and reports back to the pool. While the
 * state code is 3, it also pulls further tasks through takeTask.
 */
package com.htc.apputil2;

import android.util.Log;

import java.util.concurrent.atomic.AtomicStampedReference;

class PoolWorker extends BackoffThread {
    ThreadPool pool;
    private int runCount;
    /**
     * Empty means the pair (null, 0). ThreadPool's compareAndSet hand-off expects exactly that
     * pair, and it treats any non-null reference as a busy worker.
     */
    AtomicStampedReference currentTask;
    private int workerId;

    PoolWorker(ThreadPool pool, Integer maxJobCount, int id, String groupName) {
        super(maxJobCount, null, null, groupName.concat(Integer.toString(id)));
        this.pool = pool;
        this.workerId = id;
        this.currentTask = new AtomicStampedReference(null, 0);
    }

    @Override
    public boolean shouldRetry() {
        boolean executed = false;
        Runnable task = (Runnable) this.currentTask.getReference();
        while (task != null) {
            executed = true;
            int taskStamp = this.currentTask.getStamp();
            this.runCount++;
            try {
                task.run();
            } catch (Throwable err) {
                Log.w(getThreadName(), "exception when run " + task, err);
            }
            // Resetting the stamp to 0 as well as the reference matters: otherwise the pool's next
            // compareAndSet(null, task, 0, priority) would fail for this worker.
            this.currentTask.set(null, 0);
            try {
                Runnable completedTask = task;
                this.pool.notifyCompleted(this.workerId, taskStamp, completedTask);
            } catch (Throwable ignored) {
            }
            if (getStateCode() != 3) {
                task = null;
            } else {
                AtomicStampedReference next = null;
                try {
                    next = this.pool.takeTask(this.workerId);
                } catch (Throwable ignored) {
                }
                if (next != null) {
                    task = (Runnable) next.getReference();
                    taskStamp = next.getStamp();
                    this.currentTask.set(task, taskStamp);
                } else {
                    task = null;
                }
            }
        }
        return executed;
    }

    @Override
    public void onAttemptBegin() {
        try {
            this.pool.recordProgress(this.workerId, this.runCount);
        } catch (Throwable ignored) {
        }
        this.runCount = 0;
    }
}
