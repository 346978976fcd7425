/*
 * Carries out the roaming requests routed to a DataRoamingRequestComponent: changing the
 * data-roaming and national-roaming settings, showing a roaming warning or notice, or first asking
 * for SIM state. execute branches on the type of the inherited result request. A roaming request,
 * a SIM change or a workaround request is answered by posting an RqojSimStateQuery that wraps it.
 * When that query's response later reaches execute, the wrapped request is handled using the
 * ApnStateInfo list read from the response. Settings are written through the owner, through
 * StatusRecorder entries kept in the ProviderSession, and directly in Settings.Global or
 * Settings.System. Each pass builds a short trace, posts an RqojDataSettingNotify when one of its
 * two slot flags was raised, and logs the trace on error or when verbose.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.EnhancedRoaming;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.apputil.ServiceRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.RetryConfig;
import com.htc.mobiledata.RoamingCustomizationReader;
import com.htc.mobiledata.GenericCustomizationReader;
import com.htc.mobiledata.RoamingSettingTurnOnSettings;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;
import com.htc.mobiledata.dialog.RoamingWarningDialog;

import java.util.Date;
import java.util.LinkedList;

/**
 * execute and most helpers read the inherited result request rather than the work argument passed
 * to execute, so they always act on the request this handler was created for.
 */
class RoamingRequestHandler extends WorkRequest
{
    /**
     * Supplies the context, the service, the posting of follow-up requests, logging and the shared
     * settings writers applyDataRoamingChange and applyRoamingNumericSetting.
     */
    final DataRoamingRequestComponent owner;

    RoamingRequestHandler(DataRoamingRequestComponent owner)
    {
        this.owner = owner;
    }

    @Override
    public void onFinished(boolean bRemoved)
    {
        // Runs on every finish: bRemoved is not consulted. The owner is resumed first and then
        // detached, in that order.
        owner.resume();
        owner.detach();
    }

