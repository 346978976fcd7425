/*
 * Decodes one byte with its high bit set as a seven-bit integer, stores it in value, and emits a
 * one-byte token ending with this decoder. newException and asText return the same value as a Long
 * and as decimal text.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.nio.charset.Charset;

/**
 * デコーダ shortinteger
 */
public class ShortIntegerDecoder extends WspDecoder {

    public long value;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "ShortInteger";
    }

    public Throwable parse(DecodeCursor context) {

        DecodeException ex = null;

        Integer result = toShortInteger(context.byteAt(context.offset));

        if (result != null) {

            this.value = result.longValue();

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

    @Override
    public Long newException() {
        return this.value;
    }

    @Override
    public String asText(Charset charset) {
        return Long.toString(this.value);
    }

    public static Integer toShortInteger(int b) {
        // 0x85 gives 5. Any byte below 0x80 gives null, which makes parse return the error from
        // getException.
        return ((b & 0x80) != 0) ? (b & 0x7F) : null;
    }

}
