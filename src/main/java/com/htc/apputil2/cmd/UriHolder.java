/*
 * Holds a uri, a second notifyUri and a shouldNotify flag, all package-visible and unset by
 * default.
 */
package com.htc.apputil2.cmd;

import android.net.Uri;

class UriHolder
{
    Uri uri;
    Uri notifyUri;
    boolean shouldNotify;
}
