/*
 * Decodes a content type by running ConstrainedEncodingDecoder and then ContentGeneralFormDecoder
 * on the same cursor. Tokens from the first are kept and those from the second appended, so both
 * forms can be reported together. An empty combined list ends with an error instead.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.WspDecoder;

import java.util.LinkedList;

public class ContentTypeDecoder extends WspDecoder
{
    private DecodeCursor input;

    private long typeHandle;

    private long paramsHandle;

    private LinkedList params;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "ContentType";
    }

    public Throwable decode(DecodeCursor state)
    {
        this.input = state;

        typeHandle = startDecoder(ConstrainedEncodingDecoder.class, state);

        return null;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        boolean failed = false;

        if (handle == typeHandle)
        {
            // Any non-empty result is kept, and the general form is tried whatever this step
            // returned.
            if (count > 0)
            {
                params = children;
            }

            paramsHandle = startDecoder(ContentGeneralFormDecoder.class, input);
        }

        else if (handle == paramsHandle)
        {
            if (count > 0)
            {
                if (params != null)
                {
                    params.addAll(children);
                }

                else
                {
                    params = children;
                }
            }

            // WapPushDecoder takes this list as its header tokens.
            if (params != null && params.size() > 0)
            {
                reportFailure(params, null);
            }

            else
            {
                failed = true;
            }
        }

        else
        {
            failed = true;
        }

        if (failed)
        {
            if (error == null) error = getException();

            emit(null, error);
        }
    }
}
