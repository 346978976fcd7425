/*
 * Runs a two-way Messenger channel to another package, opened by broadcast intents. StartRequest
 * and SendRequest lazily start a worker HandlerThread whose Messenger, a sender id and the last
 * receiver and message ids travel as intent extras, while MessengerHandler processes replies on
 * that thread. AckRequest answers the remote Messenger with a copy of the pending intent, and
 * onReset stops the link, quits the worker and broadcasts the pending intent one final time. The
 * atomic state is created in onResult, which therefore has to run before any request or message is
 * handled.
 */
package com.htc.apputil2.cmd;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ReflectionUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for interaction between {@link Messenger}.
 */
public class MessengerLink extends ServiceBase {

    public MessengerLink() {}

    @Override
    public String describe() {
        return "ServMesngr";
    }

    /**
     * Handles a message from the remote side.
     *
     * This will be called in a worker thread.
     *
     * @param cmdCode sequence number of the message
     * @param obj payload of the message
     */
    public boolean dispatch(int cmdCode, Object obj) {
        // The default ignores every payload and reports it unhandled; MessengerHandler logs any
        // throwable thrown here.
        return false;
    }

    /**
     * Called once when the worker handler starts.
     */
    public void onInit(RequestInfo info) {}

    /**
     * Set by onReset; both request handling and the worker handler stop once it is true.
     */
    AtomicBoolean stopped;
    /**
     * Id of the remote side, 0 while unknown; sent as the "receiver" extra.
     */
    AtomicInteger receiverId;
    /**
     * Elapsed time of the last outgoing intent, 0 while idle; drives canFinish.
     */
    AtomicLong lastActiveTime;
    /**
     * Latest message id received by the handler, 0 before any.
     */
    AtomicInteger lastSeqNo;
    /**
     * Intent rebuilt without a Messenger, used as template for acknowledgements and broadcast once
     * more on reset.
     */
    private AtomicReference pendingIntent;
    AtomicReference remoteMessenger;
    /**
     * Id from the previous AckRequest; each acknowledgement reports the id before the current one.
     */
    private Integer pendingSeqNo;
    @Override
    public void onResult(Object result, Object userData) {
        // Every atomic field is created here, so methods that use them depend on this running
        // first.
        super.onResult(result, userData);
        this.stopped = new AtomicBoolean();
        this.receiverId = new AtomicInteger();
        this.remoteMessenger = new AtomicReference();
        this.lastActiveTime = new AtomicLong();
        this.lastSeqNo = new AtomicInteger();
        this.pendingIntent = new AtomicReference();
    }

    /**
     * First dot-separated part of the first request's name, e.g. "chat.send" gives "chat", used in
     * log tags.
     */
    volatile String tagPrefix;
    /**
     * Derived once in newTask; messages whose sender differs are refused by the handler.
     */
    volatile Integer senderId;
    private volatile Messenger messenger;
    private volatile long      startTime2;
    private          Handler   workerHandler;
    private volatile HandlerThread workerThread;
    @Override
    public Class[] getOptionalClasses(boolean allTypes) {
        // Only the three request types are listed, and only when allTypes is false.
        return allTypes ? null : handlerClasses;
    }

    private static Class[] handlerClasses = {
            StartRequest.class,
            SendRequest.class,
            AckRequest.class
    };

    @Override
    public boolean handleRequest(ApiCall req, RequestInfo info) {
        // Requests are accepted only until onReset stops the link.
        boolean doIt = !stopped.get();
        return doIt;
    }

    private Intent buildIntent(String pkgName, String clsName, String actName, Messenger ms) {
        Intent intent = null;
        // Returns null when package or action is empty; a class name makes the intent explicit,
        // otherwise it is only limited to the package.
        if(!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(actName)) {
            intent = new Intent(actName);
            if(!TextUtils.isEmpty(clsName)) {
                intent.setClassName(pkgName, clsName);
            } else {
                intent.setPackage(pkgName);
            }
            intent.putExtra("path", "Messenger");
            if(this.senderId != null) {
                intent.putExtra("sender", this.senderId.intValue());
            }
            if(ms != null) {
                intent.putExtra("Messenger", ms);
            }
        }
        return intent;
    }

