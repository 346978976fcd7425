/*
 * Shares one piece of versioned state between a master node and client nodes registered from other
 * services. A node initialized with a null master flag keeps a list of client services and, on
 * each notifyClients call, bumps its version and publishes a fresh copy made by reflection to
 * every listed service except its own. attachClient points a client node's current reference at
 * that shared copy and adds the client's service to the list. Client nodes register with their
 * service on init and follow masterRef to the master's latest copy in resolveMaster. init must run
 * first, since it creates the fields every other method reads.
 */
package com.htc.apputil2.cmd;

import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ApiCallRetained;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Connect node.
 */
public class ConnectionNode extends ApiCall {

    /**
     * Service this node was initialized with; copies made by createCopy keep it null, which
     * attachClient uses to tell copies apart from real clients.
     */
    private volatile ServiceBase master;
    /**
     * Returned by any repeated init call, recording which side the first call chose.
     */
    private Throwable initError;
    /**
     * Created only for client nodes and copies; the master node leaves it null.
     */
    private AtomicBoolean isMaster;
    private AtomicBoolean valid;
    /**
     * version counts notifyClients calls on the master, with 0 meaning never notified; lastVersion
     * holds the timestamp of the call behind the latest version.
     */
    private AtomicLong version, lastVersion;
    /**
     * Node whose version and validity this one reports; itself until attachClient or resolveMaster
     * points it at the master's copy.
     */
    private AtomicReference current;

    public ConnectionNode(String prerfix) {
        super(prerfix.concat("."));
    }

    /**
     * notify attached
     * @param legacyNode the node this copy was made from.
     */
    public void onAttached(ConnectionNode legacyNode) {}

    /**
     * Whether the current node is valid.
     * @return null before the first version.
     */
    public final Boolean isValid() {
        // Reads through current, so an attached client reports the shared copy's state rather than
        // its own.
        return ((ConnectionNode) current.get()).version.get() > 0 ? Boolean.valueOf(((ConnectionNode) current.get()).valid.get()) : null;
    }

    @Override
    public String toString() {
        StringBuilder label = new StringBuilder();
        if(master != null) {
            label.append(master.describe());
        } else {
            label.append(getClass().getSimpleName());
        }
        // Only the low 12 bits of the hash are shown, e.g. hash 0x1234ABCD gives "@bcd".
        label.append('@').append(Integer.toHexString(hashCode() & 0x00000FFF));
        if(((ConnectionNode) current.get()).version.get()>0) {
            label.append('v');
            label.append(((ConnectionNode) current.get()).version.get());
        }
        if(!((ConnectionNode) current.get()).valid.get()) {
            label.append("(invalid)");
        }
        return label.toString();
    }

    public static final boolean isDebug() {
        return false;
    }

    /**
     * Tries the public one-String constructor first, then a non-public declared one; every failure
     * is swallowed, so the result is null when neither works.
     */
    protected static ConnectionNode newInstance(Class claz, String tag) {
        ConnectionNode node = null;
        try{
            Constructor ctor = claz.getConstructor(String.class);
            node = instantiate(ctor, tag);
        } catch (Throwable t) {
        }
        //try declared
        if(node == null) {
            try{
                Constructor ctor = claz.getDeclaredConstructor(String.class);
                node = instantiate(ctor, tag);
            } catch (Throwable t) {
            }
        }
        return node;
    }

    /**
     * A null service yields IllegalArgumentException, and a second call returns the stored
     * initError instead of reinitializing; a null isMaster selects the master side, any other
     * value the client side.
     */
    protected Throwable init(ServiceBase svr, Boolean isMaster) {
        Throwable error = null;
        if(svr == null) {
            error = new IllegalArgumentException();
        } else if(this.master != null) {
            error = initError;
        } else if(isMaster == null) {
            //server side
            initError = new IllegalStateException("inited as master in");
            this.master = svr;
            this.version = new AtomicLong();
            lastVersion = new AtomicLong();
            this.valid = new AtomicBoolean();
            // A non-null client list is what marks this node as the master everywhere else in the
            // class.
            this.clients = new LinkedList();
            this.clientCopy = new AtomicReference();
            this.current = new AtomicReference(this);
        } else {
            //client side
            initError = new IllegalStateException("inited as client in");
            this.master = svr;
            this.version = new AtomicLong();
            lastVersion = new AtomicLong();
            this.valid = new AtomicBoolean();
            this.isMaster = new AtomicBoolean(isMaster.booleanValue());
            this.masterRef = new AtomicReference();
            this.current = new AtomicReference(this);
            // Only client nodes register with their service here; the master branch returns null.
            error = svr.registerNode(this);
        }
        return error;
    }

    //*** Master usage

    protected ConnectionNode resolveMaster() {
        // On the master side, or before any copy is published, the result is this node itself; a
        // client otherwise moves current onto the master's latest copy and returns that.
        ConnectionNode mine = this;
        if(this.clients == null) {
            ConnectionNode me = (ConnectionNode) this.masterRef.get();
            if(me != null) {
                me = (ConnectionNode) me.clientCopy.get();
                if(me != null) {
                    current.set(me);
                    mine = me;
                }
            }
        }
        return mine;
    }