    @Override
    public Object execute(WorkRequest work)
    {
        // Holds the error that forces the trace to be logged at the end. In branches that make two
        // writes, the first non-null error is kept.
        Throwable th = null;
        MdServiceComponent service = owner.getService();
        StringBuilder backLog = new StringBuilder();
        // Verbose logging can be switched on later in this method, for an unexpected response or
        // when checkSimRoamingSupport reports a changed setting.
        boolean bVerbose = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        // Is only copied into the trace; no branch uses it to decide anything.
        int notify = 0;
        ProviderSession provider = null;

        if( service != null )
        {
            provider = service.getProvider();
            notify = service.notifyHost();
            service.getHostService();
        }

        // Collects the two notification flags. It is posted only at the end, and only if
        // slot4Enabled or slot6Enabled was set by some branch.
        RqojDataSettingNotify notifyReq = new RqojDataSettingNotify(result.getName() + "1.");

        if( result instanceof ServiceRequest._ServiceComponent.BootUpRequest )
        {
            backLog.append("b ");
            backLog.append(notify);
        }
        else if( result instanceof RqojDataRoamingRequest )
        {
            backLog.append("ui ");
            backLog.append(notify);
            // This is the first phase of a two-phase exchange. The original request rides inside
            // the query, and the query's response comes back through the final else branch, where
            // the SIM list is available.
            RqojSimStateQuery req = new RqojSimStateQuery(result.getName() + "1.");
            req.request = result;
            owner.post(req);
        }
        else if( result instanceof RqojRoamingWarningResult )
        {
            backLog.append("ui response");
            Boolean internationalRoaming = null;
            Boolean nationalRoaming = null;
            RqojRoamingWarningResult result2 = (RqojRoamingWarningResult) result;
            // Every key in the bundle is optional and read only when present. A missing key stays
            // null, and a null value means that setting is left as it is.
            Bundle bundle = result2.resultBundle;

            if( bundle != null )
            {
                Boolean result3 = null;

                if( bundle.containsKey("result") )
                {
                    result3 = bundle.getBoolean("result");
                }

                if( bundle.containsKey("internationalRoaming") )
                {
                    internationalRoaming = bundle.getBoolean("internationalRoaming");
                }
                if ( bundle.containsKey("nationalRoaming") )
                {
                    nationalRoaming = bundle.getBoolean("nationalRoaming");
                }
                Long slot = null;

                if ( bundle.containsKey("slot"))
                {
                    slot = bundle.getLong("slot");
                }
                // The trace shows the flags in a fixed order: result, then international, then
                // national, with the last two inside brackets.
                owner.appendBooleanFlag(backLog, result3);
                backLog.append(" [");
                owner.appendBooleanFlag(backLog, internationalRoaming);
                owner.appendBooleanFlag(backLog, nationalRoaming);
                backLog.append(']');

                // Only an explicit true result applies anything. A missing or false result writes
                // nothing and raises no notification.
                if( result3 != null && result3 )
                {
                    // With warning type 1, both flags go through applyRoamingControl
                    // (EnhancedRoaming). Any other type writes data roaming, and national roaming
                    // when present, through the owner.
                    switch( RoamingSettingTurnOnSettings.getRoamingSettingTurnOnWarningType() )
                    {
                        case 1:
                        {
                            th = applyRoamingControl(owner.getContext(), slot, internationalRoaming, nationalRoaming,
                                                     backLog);
                            break;
                        }
                        default:
                        {
                            th = owner.applyDataRoamingChange(result, internationalRoaming, slot);

                            if( nationalRoaming != null )
                            {
                                if (provider != null)
                                {
                                    Throwable thNumeric = owner.applyRoamingNumericSetting(nationalRoaming, slot, provider, backLog);
                                    // The data-roaming error wins. The numeric-setting error is
                                    // kept only when the first write succeeded.
                                    th = th != null ? th : thNumeric;
                                }
                            }
                            break;
                        }
                    }

                    notifyReq.slot4Enabled = true;
                }
            }
        }
        else if( result instanceof RqojRoamingNumericSetting )
        {
            backLog.append("rn req[");
            RqojRoamingNumericSetting result4 = (RqojRoamingNumericSetting) result;
            Long lastSeen = null;
            ServiceStateRecord setting = result4.setting;

            if( setting != null )
            {
                // lastSeen is the per-trip roaming option value that applyPerTripRoaming stores.
                // Without a setting, nothing is applied and 'D' marks the gap in the trace.
                lastSeen = setting.lastSeen;
                backLog.append(lastSeen);
            }
            else
            {
                backLog.append('D');
            }
            backLog.append(']');

            String bypass = null;

            // The request is bypassed unless the phone config sets featureGlobalRoamingOptions to
            // true; an absent key counts as false.
            if( !ConfigUtil.getBoolean(MobileDataConfig.getPhoneConfig(), "featureGlobalRoamingOptions", false) )
            {
                bypass = ", bypass";
            }

            if( bypass != null )
            {
                backLog.append(bypass);
            }

            if( lastSeen != null )
            {
                if( bypass == null )
                {
                    // The uid argument is null, so applyDataRoamingOption forwards null as the
                    // slot.
                    applyPerTripRoaming(lastSeen, null, provider, backLog);
                    notifyReq.slot4Enabled = true;

                    if (MobileDataFeatures.isGlobalRoamingOptionsEnabled())
                    {
                        RqojPerTripRoamingChanged notify0 = new RqojPerTripRoamingChanged(result.getName() + "2.");
                        owner.post(notify0);
                    }
                }
            }
        }
        else if( result instanceof RqojUpdateRoamingCustomizationData )
        {
            backLog.append("upd custz ");
            // Used when the request has no data or no reason key, so such updates take the
            // full-defaults path.
            String r = "reason_none";
            if( result.data != null )
            {
                if( result.data.containsKey("com.htc.CUSTOMIZED_REASON") )
                {
                    r = result.data.getString("com.htc.CUSTOMIZED_REASON");
                }
            }

            backLog.append("r=");
            backLog.append(r);

            // r can still be null when the bundle maps the reason key to null. In that case
            // nothing is applied and no notification is raised.
            if( r != null )
            {
                // A FOTA upgrade only replays overwrite_data_roaming. Every other reason reapplies
                // the stored and operator defaults.
                if( !r.equals("com.htc.FOTA_UPGRADE") )
                {
                    applyRoamingDefaults(owner.getContext(), provider, backLog);
                }
                else
                {
                    applyOverwriteDataRoaming(owner.getContext(), backLog);
                }

                notifyReq.slot4Enabled = true;
            }
        }
        else if( result instanceof RqojDataRoamingSimChange || result instanceof RqojWorkaround20150320 )
        {
            RqojSimStateQuery req = new RqojSimStateQuery(result.getName() + "2.");
            req.request = result;
            owner.post(req);
            // A null trace suppresses logging for this first phase. The outcome is traced when the
            // SIM state response arrives.
            backLog = null;
        }
        else if( result instanceof RqojDataRoamingResetRequest )
        {
            backLog.append("reset");
            handleRoamingReset(owner.getContext(), service, provider, backLog);
            notifyReq.slot4Enabled = true;
        }
        else
        {
            // Response path: the request that produced this result is expected to be the
            // RqojSimStateQuery posted earlier, and its request field carries the original work.
            ServiceRequest._ServiceComponent.Request req = result.getRequest();
            ServiceRequest._ServiceComponent.Request result2 = null;

            if( req != null && req instanceof RqojSimStateQuery )
            {
                result2 = ( (RqojSimStateQuery) req ).request;
            }
            else
            {
                backLog.append("incorrect response:");
                backLog.append(req);
                bVerbose = true;
            }

            if( result2 != null )
            {
                // Marks the requests that must run through checkSimRoamingSupport after their own
                // handling.
                boolean b = false;

                if( result2 instanceof RqojDataRoamingRequest )
                {
                    backLog.append("simR ");
                    backLog.append(notify);
                    boolean dualRoaming = MobileDataUtils.supportsDualDataRoaming(owner.getContext());
                    backLog.append(" dualR");
                    owner.appendBooleanFlag(backLog, dualRoaming);
                    Long simSlot = null;
                    Boolean enabled = null;
                    String source = null;
                    Long uid = null;
                    backLog.append(" req");
                    simSlot = ( (RqojDataRoamingRequest) result2 ).slot;

                    // The request has no slot, but the device supports per-slot roaming, so the
                    // preferred slot is used, with 0 passed as its default. If that yields null,
                    // simSlot stays null.
                    if( dualRoaming && simSlot == null )
                    {
                        Integer slot = MobileDataUtils.getPreferredSlot(owner.getContext(), 0);

                        if( slot != null )
                        {
                            simSlot = Long.valueOf(slot);
                            backLog.append(" defSlt");
                        }
                    }

                    DataRoamingRequestComponent.appendHexValue(backLog, simSlot);
                    backLog.append('[');
                    DataUsageEntry info = ( (RqojDataRoamingRequest) result2 ).info;

                    if( info != null )
                    {
                        // enabled plays the role of international data roaming and fallbackEnabled
                        // that of national roaming. They are applied through
                        // applyDataRoamingChange and applyRoamingNumericSetting respectively, as
                        // in the warning-result branch.
                        enabled = info.systemFlag;
                        owner.appendBooleanFlag(backLog, enabled);
                        source = info.user;
                        uid = info.uid;
                    }
                    else
                    {
                        backLog.append('D');
                    }

                    Boolean fallbackEnabled = null;
                    DataUsageEntry fallbackInfo = ( (RqojDataRoamingRequest) result2 ).fallbackInfo;

                    if( fallbackInfo != null )
                    {
                        Boolean fallbackValue = fallbackInfo.systemFlag;
                        fallbackEnabled = fallbackValue;
                        owner.appendBooleanFlag(backLog, fallbackValue);

                        // source and uid come from the primary entry when it has them, and
                        // otherwise from the fallback entry.
                        if( source == null )
                        {
                            source = fallbackInfo.user;
                        }

                        if( uid == null )
                        {
                            uid = fallbackInfo.uid;
                        }
                    }
                    else
                    {
                        backLog.append('D');
                    }

                    if( source != null )
                    {
                        backLog.append('(');
                        backLog.append(source);
                        backLog.append(')');
                    }
                    backLog.append(']');

                    boolean uidEnabled = false;

                    if( uid != null )
                    {
                        // A request whose uid is this process's own uid is marked 'U' and never
                        // triggers a dialog below; the change is applied directly.
                        if( uid.intValue() == Process.myUid() )
                        {
                            uidEnabled = true;
                            backLog.append('U');
                        }
                    }

                    backLog.append('p');
                    Integer phoneType = ( (RqojDataRoamingRequest) result2 ).phoneType;

                    // When the request carries no phone type, it is looked up with a null second
                    // argument. If the lookup also yields null, the trace shows '-' and no dialog
                    // can be shown.
                    if (phoneType == null )
                    {
                        backLog.append("(d)");
                        phoneType = MobileDataUtils.getPhoneType(owner.getContext(), null);
                    }

                    if (phoneType != null)
                    {
                        backLog.append(phoneType);
                    }
                    else
                    {
                        backLog.append('-');
                    }

                    // cleared when a warning or notice dialog takes over the change
                    boolean applyChange = true;

                    switch( RoamingSettingTurnOnSettings.getRoamingSettingTurnOnWarningType() )
                    {
                        case 1:
                        {
                            if( source == null )
                            {
                                b &= enabled == null || !enabled.booleanValue() ? true : false;
                                b &= fallbackEnabled == null ||
                                     fallbackEnabled.booleanValue() == false ? true : false;
                            }
                            // Warning type 1 applies both flags immediately through
                            // EnhancedRoaming and never shows a dialog.
                            th = applyRoamingControl(owner.getContext(), simSlot, enabled, fallbackEnabled, backLog);
                            notifyReq.slot4Enabled = true;
                            break;
                        }
                        default:
                        {
                            // A dialog is considered only when no source is recorded, the phone
                            // type is known and the request did not come from this process.
                            if( source == null )
                            {
                                if( phoneType != null && !uidEnabled )
                                {
                                    // Turning international data roaming on shows a dialog instead
                                    // of writing the setting. When always-enabled is active, slot6
                                    // is raised only if the primary request came from the system
                                    // UI.
                                    if( enabled != null && enabled.booleanValue() == true )
                                    {
                                        notifyReq.slot6Enabled = true;
                                        if (MobileDataFeatures.isAlwaysEnabled() && info != null)
                                        {
                                            //Always on case, notify only if from systemUi
                                            notifyReq.slot6Enabled = info.isSystemUi();
                                        }

                                        // A notice is shown only when a national value is present
                                        // and the SIM operator of the slot has national-roaming UI
                                        // support. Otherwise the warning dialog is shown.
                                        if (fallbackEnabled != null && isRoamingUiSupported(getSimOperatorForSlot(simSlot)))
                                        {
                                            RoamingWarningDialog.showRoamingNotice(owner.getContext(),
                                                    phoneType, enabled, fallbackEnabled, simSlot);
                                        }
                                        else
                                        {
                                            RoamingWarningDialog.showRoamingWarning(owner.getContext(),
                                                    phoneType, enabled, fallbackEnabled, simSlot);
                                        }
                                        // Once a dialog is shown, this request writes nothing.
                                        applyChange = false;
                                    }
                                    else if ((fallbackEnabled != null && fallbackEnabled.booleanValue() == true)
                                    && MobileDataFeatures.isTargetOperator(getSimOperatorForSlot(simSlot)))
                                    {
                                        // This second dialog case covers enabling national roaming
                                        // on a target operator's SIM while international roaming
                                        // is not being turned on. It always shows the notice.
                                        notifyReq.slot6Enabled = true;
                                        if (MobileDataFeatures.isAlwaysEnabled() && fallbackInfo != null)
                                        {
                                            //Always on case, notify only if from systemUi
                                            notifyReq.slot6Enabled = fallbackInfo.isSystemUi();
                                        }
                                        RoamingWarningDialog.showRoamingNotice(owner.getContext(),
                                                phoneType, enabled, fallbackEnabled, simSlot);
                                        applyChange = false;
                                    }
                                }
                            }

                            // Reached when no dialog was shown. Data roaming and the numeric
                            // national setting are written for the same slot, and the first error
                            // is kept.
                            if( applyChange )
                            {
                                th = owner.applyDataRoamingChange(result, enabled, simSlot);
                                Throwable thNumeric = owner.applyRoamingNumericSetting(fallbackEnabled, simSlot, provider, backLog);
                                th = th != null ? th : thNumeric;
                                notifyReq.slot4Enabled = true;
                            }
                            break;
                        }
                    }
                }
                else if( result2 instanceof RqojWorkaround20150320 )
                {
                    // This request only needs the common support check below and changes nothing
                    // itself.
                    b = true;
                    backLog.append("nr20150320 ");
                    backLog.append(notify);
                }
                else if( result2 instanceof RqojDataRoamingSimChange )
                {
                    backLog.append("simC ");
                    backLog.append(notify);
                    b = true;

                    // Stored national-roaming values are filled in for slots that have none before
                    // the common support check runs.
                    if( this.syncNumericRoamingSetting(result, provider, backLog) )
                    {
                        backLog.append(" changed ");
                    }
                }
                else
                {
                    backLog.append("incorrect response:");
                    backLog.append(req);
                    bVerbose = true;
                }

                if( b )
                {
                    // The error returned here replaces any earlier one. The call receives
                    // notifyReq, so it can raise the flags that trigger the final post.
                    th = owner.checkSimRoamingSupport(result, result2, notifyReq, backLog);
                    // Any setting change reported by the owner forces the trace to be logged.
                    bVerbose |= owner.settingChanged;
                }
            }
            else
            {
                backLog.append("incorrect response:");
                backLog.append(req);
                bVerbose = true;
            }
        }

        // The two flags are traced in order slot4, then slot6, and the request is posted once.
        if( notifyReq.slot4Enabled || notifyReq.slot6Enabled )
        {
            backLog.append(" notify");
            owner.appendBooleanFlag(backLog, notifyReq.slot4Enabled);
            owner.appendBooleanFlag(backLog, notifyReq.slot6Enabled);
            owner.post(notifyReq);
        }

        // A null trace means the first phase of a two-phase request, which is never logged.
        // Otherwise the trace is logged on error or when verbose.
        if( backLog != null && ( th != null || bVerbose ) )
        {
            owner.logDebug(result, backLog.toString(), th);
        }

        // The result is always null; outcomes leave only through posted requests, settings and the
        // log.
        return null;
    }

