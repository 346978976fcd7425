/*
 * Handles PCO status work for the mobile data service. It reads the newest PCO value from a
 * telephony content provider, compares it with a stored state and keeps two stored lists of
 * (value, stamp) pairs, the p-list and the list. processRequest maps the value it reads onto the
 * stored state, clears or moves list entries, posts boot-control and status-change requests and
 * finally stores the new state. applyPcoStatus adds or removes one value in the two lists,
 * depending on a change kind, and may ask telephony to request a PCO connection. Both paths share
 * the three record fields, check each one for null before use and load a record through
 * appendState or appendList before reading its cache.
 */
package com.htc.mobiledata.services;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.apputil2.ProviderSession;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.RetryConfig;

import java.util.Date;

/**
 * A service component whose request and result class tables are handed to the base class through
 * the two overrides below.
 */
public class PcoStatusComponent extends ServiceRequest._ServiceComponent
{
    public PcoStatusComponent( ) { super(); }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // overrides

    @Override
    public String getLogTag( ) { return "MdScPcoSt"; }

    private static final Class[] requestClasses = {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojPcoStatusUpdate.class,
        RqojPhoneCrashRecoverPco.class,
        RqojPcoEnableDataSetting.class,
        RqojPcoStatusQuery.class,
    };

    @Override
    protected Class[] getRequestTypes( )
    {
        return requestClasses;
    }

    private static final Class[] bootRequestClasses = {
        RqojBootStateQuery.class,
    };

    @Override
    protected Class[] getResultTypes( )
    {
        return bootRequestClasses;
    }

