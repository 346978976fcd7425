/*
 * Decodes a double-quoted string: parse requires a '"' at the cursor and hands the content, from
 * the next byte on, to ExtensionMediaRule. On success the child's token is widened back to the
 * quote. Its children get a QuotedStringDecoder at both ends, whose asText yields the quote
 * character. Otherwise an error is emitted.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.nio.charset.Charset;
import java.util.LinkedList;

public class QuotedStringDecoder extends WspDecoder {

    private DecodeCursor context;
    private long callbackId;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "QuotedString";
    }

    public Throwable parse(DecodeCursor context) {

        DecodeException ex = null;

        this.context = context;

        if (this.context.byteAt(this.context.offset) == '"') {

            DecodeCursor params = new DecodeCursor(this.context);
            // Skips the opening quote so the child sees only the content.
            params.offset++;
            this.callbackId = startDecoder(ExtensionMediaRule.class, params);

        } else {
            ex = getException();
        }

        return ex;
    }

    @Override
    public void onChildResult(long callbackId, int state, LinkedList children, Throwable ex) {

        boolean emit = true;
        Token level;

        if (callbackId == this.callbackId && state == 1) {

            level = (Token) children.getFirst();

            if (level != null) {

                level.start = this.context.offset;
                // The marker is both appended and prepended, so the token's items begin and end
                // with a quote.
                level.children = appendTo(level.children, new QuotedStringDecoder());
                level.children.addFirst(new QuotedStringDecoder());

                emit(level, null);
                emit = false;
            }
        }

        if (emit) {
            if (ex == null) {
                ex = getException();
            }

            emit(null, ex);
        }
    }

    @Override
    public Long newException() {
        // Gives no numeric value, so a quoted string never acts as a code.
        return null;
    }

    @Override
    public String asText(Charset charset) {
        return "\"";
    }
}
