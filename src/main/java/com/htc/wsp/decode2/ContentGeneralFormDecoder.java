/*
 * Decodes a length-prefixed content type. ValueLengthDecoder runs first; when the input is padded,
 * its numeric value plus the end of the length token becomes an upper limit for the later steps.
 * IntegerValueRule and then ExtensionMediaRule are each started at the end of the length token.
 * Any match with a byte after it is followed by a ParameterListDecoder run. emitPairs then wraps
 * each match, with or without parameters, in a new instance of this class and reports the list.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

import java.util.LinkedList;

public class ContentGeneralFormDecoder extends WspDecoder
{
    private DecodeCursor input;

    private long lengthHandle;

    private long nameHandle;

    private long nameParamsHandle;

    private long separatorHandle;

    private long paramHandle;

    /**
     * Token from ValueLengthDecoder; its end is where both alternatives begin.
     */
    private Token startToken;

    /**
     * Set only on instances built by makeToken: the decoders of the matched token and of its
     * parameter token. hasValue is true for an IntegerValueRule match and false for an
     * ExtensionMediaRule match.
     */
    public LinkedList names, values;

    public boolean hasValue;

    /**
     * Matches and parameter lists of the two alternatives, collected for emitPairs.
     */
    private Token nameToken;

    private LinkedList nameTokens;

    private Token valueToken;

    private LinkedList valueTokens;

    /**
     * End offset taken from the length value; null when the cursor is not padded or no numeric
     * value was returned, and then the cursor's own limit applies.
     */
    private Long limit;

    @Override
    public Throwable createError(Object state)
    {
        return decode((DecodeCursor) state);
    }

    @Override
    public String getTag()
    {
        return "ContentGeneralForm";
    }

    public Throwable decode(DecodeCursor state)
    {
        this.input = state;

        lengthHandle = startDecoder(ValueLengthDecoder.class, state);

        return null;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        boolean failed = false;
        int nextOffset = -1;

        // Only a single-token length result starts the first alternative.
        if (handle == lengthHandle && count == 1)
        {
            startToken = (Token) children.getFirst();
            if (startToken != null)
            {
                WspDecoder lengthValue = firstValue(children);
                if (input.padded && lengthValue != null)
                {
                    Long lengthValue2 = lengthValue.newException();
                    if (lengthValue2 != null)
                    {
                        // Example: a length of 5 after a length token ending at 2 gives a limit of
                        // 7, so a match ending at 7 gets no parameter decode.
                        limit = (long) (lengthValue2.intValue() + startToken.end);
                    }
                }

                nameHandle = startDecoderAt(IntegerValueRule.class);
            }

            else
            {
                failed = true;
            }
        }

        else if (handle == nameHandle)
        {
            if (count == 1)
            {
                nameToken = (Token) children.getFirst();
                if (limit == null || nameToken.end < limit.intValue())
                {
                    try
                    {
                        // byteAt throws unless a byte exists at the match's end inside the cursor
                        // window. The exception is swallowed, which only skips the parameter step
                        // when no input remains.
                        input.byteAt(nameToken.end);
                        nextOffset = nameToken.end;
                    }

                    catch (Throwable ignore)
                    {
                    }
                }
            }

            // When no parameter decode is possible, including when the first alternative did not
            // match, ExtensionMediaRule is tried next.
            if (nextOffset >= 0)
            {
                DecodeCursor state = new DecodeCursor(input);
                state.offset = nextOffset;
                if (limit != null)
                    state.limit = (int) (long) limit;

                nameParamsHandle = startDecoder(ParameterListDecoder.class, state);
            }

            else
            {
                separatorHandle = startDecoderAt(ExtensionMediaRule.class);
            }
        }

        else if (handle == nameParamsHandle)
        {
            if (count > 0)
            {
                nameTokens = children;
            }

            // ExtensionMediaRule starts again from the length token's end, not after the first
            // match.
            separatorHandle = startDecoderAt(ExtensionMediaRule.class);
        }

        else if (handle == separatorHandle)
        {
            if (count == 1)
            {
                valueToken = (Token) children.getFirst();
                if (limit == null || valueToken.end < limit.intValue())
                {
                    try
                    {
                        input.byteAt(valueToken.end);
                        nextOffset = valueToken.end;
                    }

                    catch (Throwable ignore)
                    {
                    }
                }
            }

            if (nextOffset >= 0)
            {
                DecodeCursor state = new DecodeCursor(input);
                state.offset = nextOffset;
                if (limit != null)
                    state.limit = (int) (long) limit;

                paramHandle = startDecoder(ParameterListDecoder.class, state);
            }

            else
            {
                // With no parameter step, the pairs are reported now; this fails only when neither
                // alternative matched.
                if (!emitPairs())
                {
                    failed = true;
                }
            }
        }

        else if (handle == paramHandle)
        {
            if (count > 0)
            {
                valueTokens = children;
            }

            if (!emitPairs())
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
     * Starts a decoder at the end of the length token, with the window cut to limit when limit is
     * set and positive. Example: an input limit of 40 and a limit of 7 give a window ending at 7.
     */
    private long startDecoderAt(Class decoder)
    {
        DecodeCursor state = new DecodeCursor(input);
        state.offset = startToken.end;
        state.limit = limit != null && limit > 0 ? (int) (long) limit : state.limit;

        return super.startDecoder(decoder, state);
    }

    /**
     * Rewrites result in place: its start becomes the input offset and its only child becomes a
     * new instance carrying hasValue and the decoders of name and value. The name's children are
     * read before result's children are replaced, which matters when name and result are the same
     * token.
     */
    private Token makeToken(boolean hasValue, Token name, Token value, Token result)
    {
        ContentGeneralFormDecoder decoder = new ContentGeneralFormDecoder();
        decoder.hasValue = hasValue;
        if (name != null)
        {
            decoder.names = name.children;
        }
        if (value != null)
        {
            decoder.values = value.children;
        }

        result.start = input.offset;
        result.children = new LinkedList();
        result.children.add(decoder);

        return result;
    }

    /**
     * Returns false only when neither alternative matched. Each match gives one token per non-null
     * parameter token. When the parameter list is missing, empty or contains a null, the match
     * token itself is wrapped as well. Example: a name match with parameters [p1, null] gives
     * tokens for p1 and for the name.
     */
    private boolean emitPairs()
    {
        boolean error = true;

        if (nameToken != null || valueToken != null)
        {
            LinkedList results = new LinkedList();
            if (nameToken != null)
            {
                boolean present = false;
                if (nameTokens != null && nameTokens.size() > 0)
                {
                    present = true;

                    for (Token nameToken2: (LinkedList<Token>) nameTokens)
                    {
                        if (nameToken2 != null)
                        {
                            results.add(makeToken(true, nameToken, nameToken2, nameToken2));
                        }

                        else
                        {
                            present = false;
                        }
                    }
                }

                if (!present)
                {
                    results.add(makeToken(true, nameToken, null, nameToken));
                }
            }

            if (valueToken != null)
            {
                boolean present = false;
                if (valueTokens != null && valueTokens.size() > 0)
                {
                    present = true;

                    for (Token value: (LinkedList<Token>) valueTokens)
                    {
                        if (value != null)
                        {
                            results.add(makeToken(false, valueToken, value, value));
                        }

                        else
                        {
                            present = false;
                        }
                    }
                }

                if (!present)
                {
                    results.add(makeToken(false, valueToken, null, valueToken));
                }
            }

            reportFailure(results, null);

            error = false;
        }

        return !error;
    }
}
