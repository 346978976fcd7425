package com.htc.apputil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Array to String Coder
 */
public class ArrayStringCodec {

    /**
     * Only getPrefs reads the context, so it may be null when only the encode and decode methods
     * are called.
     */
    private Context context;
    /**
     * Written before every value and used by splitString to cut lines apart.
     */
    private char splitSymbol;

    /**
     * Constructor
     * @param context - Context
     * @param split - separator char for parameters
     */
    public ArrayStringCodec(Context context, char split) {
        this.context = context;
        this.splitSymbol = split;
        // Signs, the decimal point and hex digits are refused so the separator cannot be confused
        // with characters of numeric text.
        if (split == '-' || split == '+' || split == '.' ||
                ('0' <= split && split <= '9') ||
                ('A' <= split && split <= 'F') ||
                ('a' <= split && split <= 'f')) {
            throw new UnsupportedOperationException("Illigal split symbol");
        }
    }

    /**
     * encode to a string from Object array
     * @param src objects
     * @param hex true:hex, false:decimal
     * @return encoded string
     */
    public String encodeObjects(Object[] src, boolean hex) {
        if (isDebug()) { Log.d(getLogTag(), "encode-Object[] hex="+(hex ? "1" : "0")); }
        String ret;
        if (src == null) {
            ret = "null";
        } else {
            // tp is the type letter written into the header; Short and Byte share 'I' and are
            // widened through Number.intValue, so they decode back as Integer.
            int tp = 0;
            if (src instanceof Long[]) {
                tp = 'L';
            } else if (src instanceof Integer[] ||
                    src instanceof Short[] || src instanceof Byte[]) {
                tp = 'I';
            } else if (src instanceof Boolean[]) {
                tp = 'B';
            } else {
                // The runtime array type decides, so a plain Object[] is rejected even when it
                // holds numbers.
                throw new UnsupportedOperationException("Unsupport Object format: "+src);
            }
            StringBuilder b = createHeader(src.length, (char)tp, hex);
            if (tp != 'B') {
                for (Object d : src) {
                    b.append(splitSymbol);
                    if (d == null) {
                        // parseLong turns the text null back into a null element.
                        b.append("null");
                    } else {
                        switch (tp) {
                            case 'I':
                                appendInt(b, ((Number) d).intValue(), hex);
                                break;
                            case 'L':
                                appendLong(b, (Long) d, hex);
                                break;
                        }
                    }
                }
            } else {
                // Booleans form one field after a single separator, one character per element: 1,
                // 0 or - for null. For example, {true, null, false} with ',' gives bin,1-0, and an
                // empty array gives bin followed only by the separator.
                b.append(splitSymbol);
                if (src.length > 0) {
                    for (Boolean d : (Boolean[])src) {
                        if (d != null) {
                            b.append(d ? '1' : '0');
                        } else {
                            b.append('-');
                        }
                    }
                }
            }
            ret = b.toString();
        }
        return ret;
    }

    /**
     * encode to a string from long array
     * @param src long values
     * @param hex true:hex, false:decimal
     * @return encoded string
     */
    public String encodeLongs(long[] src, boolean hex) {
        if (isDebug()) { Log.d(getLogTag(), "encode-long[] hex="+(hex ? "1" : "0")); }
        String ret;
        if (src == null) {
            ret = "null";
        } else {
            // With ',' and hex, {255, -1} gives hexL,ff,-1; an empty array gives just hex, since
            // no separator follows the header.
            StringBuilder b = createHeader(src.length, 'L', hex);
            for (long d : src) {
                b.append(splitSymbol);
                appendLong(b, d, hex);
            }
            ret = b.toString();
        }
        return ret;
    }

    /**
     * encode to and write a string from long array
     * @param src long values
     * @param hex true:hex, false:decimal
     * @param pref SharedPreferences name (null:default)
     * @param key pref key
     * @return encoded string
     */
    public String writeLongs(long[] src, boolean hex, String pref, String key) {
        if (isDebug()) { Log.d(getLogTag(), "write-long[] hex=" + (hex ? "1" : "0") + ", to:"+key); }
        SharedPreferences p = getPrefs(pref);
        // encodeLongs returns the text null rather than null for a null array, so savePref always
        // writes the key here and never removes it.
        String ret = encodeLongs(src, hex);
        savePref(p, key, ret);
        return ret;
    }

