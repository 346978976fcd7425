/*
 * Decodes a text value: a zero byte yields a one-byte token holding a NoValueDecoder, and anything
 * else is tried as token text or as a quoted string. Results of successful children go to
 * reportFailure. A failing child ends with an emitted error, except that a failed valueId child
 * falls back to QuotedStringDecoder at the same start.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class TextValueDecoder extends WspDecoder {

    private DecodeCursor buffer;
    private long valueId;
    private long lengthId;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "TextValue";
    }

    public Throwable parse(DecodeCursor context) {

        Throwable ex = null;
        int lengthField = 0;
        this.buffer = context;

        // End of data here is returned as the exception, and nothing is started.
        try {
            lengthField = this.buffer.byteAt(this.buffer.offset);
        } catch (Throwable ex2) {
            ex = ex2;
            lengthField = -1;
        }

        if (ex == null && NoValueDecoder.validateZero(lengthField) != null) {

            Token token = new Token();
            token.start = context.offset;
            token.end = context.offset + 1;
            token.children = newListWith(context.tokens, new NoValueDecoder());

            emit(token, null);

        } else if (ex == null) {

            LinkedList list = new LinkedList();
            list.add(TokenText.class);
            list.add(QuotedStringDecoder.class);
            // If the combined list cannot be started, token text is tried alone under valueId,
            // with the quoted string as its fallback in onChildResult.
            try {
                this.lengthId = startList(list, context);

            } catch (Throwable e) {
                valueId = startDecoder(TokenText.class, context);
            }
        }

        return ex;
    }

    @Override
    public void onChildResult(long callbackId, int state, LinkedList children, Throwable ex) {

        if (callbackId == this.valueId && state == 1) {

            reportFailure(children, null);

        } else if (callbackId == this.valueId && state != 1) {

            // Retries from the original cursor, so the quoted string starts where the token text
            // did.
            this.lengthId = startDecoder(QuotedStringDecoder.class, this.buffer);

        } else if (callbackId == this.lengthId && state == 1) {
            reportFailure(children, null);

        } else {
            if (ex == null) {
                ex = getException();
            }

            emit(null, ex);
        }
    }
}
