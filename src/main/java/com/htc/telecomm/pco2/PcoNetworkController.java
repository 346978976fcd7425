/*
 * Drives a connection state machine that brings up an internet network for queued ItemsParcel
 * requests and hands them to a NetworkMonitor once a DNS server is usable. postProcess routes each
 * incoming type to one handler: ItemsParcel starts or joins a request, ConnectionEvent and
 * DnsUpdateParcel move connectState from NETWORK_REQUESTED through DNS_REQUESTED and DNS_READY
 * toward CONNECTED, and the ScanEvent, ProbeEvent and RetryEvent timers force delivery, force a
 * connection or expire the attempt. All handlers share connectState, the monitor held in
 * networkCallback and the pending and deferred queues. A ValueParcel removes one queued request
 * and, once both queues are empty, clears the mobile data flag, releases the network and returns
 * to IDLE.
 */
package com.htc.telecomm.pco2;

import static com.htc.telecomm.PcoTimerId.TIMER_ID_PCO_POA_ANY_CONNECTION;
import static com.htc.telecomm.PcoTimerId.TIMER_ID_PCO_POA_CONNECTION;
import static com.htc.telecomm.PcoTimerId.TIMER_ID_PCO_POA_WAITING_IPV4;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.fake.FakeLongSource;
import com.htc.telecomm.parcel.DescribedParcel;
import com.htc.telecomm.parcel.DnsUpdateParcel;
import com.htc.telecomm.parcel.ItemsParcel;
import com.htc.telecomm.parcel.NetRequestParcel;
import com.htc.telecomm.parcel.ValueParcel;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PcoNetworkController extends ServiceBase {

    /**
     * Connection timeout of 60000 ms; requestConnection starts the RetryEvent timer with this
     * span, and that event runs onRequestExpired.
     */
    private static final long TIMEOUT_NETWORK = 1000 * 60;
    /**
     * Repeat interval, 2000 ms, of the ScanEvent timer used while waiting for a usable IPv4 DNS
     * server; each tick lets onUpdateTimeout flush the queue anyway.
     */
    private static final long TIMEOUT_DNS_MARGIN = 1000 *  2;

    /**
     * Added to the NetworkRequest, besides cellular, only when useAnyNetwork is set.
     */
    private static final int ANY_NETWORK_TRANSPORTS[] = new int[] {
        NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_BLUETOOTH,
        NetworkCapabilities.TRANSPORT_ETHERNET,
        NetworkCapabilities.TRANSPORT_VPN
    };
    /**
     * States advance in numeric order during a connect; canFinish treats only 0 (IDLE) as
     * finished, and enqueue and applyMonitor use -1 to mean no transition.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_NETWORK_REQUESTED = 1;
    private static final int STATE_DNS_REQUESTED = 2;
    private static final int STATE_DNS_READY = 3;
    private static final int STATE_CONNECTED = 4;

    /**
     * Returned by getOptionalClasses(false); postProcess has an instanceof branch for every entry
     * except ResetEvent.
     */
    private static Class[] eventClasses = new Class[] {
        ItemsParcel.class,
        ConnectionEvent.class,
        ResetEvent.class,
        DnsUpdateParcel.class,
        ScanEvent.class,
        ProbeEvent.class,
        RetryEvent.class,
        DisconnectionEvent.class,
        DescribedParcel.class,
        ValueParcel.class
    };
    private static Class[] noClasses = new Class[] { null };
    /**
     * argEvent true yields a one-element array holding null; false yields the full event list.
     */
    public Class[] getOptionalClasses(boolean argEvent) {
        return argEvent ? noClasses : eventClasses;
    }

    /**
     * Holds the NetworkMonitor for the current connection attempt; a non-null value means a
     * network has been requested or adopted, and most handlers do nothing without it.
     */
    private AtomicReference/*<NetworkMonitor>*/ networkCallback;
    private AtomicInteger connectState; // one of the STATE_ values
    /**
     * Set for each fresh attempt from ItemsParcel.deleted or a non-null FakeLongSource value;
     * widens the request beyond cellular and enables the ProbeEvent path.
     */
    private boolean useAnyNetwork;
    /**
     * Both lists are created together on the first request that gets a monitor, so a non-null
     * deferredRequests implies a non-null pendingRequests.
     */
    private LinkedList pendingRequests; // LinkedList<ItemsParcel>
    /**
     * Passed to the monitor's flushQueue and dispatchRequest; failPending drops its entries
     * without delivering an error.
     */
    private LinkedList deferredRequests; // LinkedList<ItemsParcel>

    public String describe() {
        return "TcScPcoNet";
    }
    
    /**
     * Keeps an existing connectState but installs a fresh, empty monitor reference on every call.
     */
    public void onResult(Object root, Object owner) {
        super.onResult(root, owner);
        if( connectState == null )
            connectState = new AtomicInteger();
        networkCallback = new AtomicReference();
    }
    
    /**
     * Uses the owning TelecommClient's alternate dispatcher; null when there is no owner.
     */
    public ServiceLink createScheduler() {
        TelecommClient owner = (TelecommClient)getOwner();
        return owner != null ? owner.getAlternateDispatcher() : null;
    }

    /**
     * Accepts every request; the handling happens in postProcess.
     */
    public boolean handleRequest(ApiCall subject, RequestInfo info) {
        return true;
    }
    
    /**
     * Returns true for every subject; handlers that report an elapsed time get it logged as "
     * takes Nms", while the ProbeEvent, RetryEvent and ValueParcel branches leave start at 0 and
     * log nothing.
     */
    public boolean postProcess(ApiCall subject, RequestInfo info) {
        long start = 0;
        if( subject instanceof com.htc.telecomm.parcel.ItemsParcel )
            start = requestConnection((ItemsParcel)subject, info);
        else if( subject instanceof com.htc.telecomm.pco2.ConnectionEvent )
            start = enqueue(subject, info);
        else if( subject instanceof com.htc.telecomm.parcel.DnsUpdateParcel )
            start = applyMonitor(subject, info);
        else if( subject instanceof com.htc.telecomm.pco2.ScanEvent )
            start = onUpdateTimeout(subject, info);
        else if( subject instanceof com.htc.telecomm.pco2.ProbeEvent )
            onAnyNetworkTimeout(subject, info);
        else if( subject instanceof com.htc.telecomm.pco2.RetryEvent )
            onRequestExpired(subject, info);
        else if( subject instanceof com.htc.telecomm.pco2.DisconnectionEvent ) {
            // nothing to do
        }
        else if( subject instanceof com.htc.telecomm.parcel.DescribedParcel )
            start = clearDnsCache(subject, info);
        else if( subject instanceof com.htc.telecomm.parcel.ValueParcel )
            releaseRequest((ValueParcel)subject, info);
        if( start > 0 ) {
            info.logBuffer.append(" takes ");
            info.logBuffer.append(start);
            info.logBuffer.append("ms");
        }
        return true;
    }

    /**
     * Finished only in STATE_IDLE, which onRequestExpired and releaseRequest restore.
     */
    public boolean canFinish() {
        return connectState.get() == 0;
    }

    /**
     * Clears the mobile data flag if a monitor is still held; the monitor itself stays in place.
     */
    public void onReset() {
        super.onReset();
        if( networkCallback.get() != null )
            setMobileDataFlag(false);
    }

    /**
     * Perform the begin request for postProcess
     * @param subject need to process
     * @param info  state info
     * @return takes time
     */
    private long requestConnection(ItemsParcel subject, RequestInfo info) {
        long start = getElapsed();
        // A request in IDLE starts a connect; in CONNECTED it is only queued; in a middle state it
        // joins the attempt already under way and the current state is logged.
        switch( connectState.get() ) {
            case STATE_IDLE :
                connectState.set(STATE_NETWORK_REQUESTED);
                info.logBuffer.append(" connect");
                break;
            case STATE_CONNECTED :
                break;
            default :
                info.logBuffer.append(" connecting(");
                info.logBuffer.append(connectState.get());
                info.logBuffer.append(')');
        }
        // Only the first request of an attempt sets up a network; later ones go straight to
        // queueing below.
        if( networkCallback.get() == null ) {
            sendStateCommand(subject, true);
            // This error is kept and becomes info.error, taking precedence over a later
            // requestNetwork failure.
            Throwable error = setMobileDataFlag(true);
            ConnectivityManager manager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if( manager != null ) {
                android.net.Network network = null;
                NetworkMonitor helper = new NetworkMonitor();
                helper.helper = this;
                // subject.deleted turns on any-network mode; otherwise any non-null FakeLongSource
                // value does, and that value also becomes the ProbeEvent span.
                useAnyNetwork = subject.deleted;
                Long force = null;
                try {
                    force = FakeLongSource.getLongValue();
                } catch( Throwable ignore ) {
                }
                if( !useAnyNetwork )
                    useAnyNetwork = force != null;
                Network[] nets = manager.getAllNetworks();
                if( useAnyNetwork && nets != null ) {
                    // Stops at the first network that has INTERNET and is not cellular; a rejected
                    // or null entry leaves network null so the loop continues.
                    for(int idx = 0; network == null && idx < nets.length; idx++) {
                        if( (network = nets[idx]) != null ) {
                            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                            if( caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ) {
                                if( caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) )
                                    network = null; // mobile network is skipped
                                else {
                                    // active marks a monitor built from an existing network with
                                    // no system callback registered; releaseNetwork skips
                                    // unregistering for it.
                                    helper.active = true;
                                    helper.networks.add(network);
                                }
                            } else
                                network = null;
                        }
                        // Clearing force inside the loop means the ProbeEvent timer is scheduled
                        // only when any-network mode had no networks to scan at all, that is a
                        // null or empty array.
                        force = null; // once networks are scanned, no any-network timer is issued
                    }
                }
                // An adopted network needs no system callback: a ConnectionEvent carrying it is
                // sent back through this service so enqueue runs the DNS checks, and no connection
                // timer is started.
                if( network != null ) {
                    networkCallback.set(helper);
                    ConnectionEvent intent = new ConnectionEvent("ANY.");
                    intent.timestamp = start;
                    intent.network = network;
                    sendRequest(intent, null);
                } else {
                    // Fallback request for INTERNET over cellular, plus the wider transports in
                    // any-network mode; the monitor is also registered as the
                    // default-network-active listener.
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    if( useAnyNetwork )
                        for(int idx = 0; idx < ANY_NETWORK_TRANSPORTS.length; idx++)
                            builder.addTransportType(ANY_NETWORK_TRANSPORTS[idx]);
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    try {
                        manager.addDefaultNetworkActiveListener(helper);
                    } catch( Throwable ignore ) {
                    }
                    try {
                        manager.requestNetwork(builder.build(), helper);
                        // The monitor is stored only after requestNetwork succeeds; on failure the
                        // listener is removed and the subject is failed further down.
                        networkCallback.set(helper);
                    } catch( Throwable ex ) {
                        error = error != null ? error : ex;
                        try {
                            manager.removeDefaultNetworkActiveListener(helper);
                        } catch( Throwable ignore ) {
                        }
                    }
                    if( networkCallback.get() != null )
                        scheduleTimer(subject, true, TIMER_ID_PCO_POA_CONNECTION, TIMEOUT_NETWORK, RetryEvent.class, describe());
                    // force serves as the ProbeEvent timer span.
                    if( force != null )
                        scheduleTimer(subject, true, TIMER_ID_PCO_POA_ANY_CONNECTION, force, ProbeEvent.class, describe());
                }
                // Logs "any", "any+mobile" when no existing network was adopted, or "mobile".
                info.logBuffer.append(" request ");
                if( useAnyNetwork ) {
                    info.logBuffer.append("any");
                    if( network == null )
                        info.logBuffer.append("+mobile");
                } else
                    info.logBuffer.append("mobile");
                info.logBuffer.append(" network");
                info.enabled = true;
            } else
                error = new Throwable("no CM");
            info.error = error;
        }
        // Queues the subject whenever a monitor exists; with deferred requests already waiting,
        // the queue is flushed at once to the first network.
        if( networkCallback.get() != null ) {
            if( pendingRequests == null ) {
                pendingRequests = new LinkedList();
                deferredRequests = new LinkedList();
            }
            pendingRequests.add(subject);
            if( deferredRequests.size() > 0 ) {
                android.net.Network network = ((NetworkMonitor)networkCallback.get()).getFirstNetwork();
                ((NetworkMonitor)networkCallback.get()).flushQueue(pendingRequests, network, deferredRequests, info);
            }
        } else {
            // Without a monitor the attempt is undone: flag cleared, stop command sent and the
            // subject delivered with the recorded error.
            setMobileDataFlag(false);
            sendStateCommand(subject, false);
            deliver(subject, info.error, null);
        }
        return getElapsed() - start;
    }

    private boolean hasDnsServers(android.net.Network network, RequestInfo info) {
        List<InetAddress> addresses = null;
        try {
            ConnectivityManager manager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties props = manager.getLinkProperties(network);
            addresses = props != null ? props.getDnsServers() : null;
        } catch( Throwable ex) {
            info.error = ex;
        }
        boolean gotDns = false, ipv6 = false;
        if( addresses != null )
            for(int idx = 0; idx < addresses.size(); idx++) {
                InetAddress address = addresses.get(idx);
                if( address != null && (address instanceof Inet4Address) ) {
                    byte[] raw = address.getAddress();
                    if( raw != null && raw.length >= 4 ) {
                        info.logBuffer.append(' ');
                        int zeros = 0;
                        boolean valid = true; // 0.0.0.0 is no DNS server
                        for(int part = 0; part < raw.length; part++) {
                            if( raw[part] == 0 ) {
                                zeros++;
                                // Only an address whose four bytes are all zero is invalid, since
                                // zeros can reach 4 only at part 3.
                                if( part == 3 && zeros == 4 )
                                    valid = false;
                            }
                            info.logBuffer.append((part == 0) ? '[' : '.');
                            // Masking prints the byte unsigned, so a stored -64 prints as 192.
                            info.logBuffer.append(((int)raw[part]) & 0xff);
                        }
                        info.logBuffer.append(']');
                        gotDns |= valid;
                    }
                } else if( address != null && (address instanceof Inet6Address) )
                    ipv6 = true;
            }
        return gotDns || ipv6;
    }
    /**
     * Delivers to each pending request a new Throwable carrying the reason; deferred entries are
     * discarded without a delivery.
     */
    private void failPending(String reason) {
        for(; pendingRequests != null && pendingRequests.size() > 0; ) {
            ItemsParcel subject = (ItemsParcel)pendingRequests.removeFirst();
            if( subject != null )
                deliver(subject, new Throwable(reason), null);
        }
        for(; deferredRequests != null && deferredRequests.size() > 0; )
            deferredRequests.removeFirst();
    }
    /**
     * Handles ConnectionEvent; the state moves only with queued requests and a monitor, otherwise
     * newState stays -1 and nothing below runs.
     */
    private long enqueue(ApiCall subject, RequestInfo info) {
        boolean hasDns = false;
        long start = getElapsed();
        int newState = -1;
        if( pendingRequests != null && pendingRequests.size() > 0 && networkCallback.get() != null ) {
            info.logBuffer.append(" connecting progress ");
            info.logBuffer.append(connectState.get());
            switch( connectState.get() ) {
                case STATE_IDLE :
                    newState = STATE_IDLE;
                    break;
                case STATE_NETWORK_REQUESTED : // no break
                case STATE_DNS_REQUESTED :
                    // Stopping the wait timer first lets the repeating one below restart its 2000
                    // ms interval from this event.
                    scheduleTimer(subject, false, TIMER_ID_PCO_POA_WAITING_IPV4, 0, ScanEvent.class, null);
                    // hasDns changes only the log text.
                    hasDns = hasDnsServers(((NetworkMonitor)networkCallback.get()).getFirstNetwork(), info);
                    newState = STATE_DNS_REQUESTED;
                    break;
                case STATE_DNS_READY :
                    // DNS_READY becomes CONNECTED here once the DNS check passes; a lost server
                    // sends it back to DNS_REQUESTED.
                    if( hasDnsServers(((NetworkMonitor)networkCallback.get()).getFirstNetwork(), info))
                        newState = STATE_CONNECTED;
                    else
                        newState = STATE_DNS_REQUESTED;
                    break;
                case STATE_CONNECTED :
                    newState = STATE_CONNECTED;
                    break;
                default :
                    newState = -1;
            }
            if( newState != -1 ) {
                info.logBuffer.append(" -> ");
                info.logBuffer.append(newState);
                connectState.set(newState);
            }
        }
        switch( newState ) {
            // Reached only when a ConnectionEvent arrives in IDLE with requests queued: all are
            // failed as "disconnected" and the network is released.
            case STATE_IDLE :
                cancelTimers(subject);
                scheduleTimer(subject, false, TIMER_ID_PCO_POA_WAITING_IPV4, 0, ScanEvent.class, null);
                failPending("disconnected");
                finishRequest(subject, info);
                break;
            case STATE_DNS_REQUESTED : // keep at fixed interval
                scheduleTimer(subject, true, TIMER_ID_PCO_POA_WAITING_IPV4, TIMEOUT_DNS_MARGIN, ScanEvent.class, describe());
                if( hasDns )
                    info.logBuffer.append(" preparing IPv4");
                else
                    info.logBuffer.append(" waiting IPv4");
                break;
            // Delivery point: timers are cancelled and the queue is flushed to the first network.
            case STATE_CONNECTED :
                cancelTimers(subject);
                android.net.Network blank = ((NetworkMonitor)networkCallback.get()).getFirstNetwork();
                ((NetworkMonitor)networkCallback.get()).flushQueue(pendingRequests, blank, deferredRequests, info);
                break;
        }
        return start != 0 ? getElapsed() - start : 0;
    }
    /**
     * Handles DnsUpdateParcel: rechecks DNS on the first network, moving NETWORK_REQUESTED or
     * DNS_REQUESTED to DNS_READY when a server exists, or DNS_READY back to DNS_REQUESTED when it
     * is gone; delivery waits for the next ConnectionEvent or ScanEvent.
     */
    private long applyMonitor(ApiCall subject, RequestInfo info) {
        android.net.Network network = null;
        int newState = -1;
        long start = getElapsed();
        if( pendingRequests != null && pendingRequests.size() > 0 && networkCallback.get() != null ) {
            info.logBuffer.append(" dns progress ");
            info.logBuffer.append(connectState.get());
            switch( connectState.get() ) {
                case STATE_NETWORK_REQUESTED:
                    network = ((NetworkMonitor)networkCallback.get()).getFirstNetwork();
                    if( hasDnsServers(network, info) ) {
                        // Starts the repeating ScanEvent timer so the queue is still flushed if no
                        // further ConnectionEvent arrives.
                        scheduleTimer(subject, true, TIMER_ID_PCO_POA_WAITING_IPV4, TIMEOUT_DNS_MARGIN, ScanEvent.class, describe());
                        newState = STATE_DNS_READY;
                    }
                    break;
                case STATE_DNS_REQUESTED: 
                    network = ((NetworkMonitor)networkCallback.get()).getFirstNetwork();
                    if( hasDnsServers(network, info) )
                        newState = STATE_DNS_READY;
                    else
                        newState = STATE_DNS_REQUESTED;
                    break;
                case STATE_DNS_READY :
                    network = ((NetworkMonitor)networkCallback.get()).getFirstNetwork();
                    if( !hasDnsServers(network, info) )
                        newState = STATE_DNS_REQUESTED;
                    break;
            }
            if( newState != -1 ) {
                info.logBuffer.append(" -> ");
                info.logBuffer.append(newState);
                info.logBuffer.append(" on net ");
                appendNumber(info.logBuffer, ((NetworkMonitor)networkCallback.get()).getNetId(network));
                connectState.set(newState);
                switch( newState ) {
                    case STATE_DNS_REQUESTED :
                        scheduleTimer(subject, true, TIMER_ID_PCO_POA_WAITING_IPV4, TIMEOUT_DNS_MARGIN, ScanEvent.class, describe());
                        info.logBuffer.append(" waiting IPv4");                
                        break;
                    case STATE_CONNECTED :
                        scheduleTimer(subject, false, TIMER_ID_PCO_POA_WAITING_IPV4, 0, ScanEvent.class, null);
                        cancelTimers(subject);
                        ((NetworkMonitor)networkCallback.get()).flushQueue(pendingRequests, network, deferredRequests, info);
                        break;
                }
            }
        } else
            start = 0;
        if( start != 0 )
            start = getElapsed() - start;
        return start;
    }
    /**
     * Handles ScanEvent: while still waiting on DNS, flushes the queue to the first network
     * without changing the state; the IPv4 wait timer is stopped in every case.
     */
    private long onUpdateTimeout(ApiCall subject, RequestInfo info) {
        long start = getElapsed();
        if( pendingRequests != null && pendingRequests.size() > 0 && networkCallback.get() != null )
            switch( connectState.get() ) {
                case STATE_DNS_REQUESTED : // fall through
                case STATE_DNS_READY :
                    android.net.Network network = ((NetworkMonitor)networkCallback.get()).getFirstNetwork();
                    if( network != null ) {
                        info.logBuffer.append(" update expired ");
                        ((NetworkMonitor)networkCallback.get()).flushQueue(pendingRequests, network, deferredRequests, info);
                    }
            }
        else
            start = 0;
        scheduleTimer(subject, false, TIMER_ID_PCO_POA_WAITING_IPV4, 0, ScanEvent.class, null);
        return start != 0 ? getElapsed() - start : 0;
    }
    /**
     * Handles ProbeEvent: in any-network mode, if the connect is still at NETWORK_REQUESTED but
     * the system reports the default network active, the state is forced to CONNECTED and each
     * pending request is dispatched with a null network.
     */
    private void onAnyNetworkTimeout(ApiCall subject, RequestInfo info) {
        if( useAnyNetwork ) {
            if( pendingRequests != null && pendingRequests.size() > 0 ) {
                if( connectState.get() == STATE_NETWORK_REQUESTED && networkCallback.get() != null ) {
                    ConnectivityManager manager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if( manager != null && manager.isDefaultNetworkActive() ) {
                        cancelTimers(subject);
                        info.logBuffer.append(" any network timeout force ");
                        info.logBuffer.append(connectState.get());
                        info.logBuffer.append(" -> ");
                        info.logBuffer.append(STATE_CONNECTED);
                        info.enabled = true;
                        connectState.set(STATE_CONNECTED);
                        // Drains pendingRequests directly, since no flushQueue runs in this path.
                        for(; pendingRequests.size() > 0 ; ) {
                            ItemsParcel forward = (ItemsParcel)pendingRequests.removeFirst();
                            ((NetworkMonitor)networkCallback.get()).dispatchRequest(null, forward, deferredRequests, info);
                        }
                    }
                }
            }
        }
    }
    /**
     * Stops the ProbeEvent and RetryEvent timers; the ScanEvent timer is stopped separately by its
     * callers.
     */
    private void cancelTimers(ApiCall subject) {
        scheduleTimer(subject, false, TIMER_ID_PCO_POA_ANY_CONNECTION, 0, ProbeEvent.class, null);
        scheduleTimer(subject, false, TIMER_ID_PCO_POA_CONNECTION, 0, RetryEvent.class, null);
    }
    /**
      * Handles the expiry of the connection request.
      */
    private void onRequestExpired(ApiCall subject, RequestInfo info) {
        // Failing and finishing happen only with requests queued; timers, network and state are
        // reset in every case.
        if( pendingRequests != null && pendingRequests.size() > 0 ) {
            failPending("expired");
            finishRequest(subject, info);
        }
        cancelTimers(subject);
        releaseNetwork(info);
        connectState.set(STATE_IDLE);
    }
    /**
     * Handles DescribedParcel: its description is the address passed to the monitor's
     * clearDnsCache, and the returned network, or null without a monitor or on error, is delivered
     * as the result.
     */
    private long clearDnsCache(ApiCall subject, RequestInfo info) {
        long start = getElapsed();
        String address = ((DescribedParcel)subject).description;
        info.logBuffer.append(" clear DNS ");
        info.logBuffer.append(address);
        android.net.Network network = null;
        if( networkCallback.get() != null ) {
            try {
                network = ((NetworkMonitor)networkCallback.get()).clearDnsCache(address);
            } catch( Throwable ex ) {
                info.error = ReflectionUtil.unwrapThrowable(ex);
            }
        }
        deliver(subject, network, null);
        return start != 0 ? getElapsed() - start : 0;
    }
    /**
     * Drops the monitor reference first, so later handlers see no connection; unregistering is
     * tried only for a registered monitor, and the first failure is kept in info.error.
     */
    private void releaseNetwork(RequestInfo info) {
        NetworkMonitor monitor = (NetworkMonitor)networkCallback.get();
        if( monitor != null ) {
            networkCallback.set(null);
            if( !monitor.active ) {
                ConnectivityManager manager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if( manager != null ) {
                    try {
                        manager.unregisterNetworkCallback(monitor);
                    } catch( Throwable ex ) {
                        info.error = ex;
                    }
                    try {
                        manager.removeDefaultNetworkActiveListener(monitor);
                    } catch( Throwable ex ) {
                        if( info.error == null )
                            info.error = ex;
                    }
                    info.logBuffer.append(" release network");
                    info.enabled = true;
                } else if( info.error == null )
                    info.error = new Throwable("no CM");
            }
        }
    }
    /**
     * Full teardown of a connection attempt; returns info.error, which releaseNetwork may have
     * set.
     */
    private Throwable finishRequest(ApiCall subject, RequestInfo info) {
        setMobileDataFlag(false);
        sendStateCommand(subject, false);
        releaseNetwork(info);
        return info.error;
    }
    /**
     * Handles ValueParcel: removes one queued request, then tears everything down only when both
     * queues are empty.
     */
    private void releaseRequest(ValueParcel subject, RequestInfo info) {
        info.logBuffer.append(" release reuqest");
        if( (pendingRequests != null && pendingRequests.size() > 0) || (deferredRequests != null && deferredRequests.size() > 0) ) {
            int idx = 0;
            // Removes the first non-null pending entry; setting idx to size ends the loop, and the
            // increment leaves idx one past size. Example: pending [A, B] removes A, idx becomes 1
            // then 2, and since 2 > 1 the deferred loop starts at its end and removes nothing.
            for(idx = 0 ; idx < pendingRequests.size(); idx++)
                if( ((ItemsParcel)pendingRequests.get(idx)) != null ) {
                    pendingRequests.remove(idx);
                    idx = pendingRequests.size();
                }
            // When nothing was removed from pending, idx equals pending's size, so the first
            // non-null deferred entry is removed instead.
            for(idx = (idx > pendingRequests.size()) ? deferredRequests.size() : 0; idx < deferredRequests.size(); idx++)
                if( ((ItemsParcel)deferredRequests.get(idx)) != null ) {
                    deferredRequests.remove(idx);
                    idx = deferredRequests.size();
                }
            // Requests still queued keep the network, timers and state as they are.
            if( pendingRequests.size() + deferredRequests.size() > 0 )
                return;
            // Finishes only when both queues are empty and a monitor is still held; afterwards the
            // network is released and the state reset.
            if( pendingRequests.size() + deferredRequests.size() <= 0 && networkCallback.get() != null ) {
                Throwable error = finishRequest(subject, info);
                if( networkCallback.get() == null )
                {
                }
                info.error = error;
            }
        }
        // Reached when both queues were empty on entry or have just been finished: stops every
        // timer, releases the network and returns to IDLE.
        scheduleTimer(subject, false, TIMER_ID_PCO_POA_WAITING_IPV4, 0, ScanEvent.class, null);
        cancelTimers(subject);
        releaseNetwork(info);
        connectState.set(STATE_IDLE);
    }

    /**
     * Posts PcoRadioTask's NetRequestParcel named after the subject, with enabled true on start
     * and false on stop; always returns null.
     */
    private Throwable sendStateCommand(ApiCall subject, boolean start) {
        NetRequestParcel intent = new NetRequestParcel(subject.getName());
        intent.enabled = start;
        submit(intent);
        return null;
    }
    /**
     * Writes "1" or "0" under "value" into "pcoMobileData" through a provider session with retry
     * backoffs; the session is closed even after a failed insert, and the error is returned rather
     * than thrown.
     */
    private Throwable setMobileDataFlag(boolean update) {
        Throwable trouble = null;
        ContentValues values = new ContentValues();
        values.put("value", update ? "1" : "0");
        ProviderSession session = null;
        try {
            session = new ProviderSession(getContext(), "com.htc.mobiledata", false);
            session.setBackoffs(HtcDefinition.SECONDARY_RETRY_DELAYS, HtcDefinition.PRIMARY_RETRY_DELAYS);
            session.insert3("pcoMobileData", values);
        } catch( Throwable ex ) {
            trouble = ex;
        }
        if( session != null )
            session.close();
        return trouble;
    }

    /**
     * Alarm ids are the enum ordinal offset by DEFAULT_LIMIT; a span schedules a repeating alarm,
     * while a null span, which scheduleTimer passes for a stop, goes to scheduleAlarm.
     */
    private Throwable issueTimerCommand(Enum id, Long span, Class issue) {
        TelecommClient client = (TelecommClient)getOwner();
        int identity = id.ordinal() + HtcDefinition.DEFAULT_LIMIT;
        Throwable error;
        if( span != null )
            error = client.scheduleRepeatingAlarm(identity, issue, false, span, false, false);
        else
            error = client.scheduleAlarm(identity, issue);
        return error;
    }
    /**
     * Logs only when a tag is given and debug or strict mode is on, so stop calls with a null tag
     * are never logged; failed starts log at warn level, failed stops at info, and the throwable
     * is attached only in strict mode.
     */
    private void scheduleTimer(ApiCall subject, boolean start, Enum id, long span, Class issue, String tag) {
        Throwable error = issueTimerCommand(id, start ? span : null, issue);
        if( tag != null && (isDebug() || isStrict()) ) {
            StringBuilder text = new StringBuilder();
            describeTo(text, subject);
            if( error == null )
                Log.d(tag, text.append(" timer ").append(start ? "ON" : "OFF").toString());
            else {
                text.append(" fail to issue ");
                text.append(start ? "start" : "stop");
                text.append(" command");
                error = isStrict() ? error : null;
                if( start )
                    Log.w(tag, text.toString(), error);
                else
                    Log.i(tag, text.toString(), error);
            }
        }
    }
}
