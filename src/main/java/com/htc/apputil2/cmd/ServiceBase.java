package com.htc.apputil2.cmd;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.RequestTarget;
import com.htc.apputil2.ServiceThread;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.TimerListener;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A system service that queue and execute commands.  
 * <p>
 * Derived classes can override functions to handle commands.
 * </p>
 */
public class ServiceBase extends RequestTarget {

	/**
	 * The fields below are assigned in onResult, not in a constructor.
	 */
	private volatile boolean initialized;
	/**
	 * Parallel to monitors: the class at an index is the one the node at that index watches. Both
	 * arrays are always replaced together by growMonitors.
	 */
	private volatile Class[] monitoredClasses;
	private volatile ConnectionNode[] monitors;
	private AtomicReference queueRef;
	private AtomicReference managerRef;
	private AtomicReference pendingTask;
	private AtomicBoolean closed;
	

/**
 * Derived classes override this method for a specific description.
 * 
 * @return A string containing a short description for a caller
 */
	@Override
	public String describe() {
		return "ServBase";
	}



/**
 * Derived classes override this method to specify optional classes to handle. 
 * 
 * @param strict False if the request has neither an alternate nor a fallback, 
 * true otherwise.
 * 
 * @return The classes to be handled, matched against the request by instance.    
 */
	public Class[] getOptionalClasses(boolean strict) {
		return null;
	}
	
	
/**
 * Derived classes override this method to specify classes to be monitored by this handler.
 *  
 * @return An array of request classes for the handler.
 */
	public Class[] getMonitorClasses() {
		return null;
	}
	
/**
 * Derived classes override this method to specify additional handling processes 
 * for that the built-in methods do not provide.  
 * 
 * @param request The request to be handled.
 * 
 * @return A false is returned if no match or an unsuccessful result, true otherwise.
 */
	public boolean canHandle(ApiCall request) {
		return false;
	}
	

/**
 * Derived classes override this function to optionally create a scheduler for internal time keeping.
 * 
 * @return A link to be added to the <code>ServiceThread</code>, or null if none.
 */	
	public ServiceLink createScheduler() {
		return null;
	}
	

/**
 * Sends a request or command to the service.
 * 
 * @param request The request or command to be sent.
 * 
 * @param context The service where the request will be sent to, a null is accepted 
 * if just self delivery.
 *  
 * @return A null is expected from a successful processing, while the cause explained otherwise.
 */		
	public Throwable sendRequest(ApiCall request, ServiceBase context) {
		// A null result makes enqueue keep the task's own RequestInfo.
		return dispatch(request, context, null);
	}


/**
 * Derived classes override this function to handle certain requests.
 * 
 * @param request The request to handle.
 *
 * @param info The request information that is used to save the result back.
 * 
 * @return True is returned if the request is to be queued for processing, otherwise false.
 */		
	public boolean handleRequest(ApiCall request, RequestInfo info) {
		return false;
	}

	
/**
 * Derived classes override this function to add in instructions when the request is done.
 * 
 * @param request The request that has been handled.
 *
 * @param info The request information that is used to save the result back.
 * 
 * @return True is returned if the request is handled, otherwise false.
 */	
 	public boolean postProcess(ApiCall request, RequestInfo info) {
		return false;
	}

	
/**
 * Derived classes override this function for custom condition check before being closed.
 * 
 * @return True is returned if the service can be finished, otherwise false.
 */
	public boolean canFinish() {
		return true;
	}

	
	public ConnectionNode getOrCreateMonitor(Class classType, ApiCall sample) {
		return addMonitor(classType, sample);
	}


	public ConnectionNode findMonitor(Class classType) {
		return lookupMonitor(classType);
	}
	
	
	public void updateMonitor(Class classType, boolean notify, ApiCall request) {
		notifyMonitor(classType, notify, request);
	}
		
	
/**
 * Creates a date that represents the time of the past. 
 * 
 * @param offset_ms The offset in milliseconds to subtract from now.
 * 
 * @return A date representing an earlier time.
 */	
	public static Date timeAgo(long offset_ms) {
		// For example, an offset of 60000 gives a date one minute before now. A negative offset
		// gives a future date.
		return new Date(new Date().getTime() - offset_ms);
	}
	

/**
 * Finds the object index in the array.
 * 
 * @param used The object to be searched for.
 * 
 * @param candidates The array to be search.
 * 
 * @return An <code>Integer</code> index, or null if not found.
 */		
	public static Integer indexOf(Object used, Object[] candidates) {
		// A null target matches the first null element. Any other target is compared with equals.
		// For example, "b" in {"a", null, "b"} gives 2.
		if (candidates != null && candidates.length > 0) {
			int i = 0;
			if (used == null) {
				while (i < candidates.length && candidates[i] != null) {
					i++;
				}
			}
			else if (used != null) {
				while (i < candidates.length && (candidates[i] == null || !used.equals(candidates[i]))) {
					i++;
				}
			}
			if (i < candidates.length) {
				return i;
			}
		}
		return null;
	}


