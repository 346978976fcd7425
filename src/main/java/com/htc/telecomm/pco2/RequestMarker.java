/*
 * Empty class with no members or behaviour of its own.
 */
package com.htc.telecomm.pco2;

class RequestMarker {
}
