/*
 * Static helpers that read and change mobile data, data roaming, preferred slot and per-slot
 * subscription IDs on Android, reaching hidden telephony APIs through ReflectionHelper and falling
 * back step by step as the API level drops. Most getters return null and log a warning when every
 * route fails, and most setters return the first relevant Throwable instead of throwing;
 * getSimCount and getTelephonySubscriptionService rethrow instead. getSubIdList runs fetchSubIds
 * and then fetchSubInfos over one shared SlotIdMatcher, whose flagged bit decides whether the
 * collected debug text is logged. setMobileData and setDataRoamingMulti combine those slot IDs
 * with the database IDs from getDbSubIds and write per-subscription keys through SettingStore.
 */
package com.htc.mobiledata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ProviderSession;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;
import com.htc.mobiledata.subscription.SubscriptionHelper;
import com.htc.mobiledata.subscription.SlotDataAccessor;
import com.htc.mobiledata.services.MdServiceComponent;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

@SuppressWarnings({"synthetic-access", "boxing", "unboxing"})
public class MobileDataUtils {

	static final String getLogTag() {
		return "MdUtils";
	}

	// Returns a constant false, so the system-property overrides and the extra logging below only
	// run if this value changes.
	private static final boolean isDebug() {
		return false;
	}

	// Writes one character per flag: '1' for true, '0' for false, '-' for null, so three flags
	// such as true, null, false pack into "1-0".
	private static void appendBoolean(final StringBuilder builder, final Boolean val) {
		builder.append((val != null) ? (val ? '1' : '0') : '-');
	}

	// Writes the magnitude in hex with a leading '-' for negatives, e.g. 255 gives "ff" and -3
	// gives "-3"; null gives "-" and a null builder is ignored. Long.MIN_VALUE negates to itself,
	// and Long.toHexString still prints its magnitude "8000000000000000".
	static void appendLong(final StringBuilder builder, final Long val) {
		if (builder == null) return;

		if (val != null) {
			long vLong = val;
			if (vLong < 0L) {
				builder.append('-');
				vLong = -vLong;
			}
			builder.append(Long.toHexString(vLong));
		} else {
			builder.append('-');
		}
	}

	// Every API-level branch in this class reads the level through here, so the debug override of
	// persist.mdfake.api moves all of them at once; text that does not parse as an integer leaves
	// SDK_INT in place.
	public static final int getApiLevel() {
		int ret = Build.VERSION.SDK_INT;

		if (isDebug()) {
			String dbgApi = new SystemPropertiesReader().getString("persist.mdfake.api");
			if (!TextUtils.isEmpty(dbgApi)) {
				Integer apiInt = null;
				try {
					apiInt = Integer.valueOf(dbgApi);
				} catch (Throwable ignored1) { }
				if (apiInt != null) {
					Log.d(getLogTag(), "[DEV] fake API level : " + ret + " -> " + apiInt);
					ret = apiInt;
				}
			}
		}

		return ret;
	}

	// Reads SubscriptionManager.CONTENT_URI by reflection, queries only the subscription-ID column
	// through a ProviderSession, and returns the non-null IDs in cursor order. It returns null
	// when the class, URI or query is missing or fails, when the cursor is empty, or when every ID
	// is null. The collected text is logged only if something failed or a debug condition was hit.
	public static long[] getDbSubIds(final Context context) {
		long[] ret = null;
		Throwable thr = null;
		final StringBuilder dbg = new StringBuilder();
		boolean isDbg = isDebug();

		final ReflectionHelper refObj = new ReflectionHelper((Context)null, null);
		final Class<?> smClz = refObj.loadClass("android.telephony.SubscriptionManager");
		if (smClz == null) {
			dbg.append("no SM for db-SubIds");
			isDbg = true;
		}

		String idKey = null;
		Uri smUri = null;
		if (smClz != null) {
			try {
				smUri = (Uri)ReflectionHelper.getFieldValue(smClz, "CONTENT_URI", null);
			} catch (Throwable ex) {
				thr = ReflectionHelper.unwrapThrowable(ex);
			}
			if (smUri == null) {
				dbg.append("no uri for db-SubIds");
				isDbg = true;
			} else {
				// search key of subId content
				try {
					idKey = (String)ReflectionHelper.getFieldValue(smClz, "UNIQUE_KEY_SUBSCRIPTION_ID", null);
				} catch (Throwable ignored) { }
				// The constant may be absent or empty on some platforms, so the provider's "_id"
				// column is used instead.
				if (TextUtils.isEmpty(idKey)) idKey = "_id";
			}
		}

		Cursor smCursor = null;
		ProviderSession ssn = null;
		if (smUri != null) {
			ssn = new ProviderSession(context, smUri, Boolean.FALSE);
			// Retry delays are set before the query so that query2 can retry a provider that is
			// not ready yet.
			ssn.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
			try {
				smCursor = ssn.query2(smUri.getPath(), new String[] { idKey }, null, null, null);
			} catch (Throwable ex) {
				dbg.append("fail to query db-SubIds");
				thr = ex;
			}
		}

		// thrCur starts from the query or reflection failure, so the log keeps the earliest
		// problem; close failures below are recorded only if nothing failed earlier.
		Throwable thrCur = thr;
		if (smCursor != null) {
			try {
				final int count = smCursor.getCount();
				if (count > 0) {
					if (smCursor.moveToFirst()) {
						final int iColumn = smCursor.getColumnIndex(idKey);
						if (iColumn >= 0) {
							// The array is sized by the row count. A null cell hits continue,
							// which in a do-while still runs moveToNext, so the loop advances
							// without storing anything for that row.
							ret = new long[count];
							int nID = 0;
							dbg.append("All db-SubId:");
							do {
								if (smCursor.isNull(iColumn)) continue;

								ret[nID] = smCursor.getLong(iColumn);
								dbg.append(' ');
								dbg.append(ret[nID]);
								++nID;
							} while (smCursor.moveToNext());

							// Trims to the filled prefix: with 3 rows and one null ID, nID is 2
							// and the first two entries are copied; with every ID null the result
							// becomes null.
							if (nID < count) {
								if (nID > 0) {
									final long[] valNO = new long[nID];
									System.arraycopy(ret, 0, valNO, 0, nID);
									ret = valNO;
								} else {
									ret = null;
									dbg.append(" (empty)");
									isDbg = true;
								}
							}
						} else {
							dbg.append("fail to locate db-SubIds");
							isDbg = true;
							ret = null;
						}
					} else {
						dbg.append("fail to read db-SubIds");
						isDbg = true;
					}
				} else {
					dbg.append("No db-SubId");
				}
			} catch (Throwable ex) {
				thrCur = ex;
				dbg.append(" fail to access db-SubIds");
			}

			// The cursor is closed whether or not reading succeeded, and the session after it.
			try {
				smCursor.close();
			} catch (Throwable ex) {
				if (thrCur == null) thrCur = ex;
			}
			smCursor = null;
		}

		if (ssn != null) {
			try {
				ssn.close();
			} catch (Throwable ex) {
				if (thrCur == null) thrCur = ex;
			}
			ssn = null;
		}

		// Logs with the throwable so that a failed query or read shows its stack trace.
		if (dbg != null && (thrCur != null || isDbg)) {
			Log.d(getLogTag(), dbg.toString(), thrCur);
		}

		return ret;
	}

