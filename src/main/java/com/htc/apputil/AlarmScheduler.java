package com.htc.apputil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Schedules and cancels alarms for the pending Intent of an IntentForwarder through the system
 * AlarmManager. Scheduling and cancelling catch failures and report them through return values and
 * optional logs rather than exceptions.
 */
public class AlarmScheduler {

	private String tag;
	private Context context;
	
	/**
	 * The context is stored before the null check, but the constructor then throws, so no instance
	 * ever holds a null context.
	 */
	public AlarmScheduler(Context context, String logTag) {
		this.context = context;
		this.tag = logTag;
		if (null==context) {
			throw new IllegalArgumentException("context is required");
		}
	}

	/**
	 * Always a one-shot alarm because the repeat interval is fixed at 0. When atTimeUtc is false,
	 * delayOrCurrentTime must be positive or the call returns false.
	 */
	public boolean schedule(IntentForwarder intentForwarder, boolean atTimeUtc, long delayOrCurrentTime, boolean allowWhileIdle, boolean isWakeUp) {
		return scheduleAlarm(intentForwarder, atTimeUtc, delayOrCurrentTime, 0, allowWhileIdle, isWakeUp);
	}

	/**
	 * Callers must handle a null result, which means only the pending Intent was cancelled; see
	 * cancelAlarm.
	 */
	public Boolean cancel(IntentForwarder intentForwarder) {
		return cancelAlarm(intentForwarder);
	}

	// ---------------- helper functions --------------------
    public boolean isLoggable() {
    	// A non-null tag turns logging on even when DebugConfig.debugEnabled is false.
    	return (null!=this.tag) || DebugConfig.debugEnabled;
    }

    public static final boolean isVerboseLogging() {
        return false;
    }

	private String getTag() {
		return (null!=this.tag) ? this.tag : "RtAlarm";
	}

