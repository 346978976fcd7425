/*
 * Request carrying a history list, a timestamp, a completion flag and another request. A static
 * reader pulls a LinkedList result out of any request.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.LinkedList;

public class RqojSimHistoryAccess2 extends ServiceRequest._ServiceComponent.Request {
    public RqojSimHistoryAccess2(String tag) {
        super(tag);
    }

	// the result
    static public LinkedList extractList(ServiceRequest._ServiceComponent.Request request) {
        // Every Throwable is swallowed, so a null request or a result that is not a LinkedList
        // both give null instead of an exception.
        LinkedList ll = null;
        try {
            ll = (LinkedList) request.getResult();
        } catch (Throwable e) {
        }
        return ll;
    }
    
    public LinkedList history;
    public long timestamp;
    public ServiceRequest._ServiceComponent.Request request;
    public boolean complete;
    
}
