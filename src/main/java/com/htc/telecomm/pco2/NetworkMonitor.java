/*
 * Keeps a lock-guarded list of the networks that ConnectivityManager callbacks report and turns
 * changes to it into requests sent through helper. A network's first onAvailable sends a "CONN."
 * ConnectionEvent. onLinkPropertiesChanged on a tracked network sends "LINK.", and removals in
 * onLost send a "DISC." DisconnectionEvent, each stamped with helper's elapsed time.
 * getFirstNetwork picks the first non-null entry for outgoing work. clearDnsCache and flushQueue
 * build on it, flushing DNS caches by reflection or delivering deferred parcels on a chosen
 * network. The callbacks and clearDnsCache dereference helper, so it must be set before they run.
 */
package com.htc.telecomm.pco2;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.htc.apputil2.TransActivity;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.net.NetworkHooks;
import com.htc.telecomm.parcel.ItemsParcel;

import java.net.InetAddress;
import java.util.LinkedList;

class NetworkMonitor extends ConnectivityManager.NetworkCallback implements ConnectivityManager.OnNetworkActiveListener
{
    /**
     * Guards networks and firstAvailableTime in the callbacks and getFirstNetwork, because
     * ConnectivityManager callbacks and callers of getFirstNetwork can run on different threads.
     */
    private Object lock=new Object();
    ServiceBase helper;
    boolean active;

    /**
     * Elapsed time of the first onAvailable that added a network. Zero means unset, and it is
     * written only while still zero.
     */
    private long firstAvailableTime;
    /**
     * Networks in arrival order. A null entry is removed when onAvailable, onLinkPropertiesChanged
     * or onLost reaches it, but getFirstNetwork only skips it.
     */
    LinkedList networks=new LinkedList();

    private Class networkClass;
    /**
     * Loads the Network class once and caches it in networkClass, then reads netId reflectively.
     * Any failure is swallowed and returns null, which callers pass straight to
     * ServiceBase.appendNumber for logging.
     */
    Integer getNetId(Network network)
    {
        if (networkClass==null)
            {
            ReflectionUtil reflectionUtil=new ReflectionUtil(null,null);
            networkClass=reflectionUtil.loadClass("android.net.Network");
            }
        Integer netId=null;
        try
            {
            netId=(Integer)ReflectionUtil.getStaticFieldValue(networkClass, "netId", network);
            }
        catch (Throwable throwable)
            {
            }
        return netId;
    }

    /**
     * Scans under lock and stops at the first non-null entry, so leading nulls are skipped without
     * being removed. NetworkHooks.onNetworkSelected runs only when a network is found, and its
     * failures are swallowed so a hook error never hides the result.
     */
    final Network getFirstNetwork()
    {
        synchronized (lock)
            {
            Network network=null;
            for (int i=0; network==null && (i<networks.size()); ++i)
                {
                network=(Network)networks.get(i);
                }
            if (network!=null)
                {
                try
                    {
                    NetworkHooks.onNetworkSelected();
                    }
                catch (Throwable throwable)
                    {
                    }
                }
            return network;
            }
    }

    /**
     * Delivers a non-null parcel on the network via helper.deliver and appends it to defers only
     * if delivery did not throw. A failed parcel is dropped rather than kept.
     */
    void dispatchRequest(Network network, ItemsParcel parcel, LinkedList defers, RequestInfo callback)
    {
        if (parcel!=null)
            {
            try
                {
                helper.deliver(parcel, network, null);
                defers.add(parcel);
                }
            catch (Throwable throwable)
                {
                }
            }
    }

