/*
 * Tries IntegerValueRule first and, only when it does not return exactly one token,
 * TextValueDecoder on the same cursor. The first single-token result goes to reportFailure with a
 * null error; anything else is emitted as an error.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.WspDecoder;

import java.util.LinkedList;

public class UntypedValueDecoder extends WspDecoder
{
    private DecodeCursor input;

    private long untypedHandle;

    private long valueHandle;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "UntypedValue";
    }

    public Throwable decode(DecodeCursor state)
    {
        this.input = state;

        untypedHandle = startDecoder(IntegerValueRule.class, state);

        return null;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        if (handle == untypedHandle)
        {
            if (count == 1)
            {
                reportFailure(children, null);
            }

            else
            {
                // Uses the same cursor as the first attempt, so the text form is read from the
                // original offset.
                valueHandle = startDecoder(TextValueDecoder.class, input);
            }
        }

        else if (handle == valueHandle && count == 1)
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
