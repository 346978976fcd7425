/*
 * Matches a carriage return followed by a line feed at the cursor offset. It emits a two-byte
 * token whose only child is this decoder and gives a newline as its text for joinText.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

import java.nio.charset.Charset;

public class CrLfDecoder extends WspDecoder
{
    /* CRLF = CR LF */

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "CRLF";
    }

    public Throwable decode(DecodeCursor state)
    {
        DecodeException err = null;

        // byteAt throws past the limit, so a CR without a byte after it before the limit is no match.
        if (state.offset + 1 < state.limit && state.byteAt(state.offset) == '\r')
        {
            if (state.byteAt(state.offset + 1) == '\n')
            {
                Token value;

                value = new Token();

                value.start = state.offset;
                // end is exclusive: offset 3 gives a token covering bytes 3 and 4.
                value.end = state.offset + 2;
                value.children = newListWith(state.tokens, this);

                emit(value, err);

                return err;
            }
        }

        // Reached on any mismatch; the error is returned rather than emitted.
        err = getException();

        return err;
    }

    @Override
    public Long newException()
    {
        return null;
    }

    @Override
    public String asText(Charset charset)
    {
        return "\n";
    }
}