	// Fills idmat.slotIds[slot] by calling the static SubscriptionManager.getSubId(int) for each
	// slot and keeping the first returned ID that passes the matcher's checks. idmat.flagged is
	// raised when a call fails, a result has an unexpected type, or a slot's stored ID is set,
	// changed or left unmatched. isChk is false only when a matcher was passed in and there is at
	// most one slot, which softens mismatch flags in that case. Below API 21 the matcher comes
	// back without changes.
	private static SlotIdMatcher fetchSubIds(final Context context, SlotIdMatcher idmat, final int nSlots, final StringBuilder dbg) {
		final boolean hasPrev = idmat != null;
		if (idmat == null) {
			idmat = new SlotIdMatcher();
		}

		final int apiLevel = MobileDataUtils.getApiLevel();
		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
			final boolean isChk = !(hasPrev && nSlots <= 1);
			final ReflectionHelper refObj = new ReflectionHelper((Context)null, null);
			final Object execMgr = refObj.getExecutable("android.telephony.SubscriptionManager", "getSubId", new Class<?>[] {Integer.TYPE});
			if (execMgr != null) {
				// The array is only created the first time; a reused matcher keeps its own length,
				// which is why the loop bounds on slotIds.length and not on nSlots.
				if (idmat.slotIds == null) idmat.slotIds = new Long[nSlots];

				for (int iSlot = 0; iSlot < idmat.slotIds.length; ++iSlot) {
					if (dbg != null) {
						dbg.append(" (s");
						dbg.append(iSlot);
					}

					Object oIDs = null;
					Throwable thr = null;
					try {
						oIDs = ReflectionHelper.invokeExecutable(execMgr, null, Integer.valueOf(iSlot));
					} catch (Throwable ex) {
						if (dbg != null) {
							dbg.append("eM");
						}
						idmat.flagged = true;
						thr = ex;
					}
					long[] valIDs = null;
					if (thr != null) {
						if (isDebug()) Log.w(getLogTag(), "get-" + apiLevel + " slot " + iSlot + " SubId failure", ReflectionHelper.unwrapThrowable(thr));
					} else if (oIDs != null) {
						// The result is accepted as either int[] or long[] and widened into long[]
						// so that the checks below see one type.
						if (oIDs instanceof int[]) {
							final int[] intIDs = (int[])oIDs;
							valIDs = new long[intIDs.length];
							for (int iID = 0; iID < intIDs.length; ++iID) {
								valIDs[iID] = (long)intIDs[iID];
							}
						} else if (oIDs instanceof long[]) {
							valIDs = (long[])oIDs;
						} else if (dbg != null) {
							dbg.append("eV");
							idmat.flagged = true;
						} else {
							valIDs = null;
						}
					}
					if (dbg != null) {
						dbg.append(')');
					}

					if (valIDs != null && valIDs.length > 0) {
						Long valID = null;
						boolean accept = false;
						// Stops at the first accepted ID; each ID that is not accepted leaves
						// valID null for the record step below.
						for (int iID = 0; iID < valIDs.length && !accept; ++iID) {
							valID = valIDs[iID];

							// no matter what, accept matched SubId
							boolean skip = true;
							if (dbg != null) appendLong(dbg, valID);

							// Decision order: an ID the matcher already ties to this slot is kept;
							// otherwise it must be unique to this slot and then pass matchSlotId,
							// with a null answer counting as a pass.
							boolean cqMatch = idmat.isSlotMatch(valID, iSlot);
							if (!cqMatch) {
								skip = idmat.isSlotUnique(valID, iSlot, dbg);
								if (!skip) idmat.flagged |= isChk;
							}

							if (!cqMatch && skip) {
								Boolean chkRet = idmat.matchSlotId(valID, iSlot, dbg);
								if (chkRet != null) {
									skip = chkRet.booleanValue();
									if (!skip) {
										idmat.flagged |= isChk;
									}
								} else {
									skip = true;
								}
							}

							// An ID that passed only the fallback checks is still rejected if it
							// equals the slot's dummy ID: on API 22+ the base (or -2 when the
							// field is missing) minus the slot, so slot 1 gives -3; on API 21 it
							// is -1 minus the slot, so slot 1 gives -2.
							if (!cqMatch && skip) {
								boolean isDmy = false;
								if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
									Integer valDmy = readStaticInteger("android.telephony.SubscriptionManager", "DUMMY_SUBSCRIPTION_ID_BASE");
									if (valDmy == null) valDmy = Integer.valueOf(-2);

									// dummy SubId of the slot
									isDmy = (valID == (valDmy.intValue() - (long)iSlot));
								} else if (apiLevel == Build.VERSION_CODES.LOLLIPOP) {
									// dummy SubId of the slot
									isDmy = (valID == ((long)-1 - iSlot));
								}
								if (isDmy)  {
									skip = false;
									if (dbg != null) dbg.append("eY");
								}
							}

							// skip true here means the ID is kept.
							accept = skip;
							if (accept) {
								valID = valIDs[iID];
							} else {
								valID = null;
							}

							if (dbg != null && iID + 1 < valIDs.length) dbg.append(':');
						}
						// A first value found on a later pass (hasPrev) is flagged as new, and a
						// value that differs from the stored one is flagged as a change; the
						// stored value is never replaced here.
						if (valID != null) {
							if (idmat.slotIds[iSlot] == null) {
								idmat.slotIds[iSlot] = valID;
								if (hasPrev) idmat.flagged = true;
							} else if (idmat.slotIds[iSlot].longValue() != valID.longValue()) {
								idmat.flagged = true;
							}
							if (dbg != null) {
								dbg.append('=');
								appendLong(dbg, valID);
							}
						} else if (idmat.slotIds[iSlot] != null) {
							idmat.flagged |= isChk;
						}
					} else if (idmat.slotIds[iSlot] != null) {
						idmat.flagged |= isChk;
					}
				}
			} else if (dbg != null) {
				dbg.append(" (no SMi)");
				idmat.flagged = true;
			}
		}

		return idmat;
	}

	// Second source for the same per-slot IDs. On API 22+ it prefers
	// getActiveSubscriptionInfoForSimSlotIndex on the subscription service object and reads the
	// Integer field mId; if that route is unavailable it calls the static getSubInfoUsingSlotId,
	// which returns a list of SubInfoRecord, and reads the Long field subId. The first record that
	// yields an ID and passes the matcher checks is kept, and it is recorded and flagged the same
	// way as in fetchSubIds.
	private static SlotIdMatcher fetchSubInfos(final Context context, SlotIdMatcher idmat, final int nSlots, final StringBuilder dbg) {
		final boolean hasPrev = idmat != null;
		if (idmat == null) {
			idmat = new SlotIdMatcher();
		}

		final int apiLevel = MobileDataUtils.getApiLevel();
		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
			final boolean isChk = !(hasPrev && nSlots <= 1);
			Object svcSM = null;
			Object sirGetter = null;
			Class<?> clzSIR = null;
			final ReflectionHelper refObj = new ReflectionHelper((Context)null, null);
			Class<?> clzSMI = null;

			// get SMs, reply SubscriptionInfo
			if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				clzSMI = refObj.loadClass("android.telephony.SubscriptionInfo");
				if (clzSMI != null) {
					sirGetter = refObj.getExecutable("android.telephony.SubscriptionManager", "getActiveSubscriptionInfoForSimSlotIndex", new Class<?>[] { Integer.TYPE });
					if (sirGetter != null) {
						try {
							svcSM = getTelephonySubscriptionService(context);
						} catch (Throwable ignored) { }
						// Without a service object the newer getter cannot be invoked, so it is
						// dropped and the older static getter is tried next.
						if (svcSM != null) {
							clzSIR = clzSMI;
						} else {
							sirGetter = null;
						}
					}
				}
			}

			// get SM, reply SubInfoRecord
			Class<?> clzRec = null;
			if (sirGetter == null) {
				clzRec = refObj.loadClass("android.telephony.SubInfoRecord");
				if (clzRec != null) {
					sirGetter = refObj.getExecutable("android.telephony.SubscriptionManager", "getSubInfoUsingSlotId", new Class<?>[] { Integer.TYPE });
					if (sirGetter != null) {
						clzSIR = clzRec;
						// A null target makes invokeExecutable call the static getter.
						svcSM = null;
					}
				}
			}

			// check getter
			if (sirGetter != null) {
				if (idmat.slotIds == null) idmat.slotIds = new Long[nSlots];

				for (int iSlot = 0; iSlot < nSlots; ++iSlot) {
					if (dbg != null) {
						dbg.append(" (r");
						dbg.append(iSlot);
					}

					List<?> oSIRs = null;
					Throwable thr = null;
					try {
						final Object oSMs = ReflectionHelper.invokeExecutable(sirGetter, svcSM, Integer.valueOf(iSlot));
						// The newer getter returns one object, which is wrapped in a one-element
						// list so that both routes share the record loop below.
						if (clzSIR == clzSMI) {
							oSIRs = null;
							if (oSMs != null) {
								final List<Object> oOne = new ArrayList<Object>();
								oOne.add(oSMs);
								oSIRs = oOne;
							}
						} else {
							oSIRs = (List<?>)oSMs;
						}
					} catch (Throwable ex) {
						if (dbg != null) {
							dbg.append("eM");
						}
						thr = ex;
					}
					if (thr != null) {
						if (isDebug()) Log.w(getLogTag(), "get-" + apiLevel + " slot " + iSlot + " SubInfo failure", ReflectionHelper.unwrapThrowable(thr));
					}
					if (dbg != null) {
						dbg.append(')');
					}

					Object valSIR = null;
					Long valID = null;
					final int nSIRs = (oSIRs != null) ? oSIRs.size() : 0;
					if (nSIRs > 0) {
						boolean accept = false;
						// accept first means that the ID field could be read; the checks below can
						// turn it back to false, and the loop ends at the first record still
						// accepted.
						for (int iRec = 0; iRec < nSIRs && !accept; ++iRec) {
							valID = null;
							valSIR = oSIRs.get(iRec);
							if (valSIR != null) {
								try {
									if (clzSIR == clzSMI) {
										final Integer valINT = (Integer)ReflectionHelper.getFieldValue(clzSIR, "mId", valSIR);
										valID = (valINT != null) ? Long.valueOf(valINT.longValue()) : null;
									} else {
										valID = (Long)ReflectionHelper.getFieldValue(clzSIR, "subId", valSIR);
									}
									accept = true;
								} catch (Throwable ex) {
									if (isDebug()) Log.w(getLogTag(), "get-" + apiLevel + " slot " + iSlot + " rec " + iRec + " SubId failure", ReflectionHelper.unwrapThrowable(ex));
									valID = null;
								}
							}
							if (accept) {
								if (dbg != null) appendLong(dbg, valID);
							} else {
								if (dbg != null) dbg.append('_');
								idmat.flagged = true;
							}

							// check with SlotId comparison
							boolean skip = false;
							// Here a slot match skips the uniqueness and matchSlotId checks, and a
							// null ID skips all three.
							if (accept && valID != null) {
								skip = idmat.isSlotMatch(valID.longValue(), iSlot);
							}

							// check unique of SlotId
							if (!skip && accept && valID != null) {
								accept = idmat.isSlotUnique(valID.longValue(), iSlot, dbg);
								if (!accept) idmat.flagged |= isChk;
							}

							if (!skip && accept && valID != null) {
								Boolean chkRet = idmat.matchSlotId(valID, iSlot, dbg);
								if (chkRet != null) {
									accept = chkRet.booleanValue();
									if (!accept) {
										idmat.flagged |= isChk;
									}
								} else {
									accept = true;
								}
							}

							if (!accept) valID = null;

							if (dbg != null && iRec + 1 < nSIRs) dbg.append(':');
						}

						// A record whose ID field read as null still ends the loop as accepted;
						// for a slot that already had an ID this counts as a disagreement under
						// isChk.
						if (accept) { // no check on valID
							if (idmat.slotIds[iSlot] == null) {
								if (valID != null) {
									idmat.slotIds[iSlot] = valID;
									if (hasPrev) idmat.flagged = true;
								}
							} else if (valID != null) {
								if (idmat.slotIds[iSlot].longValue() != valID.longValue()) {
									idmat.flagged = true;
								}
							} else {
								idmat.flagged |= isChk;
							}
							if (dbg != null) {
								dbg.append('=');
								appendLong(dbg, valID);
							}
						} else if (idmat.slotIds[iSlot] != null) {
							idmat.flagged |= isChk;
						}
					} else if (idmat.slotIds[iSlot] != null) {
						idmat.flagged |= isChk;
					}
				}
			} else if (dbg != null) {
				dbg.append(" (no ");
				// The text reads "SIR" when neither info class loads and "SMs" when a class loads
				// but no usable getter or service was found.
				dbg.append(((clzSMI == null) && (clzRec == null)) ? "SIR" : "SMs");
				dbg.append(')');
				idmat.flagged = true;
			}
		}
		return idmat;
	}

	// Returns one entry per slot, max(1, nSlots) long, with null where neither source produced an
	// ID, or null below API 21. fetchSubIds runs first and fetchSubInfos second on the same
	// matcher, so the second pass fills gaps and flags any disagreement with the first. The
	// collected text, prefixed with the request name when there is one, is logged only when the
	// matcher flagged something.
	public static Long[] getSubIdList(final Context context, final ServiceRequest._ServiceComponent.Request req, final Integer nSlots) {
		Long[] ret = null;

		boolean isDbg = isDebug();
		final StringBuilder dbg = new StringBuilder();
		String tReq = null;
		if (req != null) {
			tReq = req.getName();
		}
		if (tReq != null && tReq.length() > 0) {
			dbg.append('[');
			dbg.append(tReq);
			dbg.append("] ");
		}
		dbg.append("subId list:");

		SlotIdMatcher smid = null;
		final int apiLevel = MobileDataUtils.getApiLevel();
		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
			int slotCnt = 1;
			if (nSlots != null) {
				// A null, zero or negative count becomes 1, e.g. nSlots 0 still queries slot 0.
				slotCnt = Math.max(1, nSlots.intValue());
			}

			// check SubId for each slot
			smid = fetchSubIds(context, smid, slotCnt, dbg);
			// check SMs for each slot
			smid = fetchSubInfos(context, smid, slotCnt, dbg);
			if (smid != null) {
				ret = smid.slotIds;
				if (smid.flagged) isDbg = true;
			}
		}

		if (dbg != null && isDbg) Log.d(getLogTag(), dbg.toString());

		return ret;
	}

	// Returns null and logs a warning if the helper throws; no other fallback is tried.
	public static Long getDefaultDataSubId() {
		Long ret = null;
		final SubscriptionHelper helper = new SubscriptionHelper(MobileDataUtils.getApiLevel(), null);
		try {
			ret = helper.getDefaultDataSubscriptionId();
		} catch (Throwable t) {
			Log.w(getLogTag(), "fail to get default data subId", t);
		}
		return ret;
	}

	// For three fixed APN names, reads the current PDN profile through the phone extension call
	// "getPdnSettings2", compares element 3 of the reply with the wanted "true"/"false", and
	// writes a rebuilt profile through "setPdnSettings2" only when they differ. The first name
	// follows isBlock and the other two follow isAIO. Any exception ends the loop early, and the
	// collected text is always logged at debug level with the throwable, which is null on success.
	public static void updateApnSettings(final boolean isBlock, final boolean isAIO) {
		final StringBuilder tmp = new StringBuilder();
		Throwable thr = null;
		try {
			tmp.append("controlAPNEnabled, enable:" + isBlock + ", kddi:" + isAIO);

			String[] apn = { "internet_kddi", "ims", "ims_non_au" };
			boolean[] enable = { isBlock, isAIO, isAIO};

			for (int i = 0; i < apn.length; i++) {
				String[] profile = { "81", Integer.toString(3), apn[i] };

				Bundle param = new Bundle();
				param.putStringArray("profile", profile);

				com.htc.lib3.phonecontacts.telephony.a extPro = com.htc.lib3.phonecontacts.telephony.a.a();

				// The third name is queried with a different second profile element than the first
				// two, and the rebuilt profile below repeats that difference.
				if (apn[i].compareToIgnoreCase("ims_non_au") == 0)
					profile[1] = Integer.toString(13);

				Bundle bundle = extPro.b("getPdnSettings2", param);
				String[] profile_ret = bundle.getStringArray("getPdnSettings2");
				List<String> profile_new = new ArrayList<String>();
				boolean doit = false;

				tmp.append(", apn:" + apn[i] + ",");

				if (profile_ret != null) {
					tmp.append("profile_ret size:" + profile_ret.length + ",");

					if (apn[i].compareToIgnoreCase("internet_kddi") == 0) {
						// Element 3 is compared case-insensitively, so a reply of "TRUE" already
						// counts as enabled and causes no write.
						if (profile_ret[3].compareToIgnoreCase(Boolean.toString(enable[i])) != 0) {
							profile_ret[3] = Boolean.toString(enable[i]);
							doit = true;
						}
					} else {	// ims, ims_non_au
						if (enable[i]) {
							if (profile_ret[3].compareToIgnoreCase(Boolean.toString(true)) != 0) {
								profile_ret[3] = Boolean.toString(true);	// always enabled
								doit = true;
							}
						} else {
							if (profile_ret[3].compareToIgnoreCase(Boolean.toString(false)) != 0) {
								profile_ret[3] = Boolean.toString(false);	// disabled
								doit = true;
							}
						}
					}

					tmp.append("doit:" + doit + ", ");

					if (doit) {
						profile_new.clear();

						profile_new.add("81");
						if (apn[i].compareToIgnoreCase("ims_non_au") == 0)
							profile_new.add(Integer.toString(13));
						else
							profile_new.add(Integer.toString(3));
						profile_new.add(apn[i]);

						// The rebuilt profile is the three fixed leading values followed by the
						// reply from index 2 on, e.g. a 5-element reply gives 3 + 3 = 6 entries.
						for (int j = 2; j < profile_ret.length; j++) {
							profile_new.add(profile_ret[j]);
						}

						bundle = new Bundle();
						profile = profile_new.toArray(new String[profile_new.size()]);
						bundle.putStringArray("profile", profile);
						bundle = extPro.d("setPdnSettings2", bundle);
					}
				}
				tmp.append(">>>");
			}
		} catch (Throwable e) {
			thr = e;
		}

		Log.d(getLogTag(), tmp.toString(), thr);
	}

	// Returns the first index whose element equals val by TextUtils.equals, so a null val matches
	// the first null element; e.g. "b" in {"a","b","b"} gives 1. Returns null when absent or when
	// arr is null.
	public static final Integer indexOf(final String val, final String[] arr) {
		if (arr != null) {
			int i = 0;
			while (i < arr.length && !TextUtils.equals(val, arr[i])) {
				i++;
			}

			if (i < arr.length)
				return Integer.valueOf(i);
		}

		return null;
	}

	// On API 21+ asks TelephonyManager.getSimCount by reflection and, if that gives no value,
	// getPhoneCount; below API 21 it returns null without throwing. @SneakyThrows lets the stored
	// Throwable be rethrown from a method that declares no checked exceptions.
	@SneakyThrows
	public static Integer getSimCount(final Context context) {
		Integer cntSM = null;

		final ReflectionHelper refObj = new ReflectionHelper((Context)null, null);
		Throwable thr = null;
		if (MobileDataUtils.getApiLevel() >= Build.VERSION_CODES.LOLLIPOP) {
			TelephonyManager oTM = null;
			try {
				// A failure to get the telephony service is kept and rethrown at the end, since
				// neither count method can be tried without it.
				oTM = (TelephonyManager)context.getSystemService("phone");
			} catch (Throwable t) {
				thr = t;
			}
			if (oTM != null) {
				// getSimCount
				final Object execGet1 = refObj.getExecutable("android.telephony.TelephonyManager", "getSimCount", new Class<?>[] { });
				if (execGet1 != null) {
					try {
						cntSM = (Integer)ReflectionHelper.invokeExecutable(execGet1, oTM);
					} catch (Throwable t) {
						thr = t;
					}
				}
				// getPhoneCount
				if (cntSM == null) {
					final Object execGet = refObj.getExecutable("android.telephony.TelephonyManager", "getPhoneCount", new Class<?>[] { });
					if (execGet != null) {
						try {
							cntSM = (Integer)ReflectionHelper.invokeExecutable(execGet, oTM);
							if (cntSM != null) {
								thr = null;
							}
						} catch (Throwable t) {
							thr = t;
						}
					}
				}
			}
		}

		if (isDebug()) {
			String dbgSIM = new SystemPropertiesReader().getString("persist.mdfake.nbr_sim");
			if (!TextUtils.isEmpty(dbgSIM)) {
				Integer iSIM = null;
				try {
					iSIM = Integer.valueOf(dbgSIM);
				} catch (Throwable ignored) { }
				// The literal text "null" lets the debug property force a null count, because it
				// does not parse as an integer.
				if (iSIM != null || TextUtils.equals(dbgSIM, "null")) {
					Log.d(getLogTag(), "[DEV] fake number of SIM : " + String.valueOf(cntSM) + " -> " + String.valueOf(iSIM));
					cntSM = iSIM;
				}
			}
		}

		if (thr != null) {
			// A recorded failure is rethrown unless the getPhoneCount fallback produced a count.
			// Callers therefore get either the exception or the value, never both.
			throw thr;
		}

		return cntSM;
	}

	////////////////////////////////////////////////////
	// Telephony Utilities
	////////////////////////////////////////////////////
	public static Throwable setDataSettingProvider(final ProviderSession session, final boolean isEnable, final Boolean isUiGrayed, final Boolean isUiHide, final String privilege) {
		// Writes the mobile-data switch through the provider path "dataSetting", tagging the
		// values with this process's pid, uid and package and the optional UI flags as "1"/"0".
		// Returns the update exception, or an UnsupportedOperationException when no row was
		// updated, which also covers a null session; its message encodes the flags, e.g. enable
		// true, grayed null, hidden false gives "internal mobile data 1-0".
		Throwable thr = null;
		int stat = 0;
		if (session != null) {
			final ContentValues vals = new ContentValues();
			vals.put("pid", Integer.valueOf(android.os.Process.myPid()));
			vals.put("uid", Integer.valueOf(android.os.Process.myUid()));
			vals.put("permission", "uid");
			if (privilege != null) vals.put("privilege", privilege);
			final Context context = session.getContext();
			if (context != null) {
				try {
					// The package name is optional; a failure here is ignored and the update goes
					// ahead without it.
					vals.put("pkg", context.getPackageName());
				} catch (Throwable ignored) { }
			}

			final String valENB = isEnable ? "1" : "0";
			vals.put("value", valENB);
			if (isUiGrayed != null) vals.put("uiGrayOut", isUiGrayed.booleanValue() ? "1" : "0");
			if (isUiHide != null) vals.put("uiHide", isUiHide.booleanValue() ? "1" : "0");

			try {
				stat = session.update3("dataSetting", vals, null, null);
			} catch (Throwable ex) {
				thr = ex;
			}
		}

		if (thr == null && stat <= 0) {
			final StringBuilder tmp = new StringBuilder();
			tmp.append("internal mobile data ");
			appendBoolean(tmp, Boolean.valueOf(isEnable));
			appendBoolean(tmp, isUiGrayed);
			appendBoolean(tmp, isUiHide);
			if (privilege != null) {
				tmp.append(':');
				tmp.append(privilege);
			}
			thr = new UnsupportedOperationException(tmp.toString());
		}

		return thr;
	}

	public static Throwable setRoamingSettingProvider(final ProviderSession session, final Long valSub, final boolean isEnable, final Boolean isUiGrayed, final Boolean isUiHide, final String privilege) {
		// Same contract as setDataSettingProvider, writing the roaming switch through the provider
		// path "roamingSetting"; a null session or zero updated rows yields an
		// UnsupportedOperationException whose message begins "internal data roaming".
		Throwable thr = null;
		int stat = 0;
		if (session != null) {
			final ContentValues vals = new ContentValues();
			vals.put("pid", Integer.valueOf(android.os.Process.myPid()));
			vals.put("uid", Integer.valueOf(android.os.Process.myUid()));
			vals.put("permission", "uid");
			if (privilege != null) vals.put("privilege", privilege);
			final Context context = session.getContext();
			if (context != null) {
				try {
					vals.put("pkg", context.getPackageName());
				} catch (Throwable ignored) { }
			}

			final String valENB = isEnable ? "1" : "0";
			vals.put("value", valENB);
			if (isUiGrayed != null) vals.put("uiGrayOut", isUiGrayed.booleanValue() ? "1" : "0");
			if (isUiHide != null) vals.put("uiHide", isUiHide.booleanValue() ? "1" : "0");

			try {
				stat = session.update3("roamingSetting", vals, null, null);
			} catch (Throwable ex) {
				thr = ex;
			}
		}

		if (thr == null && stat <= 0) {
			final StringBuilder tmp = new StringBuilder();
			tmp.append("internal data roaming ");
			appendBoolean(tmp, Boolean.valueOf(isEnable));
			appendBoolean(tmp, isUiGrayed);
			appendBoolean(tmp, isUiHide);
			if (privilege != null) {
				tmp.append(':');
				tmp.append(privilege);
			}
			thr = new UnsupportedOperationException(tmp.toString());
		}

		return thr;
	}

	public static Throwable setRoamingNumericProvider(final ProviderSession session, final Long valSub, final int valT, final String privilege) {
		// Writes an integer instead of "1"/"0" through the provider path "roamingSettingNumeric",
		// with the same caller tags and the same rule that zero updated rows or a null session is
		// reported as an UnsupportedOperationException.
		Throwable thr = null;
		int stat = 0;
		if (session != null) {
			final ContentValues vals = new ContentValues();
			vals.put("pid", Integer.valueOf(android.os.Process.myPid()));
			vals.put("uid", Integer.valueOf(android.os.Process.myUid()));
			vals.put("permission", "uid");
			if (privilege != null) vals.put("privilege", privilege);
			final Context context = session.getContext();
			if (context != null) {
				try {
					vals.put("pkg", context.getPackageName());
				} catch (Throwable ignored) { }
			}

			vals.put("value", Integer.valueOf(valT));

			try {
				stat = session.update3("roamingSettingNumeric", vals, null, null);
			} catch (Throwable ex) {
				thr = ex;
			}
		}

		if (thr == null && stat <= 0) {
			final StringBuilder tmp = new StringBuilder();
			tmp.append("internal set roaming numeric ");
			tmp.append(valT);
			if (privilege != null) {
				tmp.append(':');
				tmp.append(privilege);
			}
			thr = new UnsupportedOperationException(tmp.toString());
		}

		return thr;
	}

	public static Integer getRoamingNumericProvider(final ProviderSession session, final Long valSub) {
		// Starts at 0 and is replaced only by the parsed "value" column of the first row, so a
		// null session, an empty cursor, a missing column or text that is not a number all return
		// 0.
		Integer retRN = Integer.valueOf(0);
		Throwable thr = null;
		if (session != null) {
			Cursor curSetNumeric = null;
			try {
				curSetNumeric = session.query2("roamingSettingNumeric", null, null, null, null);
			} catch (Throwable tex) {
				curSetNumeric = null;
				thr = tex;
			}

			if (curSetNumeric != null) {
				try {
					if (curSetNumeric.getCount() > 0 && curSetNumeric.moveToFirst()) {
						retRN = Integer.parseInt(curSetNumeric.getString(curSetNumeric.getColumnIndex("value")));
					}
				} catch (Throwable ex) {
					thr = ex;
				}
			}

			try {
				if (curSetNumeric != null) {
					// The cursor is closed even after a read or parse failure; a close failure
					// replaces any earlier recorded error.
					curSetNumeric.close();
					curSetNumeric = null;
				}
			} catch (Throwable ex) {
				thr = ex;
			}
		}

		if (retRN == null || thr != null) {
			final StringBuilder tmp = new StringBuilder();
			tmp.append("internal get roaming numeric ");
			appendLong(tmp, valSub);
			new UnsupportedOperationException(tmp.toString());
		}

		return retRN;
	}

	public static void setDataRoamingMulti(final Context context, final Long valSub, final boolean isEnable) {
		// Copies the roaming flag into the per-subscription DATA_ROAMING keys of SettingStore, and
		// only when the SIM count is known and is not 1. Without dual data roaming and with valSub
		// 0, every database subscription ID is written. With dual data roaming, valSub is compared
		// as a slot index with the slot of the default data subscription: on a match only that
		// subscription is written, otherwise every database ID except it. Example: slots [5,7] and
		// default 7 give slot 1; valSub 1 writes 7, and valSub 0 writes every database ID except
		// 7.
		SettingStore store = null;
		long[] dbIDs = null;
		Throwable thr = null;
		Integer cntSM = null;
		try {
			// A failed count is only logged; cntSM stays null and the method then writes nothing.
			cntSM = getSimCount(context);
		} catch (Throwable t) {
			final StringBuilder tmp = new StringBuilder();
			tmp.append("set data roaming-multi ");
			appendBoolean(tmp, Boolean.valueOf(isEnable));
			Log.d(getLogTag(), tmp.toString(), t);
		}

		// exclude standalone
		if (cntSM != null && cntSM.intValue() != 1) {
			store = new SettingStore(context);
			// thr starts with the store's lookup result, so a missing key is reported even when no
			// write is attempted.
			thr = store.getGetter("DATA_ROAMING");
			if (store.isAvailable()) {
				dbIDs = getDbSubIds(context);
			}
		}

		final boolean isDbg = isDebug();
		final StringBuilder dbg = new StringBuilder();
		dbg.append("rc ");
		if (dbIDs != null) {
			if (!MobileDataUtils.supportsDualDataRoaming(context)) {
				if (valSub.longValue() == 0) {
					dbg.append('[');
					for (final long valDB : dbIDs) {
						final Throwable thrLoc = store.setValue(Long.valueOf(valDB), isEnable ? 1 : 0);
						if (thrLoc != null && thr == null) thr = thrLoc;

						if (thrLoc != null || isDbg) {
							dbg.append(valDB);
						}
					}
				}
			} else {
				// get all SubId
				final Long[] valIDs = getSubIdList(context, null, cntSM);
				// get DR SubId
				final Long valDR = getDefaultDataSubId();
				Integer iDR = null; // find slot of DR by the SubId
				if (valIDs != null && valDR != null) {
					// If the default ID appears in more than one slot, the last slot wins.
					for (int i = 0; i < valIDs.length; i++) {
						if (valIDs[i] != null && valIDs[i].longValue() == valDR.longValue()) {
							iDR = Integer.valueOf(i);
						}
					}
				}
				dbg.append("DR(");
				dbg.append(iDR);
				dbg.append(')');
				dbg.append(valDR);
				dbg.append('[');
				if (iDR != null && iDR.intValue() == valSub.intValue()) {
					final Throwable thrLoc = store.setValue(valDR, isEnable ? 1 : 0);
					if (thrLoc != null && thr == null) thr = thrLoc;

					if (thrLoc != null || isDbg) {
						dbg.append(valDR);
					}
				} else if (iDR == null || iDR.intValue() != valSub.intValue()) {
					for (final long valDB : dbIDs) {
						if (valDR != null && valDB != valDR.longValue()) {
							final Throwable thrLoc = store.setValue(Long.valueOf(valDB), isEnable ? 1 : 0);
							if (thrLoc != null && thr == null) thr = thrLoc;

							if (thrLoc != null || isDbg) {
								dbg.append(valDB);
							}
						}
					}
				}
			}
			dbg.append(']');
			appendBoolean(dbg, Boolean.valueOf(isEnable));
			if (thr != null || isDbg) {
				Log.d(getLogTag(), dbg.toString(), thr);
			}
		}
	}

	public static Boolean getDataRoaming(final Context context, final Long val) {
		// On dual-roaming devices a non-zero val is a slot: slot 1 reads Secure
		// "data_roaming_slot2" and any other non-zero slot reads nothing, giving null with an
		// "Unknown API" warning. Otherwise it reads Global "data_roaming" on API 17+ and then the
		// Secure key named by the platform's Settings.Secure.DATA_ROAMING field. A missing setting
		// raises an exception there, which is logged and returns null.
		Boolean ret = null;
		Throwable thr = null;
		boolean isFail = true;
		final int apiLevel = MobileDataUtils.getApiLevel();

		if (val != null && val.longValue() != 0 && MobileDataUtils.supportsDualDataRoaming(context)) {
			if (val.longValue() == 1) {
				try {
					ret = Boolean.valueOf(Settings.Secure.getInt(context.getContentResolver(), "data_roaming_slot2") != 0);
					isFail = false;
				} catch (Throwable ex) {
					thr = ex;
				}
			}
		} else {
			if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					ret = Boolean.valueOf(Settings.Global.getInt(context.getContentResolver(), "data_roaming") != 0);
					isFail = false;
				} catch (Throwable ex) {
					thr = ex;
				}
			}

			if (isFail) {
				final String secKeyDR = MobileDataUtils.readStaticString("android.provider.Settings$Secure", "DATA_ROAMING");
				if (secKeyDR != null) {
					try {
						ret = Boolean.valueOf(Settings.Secure.getInt(context.getContentResolver(), secKeyDR) != 0);
						isFail = false;
					} catch (Throwable ex) {
						thr = ex;
					}
				}
			}
		}

		if (isFail && thr == null) {
			thr = new UnsupportedOperationException("Unknown API" + apiLevel);
		}

		if (ret == null || thr != null) {
			if (thr == null) {
				thr = new UnsupportedOperationException("Unknown API" + apiLevel);
			}

			final StringBuilder tmp = new StringBuilder();
			tmp.append("fail to get data roaming ");
			appendLong(tmp, val);
			Log.w(getLogTag(), tmp.toString(), thr);
		}
		return ret;
	}

	public static Integer getPreferredNetworkType(final Context context, final Long valSub, final Boolean isTable) {
		// Tries TelephonyManager.getPreferredNetworkType(int) with the subscription ID on API 23+,
		// then the no-argument form on API 21+, then the PREFERRED_NETWORK_MODE key of
		// SettingStore. isTable true skips both reflective calls and goes to the store directly. A
		// null valSub fails inside the first try block, so the no-argument form is tried next.
		Integer mPN = null;
		boolean isFail = true;
		Throwable thr = null;
		final boolean isForcePref = isTable != null && isTable.booleanValue();

		final int apiLevel = MobileDataUtils.getApiLevel();
		final ReflectionHelper refObj = new ReflectionHelper(context, null);

		if (apiLevel >= Build.VERSION_CODES.M && !isForcePref) {
			final Object execGet = refObj.getExecutable("android.telephony.TelephonyManager", "getPreferredNetworkType", new Class<?>[] { Integer.TYPE });
			if (execGet != null) {
				try {
					mPN = (Integer)ReflectionHelper.invokeExecutable(execGet, (TelephonyManager)context.getSystemService("phone"), Integer.valueOf(valSub.intValue()));
					isFail = false;
				} catch (Throwable t) {
					thr = t;
					mPN = null;
				}
			}
		}

		if (isFail && apiLevel >= Build.VERSION_CODES.LOLLIPOP && !isForcePref) {
			final Object execGet = refObj.getExecutable("android.telephony.TelephonyManager", "getPreferredNetworkType", new Class<?>[] { });
			if (execGet != null) {
				try {
					mPN = (Integer)ReflectionHelper.invokeExecutable(execGet, (TelephonyManager)context.getSystemService("phone"));
					isFail = false;
				} catch (Throwable t) {
					if (thr == null) thr = t;
				}
			}
		}

		if (isFail) {
			final SettingStore store = new SettingStore(context);
			Throwable thrStore = store.getGetter("PREFERRED_NETWORK_MODE");
			if (store.isAvailable()) {
				try {
					mPN = store.settingWriter.getIntOrThrow(store.settingSource, store.settingValue);
				} catch (Throwable t) {
					thrStore = t;
				}
			}
			// An earlier reflective error replaces the store's own error, so the warning shows why
			// the telephony calls failed even when the store then supplied a value.
			if (thr != null) {
				thrStore = thr;
			}
			// When the store was not forced, a successful store read is still reported as "Unknown
			// API" in the warning, though its value is returned.
			if (!isForcePref && thrStore == null) {
				thrStore = new UnsupportedOperationException("Unknown API" + apiLevel);
			}
			thr = thrStore;
		}

		if (mPN == null || thr != null) {
			if (thr == null) {
				thr = new UnsupportedOperationException("Unknown API" + apiLevel);
			}
			Log.w(getLogTag(), "fail to get preferred network type", thr);
		}
		return mPN;
	}

	////////////////////////////////////////////////////
	// Phone Utilities
	////////////////////////////////////////////////////
	public static String getVolteSupport() {
		// On API 21+ returns the system config "support_volte" value as it stands when it is
		// non-empty and not "false" in any case, so a value such as "1" comes back unchanged.
		// Otherwise it returns "true" when the feature flag voLteEnabled is set, and null when
		// neither applies.
		String ret = null;
		boolean hasVal = false;

		if (MobileDataUtils.getApiLevel() >= Build.VERSION_CODES.LOLLIPOP) {
			final String valVoLTE = ConfigUtil.getString(MobileDataConfig.getSystemConfig(), "support_volte", "false");
			if (!TextUtils.isEmpty(valVoLTE) && !valVoLTE.equalsIgnoreCase("false")) {
				hasVal = true;
				ret = valVoLTE;
			}
		}
		if (!hasVal && ConfigUtil.getBoolean(MobileDataConfig.getFeatureConfig(), "voLteEnabled", false)) {
			ret = "true";
		}

		return ret;
	}

	public static Boolean getAirplaneMode(final Context context) {
		// A missing setting counts as airplane mode off and returns FALSE without a warning; any
		// other failure returns null and logs a warning.
		Boolean ret = null;
		Throwable thr = null;

		try {
			ret = Boolean.valueOf(new SettingsAccessor(context).getIntOrThrow(3, "airplane_mode_on") != 0);
		} catch (Settings.SettingNotFoundException snf) {
			ret = Boolean.FALSE;
		} catch (Throwable t) {
			thr = t;
		}

		if (ret == null || thr != null) {
			Log.w(getLogTag(), "fail to get airplane mode setting", thr);
		}
		return ret;
	}

	public static Integer getPhoneType(final Context context, final Long val) {
		// With a subscription ID it calls getCurrentPhoneType(int) on API 22+ and then
		// getCurrentPhoneType(long) on API 21+; below API 21 nothing is tried for an ID and the
		// result is null. Without an ID it calls the no-argument getCurrentPhoneType on API 11+,
		// falling back to the public getPhoneType.
		Integer retPT = null;
		Throwable thr = null;
		final int apiLevel = MobileDataUtils.getApiLevel();

		TelephonyManager oTM = null;
		try {
			oTM = (TelephonyManager)context.getSystemService("phone");
		} catch (Throwable t) {
			oTM = null;
			thr = t;
		}
		if (oTM != null) {
			final ReflectionHelper refObj = new ReflectionHelper(context, null);
			if (val != null) {
				boolean isFail = true;
				if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					final Object execPN = refObj.getExecutable("android.telephony.TelephonyManager", "getCurrentPhoneType", new Class<?>[] { Integer.TYPE });
					if (execPN != null) {
						try {
							retPT = (Integer)ReflectionHelper.invokeExecutable(execPN, oTM, Integer.valueOf(val.intValue()));
							isFail = false;
						} catch (Throwable t) {
							// thr stays set if the int variant throws, so a value later produced
							// by the long variant is returned together with a warning.
							thr = t;
							retPT = null;
						}
					}
				}

				if (isFail && apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
					final Object execPN = refObj.getExecutable("android.telephony.TelephonyManager", "getCurrentPhoneType", new Class<?>[] { Long.TYPE });
					if (execPN != null) {
						try {
							retPT = (Integer)ReflectionHelper.invokeExecutable(execPN, oTM, val);
						} catch (Throwable t) {
							thr = t;
						}
					}
				}
			} else {
				boolean isFail = true;
				if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
					final Object execPN = refObj.getExecutable("android.telephony.TelephonyManager", "getCurrentPhoneType", new Class<?>[] { });
					if (execPN != null) {
						try {
							retPT = (Integer)ReflectionHelper.invokeExecutable(execPN, oTM);
							isFail = false;
						} catch (Throwable t) {
							thr = t;
							retPT = null;
						}
					}
				}
				if (isFail) {
					try {
						retPT = Integer.valueOf(oTM.getPhoneType());
					} catch (Throwable t) {
						thr = t;
					}
				}
			}
		}

		if (isDebug()) {
			String dbgSIM = new SystemPropertiesReader().getString("persist.mdfake.phone1");
			if (!TextUtils.isEmpty(dbgSIM)) {
				Integer rPT = null;
				try {
					rPT = Integer.valueOf(dbgSIM);
				} catch (Throwable ignored) { }
				if (rPT != null || TextUtils.equals(dbgSIM, "null")) {
					Log.d(getLogTag(), "[DEV] fake of phone type : " + String.valueOf(retPT) + " -> " + dbgSIM);
					retPT = rPT;
				}
			}
		}

		if (retPT == null || thr != null) {
			if (thr == null) {
				thr = new UnsupportedOperationException("Unknown API" + apiLevel);
			}
			Log.w(getLogTag(), "fail to get phone type " + val, thr);
		}

		return retPT;
	}

	// Returns null below API 22. The service name comes from
	// Context.TELEPHONY_SUBSCRIPTION_SERVICE by reflection, or the literal name when that field is
	// absent, and a getSystemService failure is rethrown through @SneakyThrows.
	@SneakyThrows
	public static Object getTelephonySubscriptionService(final Context context) {
		Object oSM = null;
		Throwable thr = null;
		final int apiLevel = MobileDataUtils.getApiLevel();
		final ReflectionHelper refObj = new ReflectionHelper((Context)null, null);

		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			String valSvc = null;
			try {
				valSvc = (String)refObj.getFieldValue("android.content.Context", "TELEPHONY_SUBSCRIPTION_SERVICE", null);
			} catch (Throwable ignored) { }
			if (TextUtils.isEmpty(valSvc)) valSvc = "telephony_subscription_service";

			try {
				oSM = context.getSystemService(valSvc);
				thr = null;
			} catch (Throwable t) {
				thr = t;
			}
		}

		if (thr != null) {
			throw thr;
		}

		return oSM;
	}

	public static Integer getActiveDataSlot(final Context context) {
		// Reads the "prefer network" setting. A missing setting returns null without a recorded
		// error, yet still logs the "no active data slot" warning with a null throwable.
		Integer ret = null;
		boolean isFail = true;
		Throwable thr = null;
		final int apiLevel = MobileDataUtils.getApiLevel();

		try {
			ret = Integer.valueOf(new SettingsAccessor(context).getIntOrThrow(1, "prefer network"));
			isFail = false;
		} catch (Settings.SettingNotFoundException snf) {
			isFail = false;
		} catch (Throwable t) {
			thr = t;
		}

		if (isFail && thr == null) {
			thr = new UnsupportedOperationException("Unknown API" + apiLevel);
		}

		if (ret == null || thr != null) {
			Log.w(getLogTag(), "no active data slot", thr);
		}
		return ret;
	}

	public static Boolean[] parseBooleanBits(final String strBits) {
		// Turns each character into one entry: '1' is TRUE, '0' is FALSE and any other character
		// leaves null, e.g. "1-0x" gives [TRUE, null, FALSE, null]; an empty string gives an empty
		// array and null gives null.
		Boolean[] valBits = null;
		if (strBits != null) {
			valBits = new Boolean[strBits.length()];
			for (int i = 0; i < valBits.length; i++) {
				char c = strBits.charAt(i);
				if (c == '0')
					valBits[i] = Boolean.FALSE;
				else if (c == '1')
					valBits[i] = Boolean.TRUE;
			}
		}
		return valBits;
	}

	public static String formatBooleanBits(final Boolean[] valBits, final boolean isSimplifiedFmt) {
		// Reverses parseBooleanBits with '-' for null entries, e.g. [TRUE, null, FALSE, null]
		// gives "1-0-", or "1-0" in the simplified form that drops trailing nulls. An empty array,
		// or an all-null one in the simplified form, gives null instead of "".
		String strBits = null;
		if (valBits != null) {
			int count = valBits.length;
			if (isSimplifiedFmt) {
				// drop trailing null items
				while (count > 0 && valBits[count - 1] == null) {
					count--;
				}
			}

			if (count > 0) {
				final StringBuilder tmp = new StringBuilder();
				for (int k = 0; k < count; k++) {
					if (valBits[k] != null) {
						tmp.append((valBits[k].booleanValue()) ? '1' : '0');
					} else {
						tmp.append('-');
					}
				}
				strBits = tmp.toString();
			}
		}
		return strBits;
	}

	public static String readStaticString(final String fqClassName, final String fieldName) {
		// Returns null when the class does not load, the field is missing or cannot be read, or
		// its value is not a String, because the cast fails inside the try.
		final Class<?> classOfTarg = new ReflectionHelper((Context)null, null).loadClass(fqClassName);
		String retVal = null;
		if (classOfTarg != null) {
			try {
				retVal = (String)ReflectionHelper.getFieldValue(classOfTarg, fieldName, null);
			} catch (Throwable ex) {
				ReflectionHelper.unwrapThrowable(ex);
				retVal = null;
			}
		}
		return retVal;
	}

	public static Integer readStaticInteger(final String fqClassName, final String fieldName) {
		// Same contract as readStaticString for an Integer field; a field of another type gives
		// null.
		final Class<?> classOfTarg = new ReflectionHelper((Context)null, null).loadClass(fqClassName);
		Integer retVal = null;
		if (classOfTarg != null) {
			try {
				retVal = (Integer)ReflectionHelper.getFieldValue(classOfTarg, fieldName, null);
			} catch (Throwable ex) {
				ReflectionHelper.unwrapThrowable(ex);
				retVal = null;
			}
		}
		return retVal;
	}

	public static boolean supportsDualDataRoaming(final Context context) {
		// True only when the feature config enables dual-SIM data roaming and
		// TelephonyManager.isMultiSimEnabled, called by reflection, returns true. A missing
		// method, a null result or any exception counts as false, and each call logs both inputs
		// at warning level.
		boolean ret = false;
		boolean dSIM = ConfigUtil.getBoolean(MobileDataConfig.getFeatureConfig(), "dualSimDataRoamingPreferredSlot", false);

		boolean tSIM;
		try {
			TelephonyManager oTM = (TelephonyManager)context.getSystemService("phone");
			final Object execCheck = new ReflectionHelper((Context)null, null).getExecutable("android.telephony.TelephonyManager", "isMultiSimEnabled", new Class<?>[] { });
			if (execCheck != null) {
				tSIM = (Boolean)ReflectionHelper.invokeExecutable(execCheck, oTM);
			} else {
				tSIM = false;
			}
		} catch (Throwable t) {
			Log.w(getLogTag(), "", t);
			tSIM = false;
		}

		Log.w(getLogTag(), "[supportDualDataRoaming]" + "supportDualRoaming:" + dSIM + " isMultipleSimEnabled:" + tSIM);

		// check both conditions when the dual-slot is turn on
		ret = dSIM && tSIM;

		return ret;
	}

	public static boolean isKddiProfileRule() {
		// True only when the property is exactly "1"; a missing or empty property gives false.
		final String valKddi = MobileDataUtils.getSystemProperty("ro.ril.enable.kddi_profile_rule");
		return "1".equals(valKddi);
	}

	public static String getSystemProperty(final String propName) {
		return new SystemPropertiesReader().getString(propName);
	}

	public static Throwable setPreferredSlot(final Context context, final int valSMIndex) {
		// Before API 21 the stored value is one-based and capped at 2, so index 0 is stored as 1
		// and index 1 or above as 2; from API 21 the index is stored as it is. Returns the write
		// failure, also logged, or null on success.
		final int apiLevel = MobileDataUtils.getApiLevel();
		Throwable thr = null;
		boolean isFail = false;

		final int valMixed;
		if (apiLevel < Build.VERSION_CODES.LOLLIPOP) {
			valMixed = Math.min(valSMIndex + 1, 2);
		} else {
			valMixed = valSMIndex;
		}

		try {
			final SettingsAccessor sa = new SettingsAccessor(context);
			sa.putIntSetting(1, "user_preferred_network", valMixed);
			isFail = false;
			thr = null;
		} catch (SecurityException sx) {
			isFail = true;
			thr = sx;
		} catch (Throwable t) {
			if (!isFail) isFail = true;
			thr = t;
		}

		if (isFail && thr == null) {
			thr = new UnsupportedOperationException("Unknown API" + apiLevel);
		}

		if (thr != null) {
			Log.w(getLogTag(), "fail to set preferred slot " + valSMIndex, thr);
		}

		return thr;
	}

	public static Integer getPreferredSlot(final Context context, final int valSMIndex) {
		// Reads the slot written by setPreferredSlot; before API 21 it subtracts 1 and floors at
		// 0, so 2 gives 1 and 0 gives 0. When the setting is missing or cannot be read, valSMIndex
		// is returned as the default and logged at debug level.
		Integer valSlot = null;

		boolean isFail = false;
		final int apiLevel = MobileDataUtils.getApiLevel();
		Throwable thr = null;
		try {
			final SettingsAccessor sa = new SettingsAccessor(context);
			valSlot = Integer.valueOf(sa.getIntOrThrow(1, "user_preferred_network"));
			// the slot is stored one-based before API 21
			if (apiLevel < Build.VERSION_CODES.LOLLIPOP) {
				valSlot = Integer.valueOf(Math.max(valSlot.intValue() - 1, 0));
			}
			isFail = false;
			thr = null;
		} catch (Settings.SettingNotFoundException snf) {
			valSlot = null;
		} catch (Throwable t) {
			if (!isFail) isFail = true;
			valSlot = null;
			thr = t;
		}

		if (isFail && thr == null) {
			thr = new UnsupportedOperationException("Unknown API" + apiLevel);
		}

		if (valSlot == null || thr != null) {
			final StringBuilder tmp = new StringBuilder();
			if (valSlot == null) {
				valSlot = Integer.valueOf(valSMIndex);
				tmp.append("default preferred slot ");
				tmp.append(valSMIndex);
				Log.d(getLogTag(), tmp.toString(), thr);
			} else {
				tmp.append("fail to get preferred slot");
				Log.w(getLogTag(), tmp.toString(), thr);
			}

		}

		return valSlot;
	}

	public static Throwable setMobileData(final Context context, final boolean isEnable) {
		// Switches mobile data in up to two ways: SlotDataAccessor per subscription and the
		// MOBILE_DATA keys of SettingStore. stat records which way answered, and with a null stat
		// the result is an error even if nothing threw. The return value is the accessor error if
		// any, else the store error, else null.
		Throwable thr = null;
		String stat = null;
		final int apiLevel = MobileDataUtils.getApiLevel();

		// exclude standalone
		Integer cntSM = null;
		Long[] valIDs = null;
		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				cntSM = getSimCount(context);
			} catch (Throwable t) {
				final StringBuilder tmp = new StringBuilder();
				tmp.append("get SIMs when set mobile data ");
				appendBoolean(tmp, Boolean.valueOf(isEnable));
				Log.d(getLogTag(), tmp.toString(), t);
			}
			// On API 22+ each slot's subscription ID is switched first; stat ends up with the last
			// slot's answer and thrSub only with the last failure.
			valIDs = getSubIdList(context, null, cntSM);
		}

		final SlotDataAccessor sda = new SlotDataAccessor(apiLevel, context);
		if (valIDs != null) {
			Throwable thrSub = null;
			for (Long valID : valIDs) {
				try {
					if (valID == null || valID.longValue() < 0) {
						valID = Long.valueOf(2147483647L);	// MAX_INTEGER
					}
					stat = sda.setDataEnabled(valID.longValue(), isEnable);
				} catch (Throwable t) {
					thrSub = t;
				}
			}
			thr = thrSub;
		}

		int nIDs;
		// On multi-SIM devices the store list is every slot's dummy ID (base minus slot index,
		// base -2 when the field is missing), then every database ID, then one null entry for the
		// default key. Example: 2 SIMs and database IDs [3,4] give [-2,-3,3,4,null] with nIDs 5.
		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1 && cntSM != null && cntSM.intValue() > 1) {
			// check sub-id first
			nIDs = cntSM.intValue();
			final long[] dbIDs = getDbSubIds(context);
			if (dbIDs != null) nIDs += dbIDs.length;
			// The counted slot is left null by the array allocation and becomes the trailing
			// default entry, which the second nIDs++ below brings into the loop range.
			nIDs++; // reserve a null entry for the default
			valIDs = new Long[nIDs];

			// reuse variable
			nIDs = 0;
			Integer valDmy = readStaticInteger("android.telephony.SubscriptionManager", "DUMMY_SUBSCRIPTION_ID_BASE");
			if (valDmy == null) valDmy = Integer.valueOf(-2);
			for (int cntDMY = 0; cntDMY < cntSM.intValue(); cntDMY++) {
				valIDs[nIDs++] = (long)(valDmy.intValue() - cntDMY);
			}
			if (dbIDs != null) {
				for (final long valDB : dbIDs) {
					valIDs[nIDs++] = Long.valueOf(valDB);
				}
			}
			nIDs++; // default fall back
			try {
				Thread.sleep(50L);
			} catch (Throwable ignored) { }
		} else if (stat == null) {
			valIDs = new Long[1];
			nIDs = 1;
		} else {
			nIDs = 0;
			valIDs = null;
		}

		Throwable thrRet;
		StringBuilder rc;
		if (valIDs != null && nIDs > 0 && nIDs <= valIDs.length) {
			final SettingStore store = new SettingStore(context);
			thrRet = store.getGetter("MOBILE_DATA");
			if (store.isAvailable()) {
				final int valSET = isEnable ? 1 : 0;
				rc = new StringBuilder();
				Throwable thrSet = thr;
				for (int i = 0; i < nIDs; i++) {
					final Long val = valIDs[i];
					if (val == null) {
						rc.append(" -");
						thrRet = store.setValue(null, valSET);
						// "A" marks a successful default-key write, but the accessor call just
						// below overwrites stat with its own answer if it returns.
						if (thrRet == null && stat == null) {
							stat = "A";
						}
						try {
							stat = sda.setDataEnabled(0L, isEnable);
						} catch (Throwable t) {
							thrSet = t;
						}
					} else {
						try {
							// Per-ID keys are written only when their current value differs; a key
							// that cannot be read is skipped without an error.
							if (store.settingWriter.getIntOrThrow(store.settingSource, store.keyOf(val)) != valSET) {
								rc.append(' ');
								rc.append(val);
								thrRet = store.setValue(val, valSET);
							}
						} catch (Throwable ignored) { }
					}
				}
				thr = thrSet;
			} else {
				rc = null;
			}
			// An accessor error outranks the store's lookup or write result in what is returned.
			if (thr != null) {
				thrRet = thr;
			}
		} else {
			rc = null;
			thrRet = thr;
		}

		if (stat == null) {
			if (thrRet == null) {
				thrRet = new UnsupportedOperationException("Unknown API" + apiLevel);
			}
		} else if (isDebug()) {
			// debug logs
			final StringBuilder dbg = new StringBuilder();

			dbg.append("set mobile data(");
			dbg.append(stat);
			dbg.append(")=");
			appendBoolean(dbg, Boolean.valueOf(isEnable));
			if (rc != null) {
				dbg.append(", with");
				dbg.append(rc.toString());
			}

			Log.d(getLogTag(), dbg.toString(), thrRet);
		}

		return thrRet;
	}

	public static Boolean getMobileData(final Context context) {
		// With one SIM or an unknown count, the accessor's answer for ID 0 is used first. If that
		// gives no answer, the default MOBILE_DATA key of SettingStore is read, and a failed read
		// turns into FALSE with a warning. When the store is unavailable on a multi-SIM device,
		// the accessor is asked as a last resort.
		final int apiLevel = MobileDataUtils.getApiLevel();

		// exclude standalone
		Integer cntSM = null;
		if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				cntSM = getSimCount(context);
			} catch (Throwable t) {
				Log.d(getLogTag(), "get SIMs when get mobile data ", t);
				cntSM = null;
			}
		}

		Boolean val = null;
		Throwable thr = null;
		String stat = null;
		if (cntSM == null || cntSM.intValue() <= 1) {
			final SlotDataAccessor sda = new SlotDataAccessor(apiLevel, context);
			try {
				val = sda.isDataEnabled(0L, getLogTag());
				stat = "E";
			} catch (Throwable t) {
				val = null;
				thr = t;
			}
		}

		if (stat == null) {
			final SettingStore store = new SettingStore(context);
			store.getGetter("MOBILE_DATA");
			if (store.isAvailable()) {
				try {
					val = Boolean.valueOf(store.settingWriter.getIntOrThrow(store.settingSource, store.settingValue) != 0);
					stat = "A";
				} catch (Throwable t) {
					if (thr == null) thr = t;
					val = Boolean.FALSE;
				}
			}
		}

		if (stat == null && cntSM != null && cntSM.intValue() > 1) {
			final SlotDataAccessor sda = new SlotDataAccessor(apiLevel, context);
			try {
				val = sda.isDataEnabled(0L, getLogTag());
			} catch (Throwable t) {
				thr = t;
			}
		}

		if (val == null || thr != null) {
			if (thr == null) {
				thr = new UnsupportedOperationException("Unknown API" + apiLevel);
			}
			Log.w(getLogTag(), "fail to get mobile data", thr);
		}

		return val;
	}

	public static Throwable setDataRoaming(final Context context, final Long valSub, final boolean isEnable) {
		// On dual-roaming devices slot 1 writes Secure "data_roaming_slot2" and on API 22+ also
		// the per-subscription keys through setDataRoamingMulti; any other non-zero slot writes
		// nothing and returns "Unknown API". Otherwise the default DATA_ROAMING key is written and
		// then the per-subscription keys for slot 0. Errors from setDataRoamingMulti are only
		// logged there and never returned.
		Throwable thr;
		boolean isFail = true;
		final int apiLevel = MobileDataUtils.getApiLevel();

		if (valSub != null && valSub.longValue() != 0 && MobileDataUtils.supportsDualDataRoaming(context)) {
			// dual data roaming
			if (valSub.longValue() == 1) {
				try {
					Settings.Secure.putInt(context.getContentResolver(), "data_roaming_slot2", isEnable ? 1 : 0);
					isFail = false;
					thr = null;
				} catch (SecurityException ex) {
					thr = ex;
				} catch (Throwable t) {
					thr = t;
				}

				if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					setDataRoamingMulti(context, Long.valueOf(1L), isEnable);
				}
			} else {
				thr = null;
			}
		} else {
			// standalone
			final SettingStore store = new SettingStore(context);
			thr = store.getGetter("DATA_ROAMING");
			if (store.isAvailable()) {
				thr = store.setValue(null, isEnable ? 1 : 0);
				if (thr == null) {
					isFail = false;
				}
			}
			if (apiLevel >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				setDataRoamingMulti(context, Long.valueOf(0L), isEnable);
			}
		}

		if (isFail) {
			if (thr == null) {
				thr = new UnsupportedOperationException("Unknown API" + apiLevel);
			}
		} else if (isDebug()) {
			// debug logs
			final StringBuilder dbg = new StringBuilder();

			dbg.append("set data roaming");
			if (valSub != null) {
				dbg.append('[');
				dbg.append(valSub);
				dbg.append(']');
			}
			dbg.append(' ');
			appendBoolean(dbg, Boolean.valueOf(isEnable));

			Log.d(getLogTag(), dbg.toString(), thr);
		}

		return thr;
	}

	public static String getSimOperator(final Context context, final Long valPhone) {
		// Prefers the int overload of getSimOperator and then the long one. Any failure, including
		// a null valPhone inside the try, gives "", while a call that returns null passes null
		// through.
		TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
		final ReflectionHelper refObj = new ReflectionHelper((Context)null, null);
		final Object execOper = refObj.getExecutable("android.telephony.TelephonyManager", "getSimOperator", new Class<?>[] { Integer.TYPE });
		final Object execOper2 = refObj.getExecutable("android.telephony.TelephonyManager", "getSimOperator", new Class<?>[] { Long.TYPE });

		try {
			if (execOper != null) {
				return (String)ReflectionHelper.invokeExecutable(execOper, tm, Integer.valueOf(valPhone.intValue()));
			}
			if (execOper2 != null) {
				return (String)ReflectionHelper.invokeExecutable(execOper2, tm, Long.valueOf(valPhone.longValue()));
			}
		} catch (Throwable ignored) { }

		return "";
	}

	public static boolean hasActiveConnection(final Context context) {
		// mobile, mobile DUN, ethernet, wifi, wimax
		final int[] netTypes = { 0, 4, 9, 1, 6 };
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
		if (cm != null) {
			if (hasIpAddress(0, cm)) {
				return true;
			}
			for (final int netType : netTypes) {
				final NetworkInfo info = cm.getNetworkInfo(netType);
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		} else {
			Log.e(getLogTag(), "mCM is null!");
		}
		return false;
	}

	public static boolean hasIpAddress(final int netType, final ConnectivityManager cm) {
		// Calls getLinkProperties(int) and then getAddresses by reflection, and returns true at
		// the first IPv4 or IPv6 address. A missing method, null link properties, a null address
		// list or any exception gives false.
		Throwable thr = null;
		final ReflectionHelper refObj = new ReflectionHelper((Context)null, null);
		final Object execLink = refObj.getExecutable("android.net.ConnectivityManager", "getLinkProperties", new Class<?>[] { Integer.TYPE });
		if (execLink != null) {
			Object oLink = null;
			try {
				oLink = ReflectionHelper.invokeExecutable(execLink, cm, Integer.valueOf(netType));
			} catch (Throwable t) {
				thr = t;
			}

			if (oLink != null) {
				final Object execAddr = refObj.getExecutable("android.net.LinkProperties", "getAddresses", new Class<?>[] { });
				if (execAddr != null) {
					try {
						for (final Object oAddr : (List<?>)ReflectionHelper.invokeExecutable(execAddr, oLink)) {
							if (oAddr instanceof Inet4Address || oAddr instanceof Inet6Address) {
								return true;
							}
						}
					} catch (Throwable t) {
						thr = t;
					}
				}
			}
		}

		if (isDebug() && thr != null) {
			Log.w(getLogTag(), "failed to check address " + thr.toString());
		}
		return false;
	}

	public static Bundle callPhoneExtension(final boolean isExtended, final boolean isQuery, final String method, final Bundle param) throws NoSuchMethodException {
		// Returns null when the extension singleton is null; otherwise picks b or d when
		// isExtended and a or c when not, with isQuery choosing the first of each pair.
		final com.htc.lib3.phonecontacts.telephony.a extPro = com.htc.lib3.phonecontacts.telephony.a.a();
		if (extPro == null) {
			return null;
		}
		if (isExtended) {
			return isQuery ? extPro.b(method, param) : extPro.d(method, param);
		}
		return isQuery ? extPro.a(method, param) : extPro.c(method, param);
	}

	public static void sendPhoneProperty(final ServiceRequest._ServiceComponent component, final String propName) {
		// Does nothing unless isKddiProfileRule holds; then it sends "setProperty" to the phone
		// through the component's service with a bundle mapping propName to true, and logs the
		// request.
		if (isKddiProfileRule()) {
			final MdServiceComponent service = component.getService();
			final Bundle bundle = new Bundle();
			bundle.putBoolean(propName, true);
			service.sendToPhone("setProperty", null, null, bundle);
			Log.w(getLogTag(), "send " + propName + " request to phone: setProperty");
		}
	}
}
