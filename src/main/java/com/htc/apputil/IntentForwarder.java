/*
 * Packages an intent with a request code and a receiver type (1 activity, 2 broadcast, 3 service)
 * and can be parcelled, so it can travel inside another intent. It builds a pending intent of the
 * matching kind, and it can ask the package manager for matching components in the calling user
 * and, by reflection, in other running users. It can also broadcast to all users and start a
 * service in a chosen user. When starting a service in another user fails with a SecurityException
 * and a forwarder receiver class is given, the instance puts itself into a broadcast with
 * "startService" and "IntentForwarder" extras. On the receiving side, forwardToTargetUser reads
 * those extras and starts the service there.
 */
package com.htc.apputil;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an intent together with its request code and receiver type, so that it can be
 * turned into a pending intent, or delivered to the receivers of other user profiles.
 */
public class IntentForwarder implements Parcelable {

	public static final Parcelable.Creator CREATOR = new IntentForwarderCreator();

	/**
	 * Constructor for an intent portal.
	 *
	 * @param requestId request code for a pending intent
	 * @param intent to forward to required user profile
	 * @param receiverType 1 for an activity, 2 for a broadcast, 3 for a service
	 */
	public IntentForwarder(int requestId, Intent intent, int receiverType) {
		this.requestId = requestId;
		this.intent = intent;

		this.receiverType = receiverType;
		// isValidType reads the fields, so they must be assigned first. A null intent is reported
		// before a bad type; for example, type 4 with a non-null intent gives "receiver type 4 not
		// supported".
		if (isValidType() == false) {
			StringBuilder b = new StringBuilder();
			if (intent == null) {
				b.append("intent is required");
			} else {
				b.append("receiver type ");
				b.append(receiverType);
				b.append(" not supported");
			}
			throw new IllegalArgumentException(b.toString());
		}
	}

	/**
	 * Returns ResultHolder entries, or null when nothing matched. When legacy is true, only the
	 * calling user's results are returned.
	 */
	public ArrayList queryReceivers(Context context, boolean legacy) {
		return queryReceiversInternal(context, legacy);
	}

	/**
	 * Failures are returned rather than thrown, and null means success. The help flag is passed on
	 * as the legacy switch, which skips the all-users broadcast.
	 */
	public Throwable sendBroadcast(Context context, String permission, boolean help) {
		return sendBroadcastInternal(context, permission, help);
	}

	/**
	 * A null key starts the service in the calling user through Context.startService. A forwarder
	 * class enables the broadcast relay when a SecurityException occurs.
	 */
	public Throwable startService(Context context, Integer key, Class forwarder) {
		return startServiceInternal(context, key, forwarder);
	}

	@Override
	public String toString() {
		return "type" + receiverType + "-id" + requestId + "-" + intent;
	}

