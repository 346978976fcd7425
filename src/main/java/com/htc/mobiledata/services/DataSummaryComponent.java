/*
 * Registers a service component that creates a DataSummaryTask and declares its request and result
 * classes. It also supplies helpers that turn connection details into numeric status codes and
 * compact log text. Each resolve or map helper takes the current code and fills it in only while
 * it is null, so in a sequence of calls the first helper to produce a value wins; offsetIfBothTrue
 * instead adjusts a code that is already set. Log helpers append markers and hex values to a
 * caller's StringBuilder. Two helpers send work outward: a NetworkInfo message through the service
 * component, and an intent path through a ProviderSession.
 */
package com.htc.mobiledata.services;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

import java.util.Iterator;
import java.util.LinkedList;

public class DataSummaryComponent extends ServiceRequest._ServiceComponent {
    Long dataState;
    boolean roamingFlag;
    Long networkCode;
    Long subscriptionId;
    Object lastRequest;
    long lastTimeMillis;
    long startTimeMillis;
    private static final Class[] dataConnectionRequests =
    {
            ServiceRequest._ServiceComponent.BootUpRequest.class, RqojDataConnectionChanged.class, RqojDataSummaryConfigChange.class,
            RqojSummaryServiceUpdate.class, RqojPhoneNetworkInfo.class
    };

    private static final Class[] serviceStateRequests = {
            RqojServiceStateQuery.class
    };

    @Override
    public WorkRequest createTask() {
        return new DataSummaryTask(this);
    }

    @Override
    protected Class[] getRequestTypes() {
        return dataConnectionRequests;
    }

    @Override
    protected Class[] getResultTypes() {
        return serviceStateRequests;
    }

    @Override
    public String getLogTag() {
        return "MdScDataSum";
    }

    /** Sends a NetworkInfo request through the service and returns its failure, if any. */
    Throwable buildNetworkInfoError(Integer networkInfo) {
        Throwable error;
        MdServiceComponent serviceComponent = getService();
        if (serviceComponent != null) {
            Bundle bundle = null;
            // A null networkInfo sends the message with a null bundle rather than an empty one.
            if (networkInfo != null) {
                bundle = new Bundle();
                bundle.putInt("NetworkInfo", networkInfo.intValue());
            }
            error = serviceComponent.sendToPhone("NetworkInfo", null, null, bundle);
        }
        else
            error = new IllegalStateException();
        return error;
    }

    Long resolveZeroIfDisabled(Long code, Boolean enabled)
    {
        Long result = code;
        // Only a missing code with an explicit false flag becomes 0: (null, FALSE) gives 0, while
        // (null, null) and (null, TRUE) stay null, and any non-null code passes through.
        if((code == null) && (enabled != null) && (!enabled.booleanValue()))
            result = Long.valueOf(0L);
        return result;
    }

    Long mapNetworkState(Long code, NetworkInfo.State state)
    {
        Long result = code;
        // CONNECTED maps to 2, and CONNECTING and SUSPENDED map to 1; any other state, or a null
        // state, leaves the code null for a later helper to fill.
        if(result == null && state != null)
        {
            switch(state)
            {
            case CONNECTED:
                result = 2L;
                break;
            case SUSPENDED:
            case CONNECTING:
                result = 1L;
                break;
            default:
                break;
            }
        }
        return result;
    }

    final Long resolveNineIfEnabled(Long code, Boolean enabled)
    {
        Long result = code;
        // The counterpart of resolveZeroIfDisabled: (null, TRUE) gives 9, and anything else
        // returns the code unchanged.
        if((result == null) && (enabled != null) && (enabled.booleanValue()))
            result = 9L;
        return result;
    }

    /** Picks the default data subscription (or the first one); a non-zero service state gives code 6. */
    Long resolveSubscriptionCode(Long subCode, LinkedList subList, StringBuilder log)
    {
        Long code = subCode;
        Integer serviceState = null;
        // The whole lookup runs only while no code is set and the list has entries; otherwise the
        // given code comes back untouched.
        if((code == null) && (subList != null) && (subList.size() > 0))
        {
            SimStateSnapshot selected = null;
            Iterator iterator = subList.iterator();
            // With a single entry, the default-data lookup is skipped and that entry is used
            // directly.
            if(subList.size() > 1)
            {
                Long defaultSubId = MobileDataUtils.getDefaultDataSubId();
                if(defaultSubId != null)
                {
                    selected = null;
                    while(iterator.hasNext())
                    {
                        SimStateSnapshot candidate = (SimStateSnapshot)iterator.next();
                        // Matches the entry whose elapsedTime equals the default data subscription
                        // id, keeping the first match if several share it.
                        if((selected == null) && (candidate != null) && (candidate.elapsedTime != null) && (candidate.elapsedTime.longValue() == defaultSubId))
                            selected = candidate;
                    }
                }
                if((log != null) && (selected != null))
                {
                    log.append("-sub");
                    appendHex(log, selected.elapsedTime);
                }
            }
            // No match, a null default id or a one-entry list all fall back to the first entry,
            // which may itself be null.
            if(selected == null)
                selected = (SimStateSnapshot)subList.get(0);
            if(selected != null)
            {
                // rssi is preferred and queryCount is the fallback; the log marker -dss or -vss
                // records which of the two supplied the state.
                serviceState = selected.rssi;
                if(serviceState == null)
                {
                    serviceState = selected.queryCount;
                    if(log != null)
                        log.append("-vss");
                }else
                {
                    if(log != null)
                        log.append("-dss");
                }
                if(log != null)
                    log.append(serviceState);
            }

            // Any non-zero state yields 6, and zero or null leaves the result null. Example: two
            // entries, default id 0x2a matching the second, rssi null and queryCount 3 log
            // "-sub2a-vss3" and return 6.
            if((serviceState != null) && (serviceState.intValue() != 0))
                subCode = 6L;
        }
        return subCode;
    }