    /**
     * Adds "receiver" when the receiver id is non-zero and "seqNo" when a message id was received;
     * e.g. receiver 5 and no messages yet add only the receiver and return null.
     */
    private Integer attachExtras(Intent intent) {
        Integer seqNo;
        {
            int i = lastSeqNo.get();
            if(i == 0) {
                seqNo = null;
            } else {
                seqNo = Integer.valueOf(i);
            }
        }
        {
            int i = receiverId.get();
            if(i != 0) {
                intent.putExtra("receiver", i);
            }
        }
        if(seqNo != null) {
            intent.putExtra("seqNo", seqNo.intValue());
        }
        return seqNo;
    }


    @Override
    public boolean postProcess(ApiCall req, RequestInfo info) {
        // ts is the reference for elapsedMs of any broadcast below.
        long ts = getElapsed();
        if(tagPrefix == null) {
            tagPrefix = req.getName();
            if(tagPrefix != null) {
                tagPrefix = tagPrefix.split("[.]")[0];
            }
        }
        boolean isNewStart = false;
        Intent intent = null;
        if(req instanceof StartRequest) {
            // Only the first start creates the worker and sends an intent; later starts just log "
            // check".
            isNewStart =  newTask();
            if(isNewStart) {
                info.logBuffer.append(" restart");
                StartRequest r = (StartRequest) req;
                intent = buildIntent(r.packageName, null, r.action, messenger);
                if(intent == null) {
                    info.logBuffer.append(" dropped");
                } else {
                    this.lastActiveTime.set(getElapsed());
                    attachExtras(intent);
                }
            } else {
                info.logBuffer.append(" check");
            }
        } else if(req instanceof SendRequest) {
            // A send also starts the worker if needed, and needs both action and package to go
            // out; otherwise the link is marked idle.
            isNewStart = newTask();
            SendRequest r = (SendRequest) req;
            if(!TextUtils.isEmpty(r.action) && !TextUtils.isEmpty(r.targetPackage)){
                this.lastActiveTime.set(getElapsed());
                this.receiverId.set(r.receiverId);
                info.logBuffer.append(" new req from x");
                info.logBuffer.append(Integer.toHexString(r.receiverId));
                intent = buildIntent(r.targetPackage, r.targetClass2, r.action, messenger);
                attachExtras(intent);
                // The stored copy lacks the Messenger extra and is what later acknowledgements and
                // flushPending reuse.
                storePendingIntent(r);
            } else {
                this.lastActiveTime.set(0);
                info.logBuffer.append(" nothing from x");
                info.logBuffer.append(Integer.toHexString(r.receiverId));
            }
        } else if(req instanceof AckRequest) {
            Integer msgId = this.pendingSeqNo;
            AckRequest ack = (AckRequest) req;
            // Swaps in the new id and acknowledges the previous one, so nothing is sent on the
            // first ack or before sender and receiver ids exist.
            this.pendingSeqNo = ack.seqNo;
            if(msgId != null && this.senderId != null && this.receiverId.get() != 0) {
                Intent iAck = new Intent((Intent)this.pendingIntent.get());
                int i = this.receiverId.get();
                if(i != 0) {
                    iAck.putExtra("receiver", i);
                }
                iAck.putExtra("seqNo", msgId.intValue());
                Message message = Message.obtain();
                // what carries the local sender id, arg1 the receiver id and arg2 the message id,
                // with the intent copy as payload.
                message.what = this.senderId.intValue();
                message.arg1 = this.receiverId.get();
                message.arg2 = msgId.intValue();
                message.obj = iAck;
                Messenger target = (Messenger) this.remoteMessenger.get();
                if(target != null) {
                    ts = getElapsed();
                    try {
                        target.send(message);
                        ts = getElapsed() - ts;
                    } catch (Throwable t) {
                        info.error = t;
                    }
                    if(info.error == null){
                        info.logBuffer.append("message ");
                        info.logBuffer.append(msgId);
                        info.logBuffer.append(" release");
                        info.elapsedMs = ts;
                    }
                } else {
                    // No handshake Messenger yet, so the acknowledgement cannot be sent.
                    info.error = new UnsupportedOperationException();
                }
            }
        }
        if(isNewStart) {
            info.logBuffer.append(" init");
        }
        // Construction and broadcast failures both end up in info.error; elapsedMs counts from the
        // start of this call.
        if(intent != null) {
            IntentForwarder forwarder = null;
            try {
                forwarder = new IntentForwarder(0, intent, 2);
            } catch (Throwable e) {
                info.error = e;
            }
            if(forwarder != null) {
                info.error = forwarder.sendBroadcast(getContext(), null, false);
            }
            info.elapsedMs = getElapsed() - ts;
        }
        return false;
    }

