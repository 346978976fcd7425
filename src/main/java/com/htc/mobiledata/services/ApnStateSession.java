/*
 * Keeps one cached status string and its elapsed-realtime stamp for a single persisted setting,
 * backed by a StatusResult helper and a ProviderStore handle that the constructor obtains from the
 * shared module. appendLog fills the cache from storage on its first successful call and
 * afterwards only reports the cached state and its age. updateState writes through the helper only
 * when the state changed or nothing is cached. A failed write clears the stamp, so the next call
 * of either method goes back to storage.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ProviderStore;

import lombok.SneakyThrows;

class ApnStateSession
{
	private MdServiceComponent module;
	private StatusResult helper;
	private ProviderStore handle;
	private String label;
	
	String state;
	/**
	 * A null stamp means nothing is loaded or written yet; both methods use it as their "not
	 * synchronised" test.
	 */
	private Long lastTime;
	
	/**
	 * Rethrows the helper's error after setup, with SneakyThrows letting a checked Throwable
	 * through; the handle is created only when getSetting reported no error.
	 */
	@SneakyThrows
	ApnStateSession(MdServiceComponent module, Enum persistKey, String label)
	{
		this.module = module;
		this.label = label;
		if (this.module == null)
		{
			throw new IllegalArgumentException("no shared module");
		}
		
		this.helper = this.module.getSetting(persistKey, label);
		if (this.helper.error == null)
		{
			this.handle = this.helper.createStatus();
		}
		
		if (this.helper.error != null)
		{
			throw this.helper.error;
		}
	}
	
	/**
	 * Returns the failure instead of throwing it; with a cache present it never touches storage.
	 */
	final Throwable appendLog(String tag, StringBuilder sb)
	{
		Throwable error = null;
		if (this.lastTime != null)
		{
			if (sb != null)
			{
				if (!TextUtils.isEmpty(tag))
				{
					sb.append(' ').append(tag);
				}
				
				sb.append(" (c)").append(this.state);
				// The age is printed in hex, so a cache stamped 255 ms ago appends "@-xff".
				sb.append("@-x").append(Long.toHexString(SystemClock.elapsedRealtime() - this.lastTime));
			}
		}
		else if (this.helper != null && this.handle != null)
		{
			this.helper.evaluate(this.handle, sb, tag);
			if (this.helper.error == null)
			{
				this.state = this.helper.statusText;
				this.lastTime = this.helper.elapsedTime;
			}
			else
			{
				error = this.helper.error;
			}
		}
		else
		{
			error = new IllegalStateException("helper missing");
		}
		return error;
	}
	
	final Throwable updateState(String newState, Long time, String tag, StringBuilder sb)
	{
		Throwable error = null;
		// A same-state call on a stamped cache is a no-op that returns null.
		if (this.lastTime == null || !TextUtils.equals(this.state, newState))
		{
			this.state = newState;
			this.lastTime = time;
			
			if (this.lastTime == null)
			{
				// A null time means the state is stamped with the current elapsed realtime.
				this.lastTime = SystemClock.elapsedRealtime();
			}
			
			if (this.helper != null && this.handle != null)
			{
				this.helper.evaluateWithLong(this.handle, newState, this.lastTime, sb, tag);
				error = this.helper.error;
			}
			else
			{
				error = new IllegalStateException("helper missing");
			}
			if (error != null)
			{
				// Clearing the stamp makes the next appendLog reload from storage and the next
				// updateState write again even for the same state.
				this.lastTime = null;
			}
		}
		
		return error;
	}
}
