/*
 * Decodes a version value. decode reads the byte at the offset; if
 * ShortIntegerDecoder.toShortInteger accepts it, setVersion splits the value into major and minor
 * and emits a one-byte token. Otherwise minor stays null and TextStringDecoder is started. Its
 * token is then re-emitted with this decoder as the only child, and the text's decoders are kept
 * in params.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

import java.util.LinkedList;

public class VersionValueDecoder extends WspDecoder
{
    private DecodeCursor input;

    private long majorHandle;

    private long minorHandle;

    public Integer major, minor;
    public LinkedList params;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "VersionValue";
    }

    public Throwable decode(DecodeCursor state)
    {
        Throwable err;

        this.input = state;

        int b = -1;
        err = null;
        // An exception from byteAt becomes the return value, and the text form is still attempted
        // because minor stays null.
        try
        {
            b = state.byteAt(state.offset);
        }

        catch (Throwable e)
        {
            err = e;
        }

        if (err == null)
        {
            // Short-integer form
            Integer majorValue = ShortIntegerDecoder.toShortInteger(b);
            if (majorValue != null)
            {
                setVersion(majorValue.longValue(), 1);
            }
        }

        if (minor == null)
        {
            minorHandle = startDecoder(TextStringDecoder.class, state);
        }

        return err;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        boolean failed = false;

        // Takes the numeric value of the result's first decoder and, if the version is still
        // unset, falls back to the text form.
        if (handle == majorHandle)
        {
            if (count == 1)
            {
                WspDecoder value = firstValue(children);
                if (value != null)
                {
                    setVersion(value.newException(), 1);
                }
            }

            if (minor == null)
            {
                minorHandle = startDecoder(TextStringDecoder.class, input);
            }
        }

        else if (handle == minorHandle && count == 1)
        {
            // The text token is reused: its decoders move into params and are replaced by this
            // decoder alone, and a missing or empty list counts as failure.
            Token value = (Token) children.getFirst();
            if (value != null)
            {
                params = value.children;
                if (params != null && params.size() > 0)
                {
                    value.children = newListWith(null, this);

                    emit(value, null);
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

    /**
     * Does nothing for null. Otherwise major is taken from bits 4 to 6 and minor from the low four
     * bits, and a token of the given length is emitted from the input offset. Example: 0x13 gives
     * major (0x13 & 0x70) >> 4 = 1 and minor 0x13 & 0x0F = 3.
     */
    private void setVersion(Long value, int length)
    {
        if (value != null)
        {
            major = (value.intValue() & 0x70) >> 4;
            minor = value.intValue() & 0x0F;

            Token wrapper;

            wrapper = new Token();

            wrapper.start = input.offset;
            wrapper.end = input.offset + length;

            wrapper.children = newListWith(input.tokens, this);

            emit(wrapper, null);
        }
    }
}