    @Override
    public boolean canFinish() {
        // A stopped link never finishes; otherwise it can when idle or when the last intent is
        // over 60 seconds old, e.g. sent at 10000 ms and now 75000 ms gives 65000 > 60000.
        if(stopped.get()) {
            return false;
        }
        long last = lastActiveTime.get();
        return last == 0 || (getElapsed() - last > 60000L);
    }

    @Override
    public void onReset() {
        // Stopping first makes the handler drop any messages still queued while the worker quits.
        stopped.set(true);
        initMonitors();
        // Flushed with no cause, so a successful final send logs without a throwable.
        flushPending(null);
        super.onReset();
    }


    //----Working Task Control----//

    private Handler createHandler(Looper looper) {
        Handler handler = new MessengerHandler(this, looper);
        // This empty message is the handler's first, so it runs onInit on the worker thread.
        handler.sendEmptyMessage(0);
        return handler;
    }

    private boolean newTask() {
        boolean created = false;
        // Only the first call builds the worker; later calls return false.
        if(workerThread == null) {
            workerThread = new HandlerThread("Messenger");
            try {
                workerThread.start();
            } catch (Throwable t) {
            }
            // HandlerThread.getLooper waits until the started thread has created its looper.
            workerHandler = createHandler(workerThread.getLooper());
            messenger = new Messenger(workerHandler);
            startTime2 = getElapsed();
            // The sender id mixes the low 32 bits of the start time with the context's identity
            // hash by XOR.
            senderId = Integer.valueOf((int) startTime2 ^ System.identityHashCode(getContext()));
            created = true;
        }
        return created;
    }

    /**
     * Returns null when either quit works; when both fail the quitSafely failure wins, and when
     * only quit was tried its failure is returned.
     */
    private Throwable initMonitors() {
        Throwable error = null;
        if(workerThread != null) {
            boolean noExitsAbleMethod = true;
            Throwable safeFail;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely is looked up by reflection and tried first on API 18 and up; plain
                // quit is the fallback.
                Object tryExit = new ReflectionUtil(null, null).getExecutable("android.os.HandlerThread", "quitSafely", new Class[0]);
                try {
                    ReflectionUtil.invokeExecutable(tryExit, workerThread);
                    noExitsAbleMethod = false;
                    safeFail = null;
                } catch (Throwable t) {
                    safeFail = t;
                    if(isDebug()) {
                        Log.w(describe(), "fail to safe terminate Messenger");
                    }
                }
            } else {
                safeFail = null;
            }
            if(noExitsAbleMethod) {
                try {
                    workerThread.quit();
                    return error;
                } catch (Throwable t) {
                    error = t;
                    if(isDebug()) {
                        Log.w(describe(), "fail to terminate Messenger", error);
                    }
                    if(safeFail == null) {
                        return error;
                    }
                }
            }
            // report the failure of the safe quit when it was tried
            error = safeFail;
        }
        return error;
    }

    //----Pending supply----//
    private void storePendingIntent(SendRequest r) {
        // Built without a Messenger; carries the sender id when one exists.
        this.pendingIntent.set(buildIntent(r.targetPackage, r.targetClass2, r.action, null));
    }


    private void flushPending(Throwable cause) {
        // getAndSet clears the slot, so a pending intent is broadcast at most once.
        Intent intent = (Intent) this.pendingIntent.getAndSet(null);
        if(intent != null) {
            Integer seq = attachExtras(intent);
            IntentForwarder forwarder = null;
            Throwable error = null;
            try {
                forwarder = new IntentForwarder(0, intent, 2);
            } catch (Throwable e) {
                error = e;
            }
            if(forwarder != null) {
                error = forwarder.sendBroadcast(getContext(), null, false);
            }
            // Logging needs a message id and, outside debug mode, a failure; the label looks like
            // "[msg] 1a.2b end at 7" with receiver and sender in hex.
            if(seq != null && (error != null || isDebug() || isDebug())) {
                StringBuilder label = new StringBuilder();
                label.append('[');
                label.append("msg");
                label.append("] ");
                {
                    int i = this.receiverId.get();
                    if(i != 0) {
                        label.append(Integer.toHexString(i));
                    }
                }
                label.append('.');
                if(this.senderId != null) {
                    label.append(Integer.toHexString(this.senderId.intValue()));
                }
                label.append(" end at ").append(seq);
                if(error == null) {
                    Log.d(describe(), label.toString(), cause);
                } else {
                    Log.w(describe(), label.toString(), error);
                }
            }
        }
    }
}
