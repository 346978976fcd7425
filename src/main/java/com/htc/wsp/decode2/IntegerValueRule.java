/*
 * Decodes an integer in one of two ways. A byte accepted by ShortIntegerDecoder.toShortInteger is
 * emitted straight away as a one-byte token. Otherwise the same cursor is handed to a
 * LongIntegerRule, and its single result is passed on through reportFailure.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class IntegerValueRule extends WspDecoder
{
	private DecodeCursor input;
	private long ruleId;
	
	@Override
	public Throwable createError(Object context)
	{
		return parseInput((DecodeCursor)context);
	}
	
	@Override
	public String getTag()
	{
		return "IntegerValue";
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
			// A failed first read is returned without emitting anything or starting a child.
			lastCh = -1;
		}
		
		if (err == null)
		{
			Integer value = ShortIntegerDecoder.toShortInteger(lastCh);
			if (value != null)
			{
				ShortIntegerDecoder child = new ShortIntegerDecoder();
				child.value = value;
				
				Token tok = new Token();
				tok.start = input.offset;
				tok.end = input.offset + 1;
				
				LinkedList children = this.newListWith(input.tokens, child);
				tok.children = children;
				
				this.emit(tok, null);								
			}
			else
			{
				this.ruleId = this.startDecoder(LongIntegerRule.class, input);
			}
		}
				
		return err;
	}

	@Override
	public void onChildResult(long id, int count, LinkedList tokens, Throwable error)
	{
		// Only a single LongIntegerRule result counts as success. Zero or several results, or a
		// result from another id, emit an error, falling back to getException.
		if ((id == this.ruleId) && (count == 1))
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
