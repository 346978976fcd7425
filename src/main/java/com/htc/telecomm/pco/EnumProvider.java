/*
 * Groups eleven field requests under one status table tagged TcPvEnum, and each of them returns
 * the same authority string as this class. getPlugins builds a new list in a fixed order on every
 * call. getCallerIds picks one of two delay arrays from HtcDefinition by priority. isAllowed
 * admits a call only when isRadioSigned holds for the context.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.StatusDbRequest;
import com.htc.telecomm.HtcDefinition;

import java.util.LinkedList;

public class EnumProvider extends StatusDbRequest {
    // category - SQL table
    @Override
    public String getComponentTag() {
        return "TcPvEnum";
    } 
    
    // category - data source child
    @Override
    public LinkedList getPlugins() {
        LinkedList result = new LinkedList();
        result.add(new BootupStatusProvider());
        result.add(new SoftwareVersionProvider());
        result.add(new NoSimPendingValueProvider());
        result.add(new LookupOrderProvider());
        result.add(new SignInLength1Provider());
        result.add(new SignInLength2Provider());
        result.add(new SignInTryCountProvider());
        result.add(new ActivatingTimeProvider());
        result.add(new SimRefreshCountProvider());
        result.add(new DisplayStatusProvider());
        result.add(new RadioControlProvider());
        return result;        
    }
    
    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm";
    } 
    
    @Override
    public long[] getCallerIds(boolean isHighPriority) {
        // High priority selects the secondary delay array, and every other call gets the primary
        // one.
        if (isHighPriority) {
            return HtcDefinition.SECONDARY_RETRY_DELAYS;
        }
        
        return HtcDefinition.PRIMARY_RETRY_DELAYS;
    }
    
    @Override
    public boolean isAllowed(CallRequest request) {
		// The request is not inspected, so the decision rests on the context's signature check
		// alone.
		return isRadioSigned(getContext());  
    }
}
