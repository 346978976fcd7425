/*
 * Matches one control byte at the cursor offset, keeps its value in code and emits a one-byte
 * token whose only child is this decoder.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

public class CtlDecoder extends WspDecoder
{
    public int code;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "CTL";
    }

    public Throwable decode(DecodeCursor state)
    {
        DecodeException err = null;

        // byteAt throws when the offset is at or past the limit, so an empty window ends in an
        // exception rather than a returned error.
        int b = state.byteAt(state.offset);
        Integer value = controlValue(b);

        if (value != null)
        {
            this.code = value;

            Token wrapper;

            wrapper = new Token();

            wrapper.start = state.offset;
            wrapper.end = state.offset + 1;

            wrapper.children = newListWith(state.tokens, this);

            emit(wrapper, err);
        }

        else
        {
            err = getException();
        }

        return err;
    }

    /**
     * Returns the byte itself for 0x00 to 0x1F and for 0x7F (DEL), and null otherwise; e.g. 0x0A
     * gives 10 and 0x20 gives null.
     */
    public static Integer controlValue(int value)
    {
        Integer mask;
        if (value <= 0x1F || value == 0x7F)
            mask = value;
        else
            mask = null;

        return mask;
    }
}
