/*
 * Base class for the WSP decoders, built on Decoder. Child decoders start through startDecoder or
 * startList, which pass the cursor's continuable flag along and return an id. Results come back
 * through onDecodeFailed, which turns them into a count and forwards them to onChildResult for
 * subclasses to override. emit wraps a single token in a list for reportFailure, the describe
 * methods render cursor windows and token spans as short text, and static helpers build and join
 * the lists held in Token.children.
 */
package com.htc.wsp.decode;

import com.htc.decode.Decoder;

import java.nio.charset.Charset;
import java.util.LinkedList;

public class WspDecoder extends Decoder
{
    @Override
    public String describeFailure(Object state, LinkedList value, Throwable error)
    {
        return describeTokens((DecodeCursor) state, value, error);
    }

    @Override
    public String describe(Object state)
    {
        return describe((DecodeCursor) state);
    }

    /**
     * A null cursor passes continuable as false.
     */
    public long startDecoder(Class decoder, DecodeCursor state)
    {
        return decodeClass(decoder, state, state != null ? state.continuable : false);
    }

    public long startList(LinkedList decoders, DecodeCursor state)
    {
        return decodeList(decoders, state, state != null ? state.continuable : false);
    }

    /**
     * The count is the list size only when there is no error and a list exists, so a child error
     * always reaches onChildResult with count 0.
     */
    @Override
    public void onDecodeFailed(long handle, LinkedList value, Throwable error)
    {
        onChildResult(handle, error == null && value != null ? value.size() : 0, value, error);
    }

    /**
     * Ignores child results; decoders that start children override it.
     */
    public void onChildResult(long handle, int count, LinkedList value, Throwable error)
    {
    }

    /**
     * With no error the token, even a null one, becomes the only list entry; with an error the
     * list stays empty and the error is passed along.
     */
    public void emit(Token value, Throwable error)
    {
        LinkedList values = new LinkedList();
        if (error == null)
        {
            values.add(value);
        }

        super.reportFailure(values, error);
    }

    /**
     * Returns null here; ContentGeneralFormDecoder reads this as the numeric value of a decoded
     * item and skips a null.
     */
    public Long newException()
    {
        return null;
    }

    /**
     * Text form of a decoded item; null means joinText adds nothing for it.
     */
    public String asText(Charset charset)
    {
        return null;
    }

    public String describe(DecodeCursor state)
    {
        int available = state.limit - state.offset;

        StringBuilder message = new StringBuilder();
        if (available < 0)
        {
            message.append("END");
        }

        else if (available == 0)
        {
            message.append("END").append('@').append(state.offset);
        }

        else if (available == 1)
        {
            message.append('@').append(state.offset)
                   .append('[').append(Integer.toHexString(state.byteAt(state.offset))).append(']');
        }

        else
        {
            message.append(state.offset)
                   .append('[').append(Integer.toHexString(state.byteAt(state.offset))).append(']')
                   .append('~');
            if (state.bytes.length != state.limit)
                message.append(state.limit - 1);
        }

        return message.toString();
    }

