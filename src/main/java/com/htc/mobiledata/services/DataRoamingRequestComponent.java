/*
 * Handles data-roaming requests by creating a RoamingRequestHandler for each, and accepts SIM
 * state queries as results. The helpers here write the roaming state and post two follow-up
 * requests, or keep a two-slot "x,y" numeric roaming record up to date. checkSimRoamingSupport
 * runs on single-SIM or unknown-count devices, and only while a stored workaround value is
 * "pending". It reads the carrier customization and national-roaming configuration for the blocked
 * APN, and stores that APN's prefix under the workaround key. When the numeric record is still
 * empty, it seeds that record and the roaming state once, and reports the change through
 * settingChanged.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.RoamingCustomizationReader;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

import java.util.Date;
import java.util.LinkedList;

public class DataRoamingRequestComponent extends ServiceRequest._ServiceComponent
{
    @Override
    public String getLogTag()
    {
        return "MdScDtRmRq";
    }
    @Override
    protected Class<?>[] getRequestTypes()
    {
        return dataRoamingRequestTypes;
    }
    @Override
    protected Class<?>[] getResultTypes()
    {
        return simStateRequestTypes;
    }
    @Override
    public WorkRequest createTask()
    {
        return new RoamingRequestHandler(this);
    }
    /**
     * Returns whatever MobileDataUtils.readStaticString yields for the named telephony class and
     * field.
     */
    final String getOperatorNumericProperty()
    {
        return MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyProperties", "PROPERTY_ICC_OPERATOR_NUMERIC");
    }
    /**
     * Does nothing and returns null when newValue is null. Otherwise it sets roaming for the slot,
     * signals the phone and posts two follow-up requests named after the source, e.g. "Boot" gives
     * "Boot2." and "Boot3.". The requests are posted even when setDataRoaming returned an error.
     */
    Throwable applyDataRoamingChange(ServiceRequest._ServiceComponent.Request sourceRequest, Boolean newValue, Long slotId)
    {
        Throwable error = null;
        if (null != newValue)
        {
            error = MobileDataUtils.setDataRoaming(getContext(), slotId, newValue);
            // notice phone, the value is changed.
            MobileDataUtils.sendPhoneProperty(this, "data_roaming_change");
            RqojDataNumericSettingChange dataChange = new RqojDataNumericSettingChange(sourceRequest.getName() + "2.");
            dataChange.isEnabled = newValue;
            post(dataChange);
            RqojDataSummaryConfigChange dataSummaryConfigChange = new RqojDataSummaryConfigChange(sourceRequest.getName() + "3.");
            post(dataSummaryConfigChange);
        }
        return error;
    }
    /**
     * Reads the stored "first,second" record, replaces the value for the given slot and writes it
     * back with the current time. For example, stored "0,0" with slot 1 and true becomes "0,1" on
     * a dual-roaming device. Only IllegalArgumentException and UnsupportedOperationException are
     * caught; each appends " F" and is returned.
     */
    Throwable applyRoamingNumericSetting(Boolean newValue, Long slotId, ProviderSession provider, StringBuilder status)
    {
        Throwable error = null;
        try
        {
            if (newValue != null && provider != null)
            {
                StatusRecorder recorder = new StatusRecorder(DataSettingKey.REQUEST_ROAMING_SETTING_NUMERIC, provider, getLogTag());
                boolean firstValue = false;
                boolean secondValue = false;
                if (recorder.evaluate(status, "NR"))
                {
                    if (!TextUtils.isEmpty(recorder.statusText))
                    {
                        // Any field other than "0" counts as on, so "1,0" gives true,false; a
                        // single field such as "1" leaves the second value false.
                        String values[] = recorder.statusText.split(",");
                        firstValue = !TextUtils.equals(values[0], "0");
                        if (values.length > 1)
                            secondValue = !TextUtils.equals(values[1], "0");
                    }
                    else
                    {
                        // An empty stored text leaves both values false, just as a failed evaluate
                        // does.
                        status.append(" defNR");
                    }
                }
                // A null slot, slot 0, or a device without dual data roaming writes the first
                // value; slots other than 0 and 1 change nothing but are noted in the status.
                if (null == slotId || 0 == slotId || !MobileDataUtils.supportsDualDataRoaming(getContext()))
                {
                    firstValue = newValue;
                }
                else if (1 == slotId)
                {
                    secondValue = newValue;
                }
                else
                {
                    status.append(" slot not available:" + slotId);
                }
                // Despite its name, this builds the new record, e.g. "1,0".
                StringBuilder oldSetting = new StringBuilder();
                appendBooleanFlag(oldSetting, firstValue);
                oldSetting.append(',');
                appendBooleanFlag(oldSetting, secondValue);
                status.append(" -> ");
                status.append(oldSetting);
                recorder.evaluateWithDate(oldSetting.toString(), new Date(), status, "under");
            }
        }
        catch (IllegalArgumentException error_p)
        {
            error = error_p;
            status.append(' ');
            status.append('F');
        }
        catch (UnsupportedOperationException error_p)
        {
            error = error_p;
            status.append(' ');
            status.append('F');
        }
        return error;
    }
    /**
     * Reset at each call of checkSimRoamingSupport and set only when the numeric record was
     * seeded; while it is true, the verbose header log is suppressed.
     */
    boolean settingChanged;
    Throwable checkSimRoamingSupport(ServiceRequest._ServiceComponent.Request rqojNotify, ServiceRequest._ServiceComponent.Request resultRequest, RqojDataSettingNotify rqojResult, StringBuilder status)
    {
        Throwable error = null;
        settingChanged = false;
        MdServiceComponent owner = getService();
        if (null != owner)
        {
            StringBuilder logHead = new StringBuilder();
            describeRequest(logHead, rqojNotify);

            LinkedList<ApnStateInfo> requestedData = null;
            Integer simCount = null;
            String activatedApn = null;
            try
            {
                // A failure here is kept as the returned error, but the check goes on with a null
                // count, which counts as a single SIM.
                simCount = MobileDataUtils.getSimCount(getContext());
            }
            catch (Throwable err)
            {
                error = err;
            }
            // The first blocked entry in the SIM state list supplies activatedApn; the header gets
            // text like " 1*1SIM" followed by each entry.
            if (null != (requestedData = RqojSimStateQuery.getFirstList(rqojNotify)))
            {
                logHead.append(' ');
                if (null != simCount)
                {
                    logHead.append(simCount);
                    logHead.append('*');
                }
                logHead.append(requestedData.size());
                logHead.append("SIM");
                for (ApnStateInfo item : requestedData)
                {
                    logHead.append(' ');
                    logHead.append(item);
                    if (null == activatedApn && null != item && item.isBlocked())
                    {
                        activatedApn = item.apnName;
                    }
                }
            }

            // only a single SIM is checked against the customization
            boolean queryDataSwitch = null == simCount || 2 > simCount;
            // Starts as "pending" so that requests other than a SIM change go on to the check. For
            // a SIM change it takes the stored text instead, or null when reading fails, and the
            // check runs only if that text is still "pending".
            StatusResult workaroundStatus = null;
            String workaroundResult = "pending";
            boolean queryWorkaround = false;
            if (queryDataSwitch)
            {
                workaroundStatus = owner.getSetting(DataSettingKey.WORKAROUND_20150320, getLogTag());
                if (resultRequest instanceof RqojDataRoamingSimChange)
                {
                    ProviderStore store = null;
                    workaroundResult = null;
                    if (null == workaroundStatus.error && null != (store = workaroundStatus.createStatus()))
                    {
                        workaroundStatus.evaluate(store, status, "under");
                        if (null == workaroundStatus.error)
                        {
                            workaroundResult = workaroundStatus.statusText;
                            queryWorkaround = true;
                        }
                    }
                }
                if (null != workaroundResult)
                {
                    logHead.append(' ');
                    logHead.append(workaroundResult);
                }
                queryDataSwitch = TextUtils.equals(workaroundResult, "pending");
            }
            if (queryDataSwitch)
            {
                Boolean roamingEnabled = null;
                Boolean nationalEnabled = null;
                // The carrier customization is read only when a blocked APN was found.
                if (null != activatedApn)
                {
                    RoamingCustomizationReader reader = new RoamingCustomizationReader(getContext());
                    logHead.append(", CustAppNr");
                    String tmp = reader.readString("national_roaming", null);
                    // National roaming is on only for "1". The APN's first five characters are
                    // then searched in the blacklist, and a match turns it off. An empty APN
                    // leaves it on. data_roaming "1" gives true, any other value false, and an
                    // absent key null.
                    if (TextUtils.equals(tmp, "1"))
                    {
                        if (activatedApn.length() > 0)
                        {
                            String temp = activatedApn.substring(0, Math.min(5, activatedApn.length()));
                            String blacklist = reader.readString("national_roaming_Blacklist", null);
                            if (null != blacklist && blacklist.contains(temp))
                            nationalEnabled = false;
                            else
                            {
                                nationalEnabled = true;
                            }
                        }
                        else
                        {
                            nationalEnabled = true;
                        }
                        tmp = reader.readString("data_roaming", null);
                        if (null != tmp)
                        {
                            roamingEnabled = TextUtils.equals(tmp, "1");
                        }
                        appendBooleanFlag(logHead, roamingEnabled);
                        appendBooleanFlag(logHead, nationalEnabled);
                    }
                    else
                    {
                        // Any national_roaming value other than "1" leaves both flags null.
                        logHead.append("-OFF");
                    }
                }

                Boolean uiSupport = null;
                Boolean idleSupport = null;
                if (!TextUtils.isEmpty(activatedApn))
                {
                    // Entries split on ':'; only the first field (the APN prefix) and the third
                    // field decide the result. "1" sets UI support only, "2" sets both, and any
                    // other value clears both. An entry with fewer than four fields throws and is
                    // skipped, and a later match overrides an earlier one.
                    String List[] = ConfigUtil.getStringArray(MobileDataConfig.getNationalRoamingConfig(),
                                                              "nationalRoamingUiSupportList", (String[])null);
                    if (List != null)
                    {
                        for (String aItem : List)
                        {
                            try
                            {
                                String args[] = aItem.split(":");
                                String Op = args[0];
                                String sim = args[1];
                                String noSupport = args[2];
                                String idleSup = args[3];
                                if (activatedApn.startsWith(Op))
                                {
                                    uiSupport = false;
                                    idleSupport = false;
                                    if (noSupport.equals("1"))
                                    {
                                        uiSupport = true;
                                    }
                                    if (noSupport.equals("2"))
                                {
                                    uiSupport = true;
                                    idleSupport = true;
                                }
                            }
                        }
                            catch(Throwable ignored)
                            {
                            }
                        }
                        logHead.append(", UiSupport");
                        // Logged as the idle flag followed by the UI flag, each '1', '0' or '-'.
                        appendBooleanFlag(logHead, idleSupport);
                appendBooleanFlag(logHead, uiSupport);
                    }
                    else
                    {
                        logHead.append(", no UiSupport");
                    }
                }

                Boolean needCheck = false;
                // Without a UI match, the idle flag is cleared as well, so the two are replaced
                // together below.
                if (uiSupport == null)
                {
                    idleSupport = null;
                    uiSupport = null;
                }
                // a matching UI support entry takes over the customization values
                if (uiSupport != null || nationalEnabled == null)
                {
                    // This also runs when the customization gave no national value, so both flags
                    // can end up null.
                    nationalEnabled = uiSupport;
                    roamingEnabled = idleSupport;
                }

                // Keeps up to seven characters of the APN. needCheck is true when either flag is
                // on, and false when both are off but an APN is known. With no APN it is null and
                // the prefix is "pending", so a later request checks again.
                String NeedCheckApn = null;
                if (nationalEnabled != null && (nationalEnabled || roamingEnabled != null && roamingEnabled))
                {
                    needCheck = true;
                    if (null != activatedApn)
                    {
                        NeedCheckApn = activatedApn.substring(0, Math.min(7, activatedApn.length()));
                    }
                    else
                    {
                        NeedCheckApn = "XXXXXXX";
                    }
                }
                else if (null != activatedApn && activatedApn.length() > 0)
                {
                    NeedCheckApn = activatedApn.substring(0, Math.min(7, activatedApn.length()));
                }
                else
                {
                    needCheck = null;
                    NeedCheckApn = "pending";
                }

                // Appends " check1", " check0" or " check-" for true, false or null.
                status.append(" check");
                appendBooleanFlag(status, needCheck);
                if (null != needCheck && needCheck)
                {
                    // Any read failure or exception drops numericStatus, so nothing is seeded in
                    // that case.
                    StatusResult numericStatus = owner.getSetting(DataSettingKey.REQUEST_ROAMING_SETTING_NUMERIC, getLogTag());
                    if (null != numericStatus && null != numericStatus.error)
                    {
                        numericStatus = null;
                    }
                    ProviderStore store = null;
                    String oldSetting = null;
                    try
                    {
                        if (null != numericStatus && null != (store = numericStatus.createStatus()))
                        {
                            if (numericStatus.evaluate(store, logHead, "NR") && null == numericStatus.error)
                            {
                                oldSetting = numericStatus.statusText;
                            }
                            else
                            {
                                numericStatus = null;
                            }
                        }
                        else
                        {
                            numericStatus = null;
                        }
                    }
                    catch (Throwable ignored)
                    {
                        numericStatus = null;
                    }
                    // Seeds only an empty record, so an existing setting is not overwritten. The
                    // current roaming state and the new flags are logged, and slot4Enabled makes
                    // the notify task include the roaming extra.
                    if (null != numericStatus && TextUtils.isEmpty(oldSetting))
                    {
                        status.append(" cfg");
                        appendBooleanFlag(status, MobileDataUtils.getDataRoaming(getContext(), null));
                        status.append("- -> ");
                        appendBooleanFlag(status, roamingEnabled);
                        appendBooleanFlag(status, nationalEnabled);
                        // A null slot writes the first value; the error from this call is
                        // returned, while the result of the roaming change below is not kept.
                        error = applyRoamingNumericSetting(nationalEnabled, null, owner.getProvider(), status);
                        // update for the current slot
                        applyDataRoamingChange(rqojNotify, roamingEnabled, null);
                        if (null != rqojResult)
                            rqojResult.slot4Enabled = true;
                        settingChanged = true;
                    }
                }

                // Stores the APN prefix, or "pending", under the workaround key when it differs
                // from the stored text. The key is read here if it was not read earlier for a SIM
                // change.
                ProviderStore store = null;
                if (null != (store = workaroundStatus.createStatus()))
                {
                    if (!queryWorkaround)
                    {
                        workaroundStatus.evaluate(store, status, "under");
                        if (null == workaroundStatus.error)
                            workaroundResult = workaroundStatus.statusText;
                    }
                    if (!TextUtils.equals(workaroundResult, NeedCheckApn))
                    {
                        workaroundStatus.evaluateWithDate(store, NeedCheckApn, null, logHead, "not update");
                    }
                }
            }
            // The header is logged only in verbose mode and only when nothing was seeded.
            if (null != logHead && (isVerbose() && !settingChanged))
            {
            Log.d(getLogTag(), logHead.toString());
        }
        }
        return error;
    }
    /**
     * Writes '1' for true, '0' for false and '-' for null.
     */
    void appendBooleanFlag(StringBuilder statusInfo, Boolean value)
    {
        statusInfo.append(null==value ? '-' : value ? '1' : '0');
    }
    // appends the value in hex, a negative value with a leading '-'
    static void appendHexValue(StringBuilder out, Long value)
    {
        if (null != out)
        {
            if (null != value)
            {
                // E.g. -255 gives "-ff"; a null value gives a lone '-', and a null builder gets
                // nothing.
                long number = value;
                if (number < 0)
                {
                    out.append('-');
                    number = -number;
                }
                out.append(Long.toHexString(number));
            }
            else {
                out.append('-');
            }
        }
    }
    final static String[] nationalRoamingMccMnc = { "23210", "23205" };
    /**
     * Read once when the class loads, from the allow_national_roaming key, with false as the
     * default.
     */
    final static boolean nationalRoamingAllowed;
    static
    {
        nationalRoamingAllowed = ConfigUtil.getBoolean(MobileDataConfig.getNationalRoamingConfig(),
                                                       "allow_national_roaming", false);
    }
    /**
     * Request types this component accepts; each is handled by a RoamingRequestHandler task.
     */
    private static final Class<?>[] dataRoamingRequestTypes = new Class<?>[]
    {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojDataRoamingRequest.class,
        RqojRoamingNumericSetting.class,
        RqojRoamingWarningResult.class,
        RqojUpdateRoamingCustomizationData.class,
        RqojDataRoamingSimChange.class,
        RqojWorkaround20150320.class,
        RqojDataRoamingResetRequest.class,
    };
    /**
     * Result types accepted back, used to receive the SIM state list read by
     * checkSimRoamingSupport.
     */
    private static final Class<?>[] simStateRequestTypes = new Class<?>[]
    {
        RqojSimStateQuery.class,
    };
}