	public static Boolean getBooleanOrNull(Bundle b, String key) {
		Boolean value = null;
		// A key that holds another type yields the default false rather than null.
		if (b != null && b.containsKey(key)) {
			try {
				value = b.getBoolean(key, false);
			}
			catch (Throwable e) {
			}
		}
		return value;
	}
	
	
	public static Integer getIntOrNull(Bundle b, String key) {
		Integer value = null;
		// A key that holds another type yields the default 0 rather than null.
		if (b != null && b.containsKey(key)) {
			try {
				value = b.getInt(key, 0);
			}
			catch (Throwable e) {
			}
		}
		return value;
	}


/**
 * Determines if the two boolean values are the same, where a null value is only
 * equal to another null value.
 * 
 * @param value1 One of the two values for equality check.
 * 
 * @param value2 One of the two values for equality check.
 * 
 * @return True is returned if the two value are equals, otherwise false.
 */		
	public static boolean sameBoolean(Boolean value1, Boolean value2) {
		return (value1 != null) ? (value2 != null) ? (value1.booleanValue() == value2.booleanValue()) : false : 
			(value2 != null) ? false : true;
	}
	
	
/**
 * Determines if the two number values are the same, where a null value is only
 * equal to another null value.
 * 
 * @param value1 One of the two values for equality check.
 * 
 * @param value2 One of the two values for equality check.
 * 
 * @return True is returned if the two value are equals, otherwise false.
 */	

	public static boolean sameNumber(Number value1, Number value2) {
		// The values are compared as longs, so 3 and 3L are equal, and so are 3.9 and 3, since the
		// fraction is truncated.
		return (value1 != null) ? (value2 != null) ? (value1.longValue() == value2.longValue()) : false : 
			(value2 != null) ? false : true;
	}
	
	
/**
 * Determines if the two string values are the same.
 * 
 * @param value1 One of the two values for equality check.
 * 
 * @param value2 One of the two values for equality check.
 * 
 * @param ignoreEmpties True is regarded as no difference if these two
 * are both null or empty, false otherwise.
 * 
 * @return True is returned if the two value are equals, otherwise false.
 */			
	public static boolean sameString(String value1, String value2, boolean ignoreEmpties) {
		boolean result = false;
		
		// With ignoreEmpties, null and "" count as the same, so sameString(null, "", true) is true
		// while sameString(null, "", false) is false.
		if (ignoreEmpties) {
			if (value1 != null && value1.length() > 0) {
				if (value2 != null && value2.length() > 0) {
					result = value1.equals(value2);
				}
				else {
					result = false;
				}
			}
			else {
				result = !(value2 != null && value2.length() > 0);
			}
		}
		else {
			result = (value1 != null) ? (value2 != null) ? value1.equals(value2) : false : 
				(value2 != null) ? false : true;
		}

		return result;
	}
	
	
/**
 * Writes a number to a string builder. If there's a null number and builder 
 * is not null, a "-" is appended to the string builder.
 * 
 * @param buffer The target string builder that holds the output number.
 * 
 * @param value The number to be worked on.
 */		
	public static void appendNumber(StringBuilder buffer, Number value) {
		// An Integer is written in decimal and a Long in hex, with the sign written first. For
		// example, -5 gives "-5" and -26L gives "-1a". Other Number types append nothing.
		if (buffer != null) { 
			if (value == null) {
				buffer.append('-'); // denotes a null value
			}
			else if (value instanceof Integer) {
				int i = value.intValue();
				if (i < 0) {
					i = -i;
					buffer.append('-'); // denotes a negative that would be lost
				}
				buffer.append(i);
			}
			else if (value instanceof Long) {
				long l = value.longValue();
				if (l < 0) {
					l = -l;
					buffer.append('-'); // denotes a negative that would be lost
				}
				buffer.append(Long.toHexString(l));
			}
		}
	}
	
	
/**
 * Writes a boolean to a string builder. If there's a null boolean and builder 
 * is not null, a "-" is appended to the string builder.
 * 
 * @param buffer The target string builder that holds the output boolean.
 * 
 * @param value The boolean to be worked on.
 */	

