package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

import java.nio.charset.Charset;

/**
 * <pre>
 * Uintvar integer
 * 
 * Each octet carries 7 bits of the value, the most significant bits first.
 * The final octet has the topmost bit set to '0' and the other octets have
 * the topmost bit set to '1'. At most 5 octets are read.
 * </pre>
 */
public class Uintvar extends WspDecoder {

	/**
	 * the decoded value
	 */
	public long value;

	@Override
	public Throwable createError(Object bin) {
		return parseUintvar((DecodeCursor) bin);
	}

	@Override
	public String getTag() {
		return "Uintvar";
	}

	public Throwable parseUintvar(DecodeCursor bin) {
		Throwable error = null;
		// at most 5 octets
		int size = Math.min(5, bin.limit - bin.offset);
		long result = 0L;
		boolean complete = false;
		int spent = 0;
		// Example: octets 0x81 0x05 give (1 << 7) | 5 = 133 and spend 2 octets. Five octets carry
		// at most 35 bits, so the long cannot overflow.
		for (int i = 0; (complete == false) && (i < size); i++) {
			long gained = (long) bin.byteAt(bin.offset + i);
			result = (result << 7) | (0x7FL & gained); // result * 128 + (gained & 0x7F)
			if ((gained & 0x80L) == 0L) {
				complete = true;
				value = result;
			}
			spent = i + 1;
		}
		if (complete != false) {
			Token child = new Token();
			child.start = bin.offset;
			child.end = bin.offset + spent;
			child.children = newListWith(bin.tokens, this);
			emit(child, null);
			error = null;
		} else {
			// No octet with a clear top bit within the first five, or no input at all, fails;
			// value then keeps its earlier contents.
			error = getException();
		}
		return error;
	}

	@Override
	public Long newException() {
		return value;
	}

	@Override
	public String asText(Charset encoding) {
		return Long.toString(value);
	}
}