    /**
     * Fills in the stored per-slot national-roaming record, a comma-separated string with the
     * first slot first. Slots with no value are computed from the SIM list. It returns true only
     * when at least one empty slot had an operator found, and only then is the record rewritten.
     * Argument or unsupported-operation failures return false and add " F" to the trace.
     */
    private boolean syncNumericRoamingSetting(ServiceRequest._ServiceComponent.Request request, ProviderSession provider, StringBuilder sb)
    {
        boolean destUpdated = false;
        if (provider != null)
        {
            try
            {
                StatusRecorder dsn = new StatusRecorder(DataSettingKey.REQUEST_ROAMING_SETTING_NUMERIC, provider,
                                                        owner.getLogTag());
                boolean slot1_never = false;
                boolean slot2_never = false;
                boolean romaingSetting1 = false;
                boolean romaingSetting2 = false;
                // When the stored value cannot be read, nothing is computed and false is returned.
                if (dsn.evaluate(sb, "NR"))
                {
                    // An empty record means no slot has been set yet, so every supported slot is
                    // computed.
                    if (TextUtils.isEmpty(dsn.statusText))
                    {
                        sb.append(" never->");
                        StringBuilder resultSb = new StringBuilder();
                        romaingSetting1 = applyNationalRoamingSlot(request, 0L, Settings.Global.DATA_ROAMING, resultSb, sb);
                        // The slot counts as updated only when findSlotOperator found an operator
                        // for it, which is what fills resultSb. With no operator, the slot is
                        // marked never.
                        if (!TextUtils.equals(resultSb, ""))
                        {
                            destUpdated = true;
                        }
                        else
                        {
                            slot1_never = true;
                        }

                        if (MobileDataUtils.supportsDualDataRoaming(owner.getContext()))
                        {
                            sb.append(" +support data_roaming_slot2 ");
                            resultSb = new StringBuilder();
                            romaingSetting2 = applyNationalRoamingSlot(request, 1L, "data_roaming_slot2", resultSb, sb);
                            if (!TextUtils.equals(resultSb, ""))
                            {
                                destUpdated = true;
                            }
                            else
                            {
                                slot2_never = true;
                            }
                        }
                    }
                    else
                    {
                        sb.append(" change->");
                        // String.split drops trailing empty parts. For example, "1," gives ["1"],
                        // so the second slot takes the length check below and is recomputed, while
                        // ",1" gives ["", "1"], so only the first slot is recomputed.
                        String str[] = dsn.statusText.split(",");
                        if (TextUtils.equals(str[0], ""))
                        {
                            StringBuilder resultSb = new StringBuilder();
                            romaingSetting1 = applyNationalRoamingSlot(request, 0L, Settings.Global.DATA_ROAMING, resultSb, sb);
                            if (!TextUtils.equals(resultSb, ""))
                            {
                                destUpdated = true;
                            }
                            else
                            {
                                slot1_never = true;
                            }
                        }
                        else
                        {
                            // An existing value is kept: "1" reads as true and any other text as
                            // false.
                            romaingSetting1 = TextUtils.equals(str[0], "1");
                        }
                        if (MobileDataUtils.supportsDualDataRoaming(owner.getContext()))
                        {
                            sb.append(" +support data_roaming_slot2 ");
                            // A record that has only one part, as in the "1," example, leaves the
                            // second slot unset.
                            if (str.length > 1)
                            {
                                if (TextUtils.equals(str[1], ""))
                                {
                                    sb.append("value=\"\"");
                                    StringBuilder resultSb = new StringBuilder();
                                    romaingSetting2 = applyNationalRoamingSlot(request, 1L, "data_roaming_slot2", resultSb, sb);
                                    if (!TextUtils.equals(resultSb, ""))
                                    {
                                        destUpdated = true;
                                    }
                                    else
                                    {
                                        slot2_never = true;
                                    }
                                }
                                else
                                {
                                    romaingSetting2 = TextUtils.equals(str[1], "1");
                                }
                            }
                            else
                            {
                                sb.append(" never ");
                                StringBuilder resultSb = new StringBuilder();
                                romaingSetting2 = applyNationalRoamingSlot(request, 1L, "data_roaming_slot2", resultSb, sb);
                                if (!TextUtils.equals(resultSb, ""))
                                {
                                    destUpdated = true;
                                }
                                else
                                {
                                    slot2_never = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    sb.append(" get REQUEST_ROAMING_SETTING_NUMERIC error!");
                }

                if (destUpdated)
                {
                    StringBuilder result = new StringBuilder();
                    // A slot still without an operator is written as an empty part, so the next
                    // SIM change tries it again.
                    if (slot1_never)
                    {
                        result.append("");
                    }
                    else
                    {
                        owner.appendBooleanFlag(result, romaingSetting1);
                    }
                    // The second part, and its comma, is written only on devices that support
                    // per-slot roaming, so a single-slot record has no comma.
                    if (MobileDataUtils.supportsDualDataRoaming(owner.getContext()))
                    {
                        result.append(',');

                        if (slot2_never)
                        {
                            result.append("");
                        }
                        else
                        {
                            owner.appendBooleanFlag(result, romaingSetting2);
                        }
                    }

                    sb.append("slot1_never:" + slot1_never);
                    sb.append(" slot2_never:" + slot2_never);
                    sb.append(" -> ");
                    sb.append(result);

                    // The rebuilt record is stored with the current date.
                    dsn.evaluateWithDate(result.toString(), new Date(), sb, "under");
                }
                else
                {
                    sb.append(" data roaming has not been changed!");
                }
            }
            catch (IllegalArgumentException ex)
            {
                destUpdated = false;
                sb.append(' ');
                sb.append('F');
            }
            catch (UnsupportedOperationException ex)
            {
                destUpdated = false;
                sb.append(' ');
                sb.append('F');
            }
        }
        return destUpdated;
    }

    /**
     * Finds the operator of the given slot and looks it up in nationalRoamingUiSupportList, whose
     * entries are split on ':' with the third field as the national roaming value. globalString is
     * written to Settings.Global when it equals DATA_ROAMING and to Settings.System otherwise. It
     * returns whether national roaming is on. A found operator is always copied into rSb, which
     * the caller uses as the "slot resolved" signal.
     */
    private boolean applyNationalRoamingSlot(ServiceRequest._ServiceComponent.Request request, Long simSlot, String globalString,
                StringBuilder rSb,StringBuilder sb)
    {
        String str = findSlotOperator(request, simSlot, sb);
        if (str != null)
        {
            rSb.append(str);
            String[] nationalRoamingUiSupportList = ConfigUtil.getStringArray(MobileDataConfig.getNationalRoamingConfig(),
                                                                              "nationalRoamingUiSupportList", (String[]) null);

            if( nationalRoamingUiSupportList != null )
            {
                String targetString = null;
                for( String string : nationalRoamingUiSupportList )
                {
                    // Matching is by prefix: the operator text only has to start with an entry's
                    // first field. The first such entry wins.
                    if (str.startsWith(string.split(":")[0]))
                    {
                        targetString = string;
                        break;
                    }
                }
                sb.append(" slot" + simSlot + " is " + ((targetString!=null)?"":"not") + " in supportlist. ");
                Boolean supportvalue = false;
                if (targetString != null)
                {
                    String[] values = targetString.split(":");
                    if (values.length > 2)
                    {
                        // Mapping of the value field: "0" gives national off and data roaming "0";
                        // "1" gives national on and data roaming "0"; "2" gives national off and
                        // data roaming "1". Any other value, or an entry with fewer than three
                        // fields, writes nothing and returns false.
                        String nrValue = values[2];
                        if (TextUtils.equals(nrValue, "0"))
                        {
                            supportvalue = false;
                            if (TextUtils.equals(globalString, Settings.Global.DATA_ROAMING))
                            {
                                Settings.Global.putString(owner.getContext().getContentResolver(),globalString,"0");
                            }
                            else
                            {
                                Settings.System.putString(owner.getContext().getContentResolver(),globalString,"0");
                            }
                        }
                        else if (TextUtils.equals(nrValue, "1"))
                        {
                            supportvalue = true;
                            if (TextUtils.equals(globalString, Settings.Global.DATA_ROAMING))
                            {
                                Settings.Global.putString(owner.getContext().getContentResolver(),globalString,"0");
                            }
                            else
                            {
                                Settings.System.putString(owner.getContext().getContentResolver(),globalString,"0");
                            }
                        }
                        else if (TextUtils.equals(nrValue, "2"))
                        {
                            supportvalue = false;
                            if (TextUtils.equals(globalString, Settings.Global.DATA_ROAMING))
                            {
                                Settings.Global.putString(owner.getContext().getContentResolver(),globalString,"1");
                            }
                            else
                            {
                                Settings.System.putString(owner.getContext().getContentResolver(),globalString,"1");
                            }
                        }
                        else
                        {
                            supportvalue = false;
                        }
                    }
                    else
                    {
                        supportvalue = false;
                    }
                }
                // The value is read back only for the trace, so it shows either the value just
                // written or the existing value when nothing was written.
                String result = "";
                if (TextUtils.equals(globalString, Settings.Global.DATA_ROAMING))
                {
                    result = Settings.Global.getString(owner.getContext().getContentResolver(), globalString);
                }
                else
                {
                    result = Settings.System.getString(owner.getContext().getContentResolver(), globalString);
                }
                sb.append(globalString + ":" + result);
                sb.append(", UiSupport");
                return supportvalue;
            }
            else
            {
                sb.append(", no UiSupport");
            }
        }
        else
        {
            sb.append(" no mccmnc!");
        }
        // Reached when there is no operator or no support list. In the no-list case rSb already
        // holds the operator, so the caller still treats the slot as resolved, with a false value.
        return false;
    }

    /**
     * Searches the ApnStateInfo list of the given request. It returns the apnName of the first
     * non-null, blocked entry whose endTime equals the slot, or null. Every entry is appended to
     * the trace until a match is found.
     */
    private String findSlotOperator(ServiceRequest._ServiceComponent.Request request, Long slot, StringBuilder sb)
    {
        LinkedList<ApnStateInfo> list = RqojSimStateQuery.getFirstList(request);

        if( list != null )
        {
            sb.append(' ');
            sb.append(list.size());
            sb.append("SIM");

            for( ApnStateInfo info : list )
            {
                sb.append(' ');
                sb.append(info);

                if( info != null )
                {
                    if( info.isBlocked() )
                    {
                        // Long.equals compares by value, so slot 1L matches an entry whose endTime
                        // is 1. A null slot never matches.
                        if( info.endTime != null && info.endTime.equals(slot) )
                        {
                            return info.apnName;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Stores a per-trip roaming option (0, 1 or 2) in the provider and then applies it to data
     * roaming. Nothing happens without both a value and a provider. On CDMA-capable devices the
     * previous stored value is read first, so that a change can be broadcast afterwards. The
     * returned error comes only from the store and apply step.
     */
    private Throwable applyPerTripRoaming(Long lastSeen, Long uid, ProviderSession provider, StringBuilder sb)
    {
        Throwable th = null;
        Long countBefore = null;

        if( lastSeen != null && provider != null )
        {
            StatusRecorder dsn = new StatusRecorder(DataSettingKey.SETTING_PER_TRIP_ROAMING, provider, owner.getLogTag());

            if( MobileDataFeatures.isCdmaSupported() )
            {
                try
                {
                    // A read failure is ignored and leaves countBefore null, which later counts as
                    // 0.
                    if( dsn.evaluate(null, null) )
                    {
                        countBefore = dsn.count;
                    }
                }
                catch( Throwable ex )
                {
                    //ignore
                }
            }

            try
            {
                dsn.evaluateLongWithDate(lastSeen, new Date(), sb, "under");
                // The result of applyDataRoamingOption is not used, so errors from the owner's
                // write do not reach th.
                applyDataRoamingOption(lastSeen, uid);
            }
            catch( IllegalArgumentException ex )
            {
                th = ex;
                sb.append(' ');
                sb.append('F');
            }
            catch( UnsupportedOperationException ex )
            {
                th = ex;
                sb.append(' ');
                sb.append('F');
            }

            if( MobileDataFeatures.isCdmaSupported() )
            {
                // The broadcast goes out even when the store above failed. Example: no previous
                // value and a new option of 2 give prev 0 and cur 2, so a change from 0 to 2 is
                // broadcast. A new option of 0 with no previous value sends nothing.
                int prev = countBefore == null ? 0 : countBefore.intValue();
                int cur = lastSeen == null ? 0 : lastSeen.intValue();

                if( prev != cur )
                {
                    Intent intent = new Intent("com.verizon.provider.ACTION_SETTING_CHANGED");
                    intent.putExtra("setting", Settings.Global.DATA_ROAMING);
                    intent.putExtra("previous_value", prev);
                    intent.putExtra("new_value", cur);

                    try
                    {
                        // Delivered only to receivers holding the named permission. Send failures
                        // are ignored.
                        owner.getContext().sendBroadcast(intent, "com.verizon.settings.permission.RECEIVE_UPDATED_SETTING");
                    }
                    catch( Throwable ex )
                    {
                        //ignore
                    }
                }
            }
        }

        return th;
    }

    /**
     * Maps a per-trip option onto data roaming: 0 turns it off, while 1 and 2 both turn it on. Any
     * other value, or null, writes nothing and returns null. uid is passed in the owner's slot
     * argument position; the one caller passes null there.
     */
    private Throwable applyDataRoamingOption(Long lastSeen, Long uid)
    {
        Throwable th = null;

        if( lastSeen != null )
        {
            if( lastSeen.longValue() == 0 )
            {
                th = owner.applyDataRoamingChange(result, false, uid);
            }
            else if( lastSeen.longValue() == 1 )
            {
                th = owner.applyDataRoamingChange(result, true, uid);
            }
            else if( lastSeen.longValue() == 2 )
            {
                th = owner.applyDataRoamingChange(result, true, uid);
            }
        }

        return th;
    }

    /**
     * Writes the roaming flags through EnhancedRoaming. The international flag is also applied to
     * data roaming for the slot, while the national flag goes only to the domestic setting. A null
     * flag is skipped. Nothing is done without a context. It always returns null, so errors from
     * the owner's write are not reported.
     */
    private Throwable applyRoamingControl(Context context, Long simSlot, Boolean internationalRoaming, Boolean nationalRoaming, StringBuilder sb)
    {
        if( context != null )
        {
            sb.append(" ctl");

            if( internationalRoaming != null )
            {
                EnhancedRoaming.setDataRoamingAllowed(context.getContentResolver(), "international", internationalRoaming);
                owner.applyDataRoamingChange(result, internationalRoaming, simSlot);
            }

            if( nationalRoaming != null )
            {
                EnhancedRoaming.setDataRoamingAllowed(context.getContentResolver(), "domestic", nationalRoaming);
            }

            sb.append('[');
            owner.appendBooleanFlag(sb, internationalRoaming);
            owner.appendBooleanFlag(sb, nationalRoaming);
            sb.append(']');
        }

        return null;
    }

    /**
     * On devices without per-slot roaming, the stored customization values are applied first. The
     * operator's support-list default then overrides the national and data roaming values they
     * set. Global roaming defaults are applied on every device.
     */
    private void applyRoamingDefaults(Context context, ProviderSession provider, StringBuilder sb)
    {
        if (!MobileDataUtils.supportsDualDataRoaming(owner.getContext()))
        {
            applyStoredRoamingPrefs(context, provider, sb);
            applyDefaultNationalRoaming(provider, sb);
        }
        applyGlobalRoamingDefaults(context, provider, sb);
    }

    /**
     * Only overwrite_data_roaming is replayed: "1" enables data roaming and any other present
     * value disables it. The write is made without a slot, and a missing value changes nothing.
     */
    private void applyOverwriteDataRoaming(Context context, StringBuilder sb)
    {
        RoamingCustomizationReader dataRoamingReader = new RoamingCustomizationReader(context);
        String data = dataRoamingReader.readString("overwrite_data_roaming", null);
        if (data != null)
        {
            sb.append(",overwrite_data_roaming[" + data + "]");
            //Not check blacklist
            boolean dataEnabled = "1".equals(data) ? true : false;
            owner.applyDataRoamingChange(result, dataEnabled, null);
        }
    }

    /**
     * Applies the national_roaming and data_roaming customization values, each only when present.
     * National roaming is forced off when the operator numeric property is null or appears in
     * national_roaming_Blacklist. Otherwise "1" means on and anything else off.
     */
    private void applyStoredRoamingPrefs(Context context, ProviderSession provider, StringBuilder sb)
    {
        RoamingCustomizationReader dataRoamingReader = new RoamingCustomizationReader(context);
        String nationalRoamingBlackList = dataRoamingReader.readString("national_roaming_Blacklist", "");
        String national = dataRoamingReader.readString("national_roaming", null);
        String data = dataRoamingReader.readString("data_roaming", null);
        SystemPropertiesReader reader = new SystemPropertiesReader();
        String mccmnc = reader.getString(owner.getOperatorNumericProperty());
        sb.append(",blackList:" + nationalRoamingBlackList + "; mccmnc:" + mccmnc);

        if (national != null)
        {
            sb.append(",get national:" + national);
            boolean nationalEnabled = true;
            // contains is a substring test on the whole blacklist text. For example, blacklist
            // "46001;46002" with mccmnc "46001" disables national roaming. An empty mccmnc never
            // counts as blacklisted.
            if ( (mccmnc == null) || (nationalRoamingBlackList.contains(mccmnc) && mccmnc.length () > 0) )
            {
                nationalEnabled = false;
                sb.append("not to enable NATIONAL_ROAMING since the mccmnc is in the blacklist");
            }
            else
            {
                nationalEnabled = "1".equals(national) ? true : false;
            }
            owner.applyRoamingNumericSetting(nationalEnabled, null, provider, sb);
        }
        else
        {
            sb.append("Can't get national");
        }

        if (data != null)
        {
            sb.append(",get data:" + data);
            boolean dataEnabled = "1".equals(data) ? true : false;
            owner.applyDataRoamingChange(result, dataEnabled, null);
        }
        else
        {
            sb.append("Can't get data");
        }
    }

    /**
     * Applies the global roaming default and then the second-slot data roaming default. Each is
     * read from generic customization and applied only when present.
     */
    private void applyGlobalRoamingDefaults(Context context, ProviderSession provider, StringBuilder sb)
    {
        GenericCustomizationReader reader = new GenericCustomizationReader(context);
        String globalRoaming = reader.readString("def_vzw_global_roaming_options", null);

        if (globalRoaming != null)
        {
            sb.append(", get global roaming:" + globalRoaming);

            try
            {
                // Only 0, 1 and 2 are stored as per-trip options. Other numbers are traced as
                // unavailable, and non-numeric text is traced as a parse failure without stopping
                // the slot-2 step below.
                int val = Integer.parseInt(globalRoaming);

                switch (val)
                {
                    case 0:
                    case 1:
                    case 2:
                    {
                        applyPerTripRoaming((long)val, null, provider, sb);
                        break;
                    }
                    default:
                    {
                        sb.append(" unavailable");
                        break;
                    }
                }
            }
            catch (Throwable th)
            {
                sb.append(", failed to parse SP:" + th.toString());
            }
        }

        String slot2SimRoaming = reader.readString("def_data_roaming_slot2", null);
        boolean isDataRoamingSlot2Enabled = MobileDataUtils.supportsDualDataRoaming(owner.getContext());
        if (slot2SimRoaming != null && isDataRoamingSlot2Enabled)
        {
            sb.append(", get slot2 data roaming:" + slot2SimRoaming);
            // The text is read with parseBooleanFlag, so words such as "on" or "yes" count, and
            // the result is applied to slot 1.
            owner.applyDataRoamingChange(result, parseBooleanFlag(slot2SimRoaming), 1L);
        }
    }

    /**
     * Writes the value of RetryConfig.LOG_ENABLED as data roaming and as the numeric national
     * setting for no slot, slot 0 and slot 1. It then stores per-trip option 0, applies the same
     * value to both EnhancedRoaming flags, and posts two LTE roaming notifications, enabled then
     * disabled, both with source "0".
     */
    private void resetRoamingSettings(Context context, ProviderSession provider, StringBuilder sb)
    {
        owner.applyDataRoamingChange(result, RetryConfig.LOG_ENABLED, null);
        owner.applyDataRoamingChange(result, RetryConfig.LOG_ENABLED, 0L);
        owner.applyDataRoamingChange(result, RetryConfig.LOG_ENABLED, 1L);

        owner.applyRoamingNumericSetting(RetryConfig.LOG_ENABLED, null, provider, sb);
        owner.applyRoamingNumericSetting(RetryConfig.LOG_ENABLED, 0L, provider, sb);
        owner.applyRoamingNumericSetting(RetryConfig.LOG_ENABLED, 1L, provider, sb);

        applyPerTripRoaming(0L, null, provider, sb);

        applyRoamingControl(context, null, Boolean.valueOf(RetryConfig.LOG_ENABLED),
                            Boolean.valueOf(RetryConfig.LOG_ENABLED), sb);

        RqojLteRoamingDataSetting notify = new RqojLteRoamingDataSetting(result.getName() + "1.");
        notify.isEnabled = true;
        notify.settingSource = "0";
        owner.post(notify);
        notify = new RqojLteRoamingDataSetting(result.getName() + "1.");
        notify.isEnabled = false;
        notify.settingSource = "0";
        owner.post(notify);
    }

    private void handleRoamingReset(Context context, MdServiceComponent service, ProviderSession provider,
            StringBuilder sb)
    {
        // The reset runs first, so the customization and operator defaults applied next take
        // precedence over the reset values.
        resetRoamingSettings(context, provider, sb);
        applyRoamingDefaults(context, provider, sb);
    }

    /**
     * Returns true for "true", "yes", "1", "enabled", "checked", "allowed" and "on", after
     * trimming and ignoring case; for example " ON " gives true. Null, "0" and any other text give
     * false.
     */
    private boolean parseBooleanFlag(String letter)
    {
        try
        {
            if( letter != null )
            {
                letter = letter.trim();

                switch( letter.toLowerCase() )
                {
                    case "true":
                    case "yes":
                    case "1":
                    case "enabled":
                    case "checked":
                    case "allowed":
                    case "on":
                    {
                        return true;
                    }
                }
            }
        }
        catch( Throwable ex )
        {
        }

        return false;
    }

    /**
     * Looks up the current operator numeric in nationalRoamingUiSupportList, whose entries need
     * four ':'-separated fields. When a match is found, it applies the national and data roaming
     * defaults without a slot. A malformed entry is skipped and its error returned, but the
     * remaining entries are still checked.
     */
    private Throwable applyDefaultNationalRoaming(ProviderSession provider, StringBuilder sb)
    {
        Throwable th = null;

        String[] nationalRoamingUiSupportList = ConfigUtil.getStringArray(MobileDataConfig.getNationalRoamingConfig(),
                "nationalRoamingUiSupportList", (String[]) null);
        SystemPropertiesReader reader = new SystemPropertiesReader();
        String mccmnc = reader.getString(owner.getOperatorNumericProperty());

        try
        {
            boolean found = false;
            boolean defaultEnabled = false;
            boolean defaultDataRoaming = false;
            if ( TextUtils.isEmpty(mccmnc) )
            {
                sb.append(" no mccmnc");
            }
            else if( nationalRoamingUiSupportList != null )
            {
                for( String string : nationalRoamingUiSupportList )
                {
                    try
                    {
                        String[] values = string.split(":");
                        String plmn = values[0];
                        String country_name = values[1];
                        String defaultNationalRoaming = values[2];
                        String defaultSupport = values[3];

                        // The operator must equal the first field exactly here, unlike the prefix
                        // match in applyNationalRoamingSlot.
                        if( mccmnc != null && mccmnc.equals(plmn) )
                        {
                            found = true;
                            // Value "1" sets national on and data roaming off, "2" sets both on,
                            // and "0" sets both off. Flags are OR-ed, so when an operator is
                            // listed twice, any entry that turns a flag on keeps it on.
                            defaultEnabled |= defaultNationalRoaming.equals("1")
                                    ? true : false;
                            defaultEnabled |= defaultNationalRoaming.equals("2")
                                    ? true : false;
                            defaultDataRoaming |= defaultNationalRoaming.equals("2")
                                    ? true : false;
                        }
                    }
                    catch( Throwable ex )
                    {
                        th = ex;
                    }
                }

                if( found )
                {
                    sb.append(" defNR");
                    sb.append('[');
                    owner.appendBooleanFlag(sb, defaultDataRoaming);
                    owner.appendBooleanFlag(sb, defaultEnabled);
                    sb.append(']');
                    // The national setting is written before data roaming, even when an earlier
                    // malformed entry recorded an error.
                    owner.applyRoamingNumericSetting(defaultEnabled, null, provider, sb);
                    owner.applyDataRoamingChange(result, defaultDataRoaming, null);
                }
            }
        }
        catch( Throwable ex )
        {
            th = ex;
        }

        return th;
    }

    /**
     * Decides whether the national-roaming notice can be shown for an operator. This needs the
     * owner's static nationalRoamingAllowed flag and a non-empty operator. The operator then
     * qualifies through a fixed ro.cid and operator pair, the owner's nationalRoamingMccMnc list,
     * or a customized support-list entry.
     */
    private boolean isRoamingUiSupported(String mccmnc)
    {
        boolean nationalRoamingUiSupport = false;

        if( DataRoamingRequestComponent.nationalRoamingAllowed && !TextUtils.isEmpty(mccmnc) )
        {
            SystemPropertiesReader reader = new SystemPropertiesReader();
            String cid = reader.getString("ro.cid");

            if( cid != null && cid.equals("HTC__032") )
            {
                String specialMccMnc = "21902";
                if( mccmnc.equals(specialMccMnc) )
                {
                    nationalRoamingUiSupport = true;
                }
            }

            for( String item : DataRoamingRequestComponent.nationalRoamingMccMnc )
            {
                if( mccmnc.equals(item) )
                {
                    nationalRoamingUiSupport = true;
                }
            }

            if( hasCustomizedNationalRoaming(mccmnc) )
            {
                nationalRoamingUiSupport = true;
            }
        }
        return nationalRoamingUiSupport;
    }

    /**
     * Returns true when a support-list entry whose first field equals the operator has "C" or "D"
     * as its second field.
     */
    private boolean hasCustomizedNationalRoaming(String mccmnc)
    {
        boolean customized = false;

        String[] nationalRoamingUiSupportList = ConfigUtil.getStringArray(MobileDataConfig.getNationalRoamingConfig(),
                "nationalRoamingUiSupportList", (String[]) null);

        if( nationalRoamingUiSupportList != null )
        {
            // The try wraps the whole loop, so the first entry with fewer than four fields stops
            // the search. Matches found before it still count, and later entries are never
            // checked.
            try
            {
                for( String string : nationalRoamingUiSupportList )
                {
                    String[] values = string.split(":");
                    String plmn = values[0];
                    String country_name = values[1];
                    String defaultNationalRoaming = values[2];
                    String defaultSupport = values[3];

                    if( mccmnc.equals(plmn) )
                    {
                        if( country_name.equals("C") || country_name.equals("D") )
                        {
                            customized = true;
                        }
                    }
                }
            }
            catch( Throwable ex )
            {
                Log.w(owner.getLogTag(), "fail to parse NR custz data ", ex);
            }
        }

        return customized;
    }

    /**
     * Returns a SIM operator for the slot, using the SIM list of the result request. Only entries
     * with a non-null startTime are considered, and the last qualifying entry wins because the
     * loop does not stop. A null slot takes the default SIM operator from TelephonyManager.
     * Otherwise a matching entry's startTime is passed to MobileDataUtils.getSimOperator. Lookup
     * failures are logged and skipped, so the result can be null.
     */
    private String getSimOperatorForSlot(Long slot)
    {
        LinkedList<ApnStateInfo> simList = RqojSimStateQuery.getFirstList(result);
        String operator = null;

        if(simList != null)
        {
            TelephonyManager tm;
            for ( int idx = 0 ;idx < simList.size();idx++ )
            {
                ApnStateInfo info = simList.get(idx);
                if (info != null && info.startTime != null)
                {
                    try
                    {
                        tm = (TelephonyManager) owner.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        if (slot == null)
                        {
                            operator = tm.getSimOperator();
                        }
                        else if (info.endTime == slot)
                        {
                            operator = MobileDataUtils.getSimOperator(owner.getContext(),info.startTime);
                        }
                    }
                    catch (Throwable th)
                    {
                        Log.w(owner.getLogTag(), "",th);
                    }
                }
            }
        }
        return operator;
    }
}