    /**
     * Returns the request that should go on: this node when a master client promotes the copy, the
     * incoming node on the client side unless it is stale, or null when rejected.
     */
    protected ApiCall attachClient(ApiCall request, StringBuilder label) {
        ApiCall newRequest = request;
        boolean masterChanged = true;
        ConnectionNode oldClient = (ConnectionNode) request;
        if(this.clients != null) {
            //server side
            if(oldClient != this && oldClient.clients == null) {
                ConnectionNode newClient = (ConnectionNode) clientCopy.get();
                if(newClient == null){
                    // The copy is created lazily on the first attach and takes the first client's
                    // master flag.
                    newClient = createCopy(this, oldClient.isMaster.get());
                    clientCopy.set(newClient);
                }
                // A client claiming master promotes the copy once and hands back this node with
                // the client's timestamp; a plain client only triggers delivery when the copy
                // already has a version and is valid.
                if(oldClient.isMaster.get()) {
                    if(!newClient.isMaster.get()) {
                        newClient.isMaster.set(true);
                        this.timestamp = oldClient.timestamp;
                        newRequest = this;
                    }
                } else {
                    Boolean valid = newClient.isValid();
                    masterChanged = valid != null && valid.booleanValue();
                }
                // The compare-and-set succeeds only the first time a given client node is
                // attached, so its service is added once; an incoming copy has no service and is
                // not notified.
                if(oldClient.current.compareAndSet(oldClient, newClient)) {
                    if(oldClient.master != null) {
                        clients.add(oldClient.master);
                    } else {
                        if(isDebug()) {
                            Log.w(getName(), String.valueOf(this) + " drop support " + String.valueOf(oldClient));
                        }
                        masterChanged = false;
                    }
                }
                if(masterChanged) {
                    // Sending through the master's service is tried first, with direct delivery to
                    // the client's service as fallback; without debug logging a failure ends up in
                    // the label.
                    Throwable error = this.master.sendRequest(newClient, oldClient.master);
                    if(error != null) {
                        error = oldClient.master.deliverRequest(newClient, false);
                    }
                    if(isDebug() && error!=null) {
                        Log.w(getName(), "fail to notify "+oldClient, error);
                    } else if(error != null) {
                        label.append(" fail: ").append(error);
                    }
                }
            } else {
                label.append(" reject ").append(oldClient);
                newRequest = null;
            }
        } else {
            //client side
            ConnectionNode currentClient = (ConnectionNode) this.current.get();
            // The incoming node is a copy whose masterRef points at the master, so this client
            // adopts that master and its current copy.
            this.masterRef.set(oldClient.masterRef.get());
            current.set(((ConnectionNode) this.masterRef.get()).clientCopy.get());
            // Drops the request when the copy is older than what this client held, e.g. held
            // version 3 against copy version 2 gives null.
            if(currentClient != null
                    && ((ConnectionNode) this.current.get()).version.get() < currentClient.version.get()) {
                newRequest = null;
            } else {
                newRequest = oldClient;
            }
        }
        return newRequest;
    }

    /**
     * valid is the new validity on the master side; on a client it is taken as the master flag and
     * triggers a fresh registerNode when that flag changes.
     */
    protected void notifyClients(ApiCall c, boolean valid) {
        if(this.clients != null) {
            // The previous copy is marked invalid first, so clients still holding it see the
            // change.
            ConnectionNode oldClient = (ConnectionNode) this.clientCopy.get();
            if(oldClient != null) {
                oldClient.valid.set(false);
            }
            // Each call bumps the version, e.g. 2 becomes 3, and takes the call's timestamp as
            // lastVersion.
            this.version.set(this.version.get() + 1);
            this.valid.set(valid);
            this.lastVersion.set(c.timestamp);
            //main server side
            ConnectionNode me = createCopy(this, true);
            this.clientCopy.set(me);
            for(ServiceBase client: (LinkedList<ServiceBase>)this.clients) {
                // The master's own service is skipped; it holds the master node itself.
                if(this.master == client) {
                    continue;
                }
                Throwable error;
                // Retained calls are delivered straight to the client service; others go through
                // the master's sendRequest first with delivery as fallback.
                if(c instanceof ApiCallRetained) {
                   error = client.deliverRequest(me, false);
                } else {
                    error = this.master.sendRequest(me, client);
                    if(error != null) {
                        error = client.deliverRequest(me, false);
                    }
                }
                if(isDebug() && error != null) {
                    Log.w(getName(), "fail to inform " + client.describe(), error);
                }
            }
        } else if(current.get() != this) {
            // An attached client re-registers whenever the flag differs, in either direction.
            if(this.isMaster.get() != valid) {
                this.isMaster.set(valid);
                this.master.registerNode(this);
            }
        } else {
            //self, client side
            if(!this.isMaster.get() && valid) {
                this.isMaster.set(valid);
                this.master.registerNode(this);
            }
        }
    }

    private static ConnectionNode createCopy(ConnectionNode from, boolean isMaster) {
        // The copy gets no service, acts as a client because its client list stays null, points
        // masterRef at its source and reports its own state through current; onAttached lets
        // subclasses copy extra fields.
        ConnectionNode to = newInstance(from.getClass(), from.getName());
        to.initError = new IllegalStateException("inited a client copy in");
        to.master = null;
        to.version = new AtomicLong(from.version.get());
        to.lastVersion = new AtomicLong(from.lastVersion.get());
        to.valid = new AtomicBoolean(from.valid.get());
        to.isMaster = new AtomicBoolean(isMaster);
        to.masterRef = new AtomicReference(from);
        to.current = new AtomicReference(to);
        to.onAttached(from); //copy extends data
        return to;
    }

    /**
     * Non-null only on the master; holds the services of attached client nodes.
     */
    private volatile LinkedList clients;
    /**
     * Latest copy published by the master, handed to attaching clients.
     */
    private AtomicReference clientCopy;
    /**
     * Client side only: the master node whose copies this client follows.
     */
    private AtomicReference masterRef;

    private static ConnectionNode instantiate(Constructor ctor, String tag) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Needed so the declared-constructor path in newInstance can call a non-public
        // constructor.
        ctor.setAccessible(true);
        return (ConnectionNode)ctor.newInstance(tag);
    }
}
