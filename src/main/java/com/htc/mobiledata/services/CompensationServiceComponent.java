/*
 * Chooses which request types this component subscribes to from two feature checks, always reports
 * the two state-query result types, and builds a RequestCompensator bound to this component when a
 * task is needed. The other members are small helpers that use no instance state: they merge or
 * pick nullable Boolean flags, compare them treating null as its own value, render a flag as one
 * character, match an operator string against a fixed prefix list, and append a seven-character
 * cut of it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;

public class CompensationServiceComponent extends ServiceRequest._ServiceComponent 
{   
    final private static  Class[] settingsRequestClasses = new Class[] {ServiceRequest._ServiceComponent.BootUpRequest.class, RqojDataNumericSettingChange.class, RqojSettingsChangeCompensation.class, RqojServiceChangeCompensation.class};
    
    final private static  Class[] kddiRequestClasses = new Class[] {ServiceRequest._ServiceComponent.BootUpRequest.class, RqojSettingsChangeCompensation.class, RqojKDDISimChange.class};
    
    final private static  Class[] stateQueryClasses = new Class[] { RqojServiceStateQuery.class, RqojSimStateQuery.class};
            
    Boolean cachedFlags[];

    // operator code prefixes matched by matchOperatorPrefix
    final private static String operatorCodes[] = new String[] { "00101","44007","44008","44050","44051","44052","44053","44054","44055","44056","44070","44071","44072","44073","44074","44075","44076","44077","44078","44079","44080","44081","44082","44083","44084","44085","44086","44087","44088","44089","44170"};

    @Override
    public String getLogTag() 
    {
        return "MdScCmpsat";
    }

    @Override
    protected Class[] getRequestTypes() 
    {
        // The home-only check wins: when it is true the settings set is returned even if the CPA
        // feature is also on. With neither feature on, the method returns null.
        boolean isOverseas =  MobileDataFeatures.isMobileDataOnlyForHome();
        if(isOverseas) {
            return settingsRequestClasses;             
        }
        
        boolean isOutward = MobileDataFeatures.cpaFeature.isEnabled();
        if(isOutward){
            return kddiRequestClasses;
        }
        
        return null;
    }

    @Override
    protected Class[] getResultTypes() 
    {
        return stateQueryClasses;
    }    
    
    @Override
    public WorkRequest createTask() 
    {
        return new RequestCompensator(this);
    }

    /**
     * With pDefault set, it is returned when pCache equals it, or when it does not match the
     * reference flag (pSystem, or pSource when pSystem is null; a missing reference never
     * matches). Otherwise the result is null. Without pDefault, pCache wins, then pSystem if
     * pSource is null or differs from it, else null. Example: (source null, system TRUE, cache
     * null, default TRUE) gives null, but with cache TRUE it gives TRUE.
     */
    final Boolean mergeFlags(Boolean pSource, Boolean pSystem, Boolean pCache, Boolean pDefault) 
    {
        Boolean aFlag = null;
        if (pDefault != null) 
        {            
            boolean aEffect = true;
            if (pCache != null && pDefault.booleanValue() == pCache.booleanValue()) 
            {
                aEffect = false;
                aFlag = pDefault;
            }// if
            if (!aEffect || (pSystem != null ? pDefault.booleanValue() == pSystem.booleanValue()
                    : pSource != null && pDefault.booleanValue() == pSource.booleanValue()))
            {
                pDefault = aFlag;
            }// if
        }// if
        else if (pCache != null) 
        {
            pDefault = pCache;            
        }// if
        else if (pSystem != null && (pSource == null || pSource.booleanValue() != pSystem.booleanValue())) 
        {            
            pDefault = pSystem;
	    }// else
        else
        {
            pDefault = null;
        }// else
        return pDefault;        
    }// mergeFlags
    
    /**
     * Precedence is pDefault, then pCache, then pReplacement; the first null test always passes
     * because aFlag starts as null. Example: (TRUE, FALSE, null) returns FALSE.
     */
    Boolean pickFlag(Boolean pReplacement, Boolean pCache, Boolean pDefault) 
    {    
        Boolean aFlag = null;
        if (aFlag == null) 
        {
            aFlag = pDefault;
        }// if
        if (aFlag == null) 
        {
            aFlag = pCache;
        }// if
        return (aFlag != null) ? aFlag : pReplacement;   
    }// pickFlag

    // true when the two flags are not the same value (null counts as its own value)
    boolean differs(Boolean pFirst, Boolean pSecond) 
    {
        boolean aDiffer = true;
        if (pFirst == null) 
        {
            if (pSecond == null) 
            {
                aDiffer = false;
            }// if
        }// if
        else if (pSecond != null && pFirst.booleanValue() == pSecond.booleanValue()) 
        {
            aDiffer = false;
        }// else
        return aDiffer;
    }// flagsDiffer
    
    /**
     * Always writes exactly one character, so flags appended in sequence line up by position.
     */
    void appendFlag(StringBuilder pData, Boolean pFlag) 
    {
        char aSymbol = '-';
        if (pFlag != null) 
        {
            aSymbol = pFlag.booleanValue() ? '1' : '0';
        }// if
        pData.append(aSymbol);
    }// appendFlag
    
    /**
     * Returns the first entry in array order that the operator string starts with, so an earlier
     * entry wins; null entries are skipped. Example: "440701234" gives "44070", and "44010" gives
     * null.
     */
    static String matchOperatorPrefix(String pOperator) 
    {
        String aPrefix = null;
        if (pOperator != null) 
        {
            int aListSize = operatorCodes.length;

            for (int i = 0; i < aListSize; i++) 
            {
                StringBuilder aBuf = new StringBuilder();
                if (operatorCodes[i] != null) 
                {
                    aBuf.append(operatorCodes[i]);
                }// if
                if (aBuf.length() > 0 && pOperator.startsWith(aBuf.toString())) 
                {
                    return aBuf.toString();
                }// if
            }// for
        }// if
        return aPrefix;
    }// matchOperatorPrefix

    /**
     * Example: "4401012345" appends "4401012", while "440" appends "440" unchanged. A null
     * operator appends the text "null", as StringBuilder does for a null object.
     */
    static void appendTruncated(StringBuilder pBuf, String pOperator) 
    {        
        if (pOperator != null)
        {            
            int aLimit = 7;
            pBuf.append(pOperator.substring(0, Math.min(aLimit, pOperator.length())));            
        }// if
        else 
        {
            pBuf.append((Object)null);
        }// else        
    }// appendTruncated(StringBuilder, String)
           
}// class CompensationServiceComponent
