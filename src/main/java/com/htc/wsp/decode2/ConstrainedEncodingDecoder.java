/*
 * Matches a constrained encoding by running ShortIntegerDecoder and then ExtensionMediaRule, one
 * after the other, on the same cursor. A single-token result from either is collected into values.
 * If either matched, the combined list goes to reportFailure with a null error; otherwise the
 * error is emitted.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.WspDecoder;

import java.util.LinkedList;

public class ConstrainedEncodingDecoder extends WspDecoder
{
    /* Constrained-encoding = Short-integer | Extension-Media */

    private DecodeCursor input;

    private long typeHandle;

    private long paramsHandle;

    private LinkedList values;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "ConstrainedEncoding";
    }

    public Throwable decode(DecodeCursor state)
    {
        this.input = state;

        typeHandle = startDecoder(ShortIntegerDecoder.class, state);

        return null;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        boolean failed = false;

        if (handle == typeHandle)
        {
            // Only an exact single-token result is kept; the second decoder still runs from the
            // same offset whatever the first returned.
            if (count == 1)
            {
                values = children;
            }

            paramsHandle = startDecoder(ExtensionMediaRule.class, input);
        }

        else if (handle == paramsHandle)
        {
            if (count == 1)
            {
                // Appends to the first decoder's list in place, so matches from both alternatives
                // can appear together.
                if (values != null)
                {
                    values.addAll(children);
                }

                else
                {
                    values = children;
                }
            }

            if (values != null && values.size() > 0)
            {
                reportFailure(values, null);
            }

            else
            {
                failed = true;
            }
        }

        else
        {
            // Any other id ends with an error, taken from getException when the child gave none.
            failed = true;
        }

        if (failed)
        {
            if (error == null) error = getException();

            emit(null, error);
        }
    }
}
