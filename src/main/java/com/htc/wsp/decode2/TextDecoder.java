/*
 * Scans text from the cursor and splits it into runs of plain bytes and whitespace items until a
 * control byte or the end of data, then emits one token over the scanned span. Plain bytes are
 * stored as child TextDecoder instances that point into the shared byte array by start and end,
 * which asText and newException read from. CR LF pairs become CrLfDecoder items and other
 * whitespace becomes LwsRule items. onChildResult continues the same scan through LwsRule
 * children, sharing offset and items with appendByte.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.nio.charset.Charset;
import java.util.LinkedList;

public class TextDecoder extends WspDecoder {

    /**
     * Set only on run instances: the backing bytes and the half-open range from start to end that
     * asText decodes.
     */
    public byte[] data;
    public int start;
    public int end;

    /**
     * Cursor being scanned; positions in it are counted from its offset field.
     */
    private DecodeCursor buffer;
    /**
     * Items built so far, in byte order. The last one is extended while the bytes stay contiguous.
     */
    private LinkedList items;
    /**
     * Bytes consumed so far, counted from buffer.offset.
     */
    private int offset;

    /**
     * Ids of the LwsRule children that onChildResult continues from.
     */
    private long headerId;
    private long typeId;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "TEXT";
    }

    public Throwable parse(DecodeCursor context) {

        Throwable ex = null;
        int ch;
        Token token = null;

        this.buffer = context;

        // A cursor with no byte at its offset fails here, and parse returns that exception without
        // emitting.
        try {
            ch = this.buffer.byteAt(this.buffer.offset);

        } catch (Throwable ex2) {
            ch = 0;
            ex = ex2;
        }

        while (ex == null && token == null) {

            Integer nextCh = null;
            try {
                // The lookahead byte is null at end of data. It feeds matchWhitespace and becomes
                // the next ch.
                nextCh = this.buffer.byteAt(this.buffer.offset + this.offset + 1);

            } catch (Throwable ex2) {
            }

            boolean emit = false;

            Integer lws = LwsRule.matchWhitespace(ch, nextCh);

            if (lws != null) {

                WspDecoder rule;

                // A result of 0x0D means a CR LF pair, consumed as two bytes. If nothing follows
                // it, the token ends there.
                if (lws == 0x0D) {
                    rule = new CrLfDecoder();
                    this.offset += 2;

                    try {
                        ch = this.buffer.byteAt(this.buffer.offset + this.offset);
                    } catch (Throwable ex2) {
                        emit = true;
                    }

                } else {
                    rule = new LwsRule();
                    ((LwsRule) rule).value = ch;
                    this.offset++;

                    if (nextCh != null) {
                        ch = nextCh;
                    } else {
                        emit = true;
                    }
                }

                this.items = appendTo(this.items, rule);

            } else if (CtlDecoder.controlValue(ch) != null) {
                emit = true;

            } else {
                WspDecoder lastRule = (this.items != null && this.items.size() > 0) ? (WspDecoder) this.items
                        .getLast() : null;

                // A new run starts at the beginning or after whitespace. For example, "ab"
                // followed by a control byte gives one run from start to start + 2 and a token two
                // bytes long.
                if (lastRule == null || !(lastRule instanceof TextDecoder)) {
                    TextDecoder textRule = new TextDecoder();
                    textRule.data = this.buffer.bytes;
                    textRule.start = this.buffer.offset + this.offset;
                    textRule.end = this.buffer.offset + this.offset;
                    this.items = appendTo(this.items, textRule);
                    lastRule = textRule;
                }

                ((TextDecoder) lastRule).end++;
                this.offset++;

                if (nextCh != null) {
                    ch = nextCh;
                } else {
                    emit = true;
                }
            }

            if (emit) {
                // With padded set on the cursor, reaching the end of the text is an error rather
                // than a result.
                if (this.buffer.padded) {
                    ex = getException();
                } else {
                    token = new Token();
                    token.end = this.buffer.offset + this.offset;
                }
            }
        }

        if (token != null) {

            token.start = this.buffer.offset;
            // Items are placed after the cursor's existing tokens.
            token.children = concat(this.buffer.tokens, this.items);
            emit(token, null);
        }

        return ex;
    }

    @Override
    public void onChildResult(long callbackId, int state, LinkedList children, Throwable ex) {

        DecodeCursor params;
        boolean emit = false;

        // After an LwsRule success, the scan jumps to the child's end and tries LwsRule again.
        // After a failure the next byte is checked: a control byte or end of data ends the token,
        // and any other byte is added to the current run before LwsRule is retried one byte later.
        if (callbackId == this.headerId) {

            Token token = null;

            params = new DecodeCursor(this.buffer);
            params.offset += this.offset;
            params.tokens = this.items;

            if (state == 1) {

                token = (Token) children.getFirst();
                if (token != null) {

                    this.offset = token.end - this.buffer.offset;
                    this.items = merge(this.items, token.children);

                    params.offset = token.end;
                    params.tokens = token.children;
                    this.headerId = startDecoder(LwsRule.class, params);

                } else {
                    emit = true;
                }
            } else {
                emit = true;
            }

            if (emit) {

                Integer nextCh = null;
                try {
                    nextCh = this.buffer.byteAt(this.buffer.offset + this.offset);
                    emit = false;

                } catch (Throwable ex2) {
                    emit = true;
                }

                if (nextCh != null) {

                    if (CtlDecoder.controlValue(nextCh) != null) {
                        emit = true;

                    } else {
                        appendByte();
                        // params.offset was taken before appendByte advanced offset, so it moves
                        // by one to match.
                        params.offset++;
                        this.headerId = startDecoder(LwsRule.class, params);
                    }
                }
            }

        } else if (callbackId == this.typeId) {

            // A success, or a failure with no byte left, ends the token. A failure with a byte
            // remaining adds that byte to the run and restarts LwsRule after it.
            if (state == 1) {
                emit = true;

            } else {
                emit = true;

                Integer nextCh = null;
                try {
                    nextCh = this.buffer.byteAt(this.buffer.offset + this.offset);

                } catch (Throwable ex2) {
                }

                if (nextCh != null) {
                    appendByte();
                    params = new DecodeCursor(this.buffer);
                    params.offset += this.offset;
                    this.headerId = startDecoder(LwsRule.class, params);
                    emit = false;
                }
            }
        }

        if (emit) {
            Token token = new Token();
            token.start = this.buffer.offset;
            token.end = this.buffer.offset + this.offset;
            // Here the children are the items alone, without the cursor tokens that parse puts in
            // front.
            token.children = this.items;
            emit(token, null);
        }
    }

    /**
     * Extends the trailing text run by the byte at the current position, or starts a new run,
     * and advances offset.
     */
    private void appendByte() {

        WspDecoder rule = null;

        if (rule == null && this.items != null && this.items.size() > 0) {
            rule = (WspDecoder) this.items.getLast();
        }

        // Extends the last run only if it ends exactly at the current position. After a whitespace
        // item or a gap, a new one-byte run is added instead.
        if (rule != null && rule instanceof TextDecoder
                && ((TextDecoder) rule).end == this.buffer.offset + this.offset) {

            ((TextDecoder) rule).end++;

        } else {
            TextDecoder textRule = new TextDecoder();
            textRule.data = this.buffer.bytes;
            textRule.start = this.buffer.offset + this.offset;
            textRule.end = textRule.start + 1;
            this.items = appendTo(this.items, textRule);
        }

        this.offset++;
    }

    @Override
    public Long newException() {
        Long result = null;
        try {
            // Reads the run as ASCII decimal: "42" gives 42, while empty or non-numeric text gives
            // null because the parse exception is caught.
            result = Long.valueOf(asText(Charset.forName("US-ASCII")));
        } catch (Throwable ex) {
        }
        return result;
    }

    @Override
    public String asText(Charset charset) {
        // Decodes the bytes from start up to end with the given charset; both must lie within
        // data.
        return new String(data, start, end - start, charset);
    }
}
