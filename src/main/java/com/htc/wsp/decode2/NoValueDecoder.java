/*
 * Recognizes a single zero byte at the cursor and emits a one-byte token whose children are the
 * cursor's tokens plus this decoder. Any other byte makes parse return the exception from
 * getException instead of emitting.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

public class NoValueDecoder extends WspDecoder {

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "NoValue";
    }

    public Throwable parse(DecodeCursor context) {

        DecodeException ex = null;

        if (validateZero(context.byteAt(context.offset)) != null) {

            Token token = new Token();
            token.start = context.offset;
            token.end = context.offset + 1;
            token.children = newListWith(context.tokens, this);

            emit(token, null);

        } else {
            ex = getException();
        }

        return ex;
    }

    /**
     * Returns the byte boxed when it is zero and null otherwise, so callers test for null rather
     * than for the value.
     */
    public static Integer validateZero(int b) {
        return (b == 0) ? b : null;
    }

}
