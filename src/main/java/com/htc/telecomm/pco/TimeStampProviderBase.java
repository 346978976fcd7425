/*
 * Backs a permission provider at base path timeStamp with one table of TimeStampEntry rows, named
 * by the subclass's component tag. isAllowed grants only queries. lock stays null until invoke
 * receives INIT, and getHelper and every data method synchronize on it, so INIT must come before
 * any of them; synchronizing on a null lock throws NullPointerException. getHelper builds the
 * DbTable lazily. resetWithIds drops and recreates the table when the version moves into a
 * different supported slot.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.net.Uri;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.Operation;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.telecomm.HtcDefinition;

/**
 * Permission-checked provider over the single table named by getComponentTag(). Every data method
 * holds lock while it touches the database.
 */
class TimeStampProviderBase extends PermissionProvider { 
    @Override
    public String getBasePath() {
    	return "timeStamp";
    } 
    
    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm.global";
    } 
    
    // for simple read / write permission
    @Override
    public boolean isAllowed(CallRequest request) { 
        boolean result = false;
        // A null operation leaves the result false.
        if (request.operation != null) {
            switch (request.operation) {
                case PROVIDER_QUERY:
                	// request.count must be set, since its int value is read first. The checks
                	// then run in order, phone or system uid, then signature, then permission, and
                	// stop at the first that passes.
                	result = isPhoneOrSystemUid(request.count.intValue()) || isRadioSigned(getContext()) || hasPermission(getContext(), "com.htc.permission.APP_PLATFORM");
                    break;

                default:
                	result = false;
                    break;
            }
        }
        return result;
    }
  
    @Override
    public long[] getCallerIds(boolean isHighPriority) {
        if (isHighPriority) {
            return HtcDefinition.SECONDARY_RETRY_DELAYS;
        }        
        return HtcDefinition.PRIMARY_RETRY_DELAYS;
    }
    
    /**
     * Built once by getHelper and then reused by every data method.
     */
    private DbTable helper;
    /**
     * Assigned only when invoke handles INIT.
     */
    private Object lock;
    private DbTable getHelper() {
    	// Testing helper inside the lock keeps two threads from each building a DbTable.
    	synchronized (lock) {
    		if (helper == null) {
    			helper = new DbTable(TimeStampEntry.class, getComponentTag());
    		}
    	}
    	return helper;
    }
    // largest supported version that is not above the given value
    private Integer findSlotIndex(final Integer value) {
    	if (value != null) {
			int i;
            // The scan relies on supportedVersions being ascending and stops at the first entry
            // above value. For example, with versions {1, 3, 5} and value 4, the loop stops at i =
            // 2 and returns 3.
            for (i = 0; i < TimeStampEntry.supportedVersions.length; ++i) {
            	if (TimeStampEntry.supportedVersions[i] > value) {
            		break;
            	}
            }
            
            // i is 0 when value lies below the first version, for example 0 with {1, 3, 5}, and
            // then null is returned, as it is for a null value.
            if (i > 0) {
            	return TimeStampEntry.supportedVersions[i-1];
            }    		
    	}
    	return null;
    }
    @Override
    public boolean resetWithIds(final CallRequest request, final Integer oldValue, final Integer newValue) {
		final Integer oldSlot = findSlotIndex(oldValue);
		final Integer newSlot = findSlotIndex(newValue);
		
		// Nothing happens when sameLongValue reports both slots equal. For example, with versions
		// {1, 3, 5}, moving from 3 to 4 maps both to 3.
		if (!sameLongValue(oldSlot, newSlot)) {
			final DbTable helper = getHelper();
			
			if (helper != null) {
		        final Object token = request.begin(true);
	            synchronized (lock) {
            		// An old slot means a table to drop, and the drop's outcome is kept in
            		// request.error.
            		if (oldSlot != null) {
            			request.error = helper.dropTable(getHost().getWritableDb());    		
            		}
            		
            		// The table is created only for a supported new version, and, after a drop,
            		// only if that drop reported no error.
            		if (newSlot != null && (oldSlot == null || request.error == null)) {
            			request.error = helper.createTable(getHost().getWritableDb());    		
            		}
	            }
	            request.leave(token);

	            // The stored error is rethrown after leave, unchecked, so callers see the original
	            // throwable.
	            if (request.error != null) {
	            	throw sneakyThrow(request.error);
	            }
			}
		}
		return true;
    }    
    @Override
    public boolean queryAllowed(CallRequest request, final String[] projection, final String whereClause, final String[] queryParam, final String sortOrder) {
        // Reads go through enter rather than begin, and the query is built by buildStrictQuery
        // over the timeStamp path and this component's tag.
        final Object token = request.enter(true);
        synchronized (lock) {
        	try {
        		request.result = buildStrictQuery("timeStamp", getComponentTag()).query(request.getReadableDb(), projection, whereClause, queryParam, null, null, sortOrder, null);    		
            } 
        	catch (Throwable e) {
        		// Failures land in request.error while the method still returns true, so the
        		// outcome travels in the request, not the return value.
        		request.error = e;
            }            
        }   
		request.leave(token);
        return true;     
    }

    //-----
    // output (Uri)
    //-----
    @Override
    public boolean insertAllowed(CallRequest request, final ContentValues initialValues) { 
    	DbTable helper = getHelper();
    	boolean result = true;
        final Object token = request.begin(true);
        synchronized (lock) {
        	// createTable is called before each insert and outside the try, so the table is in
        	// place before the insert runs.
        	helper.createTable(request.getWritableDb());
        	try {
            	long _id = request.getWritableDb().insert(helper.resolveTableName(), null, initialValues);        
            	// The new row's URI is the request URI with the returned row id appended, for
            	// example /timeStamp/7 for id 7.
            	request.result = Uri.withAppendedPath(request.uri, Long.toString(_id));
            } 
        	catch (Throwable e) {
        		request.error = e;
            }            
        }
        request.leave(token);
        return result;
    }

    //-----
    // output (int)
    //-----
    @Override
    public boolean updateAllowed(CallRequest request, final ContentValues values, final String where, final String[] whereArgs) {
    	DbTable helper = getHelper();
    	boolean result = true;
        final Object token = request.begin(true);
        synchronized (lock) {
        	helper.createTable(request.getWritableDb());
        	try {
	        	// Null values turn the call into a delete with the same where clause, and
	        	// request.result holds the affected row count either way.
	        	request.result = values != null ? 
	        			request.getWritableDb().update(helper.resolveTableName(), values, where, whereArgs) : 
	    				request.getWritableDb().delete(helper.resolveTableName(), where, whereArgs);	        	
            } 
        	catch (Throwable e) {
        		request.error = e;
            }            
        }
        request.leave(token);
        return result;
    }
    
    @Override
    public Object invoke(Operation what, Object... objs) {
    	switch (what) {
            // INIT is the only operation acted on here: it creates lock before the base invoke
            // runs, and every other operation passes straight through.
            case INIT:
            	lock = new Object();
            	break;
            default:
            	break;
        }
    	return super.invoke(what, objs);
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown as it is and the method
        // never returns normally.
        throw (T) thrown;
    }
}
