package com.htc.telecomm.simcache;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.KeyStoreCrypto;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.apputil2.cmd.TaskRunner;
import com.htc.telecomm.pco.CommandCode;
import com.htc.telecomm.pco.SimSecurityEntry;
import com.htc.telecomm.pco2.TelecommClient;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves ImsiQuery requests from a cached IMSI set, runs at most one fetch at a time on
 * queryWorker, and answers queued queries when that fetch returns or its timeout fires.
 */
public class SimCacheManager extends ServiceBase
{
	private static final String THIS_SERVICE_NAME = "TcScHtcSim";
    static final int MSG_QUERY_TIMEOUT = 1;
    /**
     * Milliseconds; used both for the timeout timer and for the window in which canFinish reports
     * busy.
     */
    private static final long QUERY_TIMEOUT = 5000;
    private static final boolean DEBUG = false;

    /**
     * Index order matters: even entries are GSM and odd entries CDMA, two per slot; mergeImsis and
     * sendImsiBatch rely on this pairing.
     */
    private static String[] imsiKeys = { "slot1_gsm_imsi", "slot1_cdma_imsi", "slot2_gsm_imsi", "slot2_cdma_imsi" };

    private static Class[] requestClasses = { ImsiQuery.class };
    private volatile LinkedList pendingQueries;
    private Handler timeoutHandler;
    private volatile QueryTask queryTask;
    private volatile boolean queryStale; ///< set after a timeout; the next query recreates the worker
    private volatile String[] lastImsis;
    /**
     * Zero while no fetch runs; otherwise the getElapsed() value taken when the fetch started, which its
     * timeout must match.
     */
    AtomicLong queryToken;
    volatile TaskRunner queryWorker;

    @Override
    public String describe()
        {
        return THIS_SERVICE_NAME;
        }

    @Override
    public Class[] getOptionalClasses(boolean required)
        {
        return required ? null : requestClasses;
        }

    @Override
    public ServiceLink createScheduler()
        {
        TelecommClient tc = (TelecommClient)getOwner();
        return tc != null ? tc.getAlternateDispatcher() : null;
        }

    @Override
    public void onResult(Object self, Object owner)
        {
        super.onResult(self, owner);
        if (queryToken == null)
            queryToken = new AtomicLong();
        }

    @Override
    public boolean handleRequest(ApiCall req, RequestInfo info)
        {
        // Created lazily so the Handler binds to the Looper of the thread that handles requests.
        if (timeoutHandler == null)
            timeoutHandler = newTask();
        // A ForwardMessage only arms or cancels the timer and returns false; every other request
        // returns true.
        if (req instanceof ForwardMessage)
            {
            ForwardMessage m = (ForwardMessage)req;
            if (m.inner instanceof QueryTimeout)
                scheduleTimeout((QueryTimeout)(m.inner), info);
            else if (m.inner instanceof ImsiResponse)
                cancelTimeout(info);
            return false;
            }
        return true;
        }

