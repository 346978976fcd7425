/*
 * Decodes a WAP push message as a content type followed by header lists. start points a fresh
 * cursor at the whole push byte array and launches ContentTypeDecoder. The tokens it returns drive
 * a loop: advance picks the next token that ends before the limit and starts HeaderListRule at
 * that token's end. Each body result is merged with its header token into results. Once no tokens
 * remain, the whole list goes to reportFailure with a null error.
 */
package com.htc.wsp.decode;

import com.htc.decode.Decoder;
import com.htc.wsp.decode2.ContentTypeDecoder;
import com.htc.wsp.decode2.HeaderListRule;

import java.util.LinkedList;

public class WapPushDecoder extends WspDecoder
{
    public LinkedList results;

    /**
     * The cursor passed to start; its offset becomes the start of every merged body token.
     */
    private DecodeCursor input;

    /**
     * Cursor over the full push byte array; it is copied for each HeaderListRule run.
     */
    private DecodeCursor state;

    /**
     * Ids returned by startDecoder, which onChildResult compares to tell which child answered.
     */
    private long headerHandle;

    private long bodyHandle;

    /**
     * Header tokens from ContentTypeDecoder and the position of the one whose body is being
     * decoded; both advance and the body branch move index forward.
     */
    private LinkedList tokens;

    private int index;

    @Override
    public Throwable createError(Object state)
    {
        return start((DecodeCursor) state);
    }

    /**
     * Builds the root cursor with the push data as source and its padded flag cleared. The padded
     * argument is passed only to Decoder.decodeSingle, and cont sets the cursor's continuable
     * flag.
     */
    public static WapPushDecoder create(PushData source, boolean padded, String id, boolean cont)
    {
        DecodeCursor s = new DecodeCursor(null);
        s.source = source;
        s.padded = false;
        s.continuable = cont;

        return (WapPushDecoder) Decoder.decodeSingle(WapPushDecoder.class, s, padded, id, cont);
    }

    @Override
    public String getTag()
    {
        return "WapPushDecoder";
    }

    public Throwable start(DecodeCursor state)
    {
        Throwable err = null;

        this.input = state;
        results = new LinkedList();

        // The new cursor covers offsets 0 up to the array length, so byteAt accepts every byte of
        // the push data.
        DecodeCursor nextState = new DecodeCursor(null);
        nextState.bytes = ((PushData) state.source).bytes;
        nextState.limit = nextState.bytes.length;
        nextState.padded = state.padded;
        nextState.continuable = state.continuable;
        this.state = nextState;

        headerHandle = startDecoder(ContentTypeDecoder.class, nextState);

        return err;
    }

    @Override
    public void onChildResult(long handle, int count, LinkedList children, Throwable error)
    {
        boolean failed = false;

        // Only a non-empty header result starts the body loop.
        if (handle == headerHandle && count > 0)
        {
            tokens = children;
            index = 0;
            if (!advance())
            {
                reportFailure(results, null);
            }
        }

        else if (handle == bodyHandle)
        {
            // This is the header whose end offset advance used to start the current body decode.
            Token header = (Token) tokens.get(index);
            if (header != null)
            {
                if (count > 0)
                {
                    for (Token value: (LinkedList<Token>) children)
                    {
                        if (value != null)
                        {
                            // Each body token is rebased to the outer input offset and gets the
                            // header's decoders ahead of its own, e.g. header children [A] and
                            // body children [B] give [A, B].
                            value.start = input.offset;
                            value.children = concat(header.children, value.children);
                            results.add(value);
                        }

                        else
                        {
                            failed = true;
                        }
                    }
                }

                else
                {
                    failed = true;
                }

                // When the body decode gives no tokens or a null one, the header token is still
                // added on its own.
                if (failed)
                {
                    results.add(header);
                }
            }

            // Stepping past the current header before calling advance keeps the same body decode
            // from starting twice.
            index++;
            if (!advance())
            {
                reportFailure(results, null);
            }
        }

        else
        {
            if (error == null) error = getException();

            emit(null, error);
        }
    }

    /**
     * Returns true after starting HeaderListRule at the end of the first token at or after index
     * that ends before the limit. Null tokens are skipped, and tokens ending at or past the limit
     * go into results unchanged. Example: with limit 20 and tokens ending at 5 and 20, the body
     * decode starts at 5; after its result the second token is copied, index reaches the size, and
     * false is returned.
     */
    private boolean advance()
    {
        Token header = null;
        while (header == null && index < tokens.size())
        {
            Token candidate = (Token) tokens.get(index);
            if (candidate == null || candidate.end >= state.limit)
            {
                // Tokens that reach the end of the input are kept as they are
                if (candidate != null)
                {
                    results.add(candidate);
                }

                index++;
            }

            else
            {
                header = candidate;
            }
        }

        if (header != null)
        {
            // The copy keeps the shared bytes, limit and flags; only the offset moves to the
            // header's end.
            DecodeCursor next = new DecodeCursor(state);
            next.offset = header.end;

            bodyHandle = startDecoder(HeaderListRule.class, next);
        }

        return header != null;
    }
}