	public static void appendBoolean(StringBuilder buffer, Boolean value) {
		if (buffer != null) { 
			if (value == null) {
				buffer.append('-'); // denotes a null value
			}
			else {
				buffer.append((value.booleanValue()) ? '1' : '0');
			}
		}
	}
	

	static void logRequest(String tagName, String prefix, RequestInfo result) {

		// Nothing is logged unless logging is enabled and there is either an error or some log
		// text.
		if (result != null && result.enabled && 
				(result.error != null || 
				(result.logBuffer != null && result.logBuffer.length() > 0))) {

			String postfix = null;
			// Only an UnknownHostException has its text added to the message.
			if (result.error != null && result.error instanceof UnknownHostException) {
				postfix = result.error.toString();
			}

			StringBuilder buffer = new StringBuilder();
			if (!TextUtils.isEmpty(prefix)) {
				buffer.append(prefix);
				buffer.append(' ');
			}
			if (result.logBuffer != null && result.logBuffer.length() > 0) {
				buffer.append(result.logBuffer.toString());
				if (!TextUtils.isEmpty(postfix)) {
					buffer.append("\n");
					buffer.append(postfix);
				}
			}
			else if (!TextUtils.isEmpty(postfix)) {
				buffer.append(postfix);
			}
			else {
				buffer.append("exception");
			}
			if (result.elapsedMs > 0) {
				buffer.append(", in ");
				buffer.append(result.elapsedMs);
				buffer.append("ms");
			}

			// An error or forceWarning logs at warning level, otherwise at debug level.
			if (result.error != null || result.forceWarning) {
				Log.w(tagName, buffer.toString(), result.error);
			}
			else {
				Log.d(tagName, buffer.toString());
			}
		}
	}

	
	private Throwable dispatch(ApiCall request, ServiceBase context, RequestInfo result) {

		Throwable cause = null;
		// A null context means delivery to this service itself.
		ServiceBase destination = (context != null) ? context : this;

		// Failures are returned as the cause rather than thrown.
		if (request == null) {
			cause = new IllegalArgumentException("request can't be null");
		}
		else if (destination.closed.get()) {
			cause = new UnsupportedOperationException("unable to send to unloaded");
		}
		else if (destination == this) {
			// The own queue is created lazily on the first self-delivery, named by describe().
			// Another service's queue must already exist.
			if (queueRef.get() == null) {
				ServiceThread target = (ServiceThread)managerRef.get();
				if (target == null) {
					cause = new IllegalStateException(describe().concat(" not inited"));
				}
				else {
					queueRef.compareAndSet(null, target.createNode(null, describe()));
					if (queueRef.get() == null) {
						cause = new IllegalStateException("unable to create queue in " + describe() + " from " + target);
					}
				}
			}
			if (queueRef.get() != null) {
				cause = enqueue(request, result);
			}
		}
		else {
			if (destination.queueRef.get() != null) {
				cause = destination.enqueue(request, result);
			}
			else {
				cause = new IllegalStateException(destination.describe().concat(" not ready"));
			}
		}
		// Only in strict mode is a failed delivery also logged here.
		if (isStrict() && cause != null) {
			StringBuilder location = new StringBuilder();
			location.append("unable to direct request");
			if (request != null) {
				location.append(" [");
				location.append(request);
				location.append("]");
			}
			Log.w(describe(), location.toString(), null);
		}
		return cause;
	}
	
	
	// a client node goes to the component that monitors its class
	Throwable registerNode(ConnectionNode node) {
		return submit(node);
	}


	// hands the request straight to this service's own queue, as the host would
	Throwable deliverRequest(ApiCall request, boolean strict) {
		return sendRequest(request, null);
	}