    /**
     * A null network does nothing and leaves defers untouched. Otherwise defers is drained front
     * to back, and each parcel goes to dispatchRequest with requests as its list, so delivered
     * parcels end up appended to requests. The net id is then logged and callback.enabled set, so
     * callback must be non-null whenever network is.
     */
    void flushQueue(LinkedList defers, Network network, LinkedList requests, RequestInfo callback)
    {
        if (network!=null)
            {
            while (defers.size()>0)
                {
                ItemsParcel parcel=(ItemsParcel)defers.removeFirst();
                dispatchRequest(network, parcel, requests, callback);
                }
            final StringBuilder log=callback.logBuffer;
            log.append(" connected on net ");
            ServiceBase.appendNumber(log, getNetId(network));
            callback.enabled=true;
            }
    }

    /**
     * Returns null without touching any cache when getFirstNetwork finds nothing. Otherwise it
     * first asks ConnectivityManager's getNetworkManagementService for
     * flushNetworkDnsCache(netId). Any failure there, including a null netId on unboxing, is
     * logged and the java-level step still runs. The network that was used is returned.
     */
    Network clearDnsCache(String host)
    {
        ReflectionUtil reflectionUtil=new ReflectionUtil(null, null);
        Network network=getFirstNetwork();
        if (network != null)
            {
            Integer netId=(Integer)reflectionUtil.getFieldValue("android.net.Network", "netId", network);
            ConnectivityManager connectivityManager=(ConnectivityManager)helper.getContext().getSystemService("connectivity");
            final String describe=helper.describe();
            try
                {
                Object networkManagementService=ReflectionUtil.invokeExecutable(
                        reflectionUtil.getExecutable("android.net.ConnectivityManager", "getNetworkManagementService", new Class<?>[0]),
                        connectivityManager);

                Object executable = ReflectionUtil.getStaticExecutable(networkManagementService.getClass(), "flushNetworkDnsCache", new Class<?>[] { int.class });

                ReflectionUtil.invokeExecutable(executable, networkManagementService, netId.intValue());
                }
            catch (Throwable throwable)
                {
                Log.e(describe, "fail to clear framework DNS cache", ReflectionUtil.unwrapThrowable(throwable));
                }

            //clear DNS cache from java
            Object executable = reflectionUtil.getExecutable("java.net.InetAddress", "clearDnsCache", new Class<?>[0]);
            StringBuilder log = new StringBuilder();
            try
                {
                // Resolving through the Network ties the lookup to that network. An unknown host
                // throws and is logged below, with nothing cleared.
                InetAddress[] addresses = network.getAllByName(host);
                for (InetAddress address : addresses)
                    {
                    // The reflected InetAddress clearDnsCache is invoked with each non-null
                    // resolved address as its target. The address is appended to the debug log
                    // either way.
                    if (address != null)
                        ReflectionUtil.invokeExecutable(executable, address);
                    log.append(' ').append(address);
                    }
                if (TransActivity.isLogEnabled())
                    Log.d(describe, "clear java DNS cache:"+log.toString());
                }
            catch (Throwable throwable)
                {
                Log.e(describe, "fail to clear java DNS cache", ReflectionUtil.unwrapThrowable(throwable));
                }
            }
        return network;
    }

    /**
     * Searches for an equal entry; the index is not advanced after removing a null, because
     * removal shifts the list. For example, with [A, null, B] and network B: A does not match,
     * null is removed leaving [A, B], and B then matches, so no event is sent. Only an untracked
     * network is appended and reported as "CONN.". The event is sent outside the lock with a
     * timestamp taken before locking.
     */
    @Override
    public void onAvailable(Network network)
    {
        long timestamp=helper.getElapsed();
        Network existNetwork=null;
        synchronized (lock)
            {
            int index=0;
            while (existNetwork==null && (index<networks.size()))
                {
                existNetwork=(Network)networks.get(index);
                if (existNetwork==null)
                    {
                    networks.remove(index);
                    continue;
                    }
                if (!existNetwork.equals(network))
                    existNetwork=null;
                ++index;
                }
            if (existNetwork==null)
                {
                if (firstAvailableTime==0)
                    firstAvailableTime=timestamp;
                networks.add(network);
                }
            }

        if (existNetwork==null)
            {
            ConnectionEvent ev=new ConnectionEvent("CONN.");
            ev.timestamp=timestamp;
            ev.network=network;
            helper.sendRequest(ev, null);
            }

        // Availability is logged for repeated callbacks too, when logging or helper debug is
        // enabled.
        if (TransActivity.isLogEnabled() || helper.isDebug())
            {
            StringBuilder log=new StringBuilder();
            log.append("connection avaliable on net");
            ServiceBase.appendNumber(log, getNetId(network));
            Log.d(helper.describe(), log.toString());
            }
    }


