package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ProviderStore;

/**
 * Wraps one setting of the shared module and remembers the last value and time read or written, so
 * writing the same value again is skipped.
 */
class CachedStateHelper {
	private MdServiceComponent sharedModule;
	private String stateName;
	private StatusResult state;
	private ProviderStore helperHandle;

	Long lastKey;
	private Long lastTime;

	/**
	 * Throws on a null module. Any error from getSetting is rethrown unchecked, even a checked
	 * one.
	 */
	CachedStateHelper(MdServiceComponent helper, Enum key, String refName) {
		sharedModule = helper;
		stateName = refName;

		if (helper == null) {
			throw new IllegalArgumentException("no shared module");
		}

		state = sharedModule.getSetting(key, stateName);
		if (state.error == null) {
			helperHandle = state.createStatus();
		}

		if (state.error != null) {
			throw sneakyThrow(state.error);
		}
	}

	/**
	 * Once a value is known, only the cached key and its age are printed, as hex of lastTime minus
	 * now. Otherwise the setting is read once and cached. Errors are returned, not thrown.
	 */
	final Throwable appendStatus(String desc, StringBuilder field) {
		Throwable exc = null;
		if (lastTime != null) {
			if (field != null) {
				if (!TextUtils.isEmpty(desc)) {
					field.append(' ');
					field.append(desc);
				}

				field.append(" (c)");
				field.append(lastKey);
				field.append("@x");
				field.append(Long.toHexString(lastTime.longValue() - SystemClock.elapsedRealtime()));
			}
		} else if (state != null && helperHandle != null) {
			state.evaluate(helperHandle, field, desc);
			if (state.error == null) {
				lastKey = state.code;
				lastTime = state.elapsedTime;
			} else {
				exc = state.error;
			}
		} else {
			exc = new IllegalStateException("helper missing");
		}
		return exc;
	}

	/**
	 * Skips the write only when a value is already known and the key is equal, two nulls included.
	 * A null stamp becomes the current elapsed time.
	 */
	final Throwable updateState(Long key, Long stamp, String name, StringBuilder x) {
		boolean changed = true;

		Throwable e = null;
		if (lastTime != null) {
			if (lastKey == null) {
				if (key == null) {
					changed = false;
				}
			} else if (key != null && lastKey.longValue() == key.longValue()) {
				changed = false;
			}
		}

		if (changed) {
			lastKey = key;
			lastTime = stamp;
			if (lastTime == null) {
				lastTime = SystemClock.elapsedRealtime();
			}

			if (state != null && helperHandle != null) {
				String value = (lastKey != null) ? lastKey.toString() : null;
				state.evaluateWithLong(helperHandle, value, lastTime, x, name);
				e = state.error;
			} else {
				e = new IllegalStateException("helper missing");
			}
			if (e != null) {
				lastTime = null;
			}
		}
		return e;
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
