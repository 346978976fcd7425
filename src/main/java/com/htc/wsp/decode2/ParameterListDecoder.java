/*
 * Decodes a run of parameters by starting ParameterDecoder repeatedly, each time at the end of the
 * previous result, until the data ends or a child fails. Successful child results pile up in
 * pending. When the run stops, they are folded into one token that spans from the list start to
 * the last parameter's end; it is added to results and passed to reportFailure. With no results at
 * all, an error is emitted instead.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class ParameterListDecoder extends WspDecoder {

    private DecodeCursor context;
    /**
     * Folded tokens passed to reportFailure when the run stops.
     */
    private LinkedList results;
    /**
     * Child result lists, one for each successful ParameterDecoder, kept until the run is folded.
     */
    private LinkedList pending;
    /**
     * Id of the ParameterDecoder currently running. A reply with any other id goes straight to the
     * emit at the end.
     */
    private long callbackId;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "*Parameter";
    }

    public Throwable parse(DecodeCursor context) {

        this.context = context;
        results = new LinkedList();
        DecodeCursor params = new DecodeCursor(this.context);
        params.tokens = null;
        callbackId = startDecoder(ParameterDecoder.class, params);
        return null;
    }

    @Override
    public void onChildResult(long callbackId, int state, LinkedList children, Throwable ex) {

        boolean emit = true;

        if (callbackId == this.callbackId) {

            emit = false;
            int offset = 0;

            if (state > 0) {
                if (this.pending == null) {
                    this.pending = new LinkedList();
                }
                this.pending.add(children);

                // Probing the byte at the token's end detects end of data: a throw sets offset to
                // -1 and keeps the exception. A failed child leaves offset at 0, and either value
                // ends the run.
                try {
                    offset = ((Token) children.getFirst()).end;
                    this.context.byteAt(offset);
                } catch (Throwable ex2) {
                    ex = ex2;
                    offset = -1;
                }
            }

            if (offset <= 0 && this.pending != null && this.pending.size() > 0) {

                // Collects the children of the first token in every pending list, and the end of
                // the last such token, for the folded token.
                LinkedList items = new LinkedList();
                int end = -1;

                // null and empty entries are stepped over
                int i = 0;
                while (i < this.pending.size()) {
                    LinkedList params = (LinkedList) this.pending.get(i);
                    if (params != null && params.size() > 0) {
                        Token param = (Token) params.getFirst();
                        if (param != null) {
                            end = param.end;
                            items.addAll(param.children);
                        }
                    }
                    i++;
                }

                Token currentToken = null;
                Token nextToken = null;

                // Takes tokens from the newest pending list and drops lists that have nothing
                // after the taken token. A remaining candidate that ends before the limit gives
                // the offset where decoding resumes.
                while (nextToken == null && this.pending.size() > 0) {

                    LinkedList params = (LinkedList) this.pending.getLast();

                    if (params != null && params.size() > 0) {
                        currentToken = (Token) params.removeFirst();
                        while (nextToken == null && params.size() > 0) {
                            nextToken = (Token) params.getFirst();
                            if (nextToken == null) {
                                params.removeFirst();
                            }
                        }
                    }

                    if (nextToken == null) {
                        this.pending.removeLast();
                    }
                }

                // When every pending list is empty, a fresh token carries the fold.
                if (currentToken == null) {
                    currentToken = new Token();
                }

                currentToken.start = this.context.offset;
                currentToken.end = end;
                currentToken.children = concat(this.context.tokens, items);
                results.add(currentToken);

                if (nextToken != null && nextToken.end < this.context.limit) {
                    try {
                        offset = nextToken.end;
                        this.context.byteAt(offset);
                    } catch (Throwable ex3) {
                        ex = ex3;
                        offset = -1;
                    }
                }
            }

            // A positive offset starts the next parameter there; an offset of 0 is treated as no
            // position.
            if (offset > 0) {
                DecodeCursor params = new DecodeCursor(this.context);
                params.offset = offset;
                params.tokens = null;
                this.callbackId = startDecoder(ParameterDecoder.class, params);

            } else if (results.size() > 0) {
                reportFailure(results, null);

            } else {
                emit = true;
            }
        }

        if (emit) {
            if (ex == null) {
                ex = getException();
            }
            emit(null, ex);
        }
    }

}