	/**
	 * Create and set a new alarm that fires the pending Intent of the forwarder.
	 * 
	 * @param intentForwarder
	 * 		the forwarder that supplies the pending Intent
	 * @param atTimeUtc
	 * 		{@code true} if {@code delayOrCurrentTime} is an absolute wall-clock time;
	 * 		{@code false} if it is a delay from now
	 * @param delayOrCurrentTime
	 * 		the delay time (if {@code atTimeUtc} is {@code false}) or the trigger time (in milliseconds)
	 * @param repeatIntervalTime
	 * 		the interval (in milliseconds) to fire again and again, or 0 for a one-shot alarm
	 * @param allowWhileIdle
	 * 		if {@code true}, one-shot alarms use setExactAndAllowWhileIdle where available
	 * @param isWakeUp
	 * 		if {@code true}, the wakeup alarm type is used; otherwise the non-wakeup type
	 * @return
	 * 		{@code true} if scheduling successful; {@code false} if not.
	 */
	private boolean scheduleAlarm(IntentForwarder intentForwarder, boolean atTimeUtc, long delayOrCurrentTime, long repeatIntervalTime, boolean allowWhileIdle, boolean isWakeUp) {
		// Read before any work so the verbose success log can report how long scheduling took.
		final long now = SystemClock.elapsedRealtime();
		boolean rtn = false;
		// construct message template
		StringBuilder builder = new StringBuilder();
		// The error prefix is built up front and extended by each failure branch; "createR" marks
		// a repeating request.
		builder.append("create");
		if (repeatIntervalTime > 0) {
			builder.append('R');
		}
		builder.append("-err:");
		// A delay of zero or less is rejected. An absolute time is passed on as given, even if it
		// has already passed.
		if (null==intentForwarder || (!atTimeUtc && delayOrCurrentTime<=0)) {
			// fail to schedule due to parameters error
			if (isLoggable()) {
				builder.append(" (parm)");
				if (null==intentForwarder) builder.append(" fwdr");
				if (!atTimeUtc && 0>=delayOrCurrentTime) {
					builder.append(" t=").append(delayOrCurrentTime);
				}
				Log.d(getTag(), builder.toString());
			}
			
		} else {
			PendingIntent pendingIntent = null;
			try {
				// FLAG_CANCEL_CURRENT replaces any earlier pending Intent for the same request, so
				// the new alarm carries the forwarder's current Intent.
				pendingIntent = intentForwarder.createPendingIntent(this.context, PendingIntent.FLAG_CANCEL_CURRENT);
			} catch (Throwable ex) {
				if (isLoggable()) {
					builder.append(" id");
					builder.append(intentForwarder.getRequestId()).append(" intn");
					Log.d(getTag(), builder.toString(), ex);
				}
			}
			if (null!=pendingIntent) {
				AlarmManager alarm = getAlarmManager(this.context, builder);
				if (null!=alarm) {
		    		// The RTC types take wall-clock time and the ELAPSED_REALTIME types take time
		    		// since boot, matching how whenMs is computed below.
		    		int wakeupType = atTimeUtc ? 
		    				(isWakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC) :
		    				(isWakeUp ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME); 
            		// check if API supports exact setting function.
            		Method method = null;
            		// On older APIs method stays null and the
            		// plain set/setRepeating calls below are used.
            		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            			Class<?> clz = null;
            			Throwable tx = null;
            			// Repeating alarms look up setInexactRepeating, which has the same
            			// parameters as setRepeating.
            			String methodName = repeatIntervalTime > 0 ? "setInexactRepeating" : "setExact";
            			try {
            				clz = Class.forName("android.app.AlarmManager");
            			} catch (Throwable ex) {
            				tx = ex;
            			}
            			if (null!=clz) {
            				if (repeatIntervalTime > 0) {
            					try {
            						method = clz.getMethod(methodName, new Class<?>[]{ int.class, long.class, long.class, PendingIntent.class });
            					} catch (Throwable ex) {
            						tx = ex;
            					}
            				} else {
            					// setExactAndAllowWhileIdle exists only from API level 23 (M).
            					if (allowWhileIdle && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            						methodName = "setExactAndAllowWhileIdle";
            						try {
            							method = clz.getMethod(methodName, new Class<?>[]{ int.class, long.class, PendingIntent.class });
            							// Clears the error from an earlier lookup so that a later
            							// success is not logged as a failure.
            							tx = null;
            						} catch (Throwable ex) {
            							tx = ex;
            						}
            					}
            					// fall back to setExact if the idle variant is unavailable
            					if (null==method) {
            						methodName = "setExact";
            						try {
            							method = clz.getMethod(methodName, new Class<?>[]{ int.class, long.class, PendingIntent.class });
            							tx = null;
            						} catch (Throwable ex) {
            							tx = ex;
            						}
            					}
            				}
            			}
            			// isVerboseLogging returns false, so lookup failures are silent unless it
            			// is changed.
            			if (null!=tx && isVerboseLogging()) {
            				Log.d(getTag(), "fail to get AlarmManager." + methodName, tx);
            			}
            		}
            		// The clock is read again rather than reusing now, so time spent on the
            		// lookups does not shorten the delay. Example: a delay of 5000 at
            		// elapsedRealtime 120000 gives whenMs 125000.
            		long whenMs = atTimeUtc ? delayOrCurrentTime : (SystemClock.elapsedRealtime()+delayOrCurrentTime);
            		Throwable alarmEx = null;
            		// Any throwable from invoke or from AlarmManager, including
            		// InvocationTargetException wrapping the real cause, leaves rtn false.
            		try {
						if (repeatIntervalTime > 0) {
		            		if (null!=method) {
		            			method.invoke(alarm, new Object[] { wakeupType, whenMs, repeatIntervalTime, pendingIntent });
		            		} else {
		            			alarm.setRepeating(wakeupType, whenMs, repeatIntervalTime, pendingIntent);
		            		}
						} else {
		            		if (null!=method) {
		            			method.invoke(alarm, new Object[] { wakeupType, whenMs, pendingIntent });
		            		} else {
		            			alarm.set(wakeupType, whenMs, pendingIntent);
		            		}
						}
						rtn = true;
					} catch (Throwable ex) {
						alarmEx = ex;
					}
					if (null!=alarmEx) {
						if (isLoggable()) {
							builder.append(' ').append(atTimeUtc ? "UTC" : "delay").append('_').append(delayOrCurrentTime);
							if (repeatIntervalTime > 0) {
								builder.append('/').append(repeatIntervalTime);
							}
							Log.d(getTag(), builder.toString(), alarmEx);
						}
					} else if (isVerboseLogging()) {
						// The builder still holds the "-err:" prefix, so the success message is
						// rebuilt from scratch.
						builder.setLength(0);
						builder.append("create");
						if (repeatIntervalTime > 0) {
							builder.append('R');
						}
						builder.append(": ").append(atTimeUtc ? "UTC" : "delay").append('_').append(delayOrCurrentTime);
						if (repeatIntervalTime > 0) {
							builder.append('/').append(repeatIntervalTime);
						}
						builder.append(" takes ").append((SystemClock.elapsedRealtime()-now)).append(" ms");
						Log.d(getTag(), builder.toString());
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * Cancel and remove an alarm to launch an intent.
	 * 
	 * @param intentForwarder
	 * 		the forwarder that supplies the pending Intent
	 * @return {@link Boolean}.TRUE if the alarm was cancelled; NULL if only the
	 * 		pending Intent was cancelled; FALSE otherwise.
	 */
	private Boolean cancelAlarm(IntentForwarder intentForwarder) {
		// TRUE only when AlarmManager.cancel succeeded; null when only pendingIntent.cancel
		// succeeded; FALSE when neither ran.
		Boolean rtn = Boolean.FALSE;
		StringBuilder builder = new StringBuilder();
		builder.append("cancel-err:");
		if (null==intentForwarder) {
			if (isLoggable()) {
				builder.append(" (parm)");
				if (null==intentForwarder) builder.append(" fwdr");
				Log.d(getTag(), builder.toString());
			}
		} else {
			PendingIntent pendingIntent = null;
			try {
				// FLAG_NO_CREATE asks only for an existing pending Intent. When none is returned,
				// nothing is cancelled and FALSE is returned.
				pendingIntent = intentForwarder.createPendingIntent(this.context, PendingIntent.FLAG_NO_CREATE);
			} catch (Throwable ex) {
				if (isLoggable()) {
					builder.append(" id");
					builder.append(intentForwarder.getRequestId()).append(" intn");
					Log.d(getTag(), builder.toString(), ex);
				}
			}
			if (null!=pendingIntent) {
				AlarmManager alarm = getAlarmManager(this.context, builder);
				if (null!=alarm) {
					try {
						alarm.cancel(pendingIntent);
						rtn = true;
					} catch (Throwable ex) {
						if (isLoggable()) {
							builder.append(" pi_").append(pendingIntent);
							Log.d(getTag(), builder.toString(), ex);
						}
					}
					
				}
				// The pending Intent itself is cancelled even when the AlarmManager was
				// unavailable or its cancel threw.
				try {
					pendingIntent.cancel();
					if (!rtn) {
						rtn = null; // mark the action happened
					}
				} catch (Throwable ex) {
					if (isLoggable()) {
						builder.append(" piCancel");
						Log.d(getTag(), builder.toString(), ex);
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * Returns null when the service lookup throws. The prefix receives the failure text only when
	 * logging is on.
	 */
	private AlarmManager getAlarmManager(Context context, StringBuilder prefix) {
		AlarmManager alarm = null;
		try {
			alarm = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		} catch (Throwable ex) {
			if (null!=prefix && isLoggable()) {
				prefix.append(" fail to get Alarm Service");
				Log.w(getTag(), prefix.toString(), ex);
			}
		}
		return alarm;
	}
}
