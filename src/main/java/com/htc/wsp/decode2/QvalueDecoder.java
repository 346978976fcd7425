/*
 * Reads a variable-length value of at most two bytes at the cursor, seven bits per byte, with the
 * high bit marking that another byte follows. It emits a token over the bytes read, with this
 * decoder, holding the value, as the last child.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

public class QvalueDecoder extends WspDecoder {

    public long value;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "Qvalue";
    }

    public Throwable parse(DecodeCursor context) {

        DecodeException ex = null;

        final int limit = Math.min(2, (context.limit - context.offset));

        long value = 0;

        int i = 0;
        for (; i < limit; i++) {

            final long ordinal = context.byteAt(context.offset + i);

            // For bytes 0x83 0x31 the value becomes 3 << 7 | 0x31 = 433 and the loop stops at i =
            // 1, so the token is two bytes long.
            value = value << 7 | (ordinal & 0x07F);

            if ((ordinal & 0x080) == 0) {
                break;
            }
        }

        // Leaving the loop without a final byte makes i equal limit and yields the error. This
        // happens with two continuation bytes or with no bytes left.
        if (i < limit) {

            this.value = value;

            Token token = new Token();
            token.start = context.offset;
            token.end = context.offset + i + 1;
            token.children = newListWith(context.tokens, this);

            emit(token, null);

        } else {
            ex = getException();
        }

        return ex;
    }
}