	/**
	 * Because this is false, forwardToTargetUser logs only when it has an error to report.
	 */
	public static final boolean isForwardingEnabled() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order (requestId, receiverType, intent) must match the read order in the Parcel
	 * constructor below.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(requestId);
		out.writeInt(receiverType);
		out.writeParcelable(intent, flags);
	}

	/**
	 * This path does not run isValidType, and it leaves the cached reflection fields null; they
	 * are filled again on first use.
	 */
	IntentForwarder(Parcel in) {
		requestId = in.readInt();
		receiverType = in.readInt();
		intent = (Intent) in.readParcelable(Intent.class.getClassLoader());
	}

	private int requestId;
	private int receiverType;
	private Intent intent;

	/**
	 * Lazily cached reflection results, shared by sendBroadcastInternal and startServiceInternal
	 * and never parcelled.
	 */
	private Class userHandleClass;
	private Object userHandleOfMethod;
	private Object sendBroadcastMethod;
	private Object startServiceMethod;

	private boolean isValidType() {
		boolean provide = false;
		if (intent != null) {
			switch (receiverType) {
			case 1: // activity
			case 2: // broadcast
			case 3: // service
				provide = true;
				break;
			default:
				break;
			}
		}
		return provide;
	}

	protected int getRequestId() {
		return requestId;
	}

	/**
	 * Returns null for an unsupported type. That case can only arise from a parcelled instance,
	 * because the public constructor rejects it.
	 */
	protected PendingIntent createPendingIntent(Context context, int flags) {
		PendingIntent send = null;
		switch (receiverType) {
		case 1:
			send = PendingIntent.getActivity(context, requestId, intent, flags);
			break;
		case 2:
			send = PendingIntent.getBroadcast(context, requestId, intent, flags);
			break;
		case 3:
			send = PendingIntent.getService(context, requestId, intent, flags);
			break;
		default:
			break;
		}
		return send;
	}

	private ArrayList queryReceiversInternal(Context context, boolean legacy) {
		if (context == null) {
			return null;
		}
		PackageManager manager = context.getPackageManager();
		if (manager == null) {
			return null;
		}
		List<ResolveInfo> infos = null;
		String trail = null;
		// trail holds the method name looked up later with an extra int user id parameter (Intent,
		// int, int) to repeat the same query for other users.
		switch (receiverType) {
		case 1:
			trail = "queryIntentActivitiesAsUser";
			infos = manager.queryIntentActivities(intent, 0);
			break;
		case 2:
			trail = "queryBroadcastReceivers";
			infos = manager.queryBroadcastReceivers(intent, 0);
			break;
		case 3:
			trail = "queryIntentServicesAsUser";
			infos = manager.queryIntentServices(intent, 0);
			break;
		default:
			break;
		}

		ArrayList cat = null;
		// The calling user's holder keeps the default code and is added only when non-empty.
		if ((infos != null) && (infos.size() > 0)) {
			cat = new ArrayList();
			ResultHolder holder = new ResultHolder();
			holder.items = infos;
			cat.add(holder);
		}

		// trail is null only for an unsupported type.
		if ((trail == null) || legacy) {
			return cat;
		}
		ReflectionHelper h = new ReflectionHelper(null, null);
		Object m = h.getExecutable("android.content.pm.PackageManager", trail, new Class[] { Intent.class, int.class, int.class });
		MultiUserHelper u = null;
		Integer callingId = null;
		try {
			// If the helper cannot be built, other users are skipped. If only getCallingUserId
			// fails, callingId stays null, so the calling user is queried a second time in the
			// loop.
			u = new MultiUserHelper(context);
			callingId = u.getCallingUserId();
		} catch (Throwable error) {
		}
		if ((m != null) && (u != null)) {
			// query the other running users as well
			try {
				int[] ids = u.getRunningUserIds();
				if ((ids != null) && (ids.length > 0)) {
					int ie = ids.length;
					for (int i = 0; i < ie; i++) {
						int userId = ids[i];
						// Skips the user already covered by the first query. For example, with
						// running ids {0, 10} and caller 0, one holder with code 10 is added.
						if ((callingId != null) && (callingId == userId)) {
							continue;
						}
						if (cat == null) {
							cat = new ArrayList();
						}
						ResultHolder holder = new ResultHolder();
						holder.code = userId;
						// items may be null if the reflected call returns null. An exception stops
						// the loop but keeps the holders already added.
						holder.items = (List) ReflectionHelper.invokeExecutable(m, manager, intent, Integer.valueOf(0), Integer.valueOf(userId));
						cat.add(holder);
					}
				}
			} catch (Throwable error) {
			}
		}
		return cat;
	}

	/**
	 * Runs on the receiving side of the relay built in startServiceInternal. It acts only when the
	 * "startService" user id equals this process's user, because the relay broadcast reaches every
	 * user.
	 */
	static void forwardToTargetUser(Context context, Intent target, String tag) {
		if ((context == null) || (target == null)) {
			return;
		}
		StringBuilder text = null;
		boolean forwardingEnabled = (((tag != null) && isForwardingEnabled()));
		Integer callingId = null;
		Throwable error = null;
		try {
			MultiUserHelper u = new MultiUserHelper(context);
			callingId = u.getCallingUserId();
		} catch (Throwable thrown) {
			error = thrown;
		}
		if ((callingId != null) && target.hasExtra("startService")) {
			int userId = target.getIntExtra("startService", 0);
			// text stays null here, so nothing is logged, even if an error was caught earlier.
			if (userId != callingId.intValue()) {
				// failure created by others
			} else {
				IntentForwarder forwarder = null;
				if (target.hasExtra("IntentForwarder")) {
					try {
						forwarder = (IntentForwarder) target.getParcelableExtra("IntentForwarder");
					} catch (Throwable thrown) {
						error = thrown;
					}
				}
				text = new StringBuilder();
				if (forwarder != null) {
					// With a null user id, startService starts the service in the current user.
					error = forwarder.startService(context, null, null);
					text.append("service fail to start for ");
					// only a failure to start is reported here
					forwardingEnabled = false;
				} else {
					text.append("service command missing for ");
				}
				text.append(userId);
			}
		} else {
			text = new StringBuilder();
			if (callingId == null) {
				text.append("unknown user");
			} else {
				text.append("unknown command for ");
				text.append(callingId);
			}
		}
		// Logs when tag-based logging is on (a tag given and forwarding enabled) or when any error
		// was caught.
		if ((text != null) && ((forwardingEnabled != false) || (error != null))) {
			Log.d((tag == null? "MultiUserForward": tag), text.toString(), error);
		}
	}

	private Class resolveUserHandle(ReflectionHelper helper) {
		if (userHandleClass == null) {
			userHandleClass = helper.loadClass("android.os.UserHandle");
		}
		return userHandleClass;
	}

	private Throwable sendBroadcastInternal(Context context, String permission, boolean legacy) {
		Throwable error = null;
		if (context == null) {
			return new IllegalArgumentException();
		}
		if (receiverType != 2) {
			return new UnsupportedOperationException("type " + receiverType);
		}
		int apiLevel = Build.VERSION.SDK_INT;
		boolean useDefault = true;
		// Below API 17, or when legacy is set, the plain broadcast to the calling user is used
		// instead.
		if (legacy == false && apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			ReflectionHelper h = new ReflectionHelper(null, null);
			Class handleClass = resolveUserHandle(h);
			if (sendBroadcastMethod == null) {
				sendBroadcastMethod = h.getExecutable("android.content.Context", "sendBroadcastAsUser", new Class[] { Intent.class, handleClass, String.class });
			}
			try {
				// The static UserHandle.ALL field, read with a null receiver, makes the broadcast
				// reach every user.
				Object mainUser = ReflectionHelper.getFieldValue(handleClass, "ALL", null);
				ReflectionHelper.invokeExecutable(sendBroadcastMethod, context, intent, mainUser, permission);
				useDefault = false;
			} catch (Throwable thrown) {
				error = ReflectionHelper.unwrapThrowable(thrown);
			}
		}

		if (useDefault) {
			// a failure of the broadcast to all users is still reported after the fallback
			try {
				context.sendBroadcast(intent, permission);
			} catch (Throwable thrown) {
				error = thrown;
			}
		}
		return error;
	}

	/**
	 * Returns null on success and never throws for a failed start. A null ComponentName from the
	 * system is turned into a FileNotFoundException.
	 */
	private Throwable startServiceInternal(Context context, Integer userId, Class forwarder) {
		Throwable error = null;
		if (context == null) {
			return new IllegalArgumentException();
		}

		// A forwarder must be a MultiUserForwardReceiver subclass, because the relay broadcast
		// targets that class directly.
		if ((forwarder != null) && (MultiUserForwardReceiver.class.isAssignableFrom(forwarder) == false)) {
			return new IllegalArgumentException();
		}
		if (receiverType != 3) {
			return new UnsupportedOperationException("type " + receiverType);
		}
		int apiLevel = Build.VERSION.SDK_INT;
		// A user id is ignored below API 17, where the else branch starts the service in the
		// calling user.
		if (userId != null && apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			ReflectionHelper h = new ReflectionHelper(null, null);
			Class handleClass = resolveUserHandle(h);
			if (userHandleOfMethod == null) {
				userHandleOfMethod = ReflectionHelper.getExecutable(handleClass, null, new Class[] { int.class });
			}
			if (startServiceMethod == null) {
				startServiceMethod = h.getExecutable("android.content.Context", "startServiceAsUser", new Class[] { Intent.class, handleClass });
			}
			ComponentName service = null;
			try {
				Object user = ReflectionHelper.invokeExecutable(userHandleOfMethod, null, Integer.valueOf(userId.intValue()));
				service = (ComponentName) ReflectionHelper.invokeExecutable(startServiceMethod, context, intent, user);
				error = null;
			} catch (Throwable thrown) {
				error = ReflectionHelper.unwrapThrowable(thrown);
			}
			if ((error == null) && (service == null)) {
				error = new FileNotFoundException();
			} else if ((error != null) && (error instanceof SecurityException) && (forwarder != null)) {
				// not allowed to reach the other user directly, ask the forwarder to start it there
				Integer callingId = null;
				try {
					MultiUserHelper u = new MultiUserHelper(context);
					callingId = u.getCallingUserId();
				} catch (Throwable temp) {
				}
				// The relay is used only when the target user differs from the caller. Otherwise
				// the SecurityException is returned as it is.
				if ((callingId != null) && (callingId.intValue() != userId.intValue())) {
					Intent passer = new Intent();
					passer.setPackage(context.getPackageName());
					passer.setClass(context, forwarder);
					passer.putExtra("startService", userId.intValue());
					passer.putExtra("IntentForwarder", this);
					// Type 2 is required, since sendBroadcastInternal rejects other types. The
					// non-legacy send makes the broadcast reach all users, and the receivers
					// filter by user id. The broadcast's result replaces the SecurityException.
					IntentForwarder forward = new IntentForwarder(requestId, passer, 2);
					error = forward.sendBroadcast(context, null, false);
				}
			}
		} else {
			ComponentName service = null;
			try {
				service = context.startService(intent);
				error = null;
			} catch (Throwable thrown) {
				error = thrown;
			}
			if ((error == null) && (service == null)) {
				error = new FileNotFoundException();
			}
		}
		return error;
	}
}
