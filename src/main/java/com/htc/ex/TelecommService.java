/*
 * Runs the telecomm components inside a ComponentHostService. onPrepare records boot times and
 * swaps in a shared component, an intent component and the boot-up component class.
 * createComponents then builds the ordered list of components for the host. Four core components
 * are always first and PhoneInit is always last. The twenty-one handlers in between are added only
 * when FeatureFlags reports the PCO feature as enabled, so the list holds five or twenty-six
 * entries.
 */
package com.htc.ex;

import com.htc.apputil2.ComponentHostService;
import com.htc.telecomm.FeatureFlags;
import com.htc.telecomm.pco2.BootInit;
import com.htc.telecomm.pco2.CommandQueueHandler;
import com.htc.telecomm.pco2.CoreComponent;
import com.htc.telecomm.pco2.MessengerHandler;
import com.htc.telecomm.pco2.OnceRequestHandler;
import com.htc.telecomm.pco2.OrderServiceHandler;
import com.htc.telecomm.pco2.OtaRequestHandler;
import com.htc.telecomm.pco2.PcoCallHandler;
import com.htc.telecomm.pco2.PcoCallStateHandler;
import com.htc.telecomm.pco2.PcoNetworkController;
import com.htc.telecomm.pco2.PcoRadioTask;
import com.htc.telecomm.pco2.PcoSimService;
import com.htc.telecomm.pco2.PcoToMdService;
import com.htc.telecomm.pco2.PcoUiController;
import com.htc.telecomm.pco2.PcoUnsolicitedHandler;
import com.htc.telecomm.pco2.PhoneInit;
import com.htc.telecomm.pco2.PhoneStateHandler;
import com.htc.telecomm.pco2.PoaServiceHandler;
import com.htc.telecomm.pco2.SimStateHandler;
import com.htc.telecomm.pco2.SimSubIdService;
import com.htc.telecomm.pco2.SysKeyService;
import com.htc.telecomm.pco2.TelecommClient;
import com.htc.telecomm.pco2.UnsolicitedRilService;
import com.htc.telecomm.phonestate.PhoneStateModule;
import com.htc.telecomm.simcache.SimCacheManager;
import com.htc.telecomm.simcache.SimHistorySync;
import com.htc.telecomm.simcache.SimInfoQuery;
import com.htc.telecomm.simcache.SimQueryTask;

import java.util.LinkedList;

public class TelecommService extends ComponentHostService {

	@Override
	public String getLogTag() {
		return "TcService";
	}

	@Override
	public void onPrepare() {
		initBootTimes("com.htc.telecomm", "bootup");
		replaceSharedComponent(new TelecommClient());
		replaceIntentComponent(new OnceRequestHandler());
		// Passed as a class rather than an instance; createComponents separately adds its own
		// BootInit instance to the list.
		replaceBootupComponent(BootInit.class);
	}

	@Override
	public LinkedList createComponents() {
		// A new raw LinkedList on every call, so the compiler does not check element types.
		LinkedList components = new LinkedList();
		components.add(new CommandQueueHandler());
		components.add(new MessengerHandler());
		components.add(new CoreComponent());
		components.add(new BootInit());
		// The flag is read each time the list is built. When it is false, none of the SIM,
		// phone-state and PCO entries below are created.
		if (FeatureFlags.isPcoFeatureEnabled()) {
			components.add(new UnsolicitedRilService());
			components.add(new SimSubIdService());
			components.add(new SimStateHandler());
			components.add(new SimQueryTask());
			components.add(new SimInfoQuery());
			components.add(new SimCacheManager());
			components.add(new SimHistorySync());
			components.add(new PhoneStateHandler());
			components.add(new PhoneStateModule());
			components.add(new SysKeyService());
			components.add(new OtaRequestHandler());
			components.add(new PcoCallHandler());
			components.add(new PcoUnsolicitedHandler());
			components.add(new PcoSimService());
			components.add(new OrderServiceHandler());
			components.add(new PcoNetworkController());
			components.add(new PcoRadioTask());
			components.add(new PcoUiController());
			components.add(new PoaServiceHandler());
			components.add(new PcoCallStateHandler());
			components.add(new PcoToMdService());
		}

		// Added after the optional block, so it is the last entry in both cases.
		components.add(new PhoneInit());
		return components;
	}
}
