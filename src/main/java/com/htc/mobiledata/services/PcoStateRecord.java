/*
 * Caches one nullable Long state and its date from a settings item, loads it on first use and
 * writes changes back. The constructor fetches a StatusResult for the item and rethrows any error
 * it carries. appendState reads the code and timestamp through that result unless stateDate
 * already marks the cache as loaded; in that case it only logs the cached pair. updateState writes
 * only when the value differs from the cached one. After a failed write it clears stateDate, so
 * the next appendState reads the stored value again.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.ProviderStore;

import java.util.Date;

// shared state record backed by a settings item
class PcoStateRecord
{
    private String name;
    private MdServiceComponent sharedModule;

    private StatusResult helper;
    private ProviderStore helperInfo;

    /**
     * Cached code, which has meaning only while stateDate is non-null.
     */
    Long state;
    Date stateDate;

    PcoStateRecord( MdServiceComponent module, Enum mbsSettingsType, String mbsItemType )
    {
        this.sharedModule = module;
        this.name = mbsItemType;

        if ( sharedModule == null )
            throw new IllegalArgumentException( "no shared module" );

        // load the current setting
        helper = sharedModule.getSetting( mbsSettingsType, mbsItemType );
        if ( helper.error == null )
            helperInfo = helper.createStatus( );
        // This is checked after createStatus as well, so any error left on helper aborts
        // construction through an unchecked rethrow.
        if ( helper.error != null )
            throw sneakyThrow( helper.error );
    }

    final Throwable appendState( String name, StringBuilder status )
    {
        Throwable error = null;

        if ( stateDate != null ) {
            if ( status != null ) {
                if ( ! TextUtils.isEmpty( name ) )
                    status.append( ' ' ).append( name );
                status.append( " (c)" ).append( state ).append( '@' ).append( (new DateFormatter( null )).formatLog( stateDate ) );
            }
        }
        else if ( helper != null && helperInfo != null ) {
            // On failure, state and stateDate are left as they were, with stateDate still null, so
            // the cache stays unloaded.
            helper.evaluate( helperInfo, status, name );
            if ( helper.error == null ) {
                state = helper.code;
                stateDate = helper.timestamp;
            }
            else {
                error = helper.error;
            }
        }
        else {
            error = new IllegalStateException( "helper missing" );
        }

        return error;
    }

    final Throwable updateState( Long newState, Date newStateDate, String name, StringBuilder status )
    {
        Throwable error = null;
        boolean updFlag = true;

        // With a loaded cache, an equal value skips the write. Cached 5 and new 5 give no write
        // and a null result; cached 5 and new null write; cached null and new null skip. An
        // unloaded cache always writes.
        if ( stateDate != null ) {
            if ( state == null )
                updFlag = ( newState != null );
            else
                updFlag = ( newState == null || state.longValue( ) != newState.longValue( ) );
        }

        if ( updFlag == true ) {
            state = newState;
            stateDate = newStateDate;
            if ( stateDate == null )
                stateDate = new Date( );
            if ( helper != null && helperInfo != null ) {
                // A null state is stored as null text, not as a number.
                final String newStateText = (state != null) ? state.toString( ) : null;
                helper.evaluateWithDate( helperInfo, newStateText, stateDate, status, name );
                error = helper.error;
            }
            else {
                error = new IllegalStateException( "helper missing" );
            }
            // the value was not stored, so drop it from the cache
            if ( error != null )
                stateDate = null;
        }

        return error;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
