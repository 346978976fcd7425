/*
 * Decodes a field name in one of two ways. A byte accepted by ShortIntegerDecoder.toShortInteger
 * is emitted at once as a one-byte token. Otherwise a TokenText decoder is started on the same
 * cursor, and its single result is passed on through reportFailure. If the first byte can't be
 * read, that error is returned and nothing is emitted.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class FieldNameRule extends WspDecoder
{
	private DecodeCursor input;
	private long position;
	
	@Override
	public Throwable createError(Object context)
	{
		return parseInput((DecodeCursor)context);
	}
	
	@Override
	public String getTag()
	{
		return "FieldName";
	}
	
	public Throwable parseInput(DecodeCursor input)
	{
		this.getException();
		Throwable err = null;
		this.input = input;
		
		int lastCh;
		try
		{
			lastCh = input.byteAt(input.offset);
		}
		catch (Throwable t)
		{
			err = t;
			lastCh = -1;
		}
		
		if (err == null)
		{
			Integer sink = ShortIntegerDecoder.toShortInteger(lastCh);
			if (sink != null)
			{
				ShortIntegerDecoder child = new ShortIntegerDecoder();
				child.value = sink;
				
				Token tok = new Token();
				tok.start = input.offset;
				tok.end = input.offset + 1;
				
				LinkedList children = this.newListWith(input.tokens, child);
				tok.children = children;
				
				this.emit(tok, null);			
			}
			else
			{
				this.position = this.startDecoder(TokenText.class, input);
			}
		}
			
		return err;
	}

	@Override
	public void onChildResult(long id, int count, LinkedList tokens, Throwable error)
	{
		// Only a single result from the TokenText decoder is passed on; anything else is emitted
		// as an error, falling back to getException.
		if ((id == this.position) && (count == 1))
		{
			this.reportFailure(tokens, null);
		}
		else
		{
			if (error == null)
			{
				error = this.getException();
			}
			
			this.emit(null, error);
		}
	}
	
}
