/*
 * Observer group that reports its observers as rows of a cursor, and loadObservers supplies one
 * SubscriptionUriProvider. isAllowed grants only queries whose request.count is 1001, and then
 * only when ProviderQueryPermission does not answer false. For count 1001, queryAllowed builds one
 * row per non-null observer with id, scheme, authority, encoded path and user id, and leaves
 * options null. A count equal to this process's uid instead gets the class names.
 */
package com.htc.telecomm.pco;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;

import com.htc.apputil2.Operation;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.ObserverBase;
import com.htc.apputil2.cmd.ObserverGroup;
import com.htc.telecomm.fake.ProviderQueryPermission;

import java.util.LinkedList;

public class UriObserverListProvider extends ObserverGroup {
	/**
	 * The column order fixes the row indices that queryAllowed fills: 0 id, 1 scheme, 2 authority,
	 * 3 path, 4 user, 5 options.
	 */
	private static final String[] columns = {
		"_id",
		"scheme",
		"authority",
		"path",
		"user",
		"options"
	};
	
    // category - simple table name	
	@Override
	public String getComponentTag() {
		return "TcRxLstUriObserv";
	}
	
	@Override
	public String getBasePath() {
        return super.getBasePath();       
    }
	
	@Override
	public LinkedList loadObservers() {
		LinkedList result = new LinkedList();
		result.add(new SubscriptionUriProvider());
		return result;
	}
	
	//---------------------
	// query
	//---------------------
	@Override
    public boolean isAllowed(CallRequest request) {
        boolean result = false;
        if (request.operation != null) {
            switch (request.operation) {
                case PROVIDER_QUERY:
                	// A null permission answer counts as allowed, and any other count, or a null
                	// one, is refused.
                	if (request.count != null && request.count == 1001) {
                    	Boolean value = ProviderQueryPermission.checkPermission();    
                        result = value != null ? value : true;
                	}
                	else {
                		result = false;	
                	}
                	break;            		
                default:
                	result = false;
                    break;
            }
        }
        return result;    	
    }    
	@Override
    public boolean queryAllowed(CallRequest request, final String[] projection, final String whereClause, final String[] queryParam, final String sortOrder) {
        boolean result = false;
    	
    	// With no count, the method returns false and leaves request.result unset.
    	if (request.count != null) {
        	if (request.count == 1001) {
        		LinkedList observers = getObservers();
        		// An empty or null observer list still returns true but sets no result.
        		if (observers != null && observers.size() > 0) {
        			MatrixCursor cursor = new MatrixCursor(columns);
                	// Row ids start at 1 and count only non-null observers, so observers [A, null,
                	// B] get ids 1 and 2.
                	int i = 1;
        			for (Object content : observers) {
        				Object item = content;
        				if (item != null) {
            				String[] row = new String[columns.length];
                        	row[0] = Integer.toString(i++);
                        	// Each invoke is tried on its own, so a failing call or a non-string
                        	// answer leaves just that column null.
                        	try {
                        		row[1] = (String)((ObserverBase)item).invoke(Operation.OBSERVER_SCHEME);
                        	}
                        	catch (Throwable ignored) {
                        	}
                        	try {
                        		row[2] = (String)((ObserverBase)item).invoke(Operation.OBSERVER_AUTHORITY);
                        	}
                        	catch (Throwable ignored) {
                        	}
                        	Object value = null;
                    		try {
                    			value = ((ObserverBase)item).invoke(Operation.OBSERVER_PATHS);
                    		}
                    		catch (Throwable ignored) {
                    		}
                    		// Segments are appended one at a time and encoded by Uri.Builder, so
                    		// [a, b] gives /a/b. An empty list leaves the path column null.
                    		if (value != null) {
                    			Uri.Builder builder = new Uri.Builder();
                    			LinkedList path = (LinkedList)value;
                    			boolean assigned = false;
                    			for (Object pathContent : path) {
                    				String pathItem = (String)pathContent;
                    				assigned = true;
                    				builder.appendPath(pathItem);
                    			}
                    			if (assigned) {
                    				row[3] = builder.build().getEncodedPath();
                    			}                    			
                    		}
                        	try {
                        		row[4] = (String)((ObserverBase)item).invoke(Operation.OBSERVER_USER_ID);
                        	}
                        	catch (Throwable ignored) {
                        	}
                        	cursor.addRow(row);        					
        				}
        			}
                	// The trace gets the row count followed by *observs, for example 1*observs for
                	// a single row.
                	request.trace.append(cursor.getCount());
                	request.trace.append("*observs");
    				request.result = cursor;
        		}
        		result = true;
        	}
        	else if (request.count == Process.myUid()) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "Class" });
				String[] row = new String[] { getClass().getName() };
				cursor.addRow(row);
				cursor.addRow(new String[] { getClass().getCanonicalName() });
				request.result = cursor;        		
				result = true;
        	}
    	}
        // Any other count falls through and returns false.
        return result;	
    }
    
}
