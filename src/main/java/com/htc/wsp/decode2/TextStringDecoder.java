/*
 * Decodes a text string. A leading byte above 127 is rejected, and a leading 127 must be followed
 * by a byte above 127 and is skipped; the content is then decoded by ExtensionMediaRule. A
 * successful child's results go to reportFailure, and anything else emits an error.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class TextStringDecoder extends WspDecoder {

    private DecodeCursor buffer;
    private long callbackId;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "TextString";
    }

    public Throwable parse(DecodeCursor context) {

        DecodeException ex = null;
        int offset = 0;

        int ch = context.byteAt(context.offset);

        // For 127 followed by 0x80 the child starts one byte later; 127 followed by 0x41 fails.
        if (ch == 127) {

            if (context.byteAt(context.offset + 1) > 127) {
                offset = 1;
            } else {
                ex = getException();
            }

        } else if (ch > 127) {
            ex = getException();
        }

        if (ex == null) {

            this.buffer = context;
            DecodeCursor params = new DecodeCursor(this.buffer);
            params.offset += offset;
            this.callbackId = startDecoder(ExtensionMediaRule.class, params);
        }

        return ex;
    }

    @Override
    public void onChildResult(long callbackId, int state, LinkedList children, Throwable ex) {

        if (callbackId == this.callbackId && state == 1) {

            reportFailure(children, null);

        } else {

            if (ex == null) {
                ex = getException();
            }

            emit(null, ex);
        }
    }
}
