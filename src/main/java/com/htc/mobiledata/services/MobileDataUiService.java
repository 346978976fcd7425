/*
 * Registers the mobile data UI component for five event types and two reply types, and creates a
 * fresh MobileDataUiHandler per task. It holds the reply counters, last reply time and cached flag
 * word that those handlers read and update. It also reads the cs-only system property and two
 * config values that gate the handlers' queries.
 */
package com.htc.mobiledata.services;

import android.util.Log;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

public class MobileDataUiService extends ServiceRequest._ServiceComponent {

	@Override
	public String getLogTag() {
		return "MdScMoDtUi";
	}

	private static final Class[] requestTypes = {
			ServiceRequest._ServiceComponent.BootUpRequest.class,
			RqojMobileDataSimChange.class, RqojMobileDataAirplaneMode.class,
			RqojDataServiceStateUpdate.class, RqojMobileDataUiRecheck.class };

	private static final Class[] responseTypes = { RqojSimStateQuery.class,
			RqojServiceStateQuery.class };

	@Override
	protected Class[] getRequestTypes() {
		return requestTypes;
	}

	@Override
	protected Class[] getResultTypes() {
		return responseTypes;
	}

	/**
	 * Returns true only when the property is 1, and 0 is the default when it is absent; a non-null
	 * builder gets " cs" plus the raw value.
	 */
	boolean isGsmCsOnly(StringBuilder debug){
		boolean csOnly = true;
		
		int state = new SystemPropertiesReader().getInt("ro.ril.gsm.only.with.cs.only", 0);
		if(null != debug){
			debug.append(" cs");
			debug.append(state);
		}

		csOnly = (1 == state);

		return csOnly;
	}

	/**
	 * True only when the flag is 2, 5 or 8 and the radio type is 5 or 8. Both config values are
	 * read and logged at error level on every call.
	 */
	final boolean getHostService() {
		boolean matched = true;

		final int flag = ConfigUtil.getInt(MobileDataConfig.getTelephonyConfig(),
				"build_account_main_flag", 0);

		final int radio = ConfigUtil.getInt(MobileDataConfig.getSystemConfig(),
				"radio_type", 0);
		Log.e(getLogTag(), "getBuildAccountFlag(), flag = " + flag + ", radioType:" + radio);

		switch (flag) {
		case 2:
		case 5:
		case 8:
			switch (radio) {
			case 5:
			case 8:
				matched = true;
				break;

			default:
				matched = false;
				break;
			}
			break;

		default:
			matched = false;
			break;
		}
		return matched;
	}

	@Override
	public WorkRequest createTask() {
		return new MobileDataUiHandler(this);
	}

	/**
	 * queryCount grows with each SIM-state query posted and responseCount with each SIM reply;
	 * handlers compare them to drop stale replies.
	 */
	long queryCount, responseCount;
	Long lastResponseTime;

	/**
	 * Cached flag word, its stamp (Date or elapsed-realtime long) and a dirty flag that forces a
	 * rewrite after a failed store write.
	 */
	Long cachedValue;
	Object cachedStamp;
	boolean cacheDirty;
}
