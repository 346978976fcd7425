package com.htc.telecomm.status;

import android.telephony.ServiceState;

import com.htc.apputil2.cmd.ConnectionNode;

public class ServiceStateStatus extends ConnectionNode {
	public volatile Long[] timestamps;
	public volatile ServiceState[] serviceStates;
	public volatile long[] durations;
	public volatile ServiceState serviceState;
	public volatile long timestamp2;

	public ServiceStateStatus(String kind) {
		super(kind);
	}

	/**
	 * The arrays and the ServiceState are shared by reference, and timestamp2 is copied by value.
	 * newSelf must be a ServiceStateStatus.
	 */
	@Override
	public void onAttached(ConnectionNode newSelf) {
		this.timestamps = ((ServiceStateStatus) newSelf).timestamps;
		this.serviceStates = ((ServiceStateStatus) newSelf).serviceStates;
		this.durations = ((ServiceStateStatus) newSelf).durations;
		this.serviceState = ((ServiceStateStatus) newSelf).serviceState;
		this.timestamp2 = ((ServiceStateStatus) newSelf).timestamp2;
	}
}
