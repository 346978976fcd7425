/*
 * Matches a single zero byte at the cursor offset and emits a one-byte token whose children are
 * the cursor's tokens followed by this rule. Any other byte makes it return the decoder's
 * exception.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;

public class EndOfStringRule extends WspDecoder
{
	
	@Override
	public Throwable createError(Object context)
	{
		return parseInput((DecodeCursor)context);
	}
	
	@Override
	public String getTag()
	{
		return "EndOfString";
	}
	
	public Throwable parseInput(DecodeCursor input)
	{
		DecodeException err = null;
		
		if (checkZero(input.byteAt(input.offset)) != null)
		{			
			Token tok = new Token();
			tok.start = input.offset;
			tok.end = input.offset + 1;
			
			tok.children = newListWith(input.tokens, this);
			this.emit(tok, null);
		}
		else
		{
			err = this.getException();
		}

		return err;
	}
	
	public static Integer checkZero(int ch)
	{
		// Returns 0 boxed for a zero byte and null for any other byte, so callers test the result
		// for non-null.
		return (ch == 0)? Integer.valueOf(ch) : null;
	}
		
}
