/*
 * Manages a growable array of PoolWorker threads bounded by a target size set through resize,
 * handing each submitted Runnable to an idle worker or to a newly created one. A worker counts as
 * busy when its task slot is non-empty or its state code is 3 or 4, and a worker in state 5 has
 * its slot freed for reuse. When an owner thread is set, only that thread may resize, submit or
 * call needsWorker, though a worker of this pool may queue onto its own empty slot. Errors are
 * returned as Throwable values rather than thrown.
 */
package com.htc.apputil2;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicStampedReference;

public class ThreadPool {
    /**
     * Passed to each new PoolWorker as its maxJobCount.
     */
    private Integer capacity;
    private String name;
    private Thread owner;
    private AtomicInteger targetSize;
    /**
     * Incremented for each created worker and used as its id and name suffix; for example, pool
     * name io with counter 3 gives thread name io3.
     */
    private int threadCounter;
    private PoolWorker[] workers;

    public ThreadPool(Thread owningThread, Integer size, String groupName) {
        initialize(owningThread, size, groupName);
    }

    public String getName() {
        return this.name;
    }

    /**
     * PoolWorker calls these after each task and at each attempt start. Here notifyCompleted and
     * recordProgress do nothing and takeTask returns null, so a worker's shouldRetry loop ends
     * after one task.
     */
    public void notifyCompleted(int workerId, int taskStamp, Runnable completedTask) {
    }

    public AtomicStampedReference takeTask(int workerId) {
        return null;
    }

    public void recordProgress(int workerId, int runCount) {
    }

    public static final boolean isLoggingEnabled() {
        return false;
    }

    private void initialize(Thread owningThread, Integer size, String groupName) {
        this.name = groupName;
        this.owner = owningThread;
        this.capacity = size;
        this.targetSize = new AtomicInteger();
    }

    public Throwable resize(Integer targetThreadCount) {
        return applyTargetSize(targetThreadCount);
    }

    /**
     * A null, zero or negative count sets the target to 0 and counts as shrinking, while a larger
     * count only raises the target and submit creates the workers later. When shrinking, workers
     * in state 4 or 5 are skipped, the first targetSizeValue others are kept and the rest are
     * asked to stop. Example: lowering the target from 3 to 1 with three workers in state 3 keeps
     * the first and calls requestRunState(false) on the other two.
     */
    private Throwable applyTargetSize(Integer targetThreadCount) {
        Throwable error;
        if (this.owner == null || this.owner == Thread.currentThread()) {
            boolean shrinking;
            int targetSizeValue = 0;
            if (targetThreadCount == null || targetThreadCount.intValue() <= 0) {
                shrinking = true;
            } else {
                targetSizeValue = targetThreadCount.intValue();
                shrinking = targetSizeValue < this.targetSize.get();
            }
            this.targetSize.set(targetSizeValue);
            if (shrinking && this.workers != null) {
                int activeCount = 0;
                for (int i = 0; i < this.workers.length; i++) {
                    PoolWorker worker = this.workers[i];
                    if (worker != null) {
                        switch (worker.getStateCode()) {
                            case 4:
                            case 5:
                                break;
                            default:
                                if (activeCount >= targetSizeValue) {
                                    worker.requestRunState(false);
                                    break;
                                } else {
                                    activeCount++;
                                    break;
                                }
                        }
                    }
                    // With a target of 0, every slot is emptied and its worker detached from the
                    // pool, whatever the worker's state.
                    if (targetSizeValue == 0) {
                        if (worker != null) {
                            worker.pool = null;
                        }
                        this.workers[i] = null;
                    }
                }
            }
            error = null;
        } else {
            error = new IllegalStateException("not accept from non-owner thread");
        }
        return error;
    }

    public boolean needsWorker() {
        return evaluateNeedsWorker();
    }

