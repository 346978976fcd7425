package com.htc.telecomm.pco;

import android.content.ContentValues;

import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;

public class CommandCode {

	/**
	 * Set on every code built from a non-null value; all getters except getFlagBits return 0 or
	 * null without it.
	 */
	static final long COMMAND_FLAG_GATE = 0x100000000L; // bit 32
	static final long SLOT_ID_MASK = 0x30000000; // bit 28~29
	static final long COMMAND_GROUP_MASK = 0x0F000000; // bit 24~27
	static final long COMMAND_INDEX_MASK = 0x3F0000; // bit 16~21

	private Long bits;

	public CommandCode(Long code) {
		if (code != null) {
			// mark the command as present
			bits = code | COMMAND_FLAG_GATE;
		}
	}

	public long getFlagBits() {
		// Bits 33–34 are the ones applyCommands reads as keyType: 0x2 insert, 0x4 update, 0x6
		// delete, each shifted by 32.
		return (bits != null ? bits & 0x600000000L : 0);
	}

	private static boolean hasPresenceBit(Long bits) {
		return bits != null && ((bits & COMMAND_FLAG_GATE) != 0);
	}

	public boolean isPresent() {
		return hasPresenceBit(bits);
	}

	public long getPayload() {
		// Keeps bits 0–21 and 24–31, dropping bits 22–23 and the presence flag.
		return (hasPresenceBit(bits) ? bits & 0xFF3FFFFFL : 0);
	}

	public Integer getSlot() {
		Integer res = null;
		if (hasPresenceBit(bits)) {
			// Example: code 0x12050000 gives slot 1, group 0x02000000 and index 0x050000.
			long pri = bits & 0xF0000000L;
			// top values 0xF and 0xE carry no slot
			if (pri != 0xF0000000L && pri != 0xE0000000L) {
				res = (int) (bits & SLOT_ID_MASK) >> 28;
			}
		}
		return res;
	}

	public long getGroup() {
		long result = 0;
		if (hasPresenceBit(bits)) {
			result = bits & COMMAND_GROUP_MASK;
		}
		return result;
	}

	public long getIndex() {
		long result = 0;
		if (hasPresenceBit(bits)) {
			result = bits & COMMAND_INDEX_MASK;
		}
		return result;
	}

	public void setSlot(int slotId) {
		if (hasPresenceBit(bits)) {
			// Only slot ids 0–3 fit the two slot bits.
			bits = (bits & ~SLOT_ID_MASK) | (slotId << 28);
		}
	}

	/**
	 * Runs all commands in one transaction. Nulls and values without keyType are skipped. Any
	 * exception, including an unknown keyType, skips setTransactionSuccessful so the whole batch
	 * rolls back; the exception goes to call.error and no count is given. Failures a provider only
	 * stores in call.error leave the batch committed.
	 */
	public static boolean applyCommands(CallRequest call, PermissionProvider helper, ContentValues[] values) {
		Object entryInfo = call.enter(true);
		try {
			call.getWritableDb().beginTransaction();
			int index = 0;
			while (index < values.length) {
				Long dataType = null, dataField = null;
				ContentValues info = values[index];
				if (info != null && info.containsKey("keyType")) {
					// get command type and target id and drop them from info
					ContentValues cmd = new ContentValues(info);
					dataType = cmd.getAsLong("keyType");
					cmd.remove("keyType");
					if (cmd.containsKey("keyField")) {
						dataField = cmd.getAsLong("keyField");
						cmd.remove("keyField");
					}
					// Example: keyType 0x400000000 with keyField 5 updates the row where _id = 5.
					if (dataType != null && dataType == 0x200000000L) {
						// do insert directly into provider
						helper.insertAllowed(call, cmd);
						// A successful insert is reported as a count of 1.
						if (call.result != null) {
							call.result = Integer.valueOf(1);
						}
					}
					else if (dataType != null && dataType == 0x400000000L && dataField != null) {
						// update the row with the given id
						String where = "_id"
							.concat(" = ?");
						String[] selectionArgs = { dataField.toString() };
						helper.updateAllowed(call, cmd, where, selectionArgs);
					}
					else if (dataType != null && dataType == 0x600000000L && dataField != null) {
						// delete the row with the given id
						String where = "_id"
							.concat(" = ?");
						String[] selectionArgs = { dataField.toString() };
						// Null values makes updateAllowed delete the row.
						helper.updateAllowed(call, null, where, selectionArgs);
					}
					else {
						throw new IllegalArgumentException("command 0x"
							+ (dataType != null ? Long.toHexString(dataType) : "null"));
					}
				}
				index++;
			}
			call.getWritableDb().setTransactionSuccessful();
		}
		catch (Throwable e) {
			call.error = e;
			call.result = null;
		}
		try {
			call.getWritableDb().endTransaction();
		}
		catch (Throwable e) {}
		call.leave(entryInfo);
		return true;
	}
}