    @Override
    public WorkRequest createTask( )
    {
        // Each task is a new PcoRequestProcessor bound to this component.
        return new PcoRequestProcessor( this );
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // component state and processing

    PcoStateRecord stateRecord;
    /**
     * Holds pairs of longs, each a value at an even index followed by its stamp; new entries are
     * added at the front.
     */
    PcoListRecord listRecord;
    /**
     * Uses the same pair layout as listRecord.
     */
    PcoListRecord pListRecord;

    // reads the latest PCO value from the telephony provider and maps it to a status code
    private Long readPcoStatus( ServiceRequest._ServiceComponent.Request request, StringBuilder logInfo )
    {
        Long value = null;

        ProviderSession provider = null;
        try {
            Uri uri = Uri.parse( "content://com.htc.telecomm/pco?version=20151201" );
            // A construction failure is swallowed: provider stays null, and no provider value is
            // read.
            provider = new ProviderSession( getContext(), uri, Boolean.FALSE );
        }
        catch ( Throwable ex ) {
        }

        if ( provider != null ) {
            provider.setBackoffs( RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS );

            Cursor cursor = null;
            try {
                // Only rows with a priority are read, highest _id first, so the first row is the
                // latest such entry; a failed query leaves cursor null.
                cursor = provider.query3( null, null, "priority IS NOT NULL", null, "_id" + " DESC" );
            }
            catch ( Throwable ex ) {
            }

            if ( cursor != null ) {
                String pcoValue = null;
                try {
                    if ( cursor.moveToFirst( ) ) {
                        // Any exception here leaves pcoValue null, and the value is then neither
                        // mapped nor logged.
                        pcoValue = cursor.getString( cursor.getColumnIndex( "pco" ) );
                        logInfo.append( " pco" );
                    }
                }
                catch ( Throwable ex ) {
                }

                if ( pcoValue != null ) {
                    // The text is mapped to a code: PCO0 and PCO4 give 0, PCO2 gives 1, PCO3 gives
                    // 2 and PCO5 gives 3. Any other text leaves the value null but is still
                    // logged.
                    if ( TextUtils.equals( pcoValue, "PCO0" ) ||
                         TextUtils.equals( pcoValue, "PCO4" ) )
                        value = 0L;
                    else if ( TextUtils.equals( pcoValue, "PCO2" ) )
                        value = 1L;
                    else if ( TextUtils.equals( pcoValue, "PCO3" ) )
                        value = 2L;
                    else if ( TextUtils.equals( pcoValue, "PCO5" ) )
                        value = 3L;

                    logInfo.append( '[' ).append( pcoValue ).append( ']' );
                }

                try { cursor.close( ); } catch ( Throwable ex ) { };
            }

            try { provider.close( ); } catch ( Throwable ex ) { };
        }

        // a system property may override the status for testing
        if ( isVerbose( ) ) {
            // A value other than -1 replaces the result even when no provider value was read, so
            // processing can run without the provider.
            int pcoFake = (new SystemPropertiesReader( )).getInt( "persist.mdfake.pco", -1 );
            if ( pcoFake != -1 ) {
                Log.d( getLogTag( ), "fake PCO status: " + value + " -> " + pcoFake );
                value = (long)pcoFake;
            }
        }

        return value;
    }

    // maps the current PCO status onto the stored state and the p-list and list records
    final boolean processRequest( ServiceRequest._ServiceComponent.Request request, StringBuilder logInfo )
    {
        // Stays false when no status could be read; otherwise it becomes true when the update
        // branch runs or a state record exists.
        boolean scanFlag = false;
        Throwable error = null;

        Date scanDate = new Date( );

        Long pcoStatusValue = readPcoStatus( request, logInfo );
        if ( pcoStatusValue != null ) {
            boolean updateFlag = false, notifyFlag = false, bootFlag = false;
            Boolean pcoStatusRecover = null;

            Throwable stateError = null;
            // The stored state is loaded first so the switch below can compare against it.
            if ( stateRecord != null )
                stateError = stateRecord.appendState( "state", logInfo );

            // This is posted only if bootFlag or updateFlag is set; forceBoot stays true except in
            // the 0 and 1 branch.
            RqojPcoBootControl boot = new RqojPcoBootControl( request.getName( ) + "3." );
            boot.forceBoot = true;

            switch ( pcoStatusValue.intValue( ) ) {
            // For status 0 or 1, a stored state from 2 to 8 needs an update, while a missing
            // stored value only asks for the boot control.
            case 0:
            case 1: {
                if ( stateRecord != null ) {
                    if ( stateRecord.state != null ) {
                        switch ( stateRecord.state.intValue( ) ) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            updateFlag = true;
                            break;

                        default:
                            break;
                        }
                    }
                    else {
                        bootFlag = true;
                    }
                }

                logInfo.append( ',' );
                Throwable pListError = null;
                // While an update is pending, a non-empty p-list is cleared by writing null.
                if ( updateFlag == true && pListRecord != null ) {
                    pListError = pListRecord.appendList( "p-list", logInfo );
                    if ( pListRecord.timestamps != null )
                        pListError = pListRecord.updateList( null, null, "p-upd", logInfo );
                }

                logInfo.append( ',' );
                Throwable listError = null;
                // A non-empty list is always cleared here, and that alone also forces an update.
                if ( listRecord != null ) {
                    listError = listRecord.appendList( "list", logInfo );
                    if ( listRecord.timestamps != null ) {
                        listError = listRecord.updateList( null, null, "upd", logInfo );
                        updateFlag = true;
                    }
                }

                // Errors are ranked: state first, then list, then p-list.
                if ( stateError == null )
                    stateError = listError;
                stateError = stateError != null ? stateError : pListError;

                boot.forceBoot = false;
                break;
            }

            // Status 2, 3 and 4 each flag an update and a notification when the stored state is 0,
            // 1 or unknown, and set pcoStatusRecover to FALSE.
            case 2:
                if ( stateRecord != null && stateRecord.state != null ) {
                    switch ( stateRecord.state.intValue( ) ) {
                    case 0:
                    case 1:
                        pcoStatusRecover = Boolean.FALSE;
                        updateFlag = notifyFlag = true;
                        break;

                    default:
                        break;
                    }
                }
                else {
                    pcoStatusRecover = Boolean.FALSE;
                    updateFlag = notifyFlag = true;
                }
                break;

            case 3:
                if ( stateRecord != null && stateRecord.state != null ) {
                    switch ( stateRecord.state.intValue( ) ) {
                    case 0:
                    case 1:
                        pcoStatusRecover = Boolean.FALSE;
                        updateFlag = notifyFlag = true;
                        break;

                    // With stored 5, status 3 is saved as 7 and nothing is posted; for example,
                    // stored 5 and read 3 leave state 7 with no boot request.
                    case 5:
                        pcoStatusValue = 7L;
                        break;

                    default:
                        break;
                    }
                }
                else {
                    pcoStatusRecover = Boolean.FALSE;
                    updateFlag = notifyFlag = true;
                }
                break;

            case 4:
                if ( stateRecord != null && stateRecord.state != null ) {
                    switch ( stateRecord.state.intValue( ) ) {
                    case 0:
                    case 1:
                        pcoStatusRecover = Boolean.FALSE;
                        updateFlag = notifyFlag = true;
                        break;

                    // In the same way, stored 5 with status 4 is saved as 8.
                    case 5:
                        pcoStatusValue = 8L;
                        break;

                    default:
                        break;
                    }
                }
                else {
                    pcoStatusRecover = Boolean.FALSE;
                    updateFlag = notifyFlag = true;
                }
                break;

            default:
                break;
            }

            // For example, status 1 with stored 5 posts the boot control with forceBoot false, and
            // status 2 with stored 0 posts it with forceBoot true.
            if ( bootFlag == true || updateFlag == true ) {
                post( boot );
            }

            Throwable resultError;
            if ( updateFlag == true ) {
                // The recover flag is logged as 1, 0 or - before the p-list step can turn it TRUE.
                logInfo.append( " [" );
                appendBoolean( logInfo, pcoStatusRecover );
                logInfo.append( ']' );

                // remember the p-list entries so they can be moved over to the list
                long[] preResetStamps = null;
                resultError = null;
                // The posted check carries null from the 0 and 1 branch and FALSE from the 2 to 4
                // branches. It carries TRUE when a notify found p-list entries, which are then
                // saved and cleared from the p-list.
                if ( notifyFlag == true && pListRecord != null ) {
                    resultError = pListRecord.appendList( "p-list", logInfo );
                    if ( pListRecord.timestamps != null ) {
                        preResetStamps = pListRecord.timestamps;
                        pcoStatusRecover = Boolean.TRUE;
                        resultError = pListRecord.updateList( null, null, "p-upd", logInfo );
                    }
                }

                RqojPcoCheckStatusChange check = new RqojPcoCheckStatusChange( request.getName( ) + "4." );
                check.status = pcoStatusRecover;
                post( check );

                // The saved p-list entries replace the contents of the list; they are not merged
                // into it.
                if ( preResetStamps != null && listRecord != null )
                    error = listRecord.updateList( preResetStamps, null, "upd", logInfo );

                // A state error outranks the list write error, which in turn outranks the p-list
                // error.
                if ( stateError != null )
                    error = stateError;
                if ( error != null )
                    resultError = error;

                scanFlag = true;
            }
            else {
                resultError = stateError;
            }

            if ( stateRecord != null ) {
                // The state is stored last, with the status as it may have been remapped (7 or 8)
                // and the scan time; its error counts only when no earlier one was kept.
                Throwable updateError = stateRecord.updateState( pcoStatusValue, scanDate, "upd", logInfo );
                if ( resultError == null )
                    resultError = updateError;

                logInfo.append( " -> " ).append( pcoStatusValue );

                scanFlag = true;
            }

            // Errors are only logged, and the method still returns its flag.
            if ( resultError != null )
                logDebug( request, logInfo.toString( ), resultError );

        }

        return scanFlag;
    }

