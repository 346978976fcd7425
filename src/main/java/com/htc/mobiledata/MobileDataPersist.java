/*
 * Runs as a bindable service that keeps an in-memory list of BindRecord entries. onBind and
 * onRebind append a record for the calling uid/pid, onUnbind closes the newest record if it came
 * from the same caller, and onDestroy writes the newest records and the lifetime into one log
 * line. onCreate must run first, because it sets the start time and creates the list that the
 * other callbacks lock and change. Start requests are only logged and are not restarted by the
 * system. Each bind returns the binder of a Messenger built on a Handler that adds no message
 * handling of its own.
 */
package com.htc.mobiledata;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.htc.apputil.DebugConfig;

import java.util.LinkedList;

/**
 * Bindable service that records bind, rebind and unbind calls and logs them.
 */
public class MobileDataPersist extends Service {

    /**
     * Elapsed-realtime millis at onCreate; its hex form tags each log line of this instance, and
     * it is the base for the lifetime shown in logs.
     */
    private long     startTime;
    /**
     * Raw list of BindRecord objects in arrival order; every access synchronizes on the list
     * itself.
     */
    private LinkedList  records;

    public String  getTag() {
        return "MdPersist";
    }

    public boolean  isDebugEnabled() {
        return DebugConfig.debugEnabled;
    }

    /**
     * Returns false, so only isDebugEnabled() turns on the logging below, and onDestroy then lists
     * at most three records.
     */
    public static final boolean  isVerboseLogging() {
        return false;
    }

    @Override
    public void  onCreate() {
        startTime = SystemClock.elapsedRealtime();
        super.onCreate();
        records = new LinkedList();
    }

    @Override
    public int  onStartCommand(Intent intent, int flags, int startId) {
        if (isDebugEnabled() || isVerboseLogging()) {
            int  pid = Binder.getCallingPid();
            int  uid = Binder.getCallingUid();

            Log.d(getTag(), '[' + Long.toHexString(startTime) + "]"
                + ' ' + (SystemClock.elapsedRealtime() - startTime) + " ms"
                + ", drop intent 0x" + Integer.toHexString(startId)
                + ": " + intent
                + ", from " + uid + '/' + pid);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver this start again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Appends one record with the uid and pid reported by Binder; a first bind leaves bound null
     * (printed '+'), a rebind sets TRUE. It returns true in every case.
     */
    private boolean  recordBind(Intent intent, long nowTime, boolean rebinding) {
        final int  uid = Binder.getCallingUid();
        BindRecord  record = new BindRecord();

        record.pid = Binder.getCallingPid();
        record.uid = uid;
        if (rebinding)
            record.bound = Boolean.TRUE;
        record.bindTime = nowTime;
        synchronized (records) {
            records.add(record);
        }

        if (isVerboseLogging()) {
            StringBuilder  sb = new StringBuilder();

            sb.append('[').append(Long.toHexString(startTime)).append("] ");
            if (rebinding)
                sb.append("re");
            sb.append("bind ");

            sb.append("from thread ").append(Thread.currentThread().getId());

            Log.d(getTag(), sb.toString());
        }
        return true;
    }

    @Override
    public IBinder  onBind(Intent intent) {
        recordBind(intent, SystemClock.elapsedRealtime(), false);

        // A new Messenger is made on each bind; the no-argument Handler takes the looper of the
        // thread running onBind.
        Messenger  messenger = new Messenger(new Handler());
        return messenger.getBinder();
    }

    /**
     * Closes the newest record when it matches this uid/pid and is not already unbound; otherwise
     * it stores the unbind as a separate entry with no bind time.
     */
    private void  recordUnbind(Intent intent, long nowTime) {
        final int  uid = Binder.getCallingUid();
        final int  pid = Binder.getCallingPid();

        long  duration;
        {
            synchronized (records) {
                BindRecord  r = (BindRecord)records.peekLast();
                if (r == null) {
                    duration = 0;
                } else {
                    // Only the last record is checked, so an unbind whose bind sits deeper in the
                    // list is stored on its own. Example: a bind at 5000 and an unbind at 7500 by
                    // the same caller set bound FALSE and give a duration of 2500.
                    if (r.pid != pid || r.uid != uid || (r.bound != null && !r.bound)) {
                        r = null;
                        duration = 0;
                    } else {
                        r.bound = Boolean.FALSE;
                        r.unbindTime = nowTime;
                        duration = (r.bindTime == 0) ? 0 : (r.unbindTime - r.bindTime);
                    }
                }

                // no matching open record from this caller: keep a record of the unbind alone
                if (r == null) {
                    r = new BindRecord();
                    r.pid = pid;
                    r.uid = uid;
                    r.bound = Boolean.FALSE;
                    r.unbindTime = nowTime;
                    records.add(r);
                }
            }
        }

        if (isVerboseLogging()) {
            StringBuilder  sb = new StringBuilder();

            sb.append('[').append(Long.toHexString(startTime)).append("] ");
            sb.append("unbind ");

            sb.append("from thread ").append(Thread.currentThread().getId());
            if (duration != 0)
                sb.append(" duration ").append(duration).append(" ms");

            Log.d(getTag(), sb.toString());
        }
    }

    @Override
    public boolean  onUnbind(Intent intent) {
        recordUnbind(intent, SystemClock.elapsedRealtime());

        return true; // true: onRebind() is called for later binds
    }

    @Override
    public void  onRebind(Intent intent) {
        recordBind(intent, SystemClock.elapsedRealtime(), true);
    }

    @Override
    public void  onTrimMemory(int level) {
        if (isVerboseLogging()) {
            Log.d(getTag(), "[" + Long.toHexString(startTime) + "] low memory " + level);
        }
    }

    @Override
    public void  onDestroy() {
        super.onDestroy();
        if (isDebugEnabled() || isVerboseLogging()) {
            StringBuilder  sb = new StringBuilder();
            sb.append('[').append(Long.toHexString(startTime)).append("] ");
            sb.append("end");
            synchronized (records) {
                int  count = records.size();
                // Walks from the newest record backwards; with 5 records and verbose logging off,
                // index starts at 3 and records 4, 3 and 2 are appended.
                int  index = isVerboseLogging() ? count : Math.min(3, count);
                while (index > 0) {
                    BindRecord  r = (BindRecord)records.get(--count);
                    if (r != null) {
                        sb.append(' ').append(r);
                    }
                    --index;
                }
            }
            sb.append(", takes ").append(SystemClock.elapsedRealtime() - startTime).append("ms");
            Log.d(getTag(), sb.toString());
        }
    }
}
