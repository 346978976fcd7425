/*
 * Holds the PCO-related SIM settings that PcoSimService parses, together with the version kept by
 * VersionTracker. copyFrom replaces the fields only when offerFrom accepts the other state, and a
 * null source resets them to defaults. onLoad answers a load by submitting a DurationParcel
 * through the service, the type that PcoSimService.handleSimChange parses.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.VersionTracker;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.DurationParcel;

class SimState extends VersionTracker {
	boolean prepaid;//affect PoaStatus.poaSupported
	Boolean pcoEnabled;//affect PoaStatus.enabled
	String networkName;//affect PoaStatus.poaAddress
	String fallbackNetworkName;//affect PoaStatus.traditionalAddress

	//asks the service to read the SIM records again
	@Override
	public void onLoad(long timestamp, Object... state) {
		// state must hold the service, the request and the RequestInfo in that order, as
		// PcoSimService passes them to requestLoad.
		ServiceBase service = (ServiceBase)state[0];
		ApiCall request = (ApiCall)state[1];
		RequestInfo info = (RequestInfo)state[2];
		DurationParcel final_state = new DurationParcel(request.getName());
		final_state.duration = request.timestamp;
		final_state.timestamp = timestamp;
		service.submit(final_state);
	}
	public boolean copyFrom(SimState sim) {
		boolean $ = super.offerFrom(sim);
		if($) {
			if(sim != null) {
				this.prepaid = sim.prepaid;
				this.pcoEnabled = sim.pcoEnabled;
				this.networkName = sim.networkName;
				this.fallbackNetworkName = sim.fallbackNetworkName;
			} else {
				this.prepaid = false;
				this.pcoEnabled = null;
				this.networkName = null;
				this.fallbackNetworkName = null;
			}
		}
		return $;
	}
}
