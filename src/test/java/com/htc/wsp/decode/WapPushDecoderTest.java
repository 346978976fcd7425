/*
 * Decodes a WSP Content-Type push header through WapPushDecoder and checks the parts that the OMA
 * CP handler reads. header builds the bytes from a fixed prefix, the MAC's text and a trailing
 * zero byte. decode collects, from each result whose first child is a general-form content type,
 * the type's number under key -1 and each parameter's text keyed by its number. One test expects
 * the type and the two parameters, and the other expects an empty map from a cut-off header.
 */
package com.htc.wsp.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.wsp.decode2.ContentGeneralFormDecoder;
import com.htc.wsp.decode2.ParameterDecoder;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WSP push header of an OMA CP message, read the way the OMA CP decode handler reads it. */
@RunWith(RobolectricTestRunner.class)
public class WapPushDecoderTest {
    private static final String MAC = "96F5C943DA9C228A98AED7633A9B8427966AF653";

    /** Content-Type: application/vnd.wap.connectivity-wbxml; SEC=NETWPIN; MAC=... */
    private static byte[] header() {
        byte[] head = {0x1F, 0x2D, (byte) 0xB6, (byte) 0x91, (byte) 0x80, (byte) 0x92};
        // The one byte past the MAC is left zero by copyOf, which ends the MAC's text string.
        byte[] out = Arrays.copyOf(head, head.length + MAC.length() + 1);
        // The MAC is hexadecimal text, so the default charset encodes it as one byte per
        // character.
        System.arraycopy(MAC.getBytes(), 0, out, head.length, MAC.length());
        return out;
    }

    /** Well-known type (key -1) and parameter texts by their number, from every general form. */
    private static Map<Long, String> decode(byte[] bytes) {
        PushData push = new PushData();
        push.bytes = bytes;
        WapPushDecoder decoder = WapPushDecoder.create(push, false, "test", false);
        Map<Long, String> found = new TreeMap<>();
        for (Object result : decoder.results) {
            Object first = ((Token) result).children.getFirst();
            // Results whose first child is not a general form add nothing.
            if (!(first instanceof ContentGeneralFormDecoder)) continue;
            ContentGeneralFormDecoder form = (ContentGeneralFormDecoder) first;
            // When several forms are found, putIfAbsent keeps the first form's type.
            found.putIfAbsent(-1L, String.valueOf(((WspDecoder) form.names.getFirst()).newException()));
            if (form.values == null) continue;
            for (Object value : form.values) {
                ParameterDecoder param = (ParameterDecoder) value;
                // If a parameter number repeats, the later parameter's text replaces the earlier
                // one.
                found.put(((WspDecoder) param.items.getFirst()).newException(),
                        WspDecoder.joinText(param.extras, (Charset) null));
            }
        }
        return found;
    }

    @Test
    public void decodesConnectivityTypeWithSecAndMac() {
        Map<Long, String> found = decode(header());
        // String.valueOf(0x36) is "54", so the type's number must be 54.
        assertEquals(String.valueOf(0x36), found.get(-1L));
        assertEquals("0", found.get(0x11L));
        assertEquals(MAC, found.get(0x12L));
    }

    @Test
    public void truncatedHeaderFails() {
        // Cut after the value length: no content type follows it.
        assertTrue(decode(Arrays.copyOf(header(), 2)).isEmpty());
    }
}
