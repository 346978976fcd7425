/*
 * Handles block-data confirmation work for BlockDataConfirmService using two status records: a
 * require record and a response record, each holding a long and a string code. A request counts as
 * answered once the response's magnitude is at least the request's. At boot, the handler
 * reconciles the two records. On a UI request, it either shows the confirm dialog or records the
 * code as the response. On a dialog result, it dismisses the dialog, may turn mobile data off and
 * post a notify, and then stores the response. Each branch runs once inside a do/while(false), so
 * break skips ahead to the final log.
 */
package com.htc.mobiledata.services;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.StatusHolder;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.dialog.BlockDataConfirmUi;
import com.htc.mobiledata.MobileDataFeatures;

import java.util.Date;

class BlockDataConfirmHandler extends WorkRequest
{
	final BlockDataConfirmService service;
	
	BlockDataConfirmHandler(BlockDataConfirmService owner)
	{
		this.service = owner;
	}

	@Override
	public Object execute(WorkRequest request)
	{
		final MdServiceComponent provider = this.service.getService();
		StringBuilder debug = new StringBuilder();
		boolean enabled = this.service.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
		
		Throwable error = null;
		
		ProviderSession session = null;
		int revision = 0;
		if(provider != null)
		{
			session = provider.getProvider();
			// The revision only appears in log text; it stays 0 without a provider.
			revision = provider.notifyHost();
		}
		do
		{
			if (session == null)
			{
				// Without a session no record is read, and logging is forced.
				debug.append("no provider avaliable");
				enabled = true;
			}
			else if(this.result instanceof ServiceRequest._ServiceComponent.BootUpRequest)
			{
				debug.append("clear ui records ").append(revision);
				
				try
				{
					ProviderStore require = this.service.newStatusRecord(DataSettingKey.BLOCK_DATA_UNTIL_USER_CONFIRM);
					boolean block = false;
					boolean done = false;
					String code = null;
					if(require.load(session))
					{
						if(require.getCount() > 0)
						{
							Object raw = ((StatusHolder)require).getResolved(false);
							if(raw != null && raw instanceof Long)
							{
								// The stamp is compared with elapsed realtime: raw 5000 at time
								// 3000 gives 2000, which is still pending, so the stored code is
								// reused; a past stamp sets block instead.
								long expiry = (Long)raw - SystemClock.elapsedRealtime();
								if (expiry >= 0)
								{
									done = true;
									debug.append(" required");
									if (enabled)
									{
										debug.append(" (").append(expiry).append("ms after)");
									}
									code = require.getValue();
								}
								else
								{
									block = true;
									if (enabled)
									{
										debug.append(" (").append(-expiry).append("ms ago)");
									}
								}
							}
							else
							{
								// A non-Long value is logged as corrupted and handled like an
								// expired request.
								enabled = true;
								debug.append(" corrupted");
								if (raw != null)
								{
									debug.append('(').append(raw).append(')');
								}
								block = true;
							}
						}
						else
						{
							//nothing recorded, stay silent
							debug = null;
						}
					}
					else
					{
						debug.append(", fail");
						error = require.getError();
					}
					
					do
					{
						// Nothing is written when loading failed or the record was empty.
						if(error != null || (!done && !block))
						{
							break;
						}
						ProviderStore response = this.service.newStatusRecord(DataSettingKey.BLOCK_DATA_USER_RESPONSE);
						do
						{
							if(block)
							{
								if(!response.load(session))
								{
									if (error == null)
									{
										error = response.getError();
									}
									
									if(debug != null)
									{
										debug.append(", fail");
									}
									break;
								}
								
								Long requestDate = require.getLong();
								Long responseDate = response.getLong();
								
								if (requestDate == null)
								{
									if(debug != null)
									{
										debug.append(" no request");
									}
								}
								else if(responseDate == null || Math.abs(requestDate) > Math.abs(responseDate))
								{
									if(debug != null)
									{
										debug.append(" not required ").append(requestDate).append('>').append(responseDate);
									}
									break;
								}
								else if(requestDate.longValue() != responseDate.longValue())
								{
									// Equal magnitudes with different values, such as request 7
									// and response -7, reset the response to a null code.
									done = true;
									code = null;
									if(debug != null)
									{
										debug.append(" reset ").append(requestDate).append('>').append(responseDate);
										
										Object stamp = null;
										try
										{
											stamp = ((StatusHolder)response).getResolved(true);
										}
										catch (Throwable e){}
										if (stamp != null)
										{
											debug.append('(').append(stamp).append(')');
										}
										enabled = true;
									}
								}
								else if(debug != null)
								{
									if(ServiceRequest._ServiceComponent.isVerbose())
									{
										Log.d(this.service.getLogTag(), "[DEV] " +debug.toString());
									}
									// An exact match needs no write; only the verbose developer
									// log sees the text.
									debug = null;
								}
							}
							
							// Only a pending request or a reset reaches the write below.
							if(!done)
							{
								break;
							}
							
							if(!response.saveStringAt(session, code, (Date)null))
							{
								error = response.getError();
							}
							else if(debug != null)
							{
								debug.append(" and done");
							}
						}
						while (false);
					}
					while (false);
				}
				catch (Throwable e)
				{
					error = e;
				}
			}
			else if(this.result instanceof RqojBlockDataConfirmUi)
			{
				debug.append("request ui ").append(revision);
				
				Long requestDate = null;
				String code = null;
				Object stamp = null;
				try
				{
					ProviderStore require = this.service.newStatusRecord(DataSettingKey.BLOCK_DATA_UNTIL_USER_CONFIRM);
					if(require.load(session))
					{
						stamp = ((StatusHolder)require).getResolved(false);
						requestDate = require.getLong();
						if (requestDate == null)
						{
							debug.append(" corrupted");
							enabled = true;
						}
						code = require.getValue();
					}
					else 
					{
						debug.append(", fail");
						error = require.getError();
					}
				}
				catch (Throwable e)
				{
					error = e;
				}
				
				if(error == null && requestDate != null)
				{
					ProviderStore response = null;
					do
					{
						try
						{
							response = this.service.newStatusRecord(DataSettingKey.BLOCK_DATA_USER_RESPONSE);
							if(!response.load(session))
							{
								debug.append(" x->").append(code);
								error = response.getError();
								break;
							}
							
							Long responseDate = response.getLong();
							
							debug.append(' ').append(responseDate);
							
							// Request -7 with response 7 is done; request 5 with response 9 was
							// answered by a later response and is ignored, but logged.
							if(responseDate != null && Math.abs(requestDate) <= Math.abs(responseDate))
							{
								if(Math.abs(requestDate) == Math.abs(responseDate))
								{
									debug.append(" done");
								}
								else
								{
									debug.append("->").append(code);
									debug.append(" ignore");
									enabled = true;
								}
							}
							else
							{
								// Unanswered: requestDate is kept, so the dialog section below
								// runs.
								debug.append("->").append(code);
								break;
							}
							
							//clean up
							requestDate = null;
							
							stamp = null;
							try
							{
								stamp = ((StatusHolder)response).getResolved(true);
							}
							catch(Throwable e){}
							if(stamp != null)
							{
								debug.append('(').append(stamp).append(')');
							}
						}
						catch (Throwable e)
						{
							debug.append(" e->").append(code);
							error = e;
						}
					}
					while(false);
					
					// Errors while reading the response are logged only when enabled, then dropped
					// before the final log.
					if(error != null)
					{
						if(enabled)
						{
							this.service.logDebug(this.result, "fail to get response status", error);
						}
						error = null;
					}
					if(requestDate != null && response != null)
					{
						String skipped = null;
						do
						{
							if(code == null)
							{
								// Builds the code from the date when none was stored: 12 gives
								// "+12", -3 gives "-3".
								code = requestDate > 0 ? "+"+requestDate.toString() : requestDate.toString();
							}
							// A code starting with '-' skips the dialog and is written straight
							// into the response record.
							if(code.length() > 0 && code.charAt(0) == '-')
							{
								skipped = ", cancel";
								break;
							}
							
							if (!MobileDataFeatures.isApi21Supported())
							{
								skipped = ", bypass";
								break;
							}
							
							SettingsAccessor helper = new SettingsAccessor(this.service.getContext());
							try
							{
								debug.append(" nsk");
								
								// The setting value is only appended to the log; it does not
								// decide whether the dialog shows.
								this.service.appendFlag(debug, helper.getBoolean(1, "enable_cmcc_userdecided_wifi_mobile_handoff"));
							}
							catch (Throwable e)
							{
								debug.append("failed to access status " + e);
							}
						}
						while(false);
						
						if(skipped == null)
						{
							//should show ui
							BlockDataConfirmUi.showBlockDataDialog(this.service.getContext(), code, stamp);
							enabled = true;
						}
						else
						{
							try
							{
								// On the skip path the code is recorded as the response, and any
								// open dialog is dismissed.
								if(!response.saveStringAt(session, code, (Date)null))
								{
									debug.append(skipped);
									debug.append(" fail");
									error = response.getError();
								}
							}
							catch (Throwable e)
							{
								error = e;
							}
							
							BlockDataConfirmUi.dismissBlockDataDialog(this.service.getContext());
						}
					}
				}
			}
			else if(this.result instanceof RqojBlockDataConfirmResult)
			{
				debug.append("ui response ").append(revision);
				
				BlockDataConfirmUi.dismissBlockDataDialog(this.service.getContext());
				
				// Get result from dialog
				Long targetDate = null;
				{
					String message = ((RqojBlockDataConfirmResult)this.result).message;
					
					Boolean option = null;
					if (message != null && message.length() > 0)
					{
						// The message is an optional '+' or '-' followed by a number: "+42" and
						// "-42" both give 42, "42" gives 42 with no option, and unparsable text
						// leaves null.
						char sym = message.charAt(0);
						if (sym == '+')
						{
							option = Boolean.TRUE;
						}
						else if (sym == '-')
						{
							option = Boolean.FALSE;
						}
						
						int hasSymbol = option != null ? 1 : 0;
						try
						{
							targetDate = Long.valueOf(message.substring(hasSymbol));
						}
						catch (Throwable e) {}
					}
					
					Boolean result = null;
					Boolean hidden = null;
					
					Bundle extra = ((RqojBlockDataConfirmResult)this.result).data;
					
					if (extra != null)
					{
						if (extra.containsKey("result"))
						{
							result = extra.getBoolean("result");
						}
						if (extra.containsKey("dontShow"))
						{
							hidden = extra.getBoolean("dontShow");
						}
					}
					
					debug.append(" [").append(message);
					debug.append(':');
					this.service.appendFlag(debug, result);
					this.service.appendFlag(debug, hidden);
					debug.append(']');
					Object stamp = null;
					Long responseDate = null;
					String responseCode = null;
					ProviderStore response = null;
					try
					{
						response = this.service.newStatusRecord(DataSettingKey.BLOCK_DATA_USER_RESPONSE);
						if(response.load(session))
						{
							stamp = ((StatusHolder)response).getResolved(true);
							responseDate = response.getLong();
							responseCode = response.getValue();
						}
					}
					catch (Throwable e)
					{
						responseCode = null;
					}
					
					// When "dontShow" is true, the setting is written as false; hidden then holds
					// the put result for the log, or null on failure.
					if (hidden != null && hidden)
					{
						SettingsAccessor helper = new SettingsAccessor(this.service.getContext());
						try
						{
							hidden = helper.putBooleanSetting(1, "enable_cmcc_userdecided_wifi_mobile_handoff", !hidden);
						} 
						catch (SecurityException e) 
						{
							debug.append("failed to access status" + e);
							hidden = null;
						} 
						catch (Throwable e) 
						{
							debug.append("failed to access status" + e);
							hidden = null;
						}
						
						if (hidden != null)
						{
							debug.append(" n");
						}
						this.service.appendFlag(debug, hidden);
					}
					
					boolean allow = true;
					// Without a date in the message, the current require record supplies both date
					// and message; with no record, nothing is allowed.
					if(targetDate == null)
					{
						Object requestStamp = null;
						try
						{
							ProviderStore require = this.service.newStatusRecord(DataSettingKey.BLOCK_DATA_UNTIL_USER_CONFIRM);
							if(require.load(session))
							{
								requestStamp = ((StatusHolder)require).getResolved(true);
								targetDate = require.getLong();
								message = require.getValue();
							}
							else
							{
								error = require.getError();
							}
						}
						catch (Throwable e)
						{
							error = e;
						}
						
						if(targetDate == null)
						{
							if (error == null)
							{
								debug.append(" no request");
							}
							allow = false;
						}
						else
						{
							debug.append(" replaced by ").append(message).append('@').append(requestStamp);
						}
					}
					
					// A response already covering the target by magnitude drops the result.
					if(allow && targetDate != null && responseDate != null && Math.abs(targetDate) <= Math.abs(responseDate))
					{
						allow = false;
						debug.append(" drop by ").append(responseCode).append('@').append(stamp);
					}
					
					do
					{
						if(!allow)
						{
							break;
						}
						
						// A missing or false result turns mobile data off, through the provider
						// when there is one, then posts a notify with slot2Enabled set.
						if(result == null || !result)
						{
							if(provider != null)
							{
								provider.preCacheSetting(false, this.service.getLogTag(), debug);
							}
							else
							{
								MobileDataUtils.setMobileData(this.service.getContext(), false);
							}
							
							RqojDataSettingNotify rqojDSN = new RqojDataSettingNotify(this.result.getName()+"1.");
							rqojDSN.slot2Enabled = true;
							this.service.post(rqojDSN);
						}
						try
						{
							if(response == null)
							{
								response = this.service.newStatusRecord(DataSettingKey.BLOCK_DATA_USER_RESPONSE);
							}
							
							// Stores the message, original or replaced, as the response.
							if(!response.saveStringAt(session, message, (Date) null))
							{
								debug.append(", fail");
								error = response.getError();
							}
						}
						catch (Throwable e)
						{
							error = e;
						}
					}
					while(false);
				}
			}
		}
		while (false);
		
		// Logs only when debug was not silenced and either an error was kept or logging was
		// forced.
		if (debug != null && (error != null || enabled))
		{
			this.service.logDebug(this.result, debug.toString(), error);
		}
		
		return null;
	}

	@Override
	public void onFinished(boolean success)
	{
		// Resumes and then detaches the service regardless of success.
		this.service.resume();
		this.service.detach();
	}

}
