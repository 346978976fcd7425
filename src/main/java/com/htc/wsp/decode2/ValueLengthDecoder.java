/*
 * Decodes a length field. A byte accepted by ShortLengthDecoder.toShortLength is a one-byte length
 * and is emitted at once. Byte 0x1F instead starts Uintvar on the following byte, and Uintvar's
 * single-token result is passed on. Any other byte returns an error.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

import java.util.LinkedList;

public class ValueLengthDecoder extends WspDecoder
{
    /* Value-length = Short-length | (Length-quote Length) */

    /* Length-quote = <Octet 31 (decimal)> */

    private DecodeCursor input;

    private long lengthHandle;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "ValueLength";
    }

    public Throwable decode(DecodeCursor state)
    {
        DecodeException err = null;

        this.input = state;

        Token value;

        int b;

        // byteAt throws at or past the limit, so an empty window raises an exception instead of
        // returning an error.
        b = state.byteAt(state.offset);

        Integer lengthValue = ShortLengthDecoder.toShortLength(b);
        if (lengthValue != null)
        {
            // The short length is wrapped in a ShortLengthDecoder instance so firstValue finds it
            // as the token's decoder.
            ShortLengthDecoder lengthRule = new ShortLengthDecoder();
            lengthRule.value = lengthValue.longValue();

            value = new Token();

            value.start = state.offset;
            value.end = state.offset + 1;
            value.children = newListWith(state.tokens, lengthRule);

            emit(value, err);
        }

        else
        {
            switch (b)
            {
                case 0x1F:
                {
                    // The copy keeps the bytes, limit and flags; only the offset moves past the
                    // quote byte, e.g. a quote at 4 makes Uintvar read from 5.
                    DecodeCursor lengthState = new DecodeCursor(this.input);
                    lengthState.offset = state.offset + 1;

                    lengthHandle = startDecoder(Uintvar.class, lengthState);

                    break;
                }

                default:
                {
                    err = getException();
                    break;
                }
            }
        }

        return err;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        // Only the Uintvar run is awaited here, and its single token is passed on unchanged.
        if (handle == lengthHandle && count == 1)
        {
            reportFailure(children, null);
        }

        else
        {
            if (error == null) error = getException();

            emit(null, error);
        }
    }
}