    @Override
    public boolean postProcess(ApiCall req, RequestInfo info)
        {
        // This lazy setup must come before refreshImsis, which dereferences queryTask.
        if (pendingQueries == null)
            pendingQueries = new LinkedList();
        if (queryTask == null)
            queryTask = new QueryTask();
        if (req instanceof ImsiQuery)
        	{
        	refreshImsis(info);
            Long prev = queryTask.getVersion();
            // Cache hit: the stored version is not older than the query, so it is answered at once
            // without a fetch.
            if (prev != null && prev >= req.timestamp)
                {
                LinkedList list = new LinkedList();
                list.add((ImsiQuery)req);
                dispatchSnapshot(list, prev, queryTask.imsis, lastImsis, null);
                info.logBuffer.append(" response ").append(((ImsiQuery)req).timeMs).append(" from cache");
                long dt = prev - req.timestamp;
                if (dt > 0)
                    info.logBuffer.append("(valid ").append(dt).append(" ms)");
                }
            else
                {
                // Only the first queued query, or the first one after a timeout, starts a fetch;
                // later ones wait for its response.
                boolean trigger = pendingQueries.size() <= 0 || queryStale;
                pendingQueries.add((ImsiQuery)req);
                if (trigger)
                    {
                    info.logBuffer.append("new:");
                    // A negative value marks a token rather than a stamp; if onLoad runs, it
                    // replaces this with the new positive token, and that token arms the timeout
                    // below.
                    info.result = -queryToken.get();
                    // queryStale is set only after a timeout, so the old worker is deactivated and
                    // replaced before the next fetch.
                    if (queryWorker == null || queryStale)
                        {
                        if (queryWorker != null)
                            {
                            queryWorker.requestRunState(false);
                            info.logBuffer.append(" (re-create)");
                            }
                        queryToken.set(0);
                        queryWorker = new TaskRunner(2, null, null, null, describe());
                        queryWorker.requestRunState(true);
                        queryStale = false;
                        }
                    queryTask.requestLoad(req.timestamp, this, req, info);
                    info.logBuffer.append(' ').append(((ImsiQuery)req).timeMs);
                    info.enabled = true;
                    }
                else
                    {
                    info.logBuffer.append(" pending*").append(pendingQueries.size()).append(':');
                    for (Object i : pendingQueries)
                        info.logBuffer.append(' ').append(((ImsiQuery)i).timeMs);
                    info.enabled = isDebug();
                    }
                }
        	}
        else if (req instanceof ImsiResponse)
        	{
            // A response ends the running fetch, so a later QueryTimeout for that fetch fails the
            // token check.
            queryToken.set(0);
            ImsiResponse imsiRsp = (ImsiResponse)req;
            
            long min = Long.MAX_VALUE;
            long max = 0;
            LinkedList fresh = null;
            // i advances only when nothing was removed. Queries no newer than the response are
            // answered now; newer ones stay queued, and max becomes the stamp for a follow-up
            // fetch.
            for (int i = 0; i < pendingQueries.size(); )
            	{
            	ImsiQuery q = (ImsiQuery)(pendingQueries.get(i));
            	if (q == null)
            		pendingQueries.remove(i);
        		else if (q.timestamp <= imsiRsp.timestamp)
        			{
        			if (fresh == null)
        				fresh = new LinkedList();
                    fresh.add(pendingQueries.remove(i));
                    min = Math.min(q.timestamp, min);
        			}
            	else
            		{
                    ++i;
                    max = Math.max(q.timestamp, max);
            		}
            	}
            // This value is not positive, so the timer is cancelled unless the follow-up
            // requestLoad sets a new token.
            info.result = -imsiRsp.timeMs;
            if (max > 0)
                queryTask.requestLoad(max, this, req, info);

            // IMSIs are replaced only when offerVersion accepts this response stamp.
            if (queryTask.offerVersion(imsiRsp.timestamp))
            	{
                String[] prev = queryTask.imsis;
                queryTask.imsis = parseImsis(imsiRsp.bundle, info.logBuffer);
                prev = lastImsis;
                // lastImsis keeps values across responses; changed compares it before and after
                // the merge.
                lastImsis = mergeImsis(prev, queryTask.imsis);
                boolean[] changed = diffImsis(prev, lastImsis);

                dispatchSnapshot(fresh, imsiRsp.timestamp, queryTask.imsis, lastImsis, changed);
                // Cache entries are rebuilt from both the received set and the merged set.
                sendImsiBatch(req, imsiRsp.timestamp, queryTask.imsis, lastImsis);
                info.logBuffer.append(" response");
                if (fresh != null)
                	{
                    info.logBuffer.append('*').append(fresh.size());
                    long dt = imsiRsp.timestamp - min;
                    if (dt > 0)
                        info.logBuffer.append(" in ").append(dt).append(" ms");
                    info.enabled = true;
                	}
            	}
            else
                info.logBuffer.append(" expired");
        	}
        else if ((req instanceof QueryTimeout) && queryToken.get() == ((QueryTimeout)req).timestamp)
            {
            long max = 0;
            long min = Long.MAX_VALUE;
            int i;
            QueryTimeout qto = (QueryTimeout)req;
            for (i = 0; i < pendingQueries.size(); ++i)
                {
                ImsiQuery q = (ImsiQuery)(pendingQueries.get(i));
                if (q != null)
                    min = Math.min(q.timestamp, min);
                if (q != null && q.timestamp > qto.timestamp)
                    {
                    max = Math.max(q.timestamp, max);
                    }
                }
            if (max > 0) // query timestamp is newer than timeout timestamp of last known query
                {
                // Newer queries justify a retry: the worker is replaced and the newest stamp is
                // loaded again.
                if (queryWorker != null)
                    queryWorker.requestRunState(false);
                queryToken.set(0);
                queryWorker = new TaskRunner(2, null, null, null, describe());
                queryWorker.requestRunState(true);
                queryTask.requestLoad(max, this, req, info);
                info.logBuffer.append(" query (").append(getElapsed() - qto.timestamp).append(" ms ago) restart");
                info.enabled = true;
                }
            else if (pendingQueries.size() > 0)
                {
                // Nothing newer is waiting, so all queued queries get the cached values without
                // change flags, and the next query recreates the worker.
                Long prev = queryTask.getVersion();
                dispatchSnapshot(pendingQueries, prev != null ? prev : 0, queryTask.imsis, lastImsis, null);
                info.logBuffer.append(" timeout queries*").append(pendingQueries.size());
                if (prev != null)
                    info.logBuffer.append(" (").append(min - prev).append(" ms gap)");
                info.enabled = true;
                pendingQueries = new LinkedList();
                queryStale = true;
                }
            else
                info.logBuffer = null;
            }

        refreshImsis(info);
        
        // Every Long result becomes a ForwardMessage, which handleRequest then uses to drive the
        // timer.
        if (info.result != null && (info.result instanceof Long))
            {
            ForwardMessage msg = new ForwardMessage(req.getName());
            long id = (long)(info.result);
            if (id > 0) // result is time stamp
                {
                // launch timeout task
                QueryTimeout rep = new QueryTimeout(req.getName());
                rep.timestamp = id;
                msg.inner = rep;
                }
            else // result is negated query token
                msg.inner = new ImsiResponse(req.getName());
            sendRequest(msg, null);
            }
        return true;
        }

