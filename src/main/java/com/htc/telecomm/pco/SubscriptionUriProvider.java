/*
 * Observer whose authority and path segments come from SubscriptionManager.CONTENT_URI, read by
 * reflection on each call. If the field cannot be read, both the authority and the paths are null.
 * getClasses returns SubIdUpdateParcel as its only class, whatever id, uri or name is passed.
 */
package com.htc.telecomm.pco;

import android.net.Uri;

import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.SubIdUpdateParcel;

import java.util.LinkedList;
import java.util.List;

public class SubscriptionUriProvider extends PcoObserver {
	
	private static final Class[] providerClasses = new Class[] {
		SubIdUpdateParcel.class
	};
	
	@Override
	public String getObserverAuthority() {
		Uri value = getSubscriptionUri();  	
    	return value != null ? value.getAuthority() : null;
	}
	
	@Override
	public LinkedList getObserverPaths() {
    	LinkedList result = null;
    	Uri value = getSubscriptionUri();  	  	    
    	List<String> path = value != null ? value.getPathSegments() : null;
    	// A URI with no path segments yields null rather than an empty list.
    	if (path != null && path.size() > 0) {
    		result = new LinkedList<String>();
    		for (String item : path) {
    			result.add(item);
    		}
    	}
    	return result;
	}
	
	@Override
	public Class[] getClasses(Long _id, Uri uri, StringBuilder dbName) { 
		return providerClasses;
	}
	
	private static Uri getSubscriptionUri() {
		Uri result = null;
		ReflectionUtil reflection = new ReflectionUtil(null, null);
		try {
			// Any throw from the lookup or the Uri cast is swallowed, and the result stays null.
			result = (Uri)reflection.getFieldValue("android.telephony.SubscriptionManager", "CONTENT_URI", (Object) null);
		} catch (Throwable ignored) {
		}   		
		return result;
	}
}
