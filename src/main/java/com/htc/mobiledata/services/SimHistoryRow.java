/*
 * Holds one SIM history record and converts it between three forms: a ConnectionInfo state,
 * ContentValues for storage, and a short text line for logs. fromState and toState map the state's
 * boolean flags to and from a numeric type code and copy the remaining fields across under
 * different names. toContentValues encrypts the three identifier strings with a KeyManager and
 * caches the ciphertext on the row. decryptFields does the reverse for fields that still lack
 * plain text. Both collect the first failure instead of throwing.
 */
package com.htc.mobiledata.services;

import android.content.ContentValues;
import android.text.TextUtils;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.KeyManager;

import java.util.Date;

class SimHistoryRow
{
	Long rowId;

	Long seqNo;

	String key;

	Long subId;

	Long type;

	Long slot;

	/**
	 * Ciphertext of lastIccid; once set, toContentValues reuses it instead of encrypting again,
	 * and the same holds for the next two arrays.
	 */
	byte[] encryptedIccid;

	byte[] encryptedMin;

	byte[] encryptedImsi;

	String lastIccid;

	String lastMin;

	String lastImsi;

	String lastMccMnc;

	String lastGid1;

	String lastGid2;

	Long exist;

	Long state;

	Date date;

	/**
	 * Formatted form of date, filled lazily by toContentValues and parsed back by decryptFields
	 * when date is missing.
	 */
	String dateText;

	Long time;

	/**
	 * First encryption failure from toContentValues; later failures do not replace it.
	 */
	Throwable error;

	/**
	 * Returns null for a null state.
	 */
	static SimHistoryRow fromState(ConnectionInfo state)
	{
		SimHistoryRow row = null;
		if (state != null)
		{
			row = new SimHistoryRow();
			row.subId = state.endTime;
			row.slot = state.startTime;
			// Connected states map as follows: a null carrier flag gives 810 and a true one gives
			// 800; with the carrier flag false, an apn flag of null gives 410, true gives 420 and
			// false gives 400.
			if (state.connected)
			{
				if (state.apnCarrierEnabled != null)
				{
					if (state.apnCarrierEnabled)
						row.type = 800L;
					else if (state.apnEnabled == null)
						row.type = 410L;
					else if (state.apnEnabled)
						row.type = 420L;
					else
						row.type = 400L;
				}
				else
					row.type = 810L;
			}
			else
			{
				// Disconnected states add 100 when apnRequested is set; the apn flag then gives 20
				// for null, 30 for true and 10 for false, so requested and enabled yields 130.
				long flag = state.apnRequested ? 120L : 20L;
				if (state.apnEnabled != null)
					if (state.apnEnabled)
						flag = state.apnRequested ? 130L : 30L;
					else
						flag = state.apnRequested ? 110L : 10L;
				// Code 20 (not requested, apn flag null) leaves type null, so such a row stores no
				// type column.
				if (flag != 20)
					row.type = flag;
			}
			row.lastIccid = state.apnReason;
			row.lastMin = state.apnNote;
			row.lastImsi = state.apnName;
			row.lastMccMnc = state.apnType;
			row.lastGid1 = state.apnProtocol;
			row.lastGid2 = state.apnRoamingProtocol;
			row.state = state.apnId;
			row.date = state.lastUpdate;
			row.time = state.lastElapsed;
		}
		return row;
	}

	final ConnectionInfo toState()
	{
		ConnectionInfo state = new ConnectionInfo();
		state.endTime = subId;
		state.startTime = slot;
		state.apnName = lastImsi;
		state.apnType = lastMccMnc;
		if (type != null)
		{
			// type codes above 2000 are read as the same code without the offset
			int temp = type.intValue();
			if (temp > 2000)
				temp -= 2000;
			// Codes not listed, including 20, leave the flags at ConnectionInfo's defaults; 600,
			// 610 and 620 decode the same as 400, 410 and 420.
			switch (temp)
			{
				case 10:
					state.apnEnabled = false;
					break;
				case 30:
					state.apnEnabled = true;
					break;
				case 110:
					state.apnEnabled = false;
					state.apnRequested = true;
					break;
				case 120:
					state.apnRequested = true;
					break;
				case 130:
					state.apnEnabled = true;
					state.apnRequested = true;
					break;
				case 400:
				case 600:
					state.connected = true;
					state.apnEnabled = false;
					state.apnCarrierEnabled = false;
					break;
				case 410:
				case 610:
					state.connected = true;
					state.apnCarrierEnabled = false;
					break;
				case 420:
				case 620:
					state.connected = true;
					state.apnEnabled = true;
					state.apnCarrierEnabled = false;
					break;
				case 800:
					state.connected = true;
					state.apnCarrierEnabled = true;
					break;
				case 810:
					state.connected = true;
					break;
			}
		}
		state.apnId = this.state;
		state.apnReason = lastIccid;
		state.apnNote = lastMin;
		state.apnProtocol = lastGid1;
		state.apnRoamingProtocol = lastGid2;
		state.lastUpdate = date;
		state.lastElapsed = time;
		return state;
	}

	final boolean isMarked()
	{
		boolean marked = false;
		if (type != null)
		{
			// True only for the codes that toState decodes as connected, compared against the raw
			// type value.
			switch (type.intValue())
			{
				case 400:
				case 410:
				case 420:
				case 600:
				case 610:
				case 620:
				case 800:
				case 810:
					marked = true;
					break;
			}
		}
		return marked;
	}