    /**
     * Updates the p-list and list records for an entry and requests a PCO connection if needed.
     *
     * @param request request and context
     * @param id kind of change (1 to 4)
     * @param status entry value looked up in the lists
     * @param logInfo log buffer
     * @return last error raised, or null
     */
    final Throwable applyPcoStatus( ServiceRequest._ServiceComponent.Request request, int id, Long status, StringBuilder logInfo )
    {
        Throwable error = null;

        if ( status != null ) {
            MdServiceComponent module = getService( );

            Integer blackIndex = null;
            long[] blackStamps = null;
            // Both lists are loaded first. Each index is the even position of the value's pair, or
            // null when the value is absent or the record is missing.
            if ( pListRecord != null ) {
                error = pListRecord.appendList( "p-list", logInfo );
                blackStamps = pListRecord.timestamps;
                blackIndex = indexOfEntry( status.longValue( ), blackStamps );
            }

            Integer whiteIndex = null;
            long[] whiteStamps = null;
            if ( listRecord != null ) {
                error = listRecord.appendList( "list", logInfo );
                whiteStamps = listRecord.timestamps;
                whiteIndex = indexOfEntry( status.longValue( ), whiteStamps );
            }

            boolean doRestart = false;
            long[] newWhiteStamps = null;
            boolean scanPackages = false;
            RqojPcoCheckStatusChange check = null;
            Boolean pcoOn = null;
            long[] newBlackStamps = null;

            // id 1 removes the value, id 2 queues it in the p-list, and ids 3 and 4 add it to the
            // list while the state is active; id 4 also drives the connection request. Other ids
            // do nothing.
            switch ( id ) {
            case 1:
                // A hit in the p-list is removed there, and the list is left untouched.
                if ( blackIndex != null ) {
                    newBlackStamps = removeEntry( blackIndex, blackStamps );
                    doRestart = true;
                    break;
                }
                if ( whiteIndex != null ) {
                    newWhiteStamps = removeEntry( whiteIndex, whiteStamps );
                    // Emptying the list posts a status check. Its status is FALSE when the stored
                    // state is neither 0 nor 1, and null otherwise.
                    if ( newWhiteStamps == null ) {
                        check = new RqojPcoCheckStatusChange( request.getName( ) + "5." );
                        if ( stateRecord != null )
                            error = stateRecord.appendState( "pco", logInfo );
                        if ( stateRecord != null && stateRecord.state != null ) {
                            switch ( stateRecord.state.intValue( ) ) {
                            case 0:
                            case 1:
                                break;

                            default:
                                check.status = Boolean.FALSE;
                                break;
                            }
                        }
                    }
                    scanPackages = true;
                    break;
                }
                // not in either list
            default:
                break;

            case 2: {
                // A new value gets the current elapsedRealtime as its stamp; a value already in
                // the p-list leaves it as it is.
                if ( blackIndex == null ) {
                    newBlackStamps = prependEntry( status.longValue( ), null, blackStamps );
                    doRestart = true;
                }
                else {
                    newBlackStamps = blackStamps;
                }

                // Active means a stored state other than 0 or 1; an unknown state counts as
                // inactive.
                boolean stateActive = false;
                if ( stateRecord != null )
                    error = stateRecord.appendState( "pco", logInfo );
                if ( stateRecord != null && stateRecord.state != null ) {
                    switch ( stateRecord.state.intValue( ) ) {
                    case 0:
                    case 1:
                        break;

                    default:
                        stateActive = true;
                        break;
                    }
                }

                if ( stateActive == true ) {
                    int listCount = (whiteStamps != null) ? whiteStamps.length : 0;

                    // move the p-list entries over to the list
                    for ( ; newBlackStamps != null; newBlackStamps = removeEntry( 0, newBlackStamps ) ) {
                        // Each pass puts the first pair at the front of the list as it grows and
                        // drops that pair from the p-list, so the moved entries come out in
                        // reverse order. For example, p-list [a,ta,b,tb] onto list [c,tc] gives
                        // [b,tb,a,ta,c,tc]. A lone trailing value gets the current time as its
                        // stamp.
                        if ( newBlackStamps.length > 0 ) {
                            newWhiteStamps = prependEntry( newBlackStamps[0], newBlackStamps.length > 1 ? Long.valueOf( newBlackStamps[1] ) : null, scanPackages ? newWhiteStamps : whiteStamps );
                            scanPackages = true;
                        }
                    }

                    if ( scanPackages == true ) {
                        // A list that was empty before the move posts a TRUE status check.
                        if ( listCount <= 0 ) {
                            check = new RqojPcoCheckStatusChange( request.getName( ) + "6." );
                            check.status = Boolean.TRUE;
                        }
                        // The p-list is written as empty only if it held entries before this call.
                        // A value just queued into an empty p-list goes straight to the list, so
                        // no p-list write is needed.
                        doRestart = ( blackStamps != null );
                        newBlackStamps = null;
                    }
                }
                break;
            }

            case 3:
            case 4: {
                if ( stateRecord != null )
                    error = stateRecord.appendState( "pco", logInfo );

                boolean stateActive = false;
                if ( stateRecord != null && stateRecord.state != null ) {
                    switch ( stateRecord.state.intValue( ) ) {
                    case 0:
                    case 1:
                        break;

                    default:
                        stateActive = true;
                        break;
                    }
                }

                // For id 4 the connection is requested as on unless mobile data reads as off. Data
                // is checked only when the list has entries or the state is inactive.
                if ( id == 4 ) {
                    pcoOn = Boolean.TRUE;
                    if ( ( whiteStamps != null && whiteStamps.length > 0 ) || stateActive == false ) {
                        logInfo.append( " on" );
                        Boolean dataOn;
                        // The module's cached value is used when a module is present; otherwise
                        // the setting is read directly and logged.
                        if ( module != null ) {
                            dataOn = module.getCachedMobileData( getLogTag( ), logInfo );
                        }
                        else {
                            dataOn = MobileDataUtils.getMobileData( getContext( ) );
                            appendBoolean( logInfo, dataOn );
                        }
                        // An unknown data setting (null) keeps the request on.
                        if ( dataOn != null && ! dataOn )
                            pcoOn = Boolean.FALSE;
                    }
                }

                // prependEntry never returns null, so this path always posts a TRUE check.
                if ( stateActive == true && whiteIndex == null ) {
                    newWhiteStamps = prependEntry( status.longValue( ), null, whiteStamps );
                    if ( newWhiteStamps != null ) {
                        check = new RqojPcoCheckStatusChange( request.getName( ) + "7." );
                        check.status = Boolean.TRUE;
                    }
                    scanPackages = true;
                    break;
                }

                // state 0 or 1 clears the list
                if ( stateActive == false && whiteStamps != null )
                    scanPackages = true;
                break;
            }
            }

            // Requests are posted before the stores are written.
            if ( check != null )
                post( check );

            // Each step below overwrites error, so the returned value comes from the last step
            // that ran, and a later success replaces an earlier failure.
            if ( pListRecord != null && doRestart == true )
                error = pListRecord.updateList( newBlackStamps, null, "p-upd", logInfo );

            // A null newWhiteStamps clears the list, as when id 1 empties it or ids 3 and 4 run
            // with an inactive state.
            if ( listRecord != null && scanPackages == true )
                error = listRecord.updateList( newWhiteStamps, null, "upd", logInfo );

            // Only id 4 sets pcoOn.
            if ( pcoOn != null )
                error = triggerPcoConnection( pcoOn.booleanValue( ), logInfo );

        }

        return error;
    }