	private RequestTask newTask() {
		RequestTask task = new RequestTask();
		task.service.set(this);
		// Each task gets its own RequestInfo, with logging enabled when debugging.
		task.info.set(new RequestInfo(isDebug()));
		return task;
	}

	
	private Throwable enqueue(ApiCall request, RequestInfo result) {
		// The prepared task is taken atomically. If another caller got it first, or none was
		// ready, a fresh one is built.
		RequestTask task = (RequestTask)pendingTask.get();
		if (!pendingTask.compareAndSet(task, null) || task == null) {
			task = newTask();
		}
		task.request.set(request);
		// A caller-supplied result replaces the task's info, so the output of handleRequest
		// reaches run().
		if (result != null) {
			task.info.set(result);
		}
		Throwable cause = ((TimerListener)queueRef.get()).offer(task);
		// A fresh task is prepared for the next call, whether or not offer succeeded.
		pendingTask.set(newTask());
		return cause;
	}

	
	@Override
	public void onResult(Object key, Object result) {
		// All state is rebuilt here, which also clears closed, so the service accepts requests
		// again.
		closed = new AtomicBoolean();
		pendingTask = new AtomicReference();
		managerRef = new AtomicReference((ServiceThread)result);
		queueRef = new AtomicReference();
		ServiceLink link = null;
		// A failing createScheduler is treated as having no scheduler.
		try {
			link = createScheduler();
		}
		catch (Throwable e) {
		}
		if (link != null && !((ServiceThread)managerRef.get()).enqueueLink(link)) {
			Log.w(describe(), "unable to add scheduler");
		}
	}
	

