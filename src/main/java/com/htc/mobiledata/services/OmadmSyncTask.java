/*
 * Reads the comma-separated system property ro.chameleon.Menu.enable and writes inverted flags
 * into the hide-roaming setting and its guard, through two SettingSync helpers kept on the owning
 * OmadmService. The helpers are created on the first run that has a host component and are reused
 * after that. If either stored value is written, a RqojDataSettingNotify is posted. Context text
 * and the first error are logged only when an error occurred or logging is on. onFinished resumes
 * and detaches the owner.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;

/**
 * Syncs the chameleon menu properties into the hide roaming settings
 */
class OmadmSyncTask extends WorkRequest {

    final OmadmService service;

    OmadmSyncTask(OmadmService owner) {
        this.service = owner;
    }

    @Override
    public Object execute(WorkRequest prior) {
        MdServiceComponent apn = service.getService();
        Throwable firstError = null;
        boolean foundIssue = false;

        StringBuilder context = new StringBuilder();
        // foundIssue here only forces the final debug log; it does not mark a real problem.
        if(service.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose()) foundIssue = true;
        int svcMode = 0;
        if(apn != null) {
            svcMode = apn.notifyHost();
            if(service.settingHelper == null){
                try{
                    service.settingHelper = new SettingSync(apn, DataSettingKey.HIDE_ROAMING_SETTING,
                            service.getLogTag());

                }catch(Throwable ex){
                    // Only the first failure is kept for the log; the helper stays null and is
                    // built again on the next run.
                    if(firstError == null) firstError = ex;
                }
            }
            if(service.guardHelper == null){
                try{
                    service.guardHelper = new SettingSync(apn, DataSettingKey.HIDE_ROAMING_GUARD,
                            service.getLogTag());
                }catch(Throwable ex){
                    if(firstError == null) firstError = ex;
                }
            }
        }
        context.append("omadm ").append(svcMode);
        if(service.settingHelper != null) {
            SystemPropertiesReader chameleon = new SystemPropertiesReader();
            Integer sysDisplay = null;
            Integer sysChameleon = null;
            Integer sysAte = null;
            Integer guard = null;
            String sysCodeChameleon =  chameleon.getString("ro.chameleon.Menu.enable");
            boolean useDefault = false;
            // Fields are positional: index 0 is the chameleon flag, 1 the display flag and 2 the
            // guard flag. A field that fails to parse stays null and does not affect the others.
            if(!TextUtils.isEmpty(sysCodeChameleon)){
                String[] attrs = null;
                try{
                    attrs = sysCodeChameleon.split(",");
                }catch(Throwable ex){
                    useDefault = true;
                }
                if(attrs != null){
                    if(attrs.length > 0){
                        try{
                            sysChameleon = Integer.parseInt(attrs[0]);
                        }catch(Throwable ex){}
                    }
                    if(attrs.length > 1){
                        try{
                            sysDisplay = Integer.parseInt(attrs[1]);
                        }catch(Throwable ex){}
                    }
                    if(attrs.length > 2){
                        try{
                            guard = Integer.parseInt(attrs[2]);
                        }catch(Throwable ex){}
                    }

                    if(attrs.length > 3){
                        try{
                            sysAte = Integer.valueOf(Integer.parseInt(attrs[3]));
                        }catch(Throwable ex){}
                    }
                    // The fallback applies only when there is at most one field and the first one
                    // did not parse. "abc" gives useDefault true, while "1" and "abc,0" do not.
                    // "1" alone leaves sysDisplay null, so the setting is not touched.
                    useDefault = (attrs.length <= 1 && sysChameleon == null);
                }else{
                    useDefault = true;
                }
            }else {
                useDefault = true;
            }
            if(sysCodeChameleon!= null){
                context.append(" mu[").append(sysCodeChameleon).append(']');
            }
            // The fallback reads ro.chameleon.MenuDisplay.enable and keeps only 0 or 1. A missing
            // property (-1) or any other number becomes 0, which then stores 1.
            if(useDefault){
                int defaultValue = -1;
                defaultValue = chameleon.getInt("ro.chameleon.MenuDisplay.enable", -1);
                switch(defaultValue){
                    case 0:
                    case 1:
                        sysDisplay = defaultValue;
                        break;
                    default:
                        sysDisplay = 0;
                        break;
                }
                context.append(" disp[").append(defaultValue).append(']');
            }
            boolean notify = false;
            if(sysDisplay != null){
                // The stored value is the inverse of the display flag: display 0 stores 1, and any
                // nonzero display stores 0.
                Long valueCode = (sysDisplay.intValue() == 0) ? 1L : 0L;
                // appendStatus loads the current value from the store on first use and returns an
                // error if that fails, which forces the write. Otherwise the write happens only
                // when the cached value differs.
                if(service.settingHelper.appendStatus("sett", null) != null ||
                        !OmadmService.longsEqual(service.settingHelper.settingValue, valueCode)){
                    // notify is set even when the write returned an error, so a notice follows
                    // every attempted write.
                    Throwable err = service.settingHelper.updateValue(valueCode, null, "sett", context);
                    notify = true;
                    if(firstError == null) firstError = err;
                }
            }
            // The guard is synced only when its helper exists and the property supplied a parsable
            // third field.
            if(guard != null && service.guardHelper != null){
                Long valueCode = (guard.intValue() == 0) ? 1L : 0L;
                if(service.guardHelper.appendStatus("guard", null) != null ||
                        !OmadmService.longsEqual(service.guardHelper.settingValue, valueCode)){
                    Throwable foundError = service.guardHelper.updateValue(valueCode, null, "guard", context);
                    firstError = (firstError == null) ? foundError : firstError;
                    notify = true;
                }
            }
            if(notify){
                // The notice carries this task's request name and sets slot4Enabled.
                RqojDataSettingNotify notice = new RqojDataSettingNotify(this.result.getName());
                notice.slot4Enabled = true;
                service.post(notice);
            }
        }

        if(context != null && (firstError != null || foundIssue)){
            service.logDebug(this.result, context.toString(), firstError);
        }
        return null;
    }

    @Override
    public void onFinished(boolean abort) {
        service.resume();
        service.detach();
    }
}
