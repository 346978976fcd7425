package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

import java.nio.charset.Charset;

/**
 * Decodes a run of token characters (octets of value 127 or less that are neither
 * control characters nor separators), optionally closed by an end-of-string octet.
 */
public class TokenText extends WspDecoder {

	/**
	 * the buffer holding the decoded data
	 */
	public byte[] bytes;

	/**
	 * starting index of the decoded data
	 */
	public int start;

	/**
	 * ending index of the decoded data
	 */
	public int end;

	/**
	 * set when the input ended before a terminating octet
	 */
	public boolean unterminated;

	/**
	 * Parses from the cursor's current offset; a returned null means a token was emitted.
	 */
	@Override
	public Throwable createError(Object bin) {
		return parseToken((DecodeCursor) bin);
	}

	@Override
	public String getTag() {
		return "TokenText";
	}

	private DecodeCursor input;

	public Throwable parseToken(DecodeCursor bin) {
		input = bin;
		Boolean terminated = null;
		int i = 0;
		Throwable error = null;
		while (terminated == null && error == null) {
			int value = -1;
			try {
				value = bin.byteAt(bin.offset + i);
			} catch (Throwable ex) {
				error = ex;
			}
			// With an unpadded cursor, input that ends at once yields an empty, unterminated token
			// with start equal to end; a padded cursor returns the read error instead.
			if (error != null) {
				// running out of input is accepted unless the cursor is padded
				if (!input.padded) {
					terminated = Boolean.FALSE;
				}
				continue;
			}
			// The end-of-string octet ends the token only after at least one token character; at
			// the first position it falls through to tokenChar and fails.
			if (i > 0 && (EndOfStringRule.checkZero(value) != null)) {
				terminated = Boolean.TRUE;
				continue;
			}
			if (tokenChar(value) != null) {
				i++;
				continue;
			}
			error = getException();
		}
		if (terminated != null) {
			this.bytes = bin.bytes;
			this.start = bin.offset;
			this.end = bin.offset + i;
			this.unterminated = !terminated.booleanValue();
			Token child = new Token();
			child.start = start;
			child.end = end;
			child.children = newListWith(bin.tokens, this);
			// special case, include end booked by EndOfStringRule
			if (terminated) {
				// The token span takes in the terminating octet, while this.end leaves it out, so
				// asText returns the token characters alone.
				child.end++;
				child.children = appendTo(child.children, new EndOfStringRule());
			}
			emit(child, null);
			// A successful parse always returns null, dropping the read error kept from the end of
			// the input.
			error = null;
		}
		return error;
	}

	@Override
	public Long newException() {
		Long value = null;
		try {
			// only conduct integer by convention
			String text = asText(Charset.forName("US-ASCII"));
			value = Long.valueOf(text);
		} catch (Throwable error) {
			// Text that is not a decimal integer, or that overflows a long, gives null rather than
			// an error.
			value = null;
		}
		return value;
	}

	@Override
	public String asText(Charset encoding) {
		return new String(bytes, start, end - start, encoding);
	}

	/**
	 * An octet with decimal value 127 or less shall be a token representing itself or part of a token string
	 */
	public static Integer tokenChar(int value) {
		Integer allow = null;
		if (value <= 127 && CtlDecoder.controlValue(value) == null) {
			// tspecials(value)
			switch (value) {
			// '(' | ')' | '<' | '>' | '@' | ',' | ';' | ':'
			// | '\' | '"' | '[' | ']' | '?' | '=' | '{' | '}' | SP | HT | '/'
			case 0x09: // '\t'
				return null;
			case 0x20: // ' '
				return null;
			case 0x22: // '"'
				return null;
			case 0x28: // '('
				return null;
			case 0x29: // ')'
				return null;
			case 0x2C: // ','
				return null;
			case 0x2F: // '/'
				return null;

			case 0x3A: // ':'
				return null;
			case 0x3B: // ';'
				return null;
			case 0x3C: // '<'
				return null;
			case 0x3D: // '='
				return null;
			case 0x3E: // '>'
				return null;
			case 0x3F: // '?'
				return null;
			case 0x40: // '@'
				return null;

			case 0x5B: // '['
				return null;
			case 0x5C: // '\\'
				return null;
			case 0x5D: // ']'
				return null;
			case 0x7B: // '{'
				return null;
			case 0x7D: // '}'
				return null;
			default:
				allow = value;
				break;
			}
		}
		return allow;
	}
}