    /**
     * Checks only even positions and returns the first match. For [7,100,9,200], the value 9 gives
     * 2 and 100 gives null, because stamps are skipped.
     */
    private Integer indexOfEntry( long value, long[] array )
    {
        Integer index = null;

        if ( array != null && array.length > 0 ) {
            for ( int scan = 0; index == null && scan < array.length; scan += 2 ) {
                if ( array[scan] == value )
                    index = scan;
            }
        }

        return index;
    }

    /**
     * Returns a new array with the pair at the front and the old pairs shifted right by two; it is
     * never null, and a null cycle uses SystemClock.elapsedRealtime().
     */
    private long[] prependEntry( long value, Long cycle, long[] array )
    {
        int count = (array != null) ? array.length : 0;
        long[] newArray = new long[count + 2];

        if ( count > 0 )
            System.arraycopy( array, 0, newArray, 2, count );
        newArray[0] = value;
        newArray[1] = (cycle != null) ? cycle.longValue( ) : SystemClock.elapsedRealtime( );

        return newArray;
    }

    /**
     * Removes up to two elements at index. It returns null when nothing would remain, and returns
     * the input unchanged for a null index or array. For [7,100,9,200], index 2 gives [7,100] and
     * index 0 gives [9,200].
     */
    private long[] removeEntry( Integer index, long[] array )
    {
        if ( index != null && array != null ) {
            int count = Math.min( array.length - index.intValue( ), 2 );

            if ( array.length > count ) {
                long[] newArray = new long[array.length - count];

                if ( index.intValue( ) > 0 )
                    System.arraycopy( array, 0, newArray, 0, index );
                // other counts the elements that follow the removed pair.
                int other = newArray.length - index.intValue( );
                if ( other > 0 )
                    System.arraycopy( array, index + count, newArray, index, other );
                array = newArray;
            }
            else {
                array = null;
            }
        }

        return array;
    }