    /**
     * Returns false for a non-owner caller. Otherwise it returns true as soon as a worker with an
     * empty slot is in a state other than 3, 4 or 5. Failing that, it returns true only when the
     * target exceeds the busy count; for example, target 2 with one busy worker gives true.
     */
    private boolean evaluateNeedsWorker() {
        if (this.owner != null && this.owner != Thread.currentThread()) {
            if (isLoggingEnabled()) {
                Log.w(getName(), "invalid access from thread", new Throwable("call stack"));
            }
            return false;
        }
        int runningCount = 0;
        boolean needWorker = false;
        for (int i = 0; !needWorker && this.workers != null && i < this.workers.length; i++) {
            PoolWorker worker = this.workers[i];
            if (worker != null) {
                if (worker.currentTask.getReference() != null) {
                    runningCount++;
                } else {
                    switch (worker.getStateCode()) {
                        case 3:
                        case 4:
                            runningCount++;
                            break;
                        case 5:
                            worker.pool = null;
                            this.workers[i] = null;
                            break;
                        default:
                            needWorker = true;
                            break;
                    }
                }
            }
        }
        if (!needWorker) {
            needWorker = this.targetSize.get() > runningCount;
        }
        return needWorker;
    }

    public Throwable submit(int priority, Runnable task) {
        return enqueueRunnable(priority, task);
    }

    /**
     * On the owner path, scans every slot, remembering the first null or freed slot and counting
     * busy workers. It hands the task to the first idle worker through compareAndSet, using the
     * priority as the stamp, then releases that worker's permit.
     */
    private Throwable enqueueRunnable(int priority, Runnable task) {
        Throwable error = null;
        if (task == null) {
            error = new IllegalArgumentException("Runnable required");
        } else if (task instanceof Runnable) {
            Thread currentThread = Thread.currentThread();
            if (this.owner == null || this.owner == currentThread) {
                int count;
                int slotIndex = -1;
                int runningCount = 0;
                for (count = 0; this.workers != null && count < this.workers.length; count++) {
                    PoolWorker worker = this.workers[count];
                    if (worker == null) {
                        if (slotIndex < 0) {
                            slotIndex = count;
                        }
                    } else if (worker.currentTask.getReference() != null) {
                        runningCount++;
                    } else {
                        switch (worker.getStateCode()) {
                            case 3:
                                runningCount++;
                                break;
                            case 4:
                                runningCount++;
                                break;
                            case 5:
                                worker.pool = null;
                                this.workers[count] = null;
                                if (slotIndex < 0) {
                                    slotIndex = count;
                                    break;
                                } else {
                                    break;
                                }
                            default:
                                // This fails if another thread filled the slot first; the worker
                                // is then counted as busy and the scan continues.
                                if (worker.currentTask.compareAndSet(null, task, 0, priority)) {
                                    worker.releasePermit();
                                    // ends the scan and marks the task as handed over
                                    count = this.workers.length + 1;
                                }
                                runningCount++;
                                break;
                        }
                    }
                }
                // count equals the array length only when the scan reached the end without a
                // hand-off, because a hand-off pushes count past it. A new worker is made only
                // while busy workers are fewer than the target; otherwise the error reports the
                // array length, as in "2*threads are busy".
                if (this.workers == null || count == this.workers.length) {
                    if (runningCount < this.targetSize.get()) {
                        this.threadCounter++;
                        PoolWorker newWorker = new PoolWorker(this, this.capacity, this.threadCounter, this.name);
                        if (slotIndex < 0) {
                            // With no free slot, the array grows by one and the existing entries
                            // are copied, so the new worker lands at the old length. With no array
                            // yet, count is 0 and a one-slot array is made.
                            PoolWorker[] expandedWorkers = new PoolWorker[(count + 1)];
                            if (count > 0) {
                                System.arraycopy(this.workers, 0, expandedWorkers, 0, count);
                            }
                            this.workers = expandedWorkers;
                        } else {
                            count = slotIndex;
                        }
                        this.workers[count] = newWorker;
                        // The run state and the task slot are set before the permit is released.
                        newWorker.requestRunState(true);
                        newWorker.currentTask.set(task, priority);
                        newWorker.releasePermit();
                    } else {
                        error = new IllegalStateException(count + "*threads are busy");
                    }
                }
            } else if (!(currentThread instanceof PoolWorker) || ((PoolWorker) currentThread).pool != this) {
                error = new IllegalStateException("not accept from non-owner thread");
            } else if (!((PoolWorker) currentThread).currentTask.compareAndSet(null, task, 0, priority)) {
                error = new IllegalStateException("thread queue busy");
            }
        } else {
            error = new IllegalArgumentException("Runnable type mismatch");
        }
        return error;
    }
}