    final Long resolveActivityCode(Long code, Integer activity, NetworkInfo.State state, StringBuilder log)
    {
        Long result = code;
        // Only a CONNECTED network with a known activity is mapped; any other state leaves the
        // code null.
        if((result == null) && (activity != null) && (state == NetworkInfo.State.CONNECTED))
        {
            if(log != null)
            {
                log.append("-act");
                log.append(activity);
            }
            switch(activity.intValue())
            {
            case 6:
                // Activity 6 takes its code from a config value that defaults to -1: 0 gives 13, 1
                // gives 12 and anything else gives 11. For example, a missing setting logs
                // "-act6x-1" and yields 11.
                int wording = ConfigUtil.getInt(MobileDataConfig.getWirelessSettingsConfig(), "customize_wimax_wording", -1);
                if(log != null)
                {
                    log.append('x');
                    log.append(wording);
                }
                switch(wording)
                {
                default:
                    result = 11L;
                    break;
                case 0:
                    result = 13L;
                    break;
                case 1:
                    result = 12L;
                    break;
                }
                break;
            case 1:
                result = 8L;
                break;
            }
        }
        return result;
    }

    private boolean phoneConstantEquals(String constantName, String expectedValue)
    {
        boolean isEqual = false;
        // The constant is read from Phone first, and from PhoneConstants only when Phone yields
        // null; a missing or empty constant never matches, even an empty expectedValue.
        String str = MobileDataUtils.readStaticString("com.android.internal.telephony.Phone", constantName);
        if (str == null) {
            str = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", constantName);
        }
        if (!TextUtils.isEmpty(str)) {
            isEqual = TextUtils.equals(str, expectedValue);
        }
        return isEqual;
    }

    Long mapDataReason(Long mainReason, String subReason)
    {
        Long result = mainReason;
        if(result == null)
        {
            // The checks run in this order and the first match wins, so a reason equal to two
            // constants takes the earlier code. A null subReason, or one matching nothing, gives
            // 3.
            if((phoneConstantEquals("REASON_APN_CHANGED", subReason)) || (phoneConstantEquals("REASON_PDP_DISCONNECT", subReason)))
                result = 4L;
            else if(TextUtils.equals(subReason, "datt not subcribed"))
                result = 5L;
            else if(phoneConstantEquals("REASON_DATACONNECTION_DENIED", subReason))
                result = 6L;
            else if((phoneConstantEquals("REASON_ROAMING_DISABLED", subReason)) || (phoneConstantEquals("REASON_ROAMING_ON", subReason)))
                result = 7L;
            else if(phoneConstantEquals("REASON_RADIO_TURNED_OFF", subReason))
                result = 9L;
            else if(phoneConstantEquals("REASON_PDP_TEARDOWN", subReason))
                result = 8L;
            else
                result = 3L;
        }
        return result;
    }

    Long offsetIfBothTrue(Long code, Boolean first, Boolean second)
    {
        Long result = code;
        // Only a present code with both flags explicitly true is shifted by 100, for example 4
        // becomes 104; a null code stays null.
        if((code != null) && (first != null) && (first.booleanValue()) && (second != null) && (second.booleanValue()))
            result = code + 100L;
        return result;
    }

    void sendDataIntent(ServiceRequest._ServiceComponent.Request request, ProviderSession provider)
    {
        if((provider != null) && (request != null) && (request instanceof RqojDataConnectionChanged))
        {
            String action = MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents", "ACTION_ANY_DATA_CONNECTION_STATE_CHANGED");
            if (!TextUtils.isEmpty(action))
            {
                StringBuilder builder = new StringBuilder();
                // Builds a path of the form intent/<action> from the telephony action name. When
                // that name can't be read or is empty, nothing is sent, and any exception from
                // delete2 is swallowed.
                builder.append("intent").append('/').append(action);
                try
                {
                    provider.delete2(builder.toString(), null, null);
                }
                catch (Throwable ignored) { }
            }
        }
    }

    void appendState(StringBuilder sb, NetworkInfo.State state, String suffix)
    {
        if (state != null) {
            // With a suffix, CONNECTING is written as +suffix and DISCONNECTED as -suffix. Other
            // states, or a null suffix, write the enum name, and a null state writes nothing.
            switch (state) {
                case CONNECTING:
                    if (suffix != null) {
                        sb.append('+').append(suffix);
                    } else {
                        sb.append(state.name());
                    }
                    break;
                case DISCONNECTED:
                    if (suffix != null) {
                        sb.append('-').append(suffix);
                    } else {
                        sb.append(state.name());
                    }
                    break;
                default:
                    sb.append(state.name());
                    break;
            }
        }
    }

    private static void appendHex(StringBuilder stringBuilder, Long value) {
        if (stringBuilder != null) {
            if (value != null) {
                long magnitude = value;
                // The sign is written separately, so a negative value shows as '-' plus its
                // magnitude in hex; for example, -26 gives "-1a". A null value writes a lone '-'.
                if (magnitude < 0) {
                    stringBuilder.append('-');
                    magnitude = -magnitude;
                }
                stringBuilder.append(Long.toHexString(magnitude));
            } else {
                stringBuilder.append('-');
            }
        }
    }

    void appendFlag(StringBuilder stringBuilder, Boolean flag) {
        // Writes one character: '1' for true, '0' for false and '-' for null.
        stringBuilder.append(flag != null ? flag.booleanValue() ? '1' : '0' : '-');
    }
}
