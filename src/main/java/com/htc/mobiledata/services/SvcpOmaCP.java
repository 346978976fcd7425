/*
 * Keeps incoming push messages (header, data, MIME type, transaction id and PDU type taken from
 * request extras) as rows of a provider table named omacp, ties each row to a subscriber identity
 * taken from per-slot APN state, and decodes them one record at a time. insertRecord turns a push
 * request into a new row and, once ten or more rows are cached, queues a delete of an old one.
 * processRecords assigns waiting rows to usable slots and clears the bodies of rows that can no
 * longer be used. decodeNextRecord picks the next waiting row and posts it as a decode request.
 * Rows are read once into the records cache, sorted by seqno, and writes are queued as
 * ContentProviderOperations in the caller's batch list. pendingDecodes and lastSeqNo together
 * track a decode in flight; queueDecodeRequest starts one or queues a key, and decodeAndRequeue
 * clears the finished row and moves on to the next record or queued key.
 */
package com.htc.mobiledata.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ModelTable;
import com.htc.apputil.KeyManager;
import com.htc.apputil.MultiUserHelper;
import com.htc.apputil.PackageInspector;
import com.htc.apputil.ProbeResult;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.providers.OmacpRecord;
import com.htc.mobiledata.receivers.ReceiveIntentFromWapPush;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class SvcpOmaCP extends ServiceRequest._ServiceComponent {
	
	@Override
	public String getLogTag() {
		return "MdScOmaCP";
	}
	
	/**
	 * Requests in either class list are handled by dispatchMatching. Otherwise, a request whose
	 * dropped request is a decode request is passed on with sendRequest, and anything else goes to
	 * the base dispatch, whose failure makes the result false.
	 */
	@Override
	protected boolean dispatch(ServiceRequest._ServiceComponent.Request request) {
		boolean success = true;
		
		if(!super.dispatchMatching(request, requestClasses, stateRequestClasses)) {
			ServiceRequest._ServiceComponent.Request droppedRequest = request.getDroppedRequest();
			
			if(droppedRequest!=null && droppedRequest instanceof RqojOmaCpDecode) {
				success = this.sendRequest(request);
			} else {
				if(!super.dispatch(request)) {
					success = false;
				}
			}
		}

		return success;
	}
	
	/**
	 * Only the boot request and the on/off request are reported as request types; the other two
	 * lists are used only for matching in dispatch.
	 */
	@Override
	protected Class[] getRequestTypes() {
		return(bootRequestClasses);
	}
	
	/**
	 * Each task gets a handler bound to this component instance.
	 */
	@Override
	public WorkRequest createTask() {
		return(new OmaCpRequestHandler(this));
	}
	
	// internal
	
	private static final Class[] requestClasses = {
		RqojOmaCPintent.class, RqojOmaCpBootUp.class, RqojOmaCpSimChange.class,
		RqojLoadRecordToDecode.class, /* internally generated */
	};
	
	/**
	 * Passed to dispatchMatching as its second list, next to the directly handled request classes.
	 */
	private static final Class[] stateRequestClasses = {
		RqojSimStateQuery.class, RqojBootStateQuery.class, RqojOmaCpDecode.class,
	};
	
	private static final Class[] bootRequestClasses = {
		ServiceRequest._ServiceComponent.BootUpRequest.class, RqojOmaCpOnOff.class
	};

	// task context
	
	final Boolean getHostService() {
		// Three-way result: TRUE when inspecting the package against the two listed packages
		// yields an action, FALSE when it yields no result or only a code, and null when the
		// result carries neither.
		Boolean success = null;
		ProbeResult probe = new PackageInspector(this.getContext(), "com.htc.omacp").inspect(false, new String[]{ "com.android.phone", "com.htc.sense.hsp" });

		if(probe!=null) {
			if(probe.action!=null) {
				success = Boolean.TRUE;
			} else if(probe.code!=null) {
				success = Boolean.FALSE;
			}
		} else {
			success = Boolean.FALSE;
		}

		return(success);
	}
	
	Throwable applyRedirectState(Integer slotId, StringBuilder caption) {
		Throwable firstThrow = null;
		boolean wantEnable = false;

		// From Marshmallow on, wantEnable stays false, so the target state there is disabled and
		// the caption says redirect; earlier versions follow the feature switch.
		if(MobileDataFeatures.isMarshmallowOrLaterWithContext(this.getContext())) {
			caption.append(" redirect");
		} else {
			wantEnable = MobileDataFeatures.omaCpFeature.isEnabled();
			caption.append(wantEnable ? " on" : " off");
		}
		
		firstThrow = this.setComponentEnabled(slotId, wantEnable, caption);
		
		return(firstThrow);
	}

	Throwable setComponentEnabled(Integer slotId, boolean wantEnable, StringBuilder caption) {
		Throwable firstThrow = null;
		Boolean enabledState = null;
		MdServiceComponent service = this.getService();
		// Without a service or its prefs, nothing is read or written and null is returned.
		MultiUserHelper prefsLoader = service!=null ? service.getPrefs() : null;

		if(prefsLoader!=null) {
			try {
				// A failed read leaves enabledState null, which counts as unknown and forces the
				// write below.
				enabledState = prefsLoader.isComponentEnabled(slotId, ReceiveIntentFromWapPush.class);
			} catch(Throwable ex) {
				if(firstThrow==null) {
					firstThrow = ReflectionHelper.unwrapThrowable(ex);
				}
			}
			// The write happens only when the state is unknown or differs. Comparing the Boolean
			// with the boolean unboxes it, which is why null is tested first.
			if(enabledState==null || enabledState!=wantEnable) {
				try {
					prefsLoader.setComponentEnabled(slotId, ReceiveIntentFromWapPush.class, wantEnable);
				} catch(Throwable ex2) {
					// A write failure replaces any read failure recorded above.
					firstThrow = ReflectionHelper.unwrapThrowable(ex2);
				}
				if(caption!=null) {
					caption.append(" required");
					// Records the previous state as 1, 0 or - for unknown.
					appendFlag(caption, enabledState);
				}
			}
		}

		return(firstThrow);
	}
	
	/**
	 * Created on first use by notifyHost and reused for every table operation.
	 */
	private ModelTable providerHelper;
	
	private ModelTable notifyHost() {
		
		if(providerHelper==null) {
			providerHelper = new ModelTable(OmacpRecord.class, null);
		}
		
		return(providerHelper);
	}
	
	/**
	 * Set once the records query has run; while it is true, loadRecords reuses the cached list
	 * instead of querying again.
	 */
	boolean loaded;
	/**
	 * Cached rows in ascending seqno order, so index 0 is the oldest and the last index the
	 * newest; processRecords indexes its state array by the same positions.
	 */
	private LinkedList<OmacpRecord> records;
	/**
	 * Seqno of the record whose decode was last posted. It is excluded from trimming and from the
	 * next decode search, and is null when no decode is running.
	 */
	private Long lastSeqNo;
	/**
	 * Keys queued while a decode is in flight. Null means no decode is running; an empty list
	 * means one is running with nothing queued.
	 */
	private LinkedList<String> pendingDecodes;
	/**
	 * Created lazily by ensureSeqNoStore and left null if construction fails, so the next call
	 * retries.
	 */
	private CachedStateHelper seqNoStore;
	
	/**
	 * Deletes nothing: this issues one update with no selection, so every row gets the time
	 * column built from a fresh record (null); the count is the number of rows updated.
	 */
	boolean clearOmaCpTimes(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, boolean caughtLoop, StringBuilder caption) throws RemoteException {
		// The result is the incoming flag unchanged; the update count only goes into the caption.
		boolean success = caughtLoop;
		ModelTable helper = this.notifyHost();
		//
		if(helper!=null) {
			OmacpRecord curRec = new OmacpRecord();
			//
			ContentValues records = helper.buildContentValues(null, curRec, timeColumns);
			// Only the provider update itself is timed, and it is reported in milliseconds.
			long elapsed = SystemClock.elapsedRealtime();
			//
			int clearedCount = mainSession.update3("omacp", records, null, null);
			//
			elapsed = SystemClock.elapsedRealtime() - elapsed;
			if(clearedCount>0) {
				caption.append(" clear*");
				caption.append(clearedCount);
			}
			caption.append(" in ");
			caption.append(elapsed);
			caption.append("ms");
		}
		
		return(success);
	}
	
	private boolean loadRecords(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, KeyManager keyManager, boolean caughtLoop, StringBuilder caption) {
		// Returns the incoming flag unchanged, so callers check loaded and records instead. A null
		// query result still sets loaded.
		boolean success = caughtLoop;
		//
		if(!this.loaded) {
			ModelTable helper = this.notifyHost();
			if(helper!=null) {
				// Sorted ascending by seqno; the newest-first loops in processRecords and
				// decodeNextRecord depend on this order.
				this.records = helper.queryWithProvider(mainSession, "omacp", keyManager, null, bodyColumns, null, null, "seqno" + " ASC");
				this.loaded = true;
			}
		}
		
		return(success);
	}
	
	final boolean processRecords(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, KeyManager keyManager, ArrayList<ContentProviderOperation> batchOps, Integer slotId, boolean justLoad, ServiceRequest._ServiceComponent.Request search, LinkedList<ApnStateInfo> cachedInfo, boolean caughtLoop, StringBuilder caption) {
		// Works on the cached objects in place: identity fields assigned here are written into the
		// cached records as well as queued as provider updates.
		boolean success = caughtLoop;
		
		success = this.loadRecords(request, mainSession, keyManager, success, null);
		if(this.loaded) {
			if(this.records!=null) {
				// States used below: 0 for a null entry, 6 unassigned with body, 5 assigned with
				// body, 3 assigned and cleared, 1 cleared and unassigned. State 2 is set later,
				// when the assigned subscriber is gone.
				int[] curStates = new int[this.records.size()];
				
				if(caption!=null) {
					caption.append(" [");
				}
				for(int i=0; i<this.records.size(); i++) {
					OmacpRecord curRec = this.records.get(i);
					if(curRec!=null) {
						if(curRec.imsi!=null) {
							if(curRec.expire!=null) {
								// assigned, body cleared
								curStates[i] = 3;
							} else {
								// assigned, waiting to be decoded
								curStates[i] = 5;
							}
						} else {
							if(curRec.expire!=null) {
								// body cleared without assignment
								curStates[i] = 1;
							} else {
								// not yet assigned to a subscriber
								curStates[i] = 6;
							}
						}
					}
					// debug
					if(caption!=null) {
						caption.append(curStates[i]);
					}
				}

				// One slot per cached entry, or a single slot 0 without a cache. Slot i holds the
				// first entry whose end time matches i, if that entry is usable. Example: two
				// cached entries where only the slot-1 entry is usable give validApns {null,
				// entry} and validCount 1.
				ApnStateInfo[] validApns = new ApnStateInfo[cachedInfo!=null ? cachedInfo.size() : 1];
				int validCount = 0;
				for(int i=0; i<validApns.length; i++) {
					ApnStateInfo curInfo = this.findSlotEntry(cachedInfo, Integer.valueOf(i));
					if(this.isUsableEntry(curInfo)) {
						validApns[i] = curInfo;
						validCount = validCount + 1;
					}
				}

				boolean didUpdate = false;
				String usedApn = null;
				// Runs newest first, so a later record is settled before the older records that
				// look at it.
				for(int i=this.records.size()-1; i>=0; i--) {
					if(curStates[i]==6) {
						OmacpRecord curRec = this.records.get(i);
						ApnStateInfo curInfo;
						
						if(curRec==null) {
							curInfo = null;
						} else if(slotId!=null && slotId.intValue()!=0) {
							int newSlot = 0;
							while(newSlot<validApns.length) {
								if(validApns[newSlot]!=null && sameLong(curRec.subId, validApns[newSlot].startTime)) {
									break;
								}
								newSlot = newSlot + 1;
							}
							if(newSlot<validApns.length && (curRec.time!=null || validCount>=validApns.length)) {
								curInfo = validApns[newSlot];
							} else {
								curInfo = this.findSlotEntry(cachedInfo, curRec.slot!=null ? curRec.slot.intValue() : null);
								if(!this.isUsableEntry(curInfo)) {
									curInfo = null;
								}
							}
						} else {
							// look for a later record that is already handled
							int next = i + 1;
							// Skips later records that are still unassigned or null. Example:
							// states [6,6] with validApns[0] usable: index 1 finds no handled
							// record after it and is assigned (state 5); index 0 then meets that 5
							// and has its body cleared (state 1). With validApns[0] null, both
							// stay 6.
							while(next<this.records.size() && (curStates[next]==6 || curStates[next]==0)) {
								next = next + 1;
							}
							// Only an unassigned record with nothing handled after it gets slot
							// 0's entry; if that entry is null, the record keeps waiting.
							if(next>=this.records.size()) {
								curInfo = validApns[0];
							} else {
								try {
									// A failure is reported on the record, but the record is still
									// marked as state 1.
									success = this.clearRecordBody(request, mainSession, batchOps, curRec, success, caption);
								} catch (Throwable ex) {
									curRec.reportError(ex);
								}
								curStates[i] = 1;
								didUpdate = true;
								curInfo = null;
							}
						}

						// Copies the slot entry's identity into the record and queues an update of
						// just those four columns. Because the loop runs backwards, usedApn ends
						// as the name given to the oldest record assigned in this pass.
						if(curInfo!=null) {
							curRec.imsi = curInfo.apnName;
							curRec.mccmnc = curInfo.apnProtocol;
							curRec.gid1 = curInfo.note;
							curRec.gid2 = curInfo.detail;
							try {
								success = this.updateRecord(request, mainSession, keyManager, batchOps, curRec, new String[]{ "imsi" , "mccmnc", "gid1", "gid2"}, success, caption);
							} catch(Throwable ex) {
								curRec.reportError(ex);
							}
							curStates[i] = 5;
							usedApn = curInfo.apnName;
							didUpdate = true;
						}
					}
				}

				// This step runs only when every slot has a usable entry. An assigned waiting
				// record whose imsi matches no slot's name gets its body cleared and state 2.
				for(int i=this.records.size()-1; i>=0; i--) {
					if(curStates[i]!=5 || validCount<validApns.length) {
						// ---
					} else {
						OmacpRecord curRec = this.records.get(i);
						if(curRec!=null) {
							int newSlot = 0;
							while(newSlot<validApns.length) {
								if(validApns[newSlot]==null || TextUtils.equals(curRec.imsi, validApns[newSlot].apnName)) {
									break;
								}
								newSlot = newSlot + 1;
							}
							if(newSlot>=validApns.length) {
								try {
									success = this.clearRecordBody(request, mainSession, batchOps, curRec, success, caption);
								} catch(Throwable ex) {
									curRec.reportError(ex);
								}
								curStates[i] = 2;
								didUpdate = true;
							}
						}
					}
				}
				
				if(caption!=null) {
					// Any change appends the new states and forces success to true, but only when
					// a caption is given.
					if(didUpdate) {
						caption.append("->");
						for(int curState : curStates) {
							caption.append(curState);
						}
						success = true;
					}
					caption.append(']');
				}

				// With the feature on, an assignment made for a given search posts a state query
				// wrapping a load request keyed by usedApn. For a plain load, a bare load request
				// is posted if any record is in state 5. With the feature off, an empty cache
				// makes the result false.
				if(MobileDataFeatures.omaCpFeature.isEnabled()) {
					if(search!=null && usedApn!=null) {
						RqojLoadRecordToDecode loadRecord = new RqojLoadRecordToDecode(this, request.getName());
						loadRecord.intentRequest = search;
						loadRecord.keyValue = usedApn;
						RqojBootStateQuery stateQuery = new RqojBootStateQuery(request.getName());
						stateQuery.request = loadRecord;
						this.post(stateQuery);
					} else if(justLoad) {
						int testSize = 0;
						while(testSize<this.records.size()) {
							if(curStates[testSize]==5) {
								break;
							}
							testSize = testSize + 1;
						}
						if(testSize<this.records.size()) {
							this.post(new RqojLoadRecordToDecode(this, request.getName()));
							success = true;
						}
					}
				} else if(this.records.size()<=0) {
					success = false;
				}
			}
		}
		
		return(success);
	}
	
	boolean insertRecord(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, KeyManager keyManager, ArrayList<ContentProviderOperation> batchOps, RqojOmaCPintent search, LinkedList<ApnStateInfo> cachedInfo, boolean caughtLoop, StringBuilder caption) {
		boolean success = caughtLoop;
		ModelTable helper = this.notifyHost();
		//
		if(helper!=null) {
			//
			ReflectionHelper xTempHelper = new ReflectionHelper(null, null);
			// Extra keys come from the PhoneConstants fields when reflection finds them; if a
			// lookup throws, the literal default stays in use.
			Class xPhoneConstants = xTempHelper.loadClass("com.android.internal.telephony.PhoneConstants");
			String slotIdKey = "slot";
			try {
				slotIdKey = (String)ReflectionHelper.getFieldValue(xPhoneConstants, "SLOT_KEY", (Object)null);
			} catch(Throwable ex2) {
				// ---
			}
			String phoneIdKey = "phone";
			try {
				phoneIdKey = (String)ReflectionHelper.getFieldValue(xPhoneConstants, "PHONE_KEY", (Object)null);
			} catch(Throwable ex2) {
				// ---
			}
			String subIdKey = "subscription";
			try {
				subIdKey = (String)ReflectionHelper.getFieldValue(xPhoneConstants, "SUBSCRIPTION_KEY", (Object)null);
			} catch(Throwable ex2) {
				// ---
			}
			//
			int apiLevel;
			MdServiceComponent service = this.getService();
			if(service!=null) {
				apiLevel = service.getHostService();
			} else {
				apiLevel = MobileDataUtils.getApiLevel();
			}
			//			

			Integer slotId = this.getOptionalInt(search.data, slotIdKey);
			Integer phoneId = this.getOptionalInt(search.data, phoneIdKey);
			Long subId = null;
			// From API level 22 the subscription extra is read as an int and widened; before that
			// it is read as a long.
			if(apiLevel>=22) {
				subId = toLongValue(this.getOptionalInt(search.data, subIdKey));
			} else {
				subId = this.getOptionalLong(search.data, subIdKey);
			}
			if(caption!=null) {
				caption.append(" from ");
				appendInt(caption, slotId);
				caption.append('/');
				appendInt(caption, phoneId);
				caption.append('/');
				appendLong(caption, subId, false);
			}
			// The phone id stands in for a missing slot id.
			slotId = slotId!=null ? slotId : phoneId;
			ApnStateInfo curInfo = this.findSlotEntry(cachedInfo, slotId);
			String recKey = null;
			String recImsi = null;
			String recGroupId = null;
			String recGroupId2 = null;
			if(curInfo!=null) {
				if(caption!=null) {
					caption.append('/');
					caption.append(curInfo);
				}
				// Identity fields are copied only from an entry that is usable and still matches
				// the slot; otherwise the new record is stored unassigned.
				if(isUsableEntry(curInfo) && this.matchesSlot(curInfo, slotId)) {
					recKey = curInfo.apnProtocol;
					recImsi = curInfo.apnName;
					recGroupId = curInfo.note;
					recGroupId2 = curInfo.detail;
				}
			}

			Throwable firstThrow = null;
			long largest = 0;
			// A load failure is kept and rethrown only after the insert has been queued and any
			// decode posted.
			try {
				success = this.loadRecords(request, mainSession, keyManager, success, null);
			} catch (Throwable ex) {
				if(firstThrow==null) {
					firstThrow = ex;
				}
			}
			if(this.loaded && this.records!=null) {
				long needUpdate = 0;
				// Next seqno is the largest record id or seqno seen, plus one for each record that
				// has neither, plus one. Example: rows (id 4, seqno 7) and (no id, no seqno) give
				// 7 + 1 = 8, so newSeqNo is 9.
				for(OmacpRecord curRec : this.records) {
					boolean foundTwo = false;
					if(curRec!=null && curRec.recordId!=null) {
						largest = Math.max(largest, curRec.recordId.longValue());
						foundTwo = true;
					}
					if(curRec!=null && curRec.seqNo!=null) {
						largest = Math.max(largest, curRec.seqNo.longValue());
						foundTwo = true;
					}
					if(!foundTwo) {
						needUpdate = needUpdate + 1;
					}
				}
				largest = largest + needUpdate;
			}
			long newSeqNo = largest + 1;
			// keep the table small: drop the oldest record unless it is the one being decoded
			if(this.loaded && this.records!=null && this.records.size()>=10) {
				// Scans from the oldest row. Rows matching lastSeqNo or lacking both id and seqno
				// are passed over; the first delete queued sets i to the size, so at most one row
				// is removed per insert.
				for(int i=0; i<this.records.size(); i++) {
					OmacpRecord thisRec = this.records.get(i);
					if(thisRec!=null && (this.lastSeqNo==null || !sameLong(this.lastSeqNo, thisRec.seqNo))) {
						ContentProviderOperation.Builder straggler = ContentProviderOperation.newDelete(mainSession.buildUri(helper.getTableName()));
						ContentProviderOperation.Builder selected = null;
						try {
							selected = withRecordSelection(straggler, thisRec);
						} catch(Throwable ex) {
							firstThrow = ex;
						}
						if(selected!=null) {
							batchOps.add(selected.build());
							//
							i = this.records.size();
							if(caption!=null) {
								caption.append(" rm");
								appendLong(caption, thisRec.seqNo, false);
							}
						}
					}
				}
			}
			//
			OmacpRecord newRec = new OmacpRecord();
			newRec.seqNo = newSeqNo;
			newRec.slot = toLongValue(slotId);
			newRec.subId = subId;
			newRec.key = keyManager!=null ? keyManager.getAlias() : null;
			// A null imsi leaves the row unassigned, and processRecords later counts it as state
			// 6.
			newRec.imsi = recImsi;
			newRec.mccmnc = recKey;
			newRec.gid1 = recGroupId;
			newRec.gid2 = recGroupId2;
			newRec.mime = search.contentType;
			newRec.transactionId = toLongValue(this.getOptionalInt(search.data, "transactionId"));
			newRec.pduType = toLongValue(this.getOptionalInt(search.data, "pduType"));
			newRec.header = this.getOptionalBytes(search.data, "header");
			newRec.data = this.getOptionalBytes(search.data, "data");
			// date is wall-clock time; time is elapsed realtime since boot, which processRecords
			// tests when choosing a slot.
			newRec.date = new Date();
			newRec.time = SystemClock.elapsedRealtime();
			//
			{
				// The insert writes every column and goes into the caller's batch list.
				ContentValues values = helper.buildContentValues(keyManager, newRec, allColumns);
				ContentProviderOperation.Builder mainOp = ContentProviderOperation.newInsert(mainSession.buildUri(helper.getTableName()));
				mainOp.withValues(values);
				batchOps.add(mainOp.build());
			}
			//
			if(recImsi!=null) {
				// With an identity, posts a state query that wraps a load request for this key and
				// this intent.
				RqojLoadRecordToDecode loadNewRecord = new RqojLoadRecordToDecode(this, request.getName());
				loadNewRecord.intentRequest = search;
				loadNewRecord.keyValue = recImsi;
				RqojBootStateQuery testRequest = new RqojBootStateQuery(request.getName());
				testRequest.request = loadNewRecord;
				this.post(testRequest);
			} else {
				if(caption!=null) {
					caption.append(" wait");
				}
			}
			if(firstThrow!=null) {
				// Thrown unchecked through rethrow, so the method needs no throws clause.
				throw rethrow(firstThrow);
			}
		}
		
		return(success);
	}
	
	private Long readSeqNo() {
		Throwable firstThrow = null;
		Long maxSeqNo = null;
		
		{
			// Any failure, whether from creating the store or from appendStatus, is thrown;
			// otherwise the store's lastKey, possibly null, is returned.
			Throwable ex = this.ensureSeqNoStore();
			if(this.seqNoStore!=null) {
				ex = this.seqNoStore.appendStatus("seqNo", null);
				maxSeqNo = this.seqNoStore.lastKey;
			}
			if(firstThrow==null) {
				firstThrow = ex;
			}
		}
		if(firstThrow!=null) {
			throw rethrow(firstThrow);
		}
		
		return(maxSeqNo);
	}
	
	Throwable updateSeqNo(Long seqNo, StringBuilder caption) {
		// appendStatus and updateState both run; a failure from updateState takes precedence over
		// one from appendStatus.
		Throwable firstThrow = this.ensureSeqNoStore();
		
		if(this.seqNoStore!=null) {
			Throwable statusThrow = this.seqNoStore.appendStatus("pSeqNo", caption);
			firstThrow = this.seqNoStore.updateState(seqNo, null, "updSeqNo", caption);
			if(firstThrow==null) {
				firstThrow = statusThrow;
			}
		}
		
		return(firstThrow);
	}
	
	private Throwable ensureSeqNoStore() {
		Throwable firstThrow = null;
		
		if(this.seqNoStore==null) {
			try {
				// Created once, under the RUNNING_OMACP setting key and this component's log tag.
				this.seqNoStore = new CachedStateHelper(this.getService(), DataSettingKey.RUNNING_OMACP, this.getLogTag());
			} catch(Throwable ex2) {
				if(firstThrow==null) {
					firstThrow = ex2;
				}
			}
		}
		
		return(firstThrow);
	}
	
	boolean decodeAndRequeue(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, ArrayList<ContentProviderOperation> batchOps, RqojOmaCpDecode search, boolean caughtLoop, StringBuilder caption) {
		// search describes the record just decoded: sizeBytes holds its record id and timestamp
		// its seqno, as set by decodeNextRecord. That record's body is cleared first, and failures
		// are ignored.
		boolean success = caughtLoop;
		OmacpRecord newRec = new OmacpRecord();
		newRec.recordId = search.sizeBytes;
		newRec.seqNo = search.timestamp;
		try {
			success = this.clearRecordBody(request, mainSession, batchOps, newRec, success, caption);
		} catch(Throwable ex) {
			// ignored
		}
		
		// decode next record
		RqojOmaCpDecode decodeRequest = new RqojOmaCpDecode(request.getName());
		// The follow-up copies the finished request's key, pass and position, so the search
		// resumes among records older than the one just decoded.
		decodeRequest.transactionId = search.transactionId;
		decodeRequest.statusCode = search.statusCode;
		decodeRequest.sizeBytes = search.sizeBytes;
		decodeRequest.timestamp = search.timestamp;
		StringBuilder decodeCaption = new StringBuilder();
		if(this.decodeNextRecord(request, mainSession, decodeRequest, decodeCaption)) {
			this.lastSeqNo = decodeRequest.timestamp;
			caption.append(decodeCaption.toString());
		} else if(this.pendingDecodes!=null) {
			boolean forward = true;
			while(forward && this.pendingDecodes.size()>0) {
				decodeRequest.transactionId = this.pendingDecodes.remove(0);
				decodeRequest.statusCode = 0;
				decodeRequest.sizeBytes = Long.MAX_VALUE;
				decodeRequest.timestamp = Long.MAX_VALUE;
				StringBuilder testCaption = new StringBuilder();
				if(this.decodeNextRecord(request, mainSession, decodeRequest, testCaption)) {
					this.lastSeqNo = decodeRequest.timestamp;
					caption.append(" queue");
					caption.append(testCaption.toString());
					forward = false;
				}
			}
			if(forward) {
				this.pendingDecodes = null;
				this.lastSeqNo = null;
				caption.append(decodeCaption.toString());
				caption.append(" clear queue");
			}
		} else {
			// Without a queue no decode is tracked, so the state is simply reset.
			this.pendingDecodes = null;
			this.lastSeqNo = null;
			caption.append(decodeCaption.toString());
		}

		return(success);
	}
	
	private boolean clearRecordBody(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, ArrayList<ContentProviderOperation> batchOps, OmacpRecord curRec, boolean caughtLoop, StringBuilder caption) {
		// A non-null expire marks the record as cleared: on the next classification processRecords
		// counts it as state 1 or 3, and decodeNextRecord skips it.
		boolean success = caughtLoop;
		
		if(curRec!=null) {
			curRec.header = null;
			curRec.data = null;
			curRec.expire = new Date();
			success = this.updateRecord(request, mainSession, null, batchOps, curRec, new String[]{ "header" , "data", "expire"}, success, caption);
		}
		
		return(success);
	}
	
	private boolean updateRecord(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, KeyManager keyManager, ArrayList<ContentProviderOperation> batchOps, OmacpRecord newRec, String[] columns, boolean caughtLoop, StringBuilder caption) {
		// Always returns the incoming flag. A record with neither id nor seqno yields no
		// selection, and then no operation is queued.
		boolean success = caughtLoop;
		ModelTable helper = this.notifyHost();
		//
		if(helper!=null && newRec!=null) {
			ContentValues values = helper.buildContentValues(keyManager, newRec, columns);
			
			ContentProviderOperation.Builder mainOp = ContentProviderOperation.newUpdate(mainSession.buildUri(helper.getTableName()));
			mainOp = withRecordSelection(mainOp, newRec);
			if(mainOp!=null) {
				mainOp.withValues(values);
				batchOps.add(mainOp.build());
			}
		}
		
		return(success);
	}

	/**
	 * Re-reads one row from the provider to get its body, selecting by _id when known, else by
	 * seqno. Returns null when the record has neither key or no row comes back, else the first
	 * non-null row.
	 */
	private OmacpRecord findRecordToDecode(ProviderSession mainSession, KeyManager keyManager, ModelTable helper, OmacpRecord search) {
		OmacpRecord found = null;
		
		if(mainSession!=null && helper!=null && search!=null) {
			String column = null;
			String[] params = null;
			
			if(search.recordId!=null) {
				column = "_id";
				params = new String[]{ search.recordId.toString() };
			} else if(search.seqNo!=null) {
				column = "seqno";
				params = new String[]{ search.seqNo.toString() };
			}
			if(column!=null) {
				String where = column + " = ?";
				LinkedList<OmacpRecord> records = helper.queryWithProvider(mainSession, helper.getTableName(), keyManager,
						new String[]{ "state", "mccmnc", "tid", "time" }, 
						new String[]{ "_id", "seqno", "key", "expire" }, 
						where, params, null);
				if(records!=null && records.size()>0) {
					for(int i=0; found==null && i<records.size(); i++) {
						found = records.get(i);
					}
				}
			}
		}
		
		return(found);
	}

	/**
	 * Same key preference as findRecordToDecode. Null is returned when the record has neither key,
	 * and callers take that as a reason to skip the operation.
	 */
	private ContentProviderOperation.Builder withRecordSelection(ContentProviderOperation.Builder mainOp, OmacpRecord record) {
		if(mainOp!=null && record!=null) {
			if(record.recordId!=null) {
				mainOp.withSelection("_id" + " = ?", new String[]{ record.recordId.toString() });
			} else if(record.seqNo!=null) {
				mainOp.withSelection("seqno" + " = ?", new String[]{ record.seqNo.toString() });
			} else {
				mainOp = null;
			}
		}
		
		return(mainOp);
	}
	
	boolean queueDecodeRequest(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, String transactionId, boolean caughtLoop, StringBuilder caption) {
		// While a decode runs, the key is only appended to pendingDecodes for decodeAndRequeue to
		// take up later.
		boolean success = caughtLoop;
		boolean queueAll = false;
		if(this.pendingDecodes==null) {
			Long maxTime = null;
			try {
				maxTime = this.readSeqNo();
			} catch(Throwable ex2) {
				// ---
			}
			// A stored seqno means no decode is started here, and the result follows isVerbose. A
			// missing value, or a failed read, starts a decode.
			if(maxTime==null) {
				queueAll = true;
			} else {
				caption.append(" ignore");
				success = this.isVerbose();
			}
		} else {
			this.pendingDecodes.add(transactionId);
			caption.append(" pending*");
			caption.append(pendingDecodes.size());
		}
		if(queueAll) {
			// Pass 0 with the maximum timestamp searches every record from the newest for this
			// key. Only a posted decode creates the empty queue that marks a decode as running.
			RqojOmaCpDecode decode = new RqojOmaCpDecode(request.getName());
			decode.transactionId = transactionId;
			decode.statusCode = 0;
			decode.sizeBytes = Long.MAX_VALUE;
			decode.timestamp = Long.MAX_VALUE;
			if(this.decodeNextRecord(request, mainSession, decode, caption)) {
				this.pendingDecodes = new LinkedList<String>();
				this.lastSeqNo = decode.timestamp;
			}
		}
		
		return(success);
	}
	
	private boolean decodeNextRecord(ServiceRequest._ServiceComponent.Request request, ProviderSession mainSession, RqojOmaCpDecode search, StringBuilder caption) {
		// Picks one waiting record, copies its fields into search and posts search itself. The
		// request's statusCode is the pass number, and its timestamp is the seqno to search below.
		boolean success = false;
		Throwable firstThrow = null;
		ModelTable helper = this.notifyHost();
		if(helper!=null && search!=null) {
			MdServiceComponent service = this.getService();
			KeyManager keyManager = service!=null ? service.trackTime(true) : null;
			//
			this.loadRecords(request, mainSession, keyManager, false, null);
			Integer start = null;
			if(this.loaded && this.records!=null) {
				int size = this.records.size();
				// find the newest record older than the last decoded one
				while(start==null && size>0 && search!=null) {
					size = size - 1;
					OmacpRecord curRec = this.records.get(size);
					if(curRec!=null && curRec.seqNo!=null && curRec.seqNo.longValue()<search.timestamp.longValue()) {
						start = size + 1;
					}
				}
				if(start==null) {
					search.statusCode = search.statusCode + 1;
					start = this.records.size();
				}
			}

			if(caption!=null) {
				caption.append(' ');
				caption.append(search.statusCode);
				caption.append('/');
				caption.append(start);
			}
			// Without a cache, j is -1, so each pass finds nothing and the loop ends after pass 1.
			int j = start!=null ? start : -1;
			OmacpRecord decodeRec = null;
			// pass 0 only takes records of the requested subscriber, pass 1 takes any waiting record
			while(decodeRec==null && search.statusCode<2) {
				OmacpRecord curRec = null;
				while(curRec==null && j>0) {
					j = j - 1;
					OmacpRecord test = this.records.get(j);
					boolean matches = false;
					// Only waiting records qualify: assigned, body not cleared, and not the record
					// just decoded, whose cleared body is still only queued when the queue drains.
					if(test!=null && !sameLong(test.seqNo, search.timestamp) && (this.lastSeqNo==null || !sameLong(this.lastSeqNo, test.seqNo)) && test.imsi!=null && test.expire==null) {
						// Pass 0 compares the record's imsi with the request's transactionId, so
						// that field carries the subscriber key here.
						switch(search.statusCode) {
						case 0:
							matches = TextUtils.equals(test.imsi, search.transactionId);
							break;
						case 1:
							matches = true;
							break;
						default:
							break;
						}
					}
					if(matches) {
						curRec = test;
					}
				}
				//
				if(curRec!=null) {
					OmacpRecord useRec = null;
					try {
						// The candidate is confirmed by a fresh single-row read. A row without
						// header and data is dropped, and the scan continues at the next older
						// index in the same pass.
						useRec = findRecordToDecode(mainSession, keyManager, helper, curRec);
					} catch(Throwable ex) {
						if(firstThrow==null) {
							firstThrow = ex;
						}
					}
					if(useRec!=null && useRec.header!=null && useRec.data!=null) {
						// The cached id and seqno are kept on the fresh row, so the posted request
						// and the later clearing point at the same record.
						useRec.recordId = curRec.recordId;
						useRec.seqNo = curRec.seqNo;
						curRec = useRec;
					} else {
						curRec = null;
					}
				}
				if(curRec!=null) {
					// success
					decodeRec = curRec;
				} else {
					// Once the scan reaches index 0, the next pass restarts from the newest
					// record; after pass 1 the loop stops.
					if(j<=0) {
						// next pass
						search.statusCode = search.statusCode + 1;
						j = this.records!=null ? this.records.size() : -1;
					}
				}
			}
			if(decodeRec!=null) {
				// The request is reused as the decode request: sizeBytes carries the record id and
				// timestamp the seqno, which decodeAndRequeue reads back.
				search.sizeBytes = decodeRec.recordId;
				search.timestamp = decodeRec.seqNo;
				search.contentType = decodeRec.imsi;
				search.contentUri = decodeRec.mccmnc;
				search.mimeType = decodeRec.mime;
				search.startTime = decodeRec.transactionId;
				search.endTime = decodeRec.pduType;
				search.payload = decodeRec.header;
				search.signature = decodeRec.data;
				search.receivedDate = decodeRec.date;
				//
				this.post(search);
				if(caption!=null) {
					caption.append(" -> ");
					caption.append(search.statusCode);
					caption.append('/');
					caption.append(j);
					caption.append(':');
					appendLong(caption, search.timestamp, false);
				}
				success = true;
			} else {
				if(caption!=null) {
					caption.append(" -> nothing");
				}
				// A query failure is thrown only when no record was found.
				if(firstThrow!=null) {
					throw rethrow(firstThrow);
				}
			}
		}
		
		return(success);
	}
	
	private boolean matchesSlot(ApnStateInfo curInfo, Integer slotId) {
		boolean success = true;
		
		// Slot null or 0 matches an entry whose end time is null or 0; any other slot needs an
		// equal end time, so slot 2 against a null end time fails. curInfo must be non-null.
		if(slotId==null || slotId==0) {
			success = (curInfo.endTime==null || curInfo.endTime.intValue()==0) ? true : false;
		} else {
			success = (curInfo.endTime!=null && curInfo.endTime.intValue()==slotId.intValue()) ? true : false;
		}
		
		return(success);
	}
	
	private ApnStateInfo findSlotEntry(LinkedList<ApnStateInfo> cacheList, Integer slotId) {
		ApnStateInfo curInfo = null;
		
		if(cacheList!=null) {
			// Returns the first non-null entry matching the slot, or null for a null list or no
			// match.
			for(int i=0; curInfo==null && i<cacheList.size(); i++) {
				curInfo = cacheList.get(i);
				if(curInfo!=null && !this.matchesSlot(curInfo, slotId)) {
					curInfo = null;
				}
			}
		}
		
		return(curInfo);
	}
	
	private boolean isUsableEntry(ApnStateInfo curInfo) {
		boolean success = true;
		
		// Usable means enabled is exactly TRUE and slotId is set. slotId values 0, 1 and 5 pass as
		// they are; any other value also needs a non-empty apnName.
		if(curInfo==null || !sameBoolean(curInfo.enabled, Boolean.TRUE) || curInfo.slotId==null) {
			success = false;
		} else {
			switch(curInfo.slotId.intValue()) {
			case 0: case 1: case 5:
				// ---
				break;
			default:
				if(!TextUtils.isEmpty(curInfo.apnName)) {
					// ---
				} else {
					success = false;
				}
				break;
			}
		}
		
		return(success);
	}
	
	private Integer getOptionalInt(Bundle extras, String column) {
		Integer result = null;
		
		if(extras!=null && column!=null) {
			// A missing key gives null, so absence is not confused with 0. A key holding another
			// type still yields Bundle's default of 0.
			if(extras.containsKey(column)) {
				result = extras.getInt(column);
			}
		}
		
		return(result);
	}
	
	private Long getOptionalLong(Bundle extras, String column) {
		Long result = null;
		
		if(extras!=null && column!=null) {
			// Same contract as getOptionalInt, for long values.
			if(extras.containsKey(column)) {
				result = extras.getLong(column);
			}
		}
		
		return(result);
	}
	
	private byte[] getOptionalBytes(Bundle extras, String column) {
		byte[] result = null;
		
		if(extras!=null && column!=null) {
			// Same contract, for byte arrays; a key holding another type yields null.
			if(extras.containsKey(column)) {
				result = extras.getByteArray(column);
			}
		}
		
		return(result);
	}
	
	/**
	 * Column set written by clearOmaCpTimes.
	 */
	private final static String[] timeColumns = { "time" };

	/**
	 * Columns passed to the one-time records query.
	 */
	private final static String[] bodyColumns = { "mime", "tid", "pduType", "header", "data" };
	
	/**
	 * Every column written when a new record is inserted.
	 */
	private final static String[] allColumns = { "seqno", "state", "slot", "subid", "key", "imsi", "mccmnc", "gid1", "gid2", "mime", "tid", "pduType", "header", "data", "date", "time" };
	
	private static boolean appendMissingMarker(StringBuilder caption, Number num) {
		boolean success = false;
		
		// Writes '-' for a null number and returns true, so the caller prints nothing more.
		if(caption!=null && num==null) {
			caption.append('-');
			success = true;
		}
		
		return(success);
	}
	
	private static void appendInt(StringBuilder caption, Integer num) {
		if(caption!=null && !appendMissingMarker(caption, num)) {
			// The sign is printed separately, with the magnitude after it.
			if(num<0) {
				caption.append('-');
				num = -num;
			}
			caption.append(num);
		}
	}

	static void appendLong(StringBuilder caption, Long num, boolean isBinary) {
		if(caption!=null && !appendMissingMarker(caption, num)) {
			if(num<0) {
				caption.append('-');
				num = -num;
			}
			// Hex output is of the magnitude, so -255 prints as -ff.
			if(isBinary) {
				caption.append(Long.toHexString(num));
			} else {
				caption.append(num);
			}
		}
	}
	
	private static boolean sameLong(Long v1, Long v2) {
		boolean success = true;
		
		// Null-safe equality: two nulls are equal, one null alone is not.
		if(v1!=null) {
			if(v2!=null) {
				if(v1.longValue()!=v2.longValue()) {
					success = false;
				}
			} else {
				success = false;
			}
		} else {
			if(v2!=null) {
				success = false;
			}
		}
		
		return(success);
	}
	
	private static boolean sameBoolean(Boolean v1, Boolean v2) {
		boolean success = true;
		
		// Same rule as sameLong, for Boolean values.
		if(v1!=null) {
			if(v2!=null) {
				if(v1.booleanValue()!=v2.booleanValue()) {
					success = false;
				}
			} else {
				success = false;
			}
		} else {
			if(v2!=null) {
				success = false;
			}
		}
		
		return(success);
	}
	
	private static Long toLongValue(Object v) {
		Long result = null;

		// A Long passes through and an Integer is widened; anything else, including null, gives
		// null.
		if(v!=null) {
			if(v instanceof Long) {
				result = (Long)v;
			} else if(v instanceof Integer) {
				result = Long.valueOf(((Integer)v).intValue());
			}
		}

		return(result);
	}

	private static void appendFlag(StringBuilder caption, Boolean v1) {
		// Prints '1' for true, '0' for false and '-' for unknown.
		caption.append(v1!=null ? (v1.booleanValue() ? '1' : '0') : '-');
	}

	// throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is thrown as it is. The
		// RuntimeException return type lets callers write throw rethrow(ex) to end the path.
		throw (T)thrown;
	}

}
