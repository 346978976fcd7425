/*
 * Processes messages on the link's worker thread. The first message, queued when the handler is
 * created, only runs the link's onInit; later ones are dropped once the link is stopped, and
 * otherwise carry a target id in what, the sender id in arg1 and a message id in arg2. A message
 * from the current sender updates the link's receiverId, hands its payload to dispatch or stores a
 * Messenger payload as the remote reply target, records the message id and sends an AckRequest
 * every 15 messages. Messages with no payload also wake the owner.
 */
package com.htc.apputil2.cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.htc.apputil2.ComponentHostService;

class MessengerHandler extends Handler {
    final MessengerLink owner;
    private boolean initialized;
    /**
     * Last owner activity time already reported, so " active tunnel" is logged once per new value.
     */
    private long lastActiveTime;
    /**
     * Messages counted since the last acknowledgement.
     */
    private int messageCount;

    MessengerHandler(MessengerLink owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    /**
     * Errors from onInit are kept in info unless onInit already stored its own, in which case the
     * throwable is logged separately; initialized is set either way, so init never repeats.
     */
    private void handleInit() {
        RequestInfo info = new RequestInfo(true);
        try{
            owner.onInit(info);
        } catch (Throwable t) {
            if(info.error==null) {
                info.error = t;
            } else {
                Log.e(owner.describe(), info.logBuffer.toString(), t);
            }
        }
        info.writeLog(owner.describe(), "Init");
        initialized = true;
    }
    @Override
    public void handleMessage(Message msg) {
        // Whatever arrives first is consumed by init and never dispatched.
        if(!initialized) {
            handleInit();
        } else {
            // A stopped link drops messages without logging or waking the owner.
            if(this.owner.stopped.get()) {
                return;
            }
            int targetId = msg.what;
            int from = msg.arg1;
            int messageId = msg.arg2;

            StringBuilder tag = new StringBuilder();
            if(this.owner.tagPrefix != null) {
                tag.append(this.owner.tagPrefix).append('.');
            }
            tag.append("msg").append(messageId).append('.');
            StringBuilder label = new StringBuilder();
            // E.g. prefix "chat" and message id 7 give the label "[chat.msg7.]".
            label.append('[').append(tag.toString()).append(']');

            boolean verbose = true;
            Throwable error = null;

            // No sender id exists until the link has started its worker.
            if(this.owner.senderId == null) {
                label.append(" service not ready");
            } else if(this.owner.senderId.intValue() != from) {
                label.append(" retired service");
                if(ComponentHostService.isTraceEnabled()) {
                    label.append(' ').append(Integer.toHexString(from)).append(" -> ").append(Integer.toHexString(this.owner.senderId.intValue()));
                }
                if(!this.owner.isDebug() && !ComponentHostService.isTraceEnabled()) {
                    verbose = false;
                }
            } else {
                //update receiver id
                int lastSender = this.owner.receiverId.get();
                // A stored receiver of 0 means none yet, reported as " new sender", otherwise "
                // update sender"; a repeated id stays silent.
                if(lastSender != targetId) {
                    owner.receiverId.set(targetId);
                    label.append((lastSender==0)? " new": " update").append(" sender");
                    if(ComponentHostService.isTraceEnabled()) {
                        label.append(' ');
                        if(lastSender != 0) {
                            label.append(Integer.toHexString(lastSender)).append(" -> ");
                        }
                        label.append(Integer.toHexString(targetId));
                    }
                    verbose = ComponentHostService.isTraceEnabled();
                } else {
                    verbose = false;
                }
                //update timeout check
                {
                    // The owner stamps lastActiveTime when it sends an intent and this handler
                    // clears it below, so a non-zero value not seen before marks the first reply
                    // on that tunnel.
                    long mTime = owner.lastActiveTime.get();
                    if(mTime != 0 && mTime != this.lastActiveTime) {
                        this.lastActiveTime = mTime;
                        label.append(" active tunnel ").append(Integer.toHexString(targetId)).append('.').append(Integer.toHexString(from));
                        verbose = ComponentHostService.isTraceEnabled();
                    }
                }
                // Non-Messenger payloads, null included, go to dispatch; a Messenger is the remote
                // handshake used as reply target for acknowledgements.
                if(msg.obj == null || !(msg.obj instanceof Messenger)) {
                    try{
                        this.owner.dispatch(messageId, msg.obj);
                    } catch (Throwable t) {
                        error = t;
                    }
                } else {
                    //remote messenger handshake
                    this.owner.remoteMessenger.set(msg.obj);
                }
                //ack
                this.owner.lastSeqNo.set(messageId);
                this.messageCount ++;
                // Every 15th accepted message queues an acknowledgement for the latest id, e.g.
                // the 15th message with id 42 gives seqNo 42.
                if(this.messageCount >= 15) {
                    this.messageCount = 0;
                    AckRequest ack = new AckRequest(owner.describe());
                    ack.seqNo = messageId;
                    owner.sendRequest(ack, null);
                }

                //done
                this.owner.lastActiveTime.set(0);
            }
            // Runs for refused messages too, not only accepted ones.
            if(msg.obj == null) {
                this.owner.notifyOwner();
            }
            if(verbose || error != null) {
                Log.d(owner.describe(), label.toString(), error);
            }
        }
    }


}