    @SuppressWarnings("unchecked")
    public String describeTokens(DecodeCursor state, LinkedList value, Throwable error)
    {
        String message = null;

        if (error == null && value != null && value.size() > 0)
        {
            int minEnd = state.limit;
            int maxEnd = 0;
            for (Token token : (LinkedList<Token>) value)
            {
                if (token != null)
                {
                    minEnd = Math.min(minEnd, token.end);
                    maxEnd = Math.max(maxEnd, token.end);
                }
            }

            int available = minEnd - state.offset;

            int end = Math.min(maxEnd, state.limit);
            available = end - state.offset;

            StringBuilder sb = new StringBuilder();
            if (available == 0)
            {
                sb.append("END").append('@').append(state.offset);
            }

            else if (available == 1)
            {
                sb.append('@').append(state.offset)
                  .append('[').append(Integer.toHexString(state.byteAt(state.offset))).append(']');
            }

            else
            {
                sb.append(state.offset)
                  .append('[').append(Integer.toHexString(state.byteAt(state.offset))).append(']')
                  .append('~');
                if (state.bytes.length != end)
                    sb.append(end - 1);
            }

            if (available > 0)
            {
                StringBuilder tagMessage = new StringBuilder();
                // The first token's first decoder names the tag. With joined text it is shown as
                // ": Tag(text)"; without text, "..." marks further decoders and "/..." further
                // tokens. Any exception here is swallowed, so the span text is still returned.
                if (value.size() > 0)
                {
                    Token rule = (Token) value.getFirst();
                    if (rule != null && rule.children != null && rule.children.size() > 0)
                    {
                        WspDecoder tag = (WspDecoder) rule.children.getFirst();
                        if (tag != null)
                        {
                            try
                            {
                                String text = joinText(rule.children, Charset.defaultCharset());
                                if (text != null)
                                {
                                    tagMessage.append(':').append(' ');
                                    tagMessage.append(tag.getTag());
                                    tagMessage.append('(').append(text).append(')');
                                }

                                else
                                {
                                    tagMessage.append(' ').append(tag.getTag());
                                    if (rule.children.size() > 1)
                                        tagMessage.append("...");
                                    if (value.size() > 1)
                                        tagMessage.append("/...");
                                }
                            }

                            catch (Throwable ignore)
                            {
                            }
                        }
                    }
                }

                if (tagMessage.length() > 0)
                {
                    sb.append(' ').append(tagMessage.toString());
                }
            }

            message = sb.toString();
        }

        return message;
    }

    @Override
    public String toString()
    {
        // Uses the tag or, when the tag is null, the simple class name, followed by
        // super.hashCode() in hex.
        StringBuilder sb = new StringBuilder();
        String tag = getTag();
        if (tag != null)
        {
            sb.append(tag);
        }

        else
        {
            sb.append(getClass().getSimpleName());
        }

        sb.append(':').append(Integer.toHexString(super.hashCode()));

        return sb.toString();
    }

    /**
     * Returns a new list holding first, or an empty list when first is null, so each caller gets a
     * list of its own.
     */
    public static LinkedList newListWith(LinkedList list, WspDecoder first)
    {
        LinkedList newList = new LinkedList();
        appendTo(newList, first);
        return newList;
    }

    /**
     * A null item returns the list untouched, even when it is null; otherwise the item is added,
     * creating the list first if needed.
     */
    public static LinkedList appendTo(LinkedList list, WspDecoder item)
    {
        if (item != null)
        {
            if (list == null)
                list = new LinkedList();
            list.add(item);
        }

        return list;
    }

    /**
     * Appends rest into list in place; when list is null, rest itself is returned, so later
     * changes to the result also change rest.
     */
    public static LinkedList merge(LinkedList list, LinkedList rest)
    {
        if (list == null)
        {
            list = rest;
        }

        else if (rest != null)
        {
            list.addAll(rest);
        }

        return list;
    }

    /**
     * Always builds a new list with first's items and then rest's, leaving both inputs unchanged;
     * a null input counts as empty.
     */
    public static LinkedList concat(LinkedList first, LinkedList rest)
    {
        LinkedList list = new LinkedList();

        if (first != null)
            list.addAll(first);
        if (rest != null)
            list.addAll(rest);

        return list;
    }

    /**
     * Returns null when the list, its first token, or that token's children are missing or empty.
     */
    public static WspDecoder firstValue(LinkedList value)
    {
        WspDecoder firstValue = null;

        if (value != null && value.size() > 0)
        {
            Token rule = (Token) value.getFirst();
            if (rule != null && rule.children != null && rule.children.size() > 0)
            {
                firstValue = (WspDecoder) rule.children.getFirst();
            }
        }

        return firstValue;
    }

    /**
     * Joins asText of each non-null decoder, using the platform default when no charset is given.
     * The result is null for an empty list or when no decoder returns text.
     */
    public static String joinText(LinkedList value, Charset charset)
    {
        String text = null;

        if (value != null && value.size() > 0)
        {
            if (charset == null)
                charset = Charset.defaultCharset();

            StringBuilder sb = null;
            for (WspDecoder c : (LinkedList<WspDecoder>) value)
            {
                if (c != null)
                {
                    String subtext = c.asText(charset);
                    if (subtext != null)
                    {
                        if (sb == null)
                            sb = new StringBuilder();
                        sb.append(subtext);
                    }
                }
            }
            if (sb != null)
            {
                text = sb.toString();
            }
        }

        return text;
    }
}