	@Override
	public boolean handles(ApiCall request) {
		// branch only labels the error log: 1 finished, 2 monitor class, 3 alternate, 4 fallback,
		// 5 neither, 6 canHandle.
		int branch = 0;
		boolean cond = false;
		Boolean okOpt = null;

		if (!closed.get()) {
			// A finished request counts as matched without any class check.
			if (!(cond = request.isFinished())) {
				// Monitor classes must match the request's exact class.
				cond = matchesClass(request, true, getMonitorClasses());
				branch = 2;
			}
			else {
				branch = 1;
			}
			if (!cond) {
				ApiCall opt2 = request.getAlternate();
				if (opt2 != null) {
					// An alternate inherits the original's timestamp and extras. A fallback does
					// not.
					opt2.timestamp = request.timestamp;
					opt2.extras = request.extras;
					branch = 3;
					okOpt = true;
				}
				else {
					opt2 = request.getFallback();
					branch = 4;
					okOpt = true;
				}
				if (opt2 != null) {
					request = opt2;
				}
				else {
					okOpt = false;
					branch = 5;
				}
				// okOpt is false only when there is neither an alternate nor a fallback. Optional
				// classes match by instance.
				cond = matchesClass(request, false, getOptionalClasses(okOpt));
			}
			if (!cond) {
				cond = canHandle(request);			
				branch = 6;
			}
			
			RequestInfo result = null;
			boolean flag = false;
			if (cond) {
				result = new RequestInfo(isDebug());
				// handleRequest returning true means the request is queued to this service with
				// the same result.
				flag = handleRequest(request, result);
			}
	
			if (flag) {
				Throwable cause = dispatch(request, null, result);
				if (cause != null) {
					notifyOwner();
					Log.e(describe(), describeTo((StringBuilder)null, request) + " fail to perform request type " 
							+ branch, cause);
				}
				else {
					result.writeLog(describe(), describeTo((StringBuilder)null, request));
				}
			}
			else if (cond) {
				notifyOwner();
				result.writeLog(describe(), describeTo((StringBuilder)null, request));
			}
		}
		// Returns whether the request matched, even if queueing failed. A closed service always
		// returns false.
		return cond;
	}
	
	
	/**
	 * Grows both arrays by count and returns the old length, which is the first new slot. For
	 * example, 2 entries grown by 3 gives length 5 and returns 2. A count of zero or less changes
	 * nothing.
	 */
	private int growMonitors(int count) {
		int count0 = (monitoredClasses != null) ? monitoredClasses.length : 0;
		int count2 = count0 + count;
		if (count2 > count0) {
			ConnectionNode[] monitors2 = new ConnectionNode[count2];
			Class[] clazz2 = new Class[count2];
			if (count0 > 0) {
				System.arraycopy(monitors, 0, monitors2, 0, count0);
				System.arraycopy(monitoredClasses, 0, clazz2, 0, count0);
			}
			monitors = monitors2;
			monitoredClasses = clazz2;
		}
		return count0;
	}
	
	
	private Integer indexOfClass(Class[] classes, Class target) {
		int i = 0;
		if (classes != null) {
			// Classes are compared by identity.
			while (i < classes.length && classes[i] != target) {
				i++;
			}
			if (i < classes.length) {
				return i;
			}
		}
		return null;
	}
	
	
	private void initMonitors() {
		// Runs once. A node that fails init leaves its slot null, and initialized is set even when
		// there are no classes.
		if (!initialized) {

			Class[] classes = null;
			try {
				classes = getMonitorClasses();
			}
			catch (Throwable e) {
			}
			if (classes != null && classes.length > 0) {
				int count0 = growMonitors(classes.length);
				for (int i = 0; i < classes.length; i++) {
					ConnectionNode node = ConnectionNode.newInstance(classes[i], describe());
					if (node != null && node.init(this, null) == null) {
						monitors[count0 + i] = node;
						monitoredClasses[count0 + i] = classes[i];
					}
				}
			}
			initialized = true;
		}
	}
	
	
	ApiCall applyMonitor(ApiCall request, RequestInfo result) {
		initMonitors();
		// The lookup uses the exact class. The monitor may return a different request to process.
		Integer pos = indexOfClass(monitoredClasses, request.getClass());
		if (pos != null) {
			ApiCall returned = monitors[pos.intValue()].attachClient(request, result.logBuffer);
			request = returned;
		}
		return request;
	}

	
	private ConnectionNode addMonitor(Class monitoredClass, ApiCall notify) {
		ConnectionNode monitor = null;

		// A class this service monitors itself is refused, and null is returned.
		if (indexOfClass(getMonitorClasses(), monitoredClass) != null) {
			Log.w(describe(), "unable to self monitor " + monitoredClass);
		}
		else {
			monitor = lookupMonitor(monitoredClass);
			if (monitor != null) {
				if (notify != null) {
					monitor.notifyClients(notify, true);
				}
			}
			else {
				monitor = ConnectionNode.newInstance(monitoredClass, describe());
				// init is told whether a notify sample was supplied.
				if (monitor == null || monitor.init(this, Boolean.valueOf(notify != null)) != null) {
					Log.w(describe(), "unable to monitor " + monitoredClass);
				}
				else {
					int count0 = growMonitors(1);
					monitors[count0] = monitor;
					monitoredClasses[count0] = monitoredClass;
				}
			}
		}
		return monitor;
	}
	
	
	private ConnectionNode lookupMonitor(Class monitoredClass) {
		Integer pos = indexOfClass(monitoredClasses, monitoredClass);
		// The returned node is the master of the stored one, which may be a different node.
		return (pos != null) ? monitors[pos.intValue()].resolveMaster() : null;
	}
	
	
	private void notifyMonitor(Class monitoredClass, boolean force, ApiCall notify) {
		Integer pos = indexOfClass(monitoredClasses, monitoredClass);
		if (pos != null) {
			monitors[pos.intValue()].notifyClients(notify, force);
		}
	}

	
	private boolean matchesClass(ApiCall request, boolean strict, Class[] accepteds) {
		boolean flag = false;
		
		if (accepteds != null) {
			if (strict) {
				Class clazz = request.getClass();
				for (int i=0; i < accepteds.length; i++) {
					if (accepteds[i] == clazz) {
						// Setting i past the end stops the loop at the first match.
						i = accepteds.length;
						flag = true;
					}
				}
			}
			else {
				for (int i=0; i < accepteds.length; i++) {
					if (accepteds[i] != null && accepteds[i].isInstance(request)) {
						i = accepteds.length;
						flag = true;
					}
				}
			}
		}
		return flag;
	}
	
	
	@Override
	public boolean canRetry(boolean onTimeout) {
		// Returns true when the service may stop: when it is closed, when canFinish agrees, or
		// when canFinish throws.
		boolean canStop = closed.get();
		if (!canStop) {
			try {
				canStop = canFinish();
			}
			catch (Throwable e) {
				Log.e(describe(), "exception when finishing", e);
				canStop = true;
			}
		}
		return canStop;
	}


	@Override
	public void onReset() {
		// Once closed, handles returns false and dispatch to this service fails until onResult
		// runs again.
		closed.set(true);
	}
}
