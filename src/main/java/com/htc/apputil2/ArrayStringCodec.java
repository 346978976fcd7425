package com.htc.apputil2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Save long array as string type.<br>
 * (1) Encode/Save to string<br>
 * (2) Decode/Restore from string<br>
 *
 * <p>For simple code, the splitSymbol also used to header-body flag. There some keyword to header<br>
 * prefix "null"   - stored "<i>null</i>" (special case, not support array of long[null], just null) <p>
 * prefix "bin"    - stored "<i>bin</i>" for bit-binary format, only stored '0','1','-' of each field <p>
 * prefix "hex"    - stored "<i>hexL</i>" to compact, save in hex <p>
 * prefix "dec"    - stored "<i>decL</i>" to compact, save in decimal <p>
 * Fields without header are decoded as decimal, and as hex when decimal fails.
 * */
public class ArrayStringCodec {
    /**
     * Separator between the header and the values and between values; it is fixed once the codec
     * is built.
     */
    private char splitSymbol;
    private Context context;
    /** Create codec<br>
     * @param context for save/restore string to/from preference
     * @param splitSymbol All character is acceptable, except "-+.0-9A-Fa-f".
     * */
    public ArrayStringCodec(Context context, char splitSymbol) {
        this.context = context;
        this.splitSymbol = splitSymbol;
        // A sign, a point and decimal or hex digits can occur inside a value's own text, so such a
        // separator would cut values apart when decoding.
        if (splitSymbol == '-' || splitSymbol == '+' || splitSymbol == '.' ||
            ('0' <= splitSymbol && splitSymbol <= '9') || ('A' <= splitSymbol && splitSymbol <= 'F') || ('a' <= splitSymbol && splitSymbol <= 'f'))
            throw new UnsupportedOperationException("Illigal split symbol");
    }
    /** Encode long array to string<br>
     * @param values save to string (when value equal null, encode-string is "null")
     * @param hex save values in hex code, otherwise encoded-string is decimal format.
     * @return encoded-string
     * */
    public String encodeLongs(long [] values, boolean hex) {
        if (isLogging()) Log.d(getTag(), "encode-long[] hex="+(hex?"1":"0"));
        String r;
        // A null array is stored as the bare keyword "null", which decodeLongs turns back into
        // null.
        if (values == null) r = "null";
        else {
            // The header is the first field, e.g. {1,-2} with ',' gives "decL,1,-2" and {255,-1}
            // in hex gives "hexL,ff,-1".
            StringBuilder sb = createTypeHeader(values.length, 'L', hex);
            for (long v : values) {
                sb.append(splitSymbol);
                appendLong(sb, v, hex);
            }
            r = sb.toString();
        }
        return r;
    }
    /** write long array to preference
     * @param values save to string (when value equal null, encode-string is "null")
     * @param hex save values in hex code, otherwise encoded-string is decimal format.
     * @param preference preference name to save (when value is null or empty, use default preference)
     * @param key save to preference key
     * @return encoded-string
     * */
    public String writeLongs(long [] values, boolean hex, String preference, String key) {
        if (isLogging()) Log.d(getTag(), "write-long[] hex="+(hex?"1":"0")+", to:"+key);
        SharedPreferences sp = getPreferences(preference);
        String str = encodeLongs(values, hex);
        savePreference(sp, key, str);
        return str;
    }
    /** Decode string to long array<br>
     * @param str source to decode.
     * @return decoded long array
     * <p>Note: The format of str is compatible with encodeLongs( )
     * */
    public long[] decodeLongs(String str) {
        StringBuilder sb = isLogging() ? new StringBuilder() : null;
        if (sb != null) {
            sb.append("decode-long[] ");
            if (str == null) sb.append((Object)null);
            else sb.append('[').append(str).append(']');
            sb.append(" => ");
        }
        long[] values = null;
        // splitFields yields null only for null input, so a missing string decodes to null; an
        // empty string yields one empty field, and decoding that throws.
        String[] fields = splitFields(str, splitSymbol);
        if (fields != null) {
            // An offset of 1 means the first field is a keyword header; 0 means the first field is
            // already a value.
            int[] header = parseHeader( fields[0] );
            int offs = header[0], base = header[1], type = header[2];
            if (sb != null) {
                sb.append('(');
                if (offs != 0) sb.append("offs:").append(offs).append(',');
                sb.append(base).append("-base) ");
            }
            if (base >= 8) { // for long integer
                values = new long [fields.length - offs];
                if (sb != null) sb.append("long [").append(values.length).append(']');
                UnsupportedOperationException ex = null;
                // The first pass stops at the first unparsable field and keeps its exception; an
                // empty or "null" field throws at once and is never retried.
                for (int i=0; ex==null && i < values.length; ++i) {
                    Long l = null;
                    try { l = parseLong(fields[offs+i], base, i, str); }
                    catch (UnsupportedOperationException uex) { ex = uex; }
                    if (ex == null) {
                        if (l == null) throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+str);
                        values[i] = l.longValue();
                    }
                }
                if (ex != null) { // parse fail. fields without header are retried as hex
                    // Every field is parsed again as hex, including those that parsed as decimal,
                    // so "10,ff" decodes to {16, 255}; "decL,ff" has a header and keeps its error.
                    base = adjustRadix(offs, base, type, sb);
                    if (base > 0) {
                        for (int i=0; i < values.length; ++i) {
                            Long l = parseLong(fields[offs+i], base, i, str);
                            if (l == null) throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+str);
                            else values[i] = l.longValue();
                        }
                        ex = null;
                    }
                }
                if (ex != null) {
                    throw ex;
                }
            }
            else if (base == 2) {
                // Only the one field after the header holds bits, one character each, e.g.
                // "bin,101" gives {1,0,1}; later fields are ignored and "bin" alone gives null.
                if (offs < fields.length && fields[offs] != null) {
                    values = new long [fields[offs].length()];
                    if (sb != null) sb.append("long [").append(values.length).append("] (from Boolean)");
                    for (int i=0; i < values.length; ++i) {
                        Boolean b = parseBit( fields[offs].charAt(i), i, str );
                        if (b == null) throw new UnsupportedOperationException("Incorrect parameter["+i+"]: "+str);
                        else values[i] = b ? 1L : 0L;
                    }
                } else { // no bit field after header
                    if (sb != null) sb.append(null+" (long [])");
                }
            }
            else {
                // Radix 0 comes only from the "null" keyword, which decodes to a null array.
                if (base != 0) throw new UnsupportedOperationException("Unsupport format to long: "+base);
                if (sb != null) sb.append((Object)null);
            }
        } else if (sb != null) {
            sb.append("empty");
        }
        if (sb != null)
            Log.d(getTag(), sb.toString());
        return values;
    }
    /** read long array from preferences
     * @param preference preference name to read (when value is null or empty, use default preference)
     * @param key read from preference key
     * @return decoded long array
     * */
    public long[] readLongs(String preference, String key) {
        SharedPreferences sp = getPreferences(preference);
        // A missing key gives null, which decodes to a null array.
        String str = sp.getString(key, null);
        return decodeLongs(str);
    }
    /** Check if under debugging<br>
     * @return false
     */
    public final static boolean isLogging() { return false; }
    private String getTag() { return "AryToStr"; }
    /**
     * The type letter is written only for non-empty arrays, so an empty array encodes as just
     * "dec" or "hex" and decodes to a zero-length array.
     */
    private static StringBuilder createTypeHeader(int length, char type, boolean hex) {
        StringBuilder sb = new StringBuilder();
        if (type == 'B') sb.append("bin");
        else if (hex) { sb.append("hex"); if (length > 0) sb.append(type); }
        else { sb.append("dec"); if (length > 0) sb.append(type); }
        return sb;
    }
    private void appendLong(StringBuilder sb, long v, boolean hex) {
        if (hex) {
            // Long.toHexString writes the unsigned form (-1 as "ffffffffffffffff"), which
            // Long.valueOf(s, 16) rejects as out of range. The sign is therefore written
            // separately, e.g. -255 as "-ff". Negating Long.MIN_VALUE leaves it unchanged, but
            // "-8000000000000000" still parses back to it.
            if (v < 0) { sb.append('-'); v = -v; }
            sb.append(Long.toHexString(v));
        } else {
            sb.append(v);
        }
    }
    private SharedPreferences getPreferences(String preference) {
        if (context == null) throw new UnsupportedOperationException("No context for "+getTag());
        // Mode 0 is private to the app; a null context throws before any preference is touched.
        return TextUtils.isEmpty(preference) ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(preference, 0);
    }
    private static void savePreference(SharedPreferences sp, String key, String str) {
        SharedPreferences.Editor editor = sp.edit();
        if (str != null) editor.putString(key, str);
        else editor.remove(key);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so it neither blocks nor reports a write failure.
        editor.apply();
    }
    private String[] splitFields(String str, char splitSymbol) {
        String[] fields;
        if (str == null) {
            fields = null;
        } else {
            // There is at most one separator per character, plus the end marker, so length + 1
            // slots always suffice.
            int[] idx = new int[str.length()+1];
            int idxnum = 0;
            for (int i=0; i < str.length(); ++i) {
                if (str.charAt(i) == splitSymbol) { idx[idxnum] =i; idxnum ++; }
            }
            idx[idxnum] =str.length(); idxnum ++;
            fields = new String[idxnum];
            for (int i=0, loc=-1; i < fields.length; loc=idx[i], ++i) {
                // Adjacent separators, or one at either end, give "" fields, e.g. ",1," splits
                // into "", "1", "".
                fields[i] = (idx[i]-loc>1 ? str.substring(loc+1, idx[i]) : "");
            }
        }
        return fields;
    }
    /* return array consist of { offset, base, type }
     * */
    private int[] parseHeader(String substr) {
        int[] header = { 0, 10, 0 };
        if (substr != null) {
            int offs = 0;
            // Keywords match as prefixes of the first field, so a headerless first value that
            // starts with one of them is read as a header.
            if (substr.startsWith("null")) {
                header[0] = 1; header[1] = 0; header[2] = 0;
                offs = "null".length();
            }
            else if (substr.startsWith("bin")) {
                header[0] = 1; header[1] = 2; header[2] = 'B';
                offs = "bin".length();
            }
            else if (substr.startsWith("hex")) {
                header[0] = 1; header[1] = 16;
                offs = "hex".length();
            }
            else if (substr.startsWith("dec")) {
                header[0] = 1; header[1] = 10;
                offs = "dec".length();
            }
            // After "hex" or "dec" only 'L', 'I' or nothing may follow. Any other letter throws
            // IllegalArgumentException rather than UnsupportedOperationException. The letter does
            // not change how values are parsed.
            if (header[0] == 1 && header[1] >= 8) {
                // check for decode any type
                if (substr.length() > offs) {
                    char type = substr.charAt(offs);
                    if (type == 'L') { header[2] = type; offs ++; }
                    else if (type == 'I') { header[2] = type; offs ++; }
                    else throw new IllegalArgumentException("Not support type "+type);
                } else {
                    header[2] = 0;
                }
            }
        }
        return header;
    }
    private int adjustRadix(int offs, int base, int type, StringBuilder sb) {
        int r = 0;
        // Only a headerless decimal string (offset 0, radix 10) may switch to hex; 0 means no
        // retry.
        if (offs == 0) {
            if (base == 10) r = 16;
        }
        if (r > 0 && sb != null) { sb.append('(').append(r).append("-base)"); }
        return r;
    }
    private Long parseLong(String f, int base, int idx, String str) {
        Long r = null;
        // Empty and "null" fields give null rather than throw; callers turn that into an error
        // carrying the field index.
        if (!TextUtils.isEmpty(f) && !"null".equals(f)) {
            Throwable ex = null;
            try { r = Long.valueOf(f, base); }
            catch(Throwable thr) { ex = thr; }
            if (ex != null) {
                throw new UnsupportedOperationException("Incorrect parameter["+idx+"]: "+str);
            }
        }
        return r;
    }
    private static Boolean parseBit(char ch, int idx, String str) {
        Boolean r = null;
        if      (ch == '0') r = Boolean.FALSE;
        else if (ch == '1') r = Boolean.TRUE;
        else if (ch == '-') r = null;
        else throw new UnsupportedOperationException("Incorrect parameter["+idx+"]: "+str);
        return r;
    }
}
