/*
 * Decodes a length-prefixed big-endian integer: the first byte gives the length through
 * ShortLengthDecoder.toShortLength, and that many following bytes form the value. Lengths up to
 * seven bytes are packed into value. Longer ones keep only the byte range, which asText renders in
 * hex.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.nio.charset.Charset;
import java.util.LinkedList;

public class LongIntegerRule extends WspDecoder
{
	public Long value;
	
	public byte[] data;
	public int start;
	public int end;

	@Override
	public Throwable createError(Object context)
	{
		return parseInput((DecodeCursor)context);
	}
	
	@Override
	public String getTag()
	{
		return "LongInteger";
	}
	
	public Throwable parseInput(DecodeCursor input)
	{
		DecodeException err = null;
		
		int lengthVal = input.byteAt(input.offset);
		Integer length = ShortLengthDecoder.toShortLength(lengthVal);

		if ((length != null) && (length > 0))
		{
			int len = length.intValue();
			this.data = input.bytes;
			this.start = input.offset + 1;
			this.end = this.start + len;
			
			// The whole range must lie within the cursor limit; otherwise the exception is
			// returned with no token.
			if (this.end <= input.limit)
			{
				long sink = 0;
				
				// number of octets that fit into a long, less one
				long value = Long.MAX_VALUE;
				int bits = 0;
				while (value > 0)
				{
					value >>= 8;
					bits++;
				}
				
				// Long.MAX_VALUE has 63 bits and needs eight right shifts by 8 to reach zero, so
				// bits ends at 7.
				bits = Math.max(bits - 1, 0);								
				if (bits >= len)
				{
					// For example, length 2 with bytes 0x01 0x02 gives 0x0102, that is 258.
					for (int pos = this.start; pos < this.end; pos++)
					{
						lengthVal = input.byteAt(pos);
						sink <<= 8;
						sink |= lengthVal;
					}
					
					this.value = sink;
				}

				// The token is emitted even when the bytes were too many to pack into value.
				Token tok = new Token();
				tok.start = input.offset;
				tok.end = this.end;
				
				LinkedList children = this.newListWith(input.tokens, this);
				tok.children = children;
				
				this.emit(tok, null);
			}
			else
			{
				err = this.getException();
			}
		}
		else
		{
			err = this.getException();
		}
				
		return err;
	}
	
	@Override
	public Long newException()
	{
		return this.value;
	}
	
	@Override
	public String asText(Charset charset)
	{
		String text = null;
		
		if (this.value != null)
		{
			text = value.toString();
		}
		else if (this.start < this.end)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("0x");
			for (int pos = this.start; pos < this.end; pos++)
			{
				int value = this.data[pos];
				
				// Each byte gives two lowercase hex digits, and the mask keeps negative bytes in
				// range, e.g. byte 0xAB gives "ab". An empty range gives null.
				sb.append(Integer.toHexString((value & 0xF0) >> 4));
				sb.append(Integer.toHexString(value & 0xF));
			}
			
			text = sb.toString();
		}
				
		return text;
	}
	
}
