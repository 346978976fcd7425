/*
 * Carries the raw push message bytes that WapPushDecoder.start decodes.
 */
package com.htc.wsp.decode;

public class PushData
{
    public byte[] bytes;
}
