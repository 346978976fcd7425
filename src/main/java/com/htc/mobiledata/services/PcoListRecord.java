/*
 * Caches a list of long values that is stored as comma-separated text in one settings item, reads
 * it lazily and writes replacements back. The constructor fetches a StatusResult for the item and
 * rethrows any error it carries. appendList then reads the text through that result and decodes it
 * once, and updateList encodes a new array and stores it with a date. listDate marks the cache as
 * loaded: once it is set, appendList only logs the cached values and does not read the setting
 * again. Both methods append progress to an optional log buffer and return a Throwable instead of
 * throwing.
 */
package com.htc.mobiledata.services;

import android.text.TextUtils;

import com.htc.apputil.ArrayStringCodec;
import com.htc.apputil.DateFormatter;
import com.htc.apputil.ProviderStore;

import java.util.Date;

// shared list record backed by a settings item
class PcoListRecord
{
    private String name;
    private MdServiceComponent sharedModule;

    private StatusResult helper;
    private ProviderStore helperInfo;
    private ArrayStringCodec listCodec;

    /**
     * Decoded values, or null instead of a zero-length array when the stored list is empty,
     * because appendList converts an empty decode to null.
     */
    long [ ] timestamps;
    Date listDate;

    PcoListRecord( MdServiceComponent module, Enum mbsSettingsType, String mbsItemType )
    {
        this.sharedModule = module;
        this.name = mbsItemType;

        if ( sharedModule == null )
            throw new IllegalArgumentException( "no shared module" );

        // load the current setting
        helper = sharedModule.getSetting( mbsSettingsType, mbsItemType );
        if ( helper.error == null )
            helperInfo = helper.createStatus( );
        // This is checked again after createStatus, so any error left on helper after these calls
        // aborts construction through an unchecked rethrow.
        if ( helper.error != null )
            throw sneakyThrow( helper.error );

        listCodec = new ArrayStringCodec( module.getContext( ), ',' );
    }

    final Throwable appendList( String name, StringBuilder status )
    {
        Throwable error = null;

        if ( listDate != null ) {
            if ( status != null ) {
                if ( ! TextUtils.isEmpty( name ) )
                    status.append( ' ' ).append( name );
                status.append( " (c)" );
                if ( timestamps != null )
                    status.append( '*' ).append( timestamps.length );
                else
                    status.append( (String)null );
                status.append( '@' ).append( (new DateFormatter( null )).formatLog( listDate ) );
            }
        }
        else if ( helper != null && helperInfo != null && listCodec != null ) {
            // If the read or the decode fails, listDate stays null, so the next call tries the
            // read again.
            helper.evaluate( helperInfo, status, name );
            if ( helper.error == null ) {
                try {
                    timestamps = listCodec.decodeLongs( helper.statusText );
                    listDate = helper.timestamp;
                }
                catch ( Throwable ex ) {
                    error = ex;
                }
                // An empty decode becomes null, so callers can check timestamps for null alone.
                if ( timestamps != null && timestamps.length <= 0 )
                    timestamps = null;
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

    final Throwable updateList( long [ ] newTimestamps, Date newListDate, String name, StringBuilder status )
    {
        Throwable error = null;

        // The cache is replaced before the write, so it holds the new values even if storing
        // fails; a null date becomes the current time.
        timestamps = newTimestamps;
        listDate = newListDate;
        if ( listDate == null )
            listDate = new Date( );
        if ( helper != null && helperInfo != null && listCodec != null ) {
            final String newListText = listCodec.encodeLongs( timestamps, true );
            helper.evaluateWithDate( helperInfo, newListText, listDate, status, name );
            error = helper.error;
        }
        else {
            error = new IllegalStateException( "helper missing" );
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