    /**
     * Sets the Bundle key pco to 0 for on and 1 for off and tries the telephony gateway directly;
     * after any failure it retries through reflection.
     */
    private Throwable triggerPcoConnection( boolean status, StringBuilder logInfo )
    {
        Throwable error;
        Object telephony = null;
        Bundle params = new Bundle( );
        boolean directFlag;

        params.putInt( "pco", (status == true) ? 0 : 1 );

        try {
            com.htc.lib3.phonecontacts.telephony.TelephonyGateway.getInstance( ).setParameter( "triggerRequestConnection", params );
            directFlag = true;
            error = null;
        }
        catch ( Throwable ex ) {
            error = ex;
            directFlag = false;
        }

        if ( directFlag != true ) {
            // fall back to the telephony manager through reflection

            ReflectionHelper reflectionHelper = new ReflectionHelper( null, null );
            // The class is looked up under two names. getDefault supplies the instance,
            // generalSetter then receives the same key and bundle, and each missing piece logs a
            // short marker.
            Class hiddenApi = reflectionHelper.loadClass( "com.htc.lib3.phonecontacts.telephony.HtcTelephonyManager" );
            if ( hiddenApi == null )
                hiddenApi = reflectionHelper.loadClass( "com.htc.telephony.HtcTelephonyManager" );

            if ( hiddenApi != null ) {
                Object method = ReflectionHelper.getExecutable( hiddenApi, "getDefault", new Class[] {} );
                if ( method != null ) {
                    try {
                        telephony = ReflectionHelper.invokeExecutable( method, null );
                        if ( telephony == null )
                            logInfo.append( " no TM obj" );
                    }
                    catch ( Throwable ex ) {
                        // error is replaced here only when it is still null, so the direct call's
                        // exception stays the one returned.
                        if ( error == null )
                            error = ReflectionHelper.unwrapThrowable( ex );
                        logInfo.append( " get TM obj fail" );
                    }
                }
                else {
                    logInfo.append( " no TM obj mth" );
                }
            }
            else {
                logInfo.append( " no TM cls" );
            }

            if ( hiddenApi != null && telephony != null ) {
                Object method = ReflectionHelper.getExecutable( hiddenApi, "generalSetter", new Class[] { String.class, Bundle.class } );
                if ( method != null ) {
                    try {
                        ReflectionHelper.invokeExecutable( method, telephony, "triggerRequestConnection", params );
                    }
                    catch ( Throwable ex ) {
                        if ( error == null )
                            error = ReflectionHelper.unwrapThrowable( ex );
                        logInfo.append( " set pco0 fail" );
                    }
                }
                else {
                    logInfo.append( " no setter" );
                }
            }
        }

        return error;
    }

    private static void appendBoolean( StringBuilder buffer, Boolean boolFlag )
    {
        // Writes 1, 0 or - for TRUE, FALSE or null.
        buffer.append( (boolFlag != null) ? ( boolFlag.booleanValue( ) ? '1' : '0' ) : '-' );
    }

}
