/*
 * Runs one unit of data-slot selection work for a SvcpSlotSelection owner. Each run gathers SIM
 * and slot counts, silent-reset properties and airplane mode, then branches. A triggering request
 * posts a follow-up RqojSimStateQuery to the owner and may run quick-boot modem and mobile-data
 * setup. A returning RqojSimStateQuery instead reads the per-slot settings and lets the owner
 * decide on a slot switch. A log line is built throughout and written only on error or verbose
 * logging.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

class SlotSelectionTask extends WorkRequest {
  final SvcpSlotSelection slotSelection;  
  SlotSelectionTask(SvcpSlotSelection slotSel) {
    slotSelection = slotSel;
  }

  @Override
  public Object execute(WorkRequest config) {
    MdServiceComponent mdService = slotSelection.getService();
    Integer confirmSlot = null;
    Throwable error = null;
    StringBuilder logAll = new StringBuilder();
    // Verbose logging comes from the owner or the component-wide switch, and later branches can
    // force it on.
    boolean logVerbose = slotSelection.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
   
    int simCount = 0;
    Integer slotCount = null;
    // With a service, both counts come from it. Without one, only the slot count is read, simCount
    // stays 0, and a failure is kept in error instead of thrown.
    if(mdService!=null){
    	simCount = mdService.notifyHost();
    	slotCount = mdService.sendToHost(result);
    }else{
	    try{
	    	slotCount=MobileDataUtils.getSimCount(slotSelection.getContext());  
	    }catch(Throwable eGather){
	      error = eGather;
	    }	    
    }
    SystemPropertiesReader propReader = new SystemPropertiesReader();
    // Per-slot silent-reset properties are read first; the common pair is used only when both
    // per-slot values are empty.
    String shutdown[] = { propReader.getString("sys.under_silent_reset.slot0"), propReader.getString("sys.under_silent_reset.slot1") };
    if(TextUtils.isEmpty(shutdown[0]) && TextUtils.isEmpty(shutdown[1])){
    	// fall back to the common silent-reset properties
    	shutdown[0] = propReader.getString("sys.under_silent_reset");
    	shutdown[1] = propReader.getString("sys.under_silent_reset.gsm");
    }
    Boolean airplane = MobileDataUtils.getAirplaneMode(slotSelection.getContext());
    // Any of these nine request types starts a new selection round; anything else is treated as a
    // response carrying its originating request.
    boolean firstTime = (result instanceof ServiceRequest._ServiceComponent.BootUpRequest || result instanceof RqojMultiSlotSimChange || result instanceof RqojMultiSlotSettingChange || 
      result instanceof RqojDataSlotUpdate || result instanceof RqojMultiSlotOnOffChange || result instanceof RqojAirplaneModeSlotReselect || 
      result instanceof SvcpSlotSelection.RqojShortPendingCheckTimeOut || result instanceof RqojAlarmTimeout || result instanceof RqojDualSimSlotQuickBoot);
    if (firstTime) { 
      // A null slot count is treated like a multi-slot device, and a single-slot device posts no
      // query.
      if((slotCount==null) || (slotCount>1)){
	      RqojSimStateQuery query = new RqojSimStateQuery(result.getName()); 
	      query.request = result;
	      // maxPending counts the queries posted. A data-slot update also clears the cached
	      // default subscription id.
	      slotSelection.post(query);
	      slotSelection.maxPending = slotSelection.maxPending + 1;
	      if (result instanceof RqojDataSlotUpdate) {
		slotSelection.defaultSubId = null;
	      }
      }
      logAll.append("sim ");
      logAll.append(simCount);
      logAll.append(" air");
      SvcpSlotSelection.appendFlag(logAll, airplane);
      logAll.append(" sil");
      if (shutdown[0] != null) {
	logAll.append(':');
	logAll.append(shutdown[0]);
      }
      if (shutdown[1] != null) {
	logAll.append('+');
	logAll.append(shutdown[1]);
      }
      logAll.append(' ');
      logAll.append(slotCount);
      logAll.append("*slot");
      if((slotCount==null) || (slotCount>1)){
	      logAll.append(" query(");
	      logAll.append(slotSelection.getRequestCode(result));
	      logAll.append(") ");
	      logAll.append(slotSelection.maxPending);
	      boolean quickBoot = false;
	      // Boot-up always takes the quick-boot path and forces the log out; a dual-SIM quick boot
	      // does so only when its quickBootSlot1 flag is set.
	      if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
		error = slotSelection.appendModemWarnings(logAll);
		logVerbose = true;
		quickBoot = true;
	      } else {
		if (result instanceof RqojDualSimSlotQuickBoot) {
		  quickBoot = ((RqojDualSimSlotQuickBoot) result).quickBootSlot1;
		}
		if (quickBoot) {
		  logAll.append(", quickBt");
		} else if (slotSelection.maxPending <= 1) {
		  // Dropping the builder suppresses the final log for a routine first query.
		  logAll = null; 
		}
	      }
	      if (quickBoot) {
		try {
		  // Modem pre-initialisation for slot 0 runs before the SIM change report for the mapped
		  // slot-0 id, and a throw from either is kept in error.
		  slotSelection.modemPreInitialization(0L, null, logAll);
		  slotSelection.simExternalChanged(result, SvcpSlotSelection.mapSimId(0L), true);
		} catch (Throwable eState) {
		  error = eState;
		}
		// With a service, the cached mobile data value is applied through it. Without one, the mobile
		// data setting is read and written back.
		if (mdService != null) {
		  Boolean cachedDataEnabled = mdService.getCachedMobileData(slotSelection.getLogTag(), logAll);
		  if (cachedDataEnabled != null) {
		    error = mdService.preCacheSetting(cachedDataEnabled.booleanValue(), slotSelection.getLogTag(), logAll);
		    logAll.append(cachedDataEnabled.booleanValue() ? '+' : '-');
		  }
		} else {
		  Boolean dataEnabled = MobileDataUtils.getMobileData(slotSelection.getContext());
		  if (dataEnabled != null) {
		    error = MobileDataUtils.setMobileData(slotSelection.getContext(), dataEnabled.booleanValue());
		    logAll.append(dataEnabled.booleanValue() ? '+' : '-');
		  }
		}
	      }
      }
    } else {
      // This branch expects the request behind this result to be the query posted by the first
      // branch.
      ServiceRequest._ServiceComponent.Request request = result.getRequest();
      if (request != null) {
	if (request instanceof RqojSimStateQuery) { 
	  logAll.append("sim ");
	  logAll.append(simCount);
	  logAll.append(" air");
	  SvcpSlotSelection.appendFlag(logAll, airplane);
	  logAll.append(" sil");
	  if (shutdown[0] != null) {
	    logAll.append(':');
	    logAll.append(shutdown[0]);
	  }
	  if (shutdown[1] != null) {
	    logAll.append('+');
	    logAll.append(shutdown[1]);
	  }
	  slotSelection.pendingCount = slotSelection.pendingCount + 1;
	  ServiceRequest._ServiceComponent.Request origin = ((RqojSimStateQuery) request).request;
	  // For a setting change, its sequence value is taken as the slot to confirm and written as
	  // the preferred slot; a missing sequence forces verbose logging instead.
	  if (origin != null && origin instanceof RqojMultiSlotSettingChange) {
	    Long sequence = ((RqojMultiSlotSettingChange) origin).sequence;
	    confirmSlot = (sequence != null) ? sequence.intValue() : null;
	    if (confirmSlot != null) {    	  
	      Throwable eSwitch = MobileDataUtils.setPreferredSlot(slotSelection.getContext(), confirmSlot.intValue());
	      if (eSwitch != null) {
		error = eSwitch;
	      }
	    } else {
	      logVerbose = true;
	    }
	  }
	  SettingsAccessor settings = null;
	  // If settings cannot be opened, settings stays null and is still passed to getBooleanSetting
	  // for all three slots.
	  try {
	    settings = new SettingsAccessor(slotSelection.getContext());
	  } catch (Throwable eSettings) {
	    error = eSettings;
	  }
	  Boolean slot0Change = slotSelection.getBooleanSetting(settings, "slot0_is_checked");
	  Boolean slot1Change = slotSelection.getBooleanSetting(settings, "slot1_is_checked");
	  Boolean slot2Change = slotSelection.getBooleanSetting(settings, "slot2_is_checked");
	  Integer curSlot = MobileDataUtils.getActiveDataSlot(slotSelection.getContext());
	  // handleSimStateQuery gets the first say, and evaluateSlotSwitch runs with the same inputs
	  // only when it returns false.
	  if (slotSelection.handleSimStateQuery(mdService,result, confirmSlot, slotCount, shutdown, airplane, slot0Change, slot1Change, slot2Change, curSlot, simCount, error, logVerbose, logAll)) {
	  } else {
	    slotSelection.evaluateSlotSwitch(mdService, result, confirmSlot, slotCount, shutdown, airplane, slot0Change, slot1Change, slot2Change, curSlot, simCount, error, logVerbose, logAll);
	  }
	  // Clearing logAll skips the final log below, because the builder has already been handed to
	  // the handlers.
	  logAll = null;
	} else {
	  // A request of any other type, like a missing request below, is logged as illegal with
	  // verbose forced on.
	  logAll.append(" illegal response:");
	  logAll.append(request);
	  logVerbose = true;
	}
      } else {
	logAll.append(" illegal request:");
	logAll.append(result);
	logVerbose = true;
      }
    }
    // Logging happens only when a builder is still held and either an error was recorded or
    // verbose is on.
    if (logAll != null && (error != null || logVerbose)) {
      slotSelection.logDebug(result, logAll.toString(), error);
    }
    return null;
  }
  
  @Override
  public void onFinished(boolean anyHandler){
    // The owner is resumed and detached before the value is examined, so completion or timer
    // cancellation runs after both.
    slotSelection.resume();
    slotSelection.detach();
    Object nextWork = getValue();
    // Only a Boolean value acts: true evaluates completion for this result and false cancels the
    // owner's timer, while null or any other type does nothing.
    if ((nextWork != null) && (nextWork instanceof Boolean)) {
      if (((Boolean) nextWork).booleanValue()) {
        slotSelection.evalCompletion(result, null);
      }else{
        slotSelection.cancelTimer();
      }
    }
  }
  
}
