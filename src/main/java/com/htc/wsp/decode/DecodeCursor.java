/*
 * Holds a readable window over a byte array, from offset up to limit, together with a token list
 * and flags that decoders pass on to child decoders. The copy constructor copies every field, so
 * the copy shares the parent's array and token list. Each child can then move its own offset and
 * limit without changing the parent's.
 */
package com.htc.wsp.decode;

import java.util.LinkedList;

public class DecodeCursor
{
    // --------------
    // Core

    public byte[] bytes;
    public int offset;
    public int limit;
    public LinkedList tokens;

    // --------------
    // Support

    public Object source;

    public boolean padded;

    public boolean continuable;

    /**
     * Any argument that is not a DecodeCursor, including null, leaves every field at its default:
     * null references, zero offset and limit, and false flags.
     */
    public DecodeCursor(Object copyFrom)
    {
        if (copyFrom != null && copyFrom instanceof DecodeCursor)
        {
            bytes = ((DecodeCursor) copyFrom).bytes;
            offset = ((DecodeCursor) copyFrom).offset;
            limit = ((DecodeCursor) copyFrom).limit;
            tokens = ((DecodeCursor) copyFrom).tokens;

            source = ((DecodeCursor) copyFrom).source;
            padded = ((DecodeCursor) copyFrom).padded;
            continuable = ((DecodeCursor) copyFrom).continuable;
        }
    }

    /**
     * Returns one unsigned byte (0 to 255) and throws IllegalArgumentException for an index
     * outside offset..limit-1. When padded is false and the index lies past the array end, or the
     * array is null, it returns 0 instead of reading. Example: limit 10, array length 8, index 9,
     * padded false gives 0.
     */
    public int byteAt(int index)
    {
        if ((index < offset)
            || (index >= limit))
            throw new IllegalArgumentException();

        return !padded && (bytes == null || bytes.length <= index)
            ? 0
            : bytes[index] & 0xFF;
    }
}