    @Override
    public boolean canFinish()
        {
        boolean flag = true;
        long query = queryToken.get();
        // Busy only while a fetch started less than QUERY_TIMEOUT ms ago; dt >= 0 counts a clock
        // that moved back as finished.
        if (query > 0)
            {
            long dt = getElapsed() - query;
            if (dt >= 0 && QUERY_TIMEOUT > dt)
                flag = false;
            }
        return flag;
        }

    @Override
    public void onReset()
        {
        if (queryWorker != null)
            {
            queryWorker.requestRunState(false);
            queryWorker = null;
            }
        super.onReset();
        }

    private Handler newTask()
        {
        return new TimeoutHandler(this);
        }

    private void scheduleTimeout(QueryTimeout qto, RequestInfo info)
        {
        long dt;
        if (timeoutHandler != null)
            {
            // Only one timeout is pending at a time; the message carries the QueryTimeout that
            // TimeoutHandler sends back.
            timeoutHandler.removeMessages(MSG_QUERY_TIMEOUT);
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(MSG_QUERY_TIMEOUT, qto), QUERY_TIMEOUT);
            if (info.enabled)
	            {
	            info.logBuffer.append(" waiting timeout");
	            if (qto != null && (dt = getElapsed() - qto.timestamp) > 0)
	                info.logBuffer.append(" +").append(dt).append(" ms");
	            }
            }
        }

    private void cancelTimeout(RequestInfo info)
        {
        if (timeoutHandler != null)
            timeoutHandler.removeMessages(MSG_QUERY_TIMEOUT);
        }

    /**
     * One shared snapshot goes to every non-null query; changed is null when answered from cache
     * or on timeout.
     */
    private void dispatchSnapshot(LinkedList queries, long stamp, String[] prevs, String[] currents, boolean[] changed)
        {
        ImsiSnapshot snp = new ImsiSnapshot();
        snp.timestamp = stamp;
        snp.cachedImsis = prevs;
        snp.newImsis = currents;
        snp.changedFlags = changed;
        for (Object q : queries)
            {
            if (q != null)
                deliver((ImsiQuery)q, snp, null);
            }
        }

    /**
     * Returns IMSIs in imsiKeys order, with empty strings as null. Example: only slot1_gsm_imsi
     * and slot2_gsm_imsi set gives length 3; a null bundle gives four nulls.
     */
    private String[] parseImsis(Bundle b, StringBuilder log)
        {
        int slots = 0;
        StringBuilder sb = DEBUG ? new StringBuilder() : null;

        String[] result = new String[imsiKeys.length];
        if (b != null)
            {
            for (int i = 0; i < imsiKeys.length; ++i)
                {
                if (b.containsKey(imsiKeys[i]))
                    {
                    result[i] = b.getString(imsiKeys[i]);
                    if (sb != null)
                        {
                        sb.append(' ').append(imsiKeys[i]);
                        if (result[i] != null)
                            {
                            sb.append('[').append(result[i]).append(']');
                            }
                        }
                    // An empty value counts as absent, so it never extends the trimmed length.
                    if (TextUtils.isEmpty(result[i]))
                        result[i] = null;
                    else
                        slots = Math.max(slots, i+1);
                    }
                }

            // trim trailing empty entries; no entry at all gives null
            if (slots < result.length)
                {
                if (slots > 0)
                    {
                    String[] trimmed = new String[slots];
                    System.arraycopy(result, 0, trimmed, 0, slots);
                    result = trimmed;
                    }
                else
                    {
                    if (sb != null)
                        sb.append(b);
                    result = null;
                    }
                }

            if (log != null)
                log.append(" (").append(slots).append(" HTC)");
            }
        else if (sb != null)
            {
            sb.append(" no result");
            }

        if (sb != null)
            Log.d(describe(), sb.toString());
        return result;
        }

    /**
     * Merges pair by pair and keeps old values where current has null; a null current returns prev
     * itself.
     */
    private static String[] mergeImsis(String[] prev, String[] current)
        {
        String[] result = prev;
        if (current != null)
            {
            int count1 = prev != null ? prev.length : 0; ///< number of slot in previous result
            int count2 = current != null ? current.length : 0; ///< number of slot in current result
            int count = (Math.max(count1, count2) + 1) & ~1; ///< number of IMSI in merged result, rounded up to pairs
            // The length must be even because even indices read result[i+1]. Example: lengths 3
            // and 1 give (3+1)&~1 = 4.
            result = new String[count];
            if (count1 > 0)
                System.arraycopy(prev, 0, result, 0, count1);

            // merge pair by pair (even index, odd index)
            for (int i = 0; i < count; ++i)
                {
                String s = i < count2 ? current[i] : null;
                if (!TextUtils.equals(result[i], s))
                    {
                    // A new GSM value replaces the pair and clears the CDMA entry, unless that
                    // CDMA entry already holds the same string.
                    if ((i & 1) == 0)
                        {
                        if (s != null && !TextUtils.equals(result[i+1], s))
                            {
                            result[i] = s;
                            result[i+1] = null;
                            }
                        }
                    else if (TextUtils.equals(result[i-1], s))
                        {
                        // The two values swapped places within the pair, so both are taken from
                        // current.
                        if (TextUtils.equals(result[i], i-1 < count2 ? current[i-1] : null))
                            {
                            result[i-1] = current[i-1];
                            result[i] = s;
                            }
                        }
                    else if (s != null)
                        {
                        // A new CDMA value clears the GSM entry only when current has no GSM value
                        // there.
                        if (current[i-1] == null)
                            result[i-1] = null;
                        result[i] = s;
                        }
                    }
                }
            }
        return result;
        }

    /**
     * True only where an earlier non-null value differs; entries without a previous value stay
     * false.
     */
    private static boolean[] diffImsis(String[] prev, String[] current)
        {
        boolean[] result = null;
        if (current != null)
            {
            result = new boolean[current.length];
            for (int i = 0; i < result.length; ++i)
                {
                String s = prev != null && i < prev.length ? prev[i] : null;
                if (s != null)
                    result[i] = !TextUtils.equals(current[i], s);
                }
            }
        return result;
        }

    private void refreshImsis(RequestInfo info)
    	{
        // The database read runs only when offerVersion accepts stamp 0.
        if (queryTask.offerVersion(0))
    		{
            TelecommClient tc = (TelecommClient)getOwner();
            if (tc != null)
            	{
                KeyStoreCrypto ks = tc.getKey(true);
                ProviderSession ps = tc.getProvider();
                LinkedList result = null;
                try
	            	{
                    DbTable table = new DbTable(SimSecurityEntry.class, describe());
                    result = table.queryCursor(ps, table.resolveTableName(), ks, null, null, null, null, null);
	            	}
                catch (Throwable tr)
                	{
                    // A read failure is kept in info.error; the arrays below are still reset to
                    // nulls.
                    info.error = tr;
                	}

                queryTask.imsis = new String[imsiKeys.length];
                Date[] updateTimes = new Date[imsiKeys.length];
                lastImsis = new String[imsiKeys.length];

                if (result != null)
                	{
                    for (Object ssse : result)
                		{
                        SimSecurityEntry e = (SimSecurityEntry)ssse;
                        if (e == null)
                            continue;
                        CommandCode code = new CommandCode(e.type);
                        Integer slot = code.getSlot();
                        if (slot == null)
                            continue;
                        long cat = code.getGroup();
                        // These are the same group constants that sendImsiBatch uses for even and
                        // odd entries; the first maps to index 2*slot, the second to 2*slot+1.
                        if (cat == 0x6000000L)
                        	{
                            queryTask.imsis[2*slot] = e.content; ///< latest IMSI
                            updateTimes[2*slot] = e.endTimeStamp;
                            lastImsis[2*slot] = e.content;
                        	}
                        else if (cat == 0x7000000L)
                        	{
                            queryTask.imsis[2*slot+1] = e.content; ///< latest IMSI
                            updateTimes[2*slot+1] = e.endTimeStamp;
                            lastImsis[2*slot+1] = e.content;
                        	}
                		}
                	}
            	}
    		}
    	}
    
    /**
     * Builds one CacheEntry per imsiKeys index: indices 0 and 2 get one group constant, 1 and 3
     * the other, and each gets its slot.
     */
    private void sendImsiBatch(ApiCall pendingReq, long timeStamp, String[] received, String[] merged)
    	{
        EntryBatch batchReq = new EntryBatch(pendingReq.getName());
        batchReq.entries = new LinkedList();
        for (int i = 0; i < imsiKeys.length; ++i)
            {
            long cateoryBits = 0x20000L;
            CacheEntry e = new CacheEntry();
            e.timestamp = timeStamp;
            e.subId = null;
            switch (i)
                {
                case 0:
                case 2:
                    cateoryBits |= 0x6000000L;
                    break;
                case 1:
                case 3:
                    cateoryBits |= 0x7000000L;
                    break;
                }
            if (received != null && i < received.length)
                e.imsi = received[i];
            // When nothing was received, imsi stays null and the bits only record whether the
            // merged set still has a value.
            if (e.imsi == null)
                {
                String cached = merged != null && i < merged.length ? merged[i] : null;
                if (cached != null)
                    cateoryBits |= 0x400000000L;
                else
                    cateoryBits |= 0x600000000L;
                }
            else
                cateoryBits |= 0x400000000L;
            e.key = new CommandCode(cateoryBits);
            // entries 0-1 belong to slot 0, entries 2-3 to slot 1
            switch (i)
                {
                case 0:
                case 1:
                    e.key.setSlot(0);
                    break;
                case 2:
                case 3:
                    e.key.setSlot(1);
                    break;
                }
            batchReq.entries.add(e);
            }
        submit(batchReq);
    	}
} // End of class
