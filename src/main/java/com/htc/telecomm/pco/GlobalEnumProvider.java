/*
 * Groups six field requests under the status table tagged TcPvEnumGlob, and each of them returns
 * the same authority string as this class. getPlugins builds a new list in a fixed order on every
 * call, and getCallerIds chooses between the two HtcDefinition delay arrays by priority. Unlike
 * EnumProvider, it does not override isAllowed.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.StatusDbRequest;
import com.htc.telecomm.HtcDefinition;

import java.util.LinkedList;

public class GlobalEnumProvider extends StatusDbRequest {
	// category - SQL table
    @Override
    public String getComponentTag() {
        return "TcPvEnumGlob";
    } 
    
    // category - data source child
    @Override
    public LinkedList getPlugins() {
        LinkedList result = new LinkedList();
        result.add(new PhoneInitedProvider());
        result.add(new ImsTimeProvider());
        result.add(new InternetTimeProvider());
        result.add(new PoaEasServerProvider());
        result.add(new OrderTypeProvider());
    	result.add(new SignInScreenProvider());
        return result;        
    }
    
    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm.global";
    }     
    
    @Override
    public long[] getCallerIds(boolean isHighPriority) {
        if (isHighPriority) {
            return HtcDefinition.SECONDARY_RETRY_DELAYS;
        }
        return HtcDefinition.PRIMARY_RETRY_DELAYS;
    }
}
