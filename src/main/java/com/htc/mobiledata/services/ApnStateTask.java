/*
 * Runs one pass of APN state work for an ApnComponent, choosing its branch by the type of
 * this.result. A boot request resets the stored state and posts a service-state query. An update
 * request posts a query linked to that update. A query response folds the returned
 * SimStateSnapshot list into a two-characters-per-slot string and persists it through the owner's
 * ApnStateSession. The first error kept and any forced logging decide whether the pass is logged.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;

import java.util.LinkedList;

class ApnStateTask extends WorkRequest
{
	final ApnComponent owner;
	
	ApnStateTask(ApnComponent owner)//constructor
	{
		this.owner = owner;
	}

	@Override
	public Object execute(WorkRequest request)
	{
		final MdServiceComponent provider = this.owner.getService();
		final StringBuilder debug = new StringBuilder();
		Throwable error = null;
		// Also set for unexpected request types, so that those always reach the log.
		boolean bugs = this.owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
		
		int count = 0;
		do
		{
			//prepare basic shared settings
			if (provider != null)
			{
				count = provider.notifyHost();
				
				// The session is created once and stored on the owner for later tasks; if creation
				// fails it stays null and the state work below is skipped.
				if (this.owner.stateComponent == null)
				{
					try
					{
						this.owner.stateComponent = new ApnStateSession(provider, DataSettingKey.APN_SERVICE_STATE, this.owner.getLogTag());
					}
					catch (Throwable e)
					{
						if (error == null)
						{
							error = e;
						}
					}
				}
			}
			
			if(this.result instanceof ServiceRequest._ServiceComponent.BootUpRequest)
			{
				debug.append("boot ").append(count);
				
				//boot component
				if(this.owner.stateComponent != null)
				{
					// With null state and time, the stored state becomes null stamped now, unless
					// it is already null and stamped.
					Throwable e = this.owner.stateComponent.updateState(null, null, "apnSs", debug);
					if (error == null)
					{
						error = e;
					}
				}
				
				RqojServiceStateQuery bootQuery = new RqojServiceStateQuery(this.result.getName());
				this.owner.post(bootQuery);
			}
			else if(this.result instanceof RqojApnServiceStateUpdate)
			{
				debug.append("notify ").append(count);
				
				RqojServiceStateQuery timerQuery = new RqojServiceStateQuery(this.result.getName());
				// Links the query to the update that triggered it.
				timerQuery.request = this.result;
				this.owner.post(timerQuery);
			}
			else
			{
				ServiceRequest._ServiceComponent.Request request_ = this.result.getRequest();
				
				if(request_ != null)
				{
					if(request_ instanceof RqojServiceStateQuery)
					{
						debug.append("service ").append(count);
						
						//collect sim service state
						LinkedList<SimStateSnapshot> snapshots = null;
						try 
						{
							// A result that is not a list throws here, and that exception replaces
							// any earlier error.
							snapshots = (LinkedList<SimStateSnapshot>)this.result.getResult();
							
						}
						catch (Throwable e)
						{
							error = e;
						}
						
						if (snapshots != null && this.owner.stateComponent != null)
						{
							// Loads the cached state on first use, so the old string below
							// reflects storage.
							Throwable e = this.owner.stateComponent.appendLog("apnSs", debug);
							if (error == null)
							{
								error = e;
							}
							
							byte[] state = (this.owner.stateComponent.state != null ? this.owner.stateComponent.state.getBytes() : null);
							
							//state size
							int size = 0;
							for(int i = 0; i < snapshots.size(); i++)
							{
								SimStateSnapshot snapshot = snapshots.get(i);
								if(snapshot != null && snapshot.simSlot != null)
								{
									// Ends as the highest non-null slot, or 0; for example, a
									// highest slot of 1 gives a 4-byte array covering slots 0 and
									// 1.
									size = Math.max(size, snapshot.simSlot);
								}
							}
							
							byte[] newStates = new byte[(size + 1) * 2];
							for(int i = 0; i < newStates.length; i++)
							{
								if(state == null || i >= state.length)
								{
									newStates[i] = '4';
								}
								else
								{
									// Remaps old characters by their offset from '5': '9'→'1',
									// '8'→'2', '7'→'3', '5'→'4', any other kept; positions past
									// the old string become '4'.
									switch (state[i] - '5')
									{
									case 4:
										newStates[i] = '1';
										break;
									case 3:
										newStates[i] = '2';
										break;
									case 2:
										newStates[i] = '3';
										break;
									case 0:
										newStates[i] = '4';
										break;
									default:
										newStates[i] = state[i];
										break;
									}
								}
							}
							for(int i = 0; i < snapshots.size(); i++)
							{
								SimStateSnapshot snapshot = snapshots.get(i);
								if(snapshot != null)
								{
									// A snapshot without a slot is written into slot 0.
									int snapshot_simSlot = 0;
									if (snapshot.simSlot != null)
									{
										snapshot_simSlot = snapshot.simSlot;
									}

									int slotAt = snapshot_simSlot * 2;
									
									//two chars per slot, each a level offset from '5'
									if(ApnComponent.isActiveSlot(snapshot.queryCount))
									{
										// The first byte of the slot changes only for an active
										// queryCount; otherwise it keeps its remapped value.
										newStates[slotAt] = (byte)('5' + ApnComponent.slotDelayMillis(snapshot.signalLevel));
									}
									
									if (snapshot.rssi != null)
									{
										// Non-null but inactive rssi leaves the second byte as
										// remapped, while null rssi forces it to '5'.
										if (ApnComponent.isActiveSlot(snapshot.rssi))
										{
											newStates[++slotAt] = (byte)('5' + ApnComponent.slotDelayMillis(snapshot.errorCode));
										}
									}
									else
									{
										newStates[++slotAt] = '5';
									}
								}
							}
							
							String temp = new String(newStates);
							
							// Storage is written only when the string changed, and updateState's
							// result is kept only when no earlier error was kept.
							if (!TextUtils.equals(this.owner.stateComponent.state, temp))
							{							
								Throwable updateError = this.owner.stateComponent.updateState(temp, null, "apnSs", debug);
								if (error == null)
								{
									error = updateError;
								}
								debug.append(" -> ").append(temp);
							}
						}
					}
					else
					{
						debug.append("illegal response:").append(request_);
						bugs = true;
					}
				}
				else
				{
					debug.append("illegal request:").append(this.result);
					bugs = true;
				}
			}
		}
		while (false);
		
		if (debug != null && (error != null || bugs))
		{
			this.owner.logDebug(this.result, debug.toString(), error);
		}
		// The outcome is reported only through the log; the caller always gets null.
		return null;
	}

	@Override
	public void onFinished(boolean success)
	{
		this.owner.resume();
		this.owner.detach();
	}

}