	/**
	 * Assigns the provisional number and returns the next one to hand out, so 5 sets seqNo to 5
	 * and returns 6. A provisional of 0 leaves seqNo untouched and returns 0.
	 */
	final long claimSeqNo(long provisional)
	{
		if (provisional != 0)
		{
			seqNo = provisional;
			++provisional;
		}
		return provisional;
	}

	/**
	 * A null or empty source gives null, so the column is omitted; otherwise existing ciphertext
	 * is reused, and the text is encrypted only when none exists.
	 */
	private byte[] encryptField(KeyManager manager, String source, byte[] encrypted)
	{
		byte[] data = null;
		if (!TextUtils.isEmpty(source))
			if (encrypted != null)
				data = encrypted;
			else
				data = manager.encrypt(source.getBytes());
		return data;
	}

	ContentValues toContentValues(KeyManager manager, DateFormatter formatter)
	{
		ContentValues values = new ContentValues();
		if (seqNo != null)
			values.put("seqNo", seqNo);
		// subid and slot are always put, even when null, unlike the optional columns below.
		values.put("subid", subId);
		values.put("slot", slot);
		if (type != null)
			values.put("type", type);
		// Without a key manager, the key alias and all three identifier columns are left out.
		if (manager != null)
		{
			values.put("key", manager.getAlias());
			// Each field is encrypted in its own try, so one failure still lets the others be
			// stored.
			try
			{
				encryptedIccid = encryptField(manager, lastIccid, encryptedIccid);
			}
			catch (Throwable x)
			{
				if (error == null)
					error = x;
			}
			if (encryptedIccid != null)
				values.put("lastIccid", encryptedIccid);
			try
			{
				encryptedMin = encryptField(manager, lastMin, encryptedMin);
			}
			catch (Throwable x)
			{
				if (error == null)
					error = x;
			}
			if (encryptedMin != null)
				values.put("lastMin", encryptedMin);
			try
			{
				encryptedImsi = encryptField(manager, lastImsi, encryptedImsi);
			}
			catch (Throwable x)
			{
				if (error == null)
					error = x;
			}
			if (encryptedImsi != null)
				values.put("lastImsi", encryptedImsi);
		}
		if (lastMccMnc != null)
			values.put("lastMccMnc", lastMccMnc);
		if (lastGid1 != null)
			values.put("lastGid1", lastGid1);
		if (lastGid2 != null)
			values.put("lastGid2", lastGid2);
		if (exist != null)
			values.put("exist", exist);
		if (state != null)
			values.put("state", state);
		if (date != null)
		{
			// The formatted text is cached, so later changes to date are not reflected while
			// dateText stays set.
			if (dateText == null)
				dateText = formatter.format(date);
			values.put("date", dateText);
		}
		if (time != null)
			values.put("time", time);
		return values;
	}

	private byte[] decryptField(KeyManager manager, byte[] encrypted)
	{
		byte[] data = null;
		if ((encrypted != null) && (encrypted.length > 0))
			data = manager.decrypt(encrypted);
		return data;
	}

	/**
	 * Fills plain text only where it is null and ciphertext exists, so values already present are
	 * never overwritten. The first failure is returned in a local variable, not stored in the
	 * error field.
	 */
	final Throwable decryptFields(KeyManager manager, DateFormatter formatter)
	{
		Throwable error = null;
		byte[] data;
		if ((lastIccid == null) && (encryptedIccid != null))
		{
			try
			{
				data = decryptField(manager, encryptedIccid);
				// Empty decrypted output leaves the field null.
				if ((data != null) && (data.length > 0))
					lastIccid = new String(data);
			}
			catch (Throwable x)
			{
				if (error == null)
					error = x;
			}
		}
		if ((lastMin == null) && (encryptedMin != null))
		{
			try
			{
				data = decryptField(manager, encryptedMin);
				if ((data != null) && (data.length > 0))
					lastMin = new String(data);
			}
			catch (Throwable x)
			{
				if (error == null)
					error = x;
			}
		}
		if ((lastImsi == null) && (encryptedImsi != null))
		{
			try
			{
				data = decryptField(manager, encryptedImsi);
				if ((data != null) && (data.length > 0))
					lastImsi = new String(data);
			}
			catch (Throwable x)
			{
				if (error == null)
					error = x;
			}
		}
		if ((date == null) && !TextUtils.isEmpty(dateText))
			date = formatter.parse(dateText);
		return error;
	}

	@Override
	public String toString()
	{
		// Builds seqNo, the slot and subId pair, then state and type joined by a plus sign. Next
		// come the IMSI, MIN, GID1 and ICCID separated by colons, with identifiers passed through
		// SimHistoryRequest helpers. An at-sign time suffix is added only when date or time is
		// set.
		StringBuilder message = new StringBuilder();
		SimHistoryRequest.appendLong(message, seqNo, false);
		SimHistoryRequest.appendIdPair(message, slot, subId);
		SimHistoryRequest.appendLong(message, state, false);
		message.append('+');
		SimHistoryRequest.appendLong(message, type, false);
		message.append(':');
		if (lastImsi != null)
			SimHistoryRequest.appendAbbreviated(message, lastImsi, lastMccMnc);
		message.append(':');
		if (lastMin != null)
			SimHistoryRequest.appendPrefix(message, lastMin);
		message.append(':');
		if (lastGid1 != null)
			message.append(lastGid1);
		message.append(':');
		if (lastIccid != null)
			SimHistoryRequest.appendSuffix(message, lastIccid);
		if ((date != null) || (time != null))
		{
			message.append('@');
			SimHistoryRequest.appendTime(message, date, time);
		}
		return message.toString();
	}
}