    /**
     * Removes every entry equal to network and every null entry. The index advances only past kept
     * entries because removal shifts the list. doNotify becomes true on any removal, so "DISC." is
     * sent after the lock is released.
     */
    @Override
    public void onLost(Network network)
    {
        boolean doNotify=false;
        long timestamp=helper.getElapsed();
        synchronized (lock)
            {
            if (networks!=null)
                {
                for (int i=0; i<(networks.size()); )
                    {
                    Network existNetwork=(Network)networks.get(i);
                    if ((existNetwork!=null) && !existNetwork.equals(network))
                        {
                        ++i;
                        continue;
                        }
                    networks.remove(i);
                    doNotify=true;
                    }
                }
            }

        if (doNotify)
            {
            DisconnectionEvent ev=new DisconnectionEvent("DISC.");
            ev.timestamp=timestamp;
            ev.network=network;
            helper.sendRequest(ev, null);
            }

        if (TransActivity.isLogEnabled() || helper.isDebug())
            {
            StringBuilder log=new StringBuilder();
            log.append("connection lost on net");
            ServiceBase.appendNumber(log, getNetId(network));
            Log.d(helper.describe(), log.toString());
            }
    }

    /**
     * Capability changes produce neither an event nor a log line.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
    }

    /**
     * Uses the same null-pruning lookup as onAvailable but never adds. A tracked network sends a
     * "LINK." ConnectionEvent. An untracked one only logs "address changed", and that line is
     * written whether or not logging is enabled.
     */
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties props)
    {
        Network existNetwork=null;
        long timestamp=helper.getElapsed();
        synchronized (lock)
            {
            int index=0;
            while (existNetwork==null && (index<networks.size()))
                {
                existNetwork=(Network)networks.get(index);
                if (existNetwork==null)
                    {
                    networks.remove(index);
                    continue;
                    }
                if (!existNetwork.equals(network))
                    existNetwork=null;
                ++index;
                }
            }

        if (existNetwork!=null)
            {
            ConnectionEvent ev=new ConnectionEvent("LINK.");
            ev.timestamp=timestamp;
            ev.network=network;
            helper.sendRequest(ev, null);
            }
        else
            {
            StringBuilder log=new StringBuilder("net");
            ServiceBase.appendNumber(log, getNetId(network));
            Log.d(helper.describe(), log.append(" address changed").toString());
            }
    }

    /**
     * Suspend, resume and active notifications only log, gated by TransActivity.isLogEnabled alone
     * rather than also by helper.isDebug as in onAvailable and onLost.
     */
    @Override
    public void onNetworkSuspended(Network network)
    {
        if (TransActivity.isLogEnabled())
            {
            StringBuilder log=new StringBuilder();
            log.append("connection suspend on net");
            ServiceBase.appendNumber(log, getNetId(network));
            Log.d(helper.describe(), log.toString());
            }
    }

    @Override
    public void onNetworkResumed(Network network)
    {
        if (TransActivity.isLogEnabled())
            {
            StringBuilder log=new StringBuilder();
            log.append("connection resume on net");
            ServiceBase.appendNumber(log, getNetId(network));
            Log.d(helper.describe(), log.toString());
            }
    }

    @Override
    public void onNetworkActive()
    {
        if (TransActivity.isLogEnabled())
            Log.d(helper.describe(), "connection actived");

    }
}
