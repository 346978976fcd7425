/*
 * Decodes one parameter as either a well-known code followed by a typed value, or a textual name
 * followed by an untyped value, and drives its child decoders asynchronously. parse starts the
 * first child and always returns null. Every later step runs in onChildResult, which compares the
 * callback id with the stored ids to tell which child reported. A numeric code picks its value
 * decoder in selectDecoder, while a name leads to an integer-or-text value decoder, and both paths
 * store paired tokens into items2 through appendItems. When a value finishes, a non-empty items2
 * goes to reportFailure; otherwise an error is emitted.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.TokenPair;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class ParameterDecoder extends TokenPair {

    /**
     * Cursor passed to parse. Its offset marks the parameter's start and is the base for every
     * child cursor.
     */
    private DecodeCursor context;
    /**
     * Results gathered by appendItems and reported together once a value decoder finishes.
     */
    private LinkedList items2;
    /**
     * Token of the well-known parameter code, paired with its typed value in the valueId branch.
     */
    private Token lastMatch;
    /**
     * Token of the textual parameter name, paired with the value decoded under nameId.
     */
    private Token lastValue;

    /**
     * Callback ids from startList and startDecoder. onChildResult matches on them, so each one
     * must be stored when its child is started.
     */
    private long headerId;
    private long typeId;
    private long paramId;
    private long nameId;
    private long valueId;

    @Override
    public Throwable createError(Object context) {
        return parse((DecodeCursor) context);
    }

    @Override
    public String getTag() {
        return "Parameter";
    }

    public Throwable parse(DecodeCursor context) {

        this.context = context;
        this.items2 = new LinkedList();
        boolean untypedParam = false;

        // Child cursors are built from the parent cursor with their tokens cleared, so the
        // parameter's tokens start empty.
        DecodeCursor params = new DecodeCursor(this.context);
        params.tokens = null;

        LinkedList list = new LinkedList();
        list.add(IntegerValueRule.class);
        list.add(TokenText.class);
        // If the combined integer-or-token list cannot be started, the parameter is retried as an
        // integer code alone under typeId.
        try {
            headerId = startList(list, params);

        } catch (Throwable e) {
            untypedParam = true;
        }

        if (untypedParam) {
            typeId = startDecoder(IntegerValueRule.class, params);
        }

        // The result arrives later through onChildResult, so parse itself reports no error.
        return null;
    }

    @Override
    public void onChildResult(long callbackId, int state, LinkedList children, Throwable ex) {

        boolean emit = true;
        boolean flush;

        Integer offset = null;

        // On a successful header, a short or long integer field is treated as a code and goes to
        // selectDecoder. Any other field is treated as a name, and its end offset starts the
        // untyped value further down.
        if (callbackId == this.headerId && state == 1) {

            WspDecoder field = firstValue(children);
            if (field != null) {

                // a short or long integer names a well-known parameter whose value decoder follows from its code
                if (field instanceof ShortIntegerDecoder || field instanceof LongIntegerRule) {

                    this.lastMatch = (Token) children.getFirst();
                    // If no decoder applies to the code, emit stays true and an error is emitted
                    // at the end. The same happens when firstValue gives null.
                    if (selectDecoder(field.newException(), this.lastMatch.end)) {
                        emit = false;
                    }
                } else {

                    this.lastValue = (Token) children.getFirst();
                    offset = this.lastValue.end;
                }
            }
            flush = false;

        } else if (callbackId == this.typeId) {

            boolean selected = false;

            // A code that maps to a value decoder continues there. Otherwise, including when the
            // child failed, lastMatch is cleared and the parameter is decoded again from its start
            // as a token-text name under paramId.
            if (state == 1) {

                WspDecoder paramDecoder = firstValue(children);
                if (paramDecoder != null) {
                    this.lastMatch = (Token) children.getFirst();
                    selected = selectDecoder(paramDecoder.newException(), this.lastMatch.end);
                }
            }

            if (!selected) {
                this.lastMatch = null;

                DecodeCursor paramCursor = new DecodeCursor(this.context);
                paramCursor.tokens = null;
                this.paramId = startDecoder(TokenText.class, paramCursor);
            }
            flush = false;
            emit = false;

        } else if (callbackId == this.valueId) {

            // A failing value adds nothing. With items2 still empty, the flush below falls through
            // to emitting the error.
            if (ex == null) {
                appendItems(this.lastMatch, children);
            }
            flush = true;

        } else if (callbackId == this.paramId) {

            // A name that decodes sets the offset for the untyped value; a failure ends the
            // parameter.
            if (state == 1) {
                this.lastValue = (Token) children.getFirst();
                offset = this.lastValue.end;
                flush = false;
            } else {
                flush = true;
            }

        } else if (callbackId == this.nameId) {

            if (ex == null) {
                appendItems(this.lastValue, children);
            }
            flush = true;

        } else {
            // An unrecognized callback id neither flushes nor clears emit, so it ends with an
            // error being emitted.
            flush = false;
        }

        // Runs for both name paths (a headerId text field and a paramId success); the value starts
        // right after the name.
        if (offset != null) {

            // decode the untyped value that follows the parameter name
            DecodeCursor params = new DecodeCursor(this.context);
            params.offset = offset;

            Class<UntypedValueDecoder> valueRule;
            try {
                // valueRule stays null while the integer-or-text list starts. Only if starting it
                // throws does UntypedValueDecoder take over, under the same nameId.
                valueRule = null;

                LinkedList list = new LinkedList();
                list.add(IntegerValueRule.class);
                list.add(TextValueDecoder.class);
                this.nameId = startList(list, params);

            } catch (Throwable e) {
                valueRule = UntypedValueDecoder.class;
            }

            if (valueRule != null) {
                this.nameId = startDecoder(valueRule, params);
            }
            emit = false;
        }

        // Every path that started another child has set emit to false. So only finished or failed
        // paths reach this point, where a non-empty items2 is reported as the parameter's result.
        if (flush && this.items2 != null && this.items2.size() > 0) {
            reportFailure(this.items2, null);

        } else if (emit) {
            if (ex == null) {
                ex = getException();
            }
            emit(null, ex);
        }
    }

    /* Starts the value decoder matching a well-known parameter code; false if none applies. */
    private boolean selectDecoder(Long ID, int offset) {

        Class paramRule = null;

        // A null code, code 4, or any code outside 0 to 29 gets no decoder. For example, code 16
        // starts NoValueDecoder and code 0 starts QvalueDecoder.
        if (ID != null) {

            switch (ID.intValue()) {
            case 0:
                paramRule = QvalueDecoder.class;
                break;

            case 1:
                paramRule = WellKnownCharsetDecoder.class;
                break;

            case 2:
                paramRule = VersionValueDecoder.class;
                break;

            case 3:
                paramRule = IntegerValueRule.class;
                break;

            case 5:
                paramRule = TextStringDecoder.class;
                break;

            case 6:
                paramRule = TextStringDecoder.class;
                break;

            case 7:
                paramRule = FieldNameRule.class;
                break;

            case 8:
                paramRule = ShortIntegerDecoder.class;
                break;

            case 9:
                paramRule = ConstrainedEncodingDecoder.class;
                break;

            case 10:
                paramRule = TextStringDecoder.class;
                break;

            case 11:
                paramRule = TextStringDecoder.class;
                break;

            case 12:
                paramRule = TextStringDecoder.class;
                break;

            case 13:
                paramRule = TextStringDecoder.class;
                break;

            case 14:
                paramRule = IntegerValueRule.class;
                break;

            case 15:
                paramRule = TextStringDecoder.class;
                break;

            case 16:
                paramRule = NoValueDecoder.class;
                break;

            case 17:
                paramRule = ShortIntegerDecoder.class;
                break;

            case 18:
                paramRule = TextValueDecoder.class;
                break;

            case 19:
                paramRule = LongIntegerRule.class;
                break;

            case 20:
                paramRule = LongIntegerRule.class;
                break;

            case 21:
                paramRule = LongIntegerRule.class;
                break;

            case 22:
                paramRule = IntegerValueRule.class;
                break;

            case 23:
                paramRule = TextValueDecoder.class;
                break;

            case 24:
                paramRule = TextValueDecoder.class;
                break;

            case 25:
                paramRule = TextValueDecoder.class;
                break;

            case 26:
                paramRule = TextValueDecoder.class;
                break;

            case 27:
                paramRule = TextValueDecoder.class;
                break;

            case 28:
                paramRule = TextValueDecoder.class;
                break;

            case 29:
                paramRule = TextValueDecoder.class;
                break;

            default:
                paramRule = null;
                break;
            }
        }

        if (paramRule != null) {
            // The value cursor starts at the end of the code token, with its tokens cleared.
            DecodeCursor paramCursor = new DecodeCursor(this.context);
            paramCursor.offset = offset;
            paramCursor.tokens = null;

            try {

                // A decoder that cannot be started counts as no match, so the caller takes its
                // fallback path.
                this.valueId = startDecoder(paramRule, paramCursor);

            } catch (Throwable e) {
                paramRule = null;
            }
        }

        return (paramRule != null);
    }

    /* Pairs each decoded value with the parameter name and collects the result. */
    private void appendItems(Token param, LinkedList values) {
        // Does nothing when the parameter token is null or there are no values. Null entries
        // inside values are skipped one by one.
        if (param != null && values != null && values.size() > 0) {
            for (Object val : values) {
                Token value = (Token) val;
                if (value != null) {

                    // The new ParameterDecoder holds the code or name children as items and the
                    // value children as extras. It is the only entry added after the context's
                    // tokens.
                    ParameterDecoder p = new ParameterDecoder();
                    p.items = param.children;
                    p.extras = value.children;
                    // Moving start back to the parameter's start makes the token span the code or
                    // name plus the value, ending where the value ended.
                    value.start = this.context.offset;
                    value.children = newListWith(this.context.tokens, p);
                    this.items2.add(value);
                }
            }
        }
    }
}
