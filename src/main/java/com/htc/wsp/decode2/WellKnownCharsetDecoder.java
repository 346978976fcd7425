/*
 * Decodes a well-known charset. Byte 0x80 is matched on its own as a one-byte token whose only
 * child is this decoder, and asText gives "*" for it in joinText. Any other byte is handed to
 * IntegerValueRule, and its single-token result is passed on.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

import java.nio.charset.Charset;
import java.util.LinkedList;

public class WellKnownCharsetDecoder extends WspDecoder
{
    private long charsetHandle;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "WellKnownCharset";
    }

    public Throwable decode(DecodeCursor state)
    {
        Throwable err = null;

        // decode returns null in both branches; an empty window makes byteAt throw instead.
        if (state.byteAt(state.offset) == 0x80)
        {
            Token value;

            value = new Token();

            value.start = state.offset;
            value.end = state.offset + 1;
            value.children = newListWith(state.tokens, this);

            emit(value, err);
        }

        else
        {
            // Every other byte goes to IntegerValueRule from the same offset.
            charsetHandle = startDecoder(IntegerValueRule.class, state);
        }

        return null;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        if (handle == charsetHandle && count == 1)
        {
            reportFailure(children, null);
        }

        else
        {
            // A missing or multi-token result ends with an error, taken from getException when the
            // child gave none.
            if (error == null) error = getException();

            emit(null, error);
        }
    }

    @Override
    public Long newException()
    {
        return null;
    }

    @Override
    public String asText(Charset charset)
    {
        return "*";
    }
}