    /**
     * decode array of Object from the string
     * @param line src string
     */
    public Object[] decodeObjects(String line) {
        StringBuilder d;
        if (isDebug()) {
            d = new StringBuilder();
            d.append("decode-Object[] ");
            if (line == null) {
                d.append((Object)null);
            } else {
                d.append('[');
                d.append(line);
                d.append(']');
            }
            d.append(" => ");
        } else { d = null; }

        // Stays null for a null line and for a null header.
        Object[] ret = null;
        // splitString keeps empty fields, so v[0] is the header, or the first value when the line
        // has no header.
        String[] v = splitString(line, splitSymbol);
        if (v != null) {
            // offset is 1 when a header was recognised and 0 otherwise. base is 0 for null, 2 for
            // bin, 16 for hex and 10 for dec or a headerless line. type is 'L', 'I', 'B' or 0.
            int[] hdr = parseHeader(v[0]);
            int offset = hdr[0];
            int base = hdr[1];
            int type = hdr[2];
            if (d != null) {
                d.append('(');
                if (offset != 0) {
                    d.append("offs:");
                    d.append(offset);
                    d.append(',');
                }
                d.append(base);
                d.append("-base,type");
                d.append(type);
                d.append(") ");
            }

            if (base != 0) {
                if (type == 0 || type == 'L') {
                    // Every field after the header becomes one element; empty or null fields
                    // become null elements rather than errors.
                    ret = new Long[v.length - offset];
                    if (d != null) {
                        d.append("Long [");
                        d.append(ret.length);
                        d.append(']');
                    }
                    UnsupportedOperationException err = null;
                    // Stops at the first field that fails, keeping its exception for the retry
                    // decision.
                    for (int i = 0; err == null && i < ret.length; i++) {
                        // decode with the base given by the header
                        try {
                            ret[i] = parseLong(v[offset+i], base, i, line);
                        } catch (UnsupportedOperationException e) {
                            err = e;
                        }
                    }
                    if (err != null) {
                        // retry with the fallback base
                        int b = fallbackBase(offset, base, type, d);
                        if (b > 0) { err = null;
                            ret = new Long[v.length - offset];
                            for (int i = 0; i < ret.length; i++) {
                                ret[i] = parseLong(v[offset+i], b, i, line);
                            }
                        }
                        // No fallback radix applies, so the first parse error is rethrown.
                        if (err != null) {
                            throw err;
                        }
                    }
                } else if (type == 'I') {
                    ret = new Integer[v.length - offset];
                    if (d != null) {
                        d.append("Integer [");
                        d.append(ret.length);
                        d.append(']');
                    }
                    for (int i = 0; i < ret.length; i++) {
                        Long l = parseLong(v[offset+i], base, i, line);
                        if (l != null) {
                            // parseLong yields a long, so values outside int range are rejected;
                            // for example, decI,3000000000 throws.
                            if (l.longValue() > Integer.MAX_VALUE || l.longValue() < Integer.MIN_VALUE) {
                                throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+line);
                            }
                            ret[i] = l.intValue();
                        }
                    }
                } else if (type == 'B') {
                    // A bare bin header leaves no value field, giving a null result, while bin
                    // followed by an empty field gives an empty array. Only the first field after
                    // the header is read; later ones are ignored.
                    if (offset >= v.length || v[offset] == null) {
                        ret = null;
                        if (d != null) {
                            d.append("null (Boolean [])");
                        }
                    } else {
                        ret = new Boolean[v[offset].length()];
                        if (d != null) {
                            d.append("Boolean [");
                            d.append(ret.length);
                            d.append("]:");
                            d.append(v[offset]);
                        }
                        for (int i = 0; i < ret.length; i++) {
                            ret[i] = parseBoolean(v[offset].charAt(i), i, line);
                        }
                    }
                } else {
                    throw new UnsupportedOperationException("Unsupport format to Object: "+type);
                }
            } else {
                if (d != null) {
                    // A null header decodes to a null array.
                    d.append((Object)null);
                }
            }
        } else {
            if (d != null) {
                d.append("empty");
            }
        }
        if (d != null) {
            Log.d(getLogTag(), d.toString());
        }
        return ret;
    }

    /**
     * decode array of long from the string
     * @param line src string
     */
    public long[] decodeLongs(String line) {
        StringBuilder d;
        if (isDebug()) {
            d = new StringBuilder();
            d.append("decode-long[] ");
            if (line == null) {
                d.append((Object)null);
            } else {
                d.append('[');
                d.append(line);
                d.append(']');
            }
            d.append(" => ");
        } else { d = null; }

        long[] ret = null;
        String[] v = splitString(line, splitSymbol);
        if (v != null) {
            int[] hdr = parseHeader(v[0]);
            int offset = hdr[0];
            int base = hdr[1];
            int type = hdr[2];
            if (d != null) {
                d.append('(');
                if (offset != 0) {
                    d.append("offs:");
                    d.append(offset);
                    d.append(',');
                }
                d.append(base);
                d.append("-base) ");
            }

            // Hex, dec and headerless lines all take this branch. The type letter is ignored, so
            // decI lines decode to longs as well.
            if (base >= DEF_HDR_BASE) {
                ret = new long[v.length - offset];
                if (d != null) {
                    d.append("long [");
                    d.append(ret.length);
                    d.append(']');
                }
                UnsupportedOperationException err = null;
                for (int i = 0, o; err == null && i < ret.length; i++) {
                    Long l = null;
                    o = offset + i;
                    try {
                        l = parseLong(v[o], base, i, line);
                    } catch (UnsupportedOperationException e) {
                        err = e;
                    }
                    if (err == null) {
                        // A primitive array has no slot for null, so an empty or null field is an
                        // error here.
                        if (l == null) {
                            throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+line);
                        }
                        ret[i] = l.longValue();
                    }
                }
                if (err != null) {
                    // The retry overwrites every slot of ret, including those filled by the first
                    // pass.
                    int b = fallbackBase(offset, base, type, d);
                    if (b > 0) { err = null;
                        for (int i = 0, o; i < ret.length; i++) {
                            o = offset + i;
                            Long l = parseLong(v[o], b, i, line);
                            if (l == null) {
                                throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+line);
                            }
                            ret[i] = l.longValue();
                        }
                    }
                    if (err != null) {
                        throw err;
                    }
                }
            } else if (base == DEF_HDR_BASE_B) {
                // Same bin field layout as decodeObjects, mapped to 1 and 0; a '-' (null) element
                // throws because a long cannot hold it.
                if (offset >= v.length || v[offset] == null) {
                    ret = null;
                    if (d != null) {
                        d.append("null (long [])");
                    }
                } else {
                    ret = new long[v[offset].length()];
                    if (d != null) {
                        d.append("long [");
                        d.append(ret.length);
                        d.append("] (from Boolean)");
                    }
                    for (int i = 0; i < ret.length; i++) {
                        Boolean b = parseBoolean(v[offset].charAt(i), i, line);
                        if (b == null) {
                            throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+line);
                        }
                        ret[i] = b.booleanValue() ? 1 : 0;
                    }
                }
            } else if (base == 0) {
                // A null header returns a null array.
                if (d != null) {
                    d.append((Object) null);
                }
            } else {
                throw new UnsupportedOperationException("Unsupport format to long: "+base);
            }
        } else {
            if (d != null) {
                d.append("empty");
            }
        }
        if (d != null) {
            Log.d(getLogTag(), d.toString());
        }
        return ret;
    }

    /**
     * read and decode array of long from string
     * @param p SharedPreferences name (null:default)
     * @param key pref key
     */
    public long[] readLongs(String p, String key) {
        SharedPreferences pref = getPrefs(p);
        // A missing key gives a null line, which decodeLongs turns into a null result.
        String line = pref.getString(key, null);
        return decodeLongs(line);
    }

    /** debug enable */
    public static final boolean isDebug() { return LOG; }
    /**
     * Compile-time false, so every logging block is skipped and the decoders keep their log
     * builder null.
     */
    private static final boolean LOG = false;

    private String getLogTag() { return "AryToStr"; }

    /**
     * The type letter is added only for non-empty hex or dec arrays. parseHeader reads a missing
     * letter as type 0, which both decoders treat as long values.
     */
    private static StringBuilder createHeader(int len, char tp, boolean isHex) {
        StringBuilder b = new StringBuilder();
        if (tp == 'B') {
            b.append("bin");
        } else if (isHex) {
            b.append("hex");
            if (len > 0) {
                b.append(tp);
            }
        } else {
            b.append("dec");
            if (len > 0) {
                b.append(tp);
            }
        }
        return b;
    }

    private void appendLong(StringBuilder b, long v, boolean hex) {
        if (hex) {
            // The sign is written before the hex digits of the magnitude because Long.toHexString
            // prints negatives as two's complement. For example, -255 becomes -ff, which
            // Long.valueOf with radix 16 parses back.
            if (v < 0) {
                b.append('-');
                v = -v;
            }
            b.append(Long.toHexString(v));
        } else {
            b.append(v);
        }
    }

    private void appendInt(StringBuilder b, int v, boolean hex) {
        if (hex) {
            // Same sign handling as appendLong, so -16 becomes -10 in hex.
            if (v < 0) {
                b.append('-');
                v = -v;
            }
            b.append(Integer.toHexString(v));
        } else {
            b.append(v);
        }
    }

    private SharedPreferences getPrefs(String name) {
        SharedPreferences prefs;
        if (context == null) {
            throw new UnsupportedOperationException("No context for "+getLogTag());
        } else if (TextUtils.isEmpty(name)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Removes the key when the string is null. apply updates memory at once and writes to disk
     * asynchronously.
     */
    private static void savePref(SharedPreferences p, String key, String s) {
        SharedPreferences.Editor e = p.edit();
        if (s != null) {
            e.putString(key, s);
        } else {
            e.remove(key);
        }
        e.apply();
    }

    /**
     * Works in two passes. The first records separator positions in pos and ends with the line
     * length as a final marker, which is why pos has len+1 slots. The second takes the text
     * between consecutive markers. With ',' the line hexL,,5 gives [hexL, "", 5], an empty line
     * gives one empty field, and a null line gives null.
     */
    private String[] splitString(String line, char sep) {
        String[] v;
        if (line == null) {
            v = null;
        } else {
            int len = line.length();
            int[] pos = new int[len + 1];
            int count;
            int i, prev;
            for (i = 0, count = 0; i < len; i++) {
                if (line.charAt(i) == sep) {
                    pos[count] = i;
                    count++;
                }
            }
            pos[count] = len;
            count++;
            v = new String[count];
            for (i = 0, prev = -1; i < v.length; prev = pos[i], i++) {
                v[i] = (pos[i] - prev > 1) ? line.substring(prev + 1, pos[i]) : "";
            }
        }
        return v;
    }

    private static final int DEF_HDR_BASE = 8;
    private static final int DEF_HDR_BASE_B = 2;
    private int[] parseHeader(String h) {
        // The defaults are offset 0, base 10 and type 0, so an unrecognised first field is treated
        // as a decimal value rather than a header.
        int[] ret = new int[] {0, DEF_HDR_BASE_B*5, 0};
        int s = 0;
        if (h != null) {
            if (h.startsWith("null")) {
                ret[0] = 1;
                ret[1] = 0;
                s = "null".length();
                ret[2] = 0;
            } else if (h.startsWith("bin")) {
                ret[0] = 1;
                ret[1] = DEF_HDR_BASE_B;
                ret[2] = 'B';
                s = "bin".length();
            } else if (h.startsWith("hex")) {
                ret[0] = 1;
                ret[1] = 16;
                s = "hex".length();
            } else if (h.startsWith("dec")) {
                ret[0] = 1;
                ret[1] = 10;
                s = "dec".length();
            }
            if (ret[0] == 1 && ret[1] >= 8) {
                if (h.length() > s) {
                    char t = h.charAt(s);
                    if (t == 'L' || t == 'I') {
                        ret[2] = t;
                        s++;
                    } else {
                        throw new IllegalArgumentException("Not support type "+t);
                    }
                } else {
                    ret[2] = 0;
                }
            }
        }
        return ret;
    }

    private int fallbackBase(int offset, int base, int type, StringBuilder d) {
        int b = 0;
        // headerless decimal values may be hexadecimal
        if (offset == 0) {
            if (base == 10) {
                b = 16;
            }
        }
        if (b > 0 && d != null) {
            d.append('(');
            d.append(b);
            d.append("-base)");
        }
        return b;
    }

    private Long parseLong(String l, int radix, int i, String line) {
        Long ret = null;
        UnsupportedOperationException err = null;
        // Empty and null fields give null without error. Long.valueOf accepts a leading sign, so
        // -ff in radix 16 gives -255.
        if (!TextUtils.isEmpty(l) && !"null".equals(l)) {
            try {
                ret = Long.valueOf(l, radix);
            } catch (Throwable t) {
                // Any parse failure is reported with the element index and the whole line.
                err = new UnsupportedOperationException("Incorrect parameter["+i+"]: "+line);
            }
        }
        if (err != null) {
            throw err;
        }
        return ret;
    }

    private static Boolean parseBoolean(char b, int i, String line) {
        Boolean ret;
        // Inverse of the encoding in encodeObjects: 0 and 1 are the values, '-' stands for a null
        // element, and anything else throws.
        if (b == '0') {
            ret = Boolean.FALSE;
        } else if(b == '1') {
            ret = Boolean.TRUE;
        } else if(b == '-') {
            ret = null;
        } else {
            throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+line);
        }
        return ret;
    }
}
