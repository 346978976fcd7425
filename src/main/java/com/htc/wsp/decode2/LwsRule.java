/*
 * Matches linear whitespace at the cursor offset. A space or tab becomes a one-byte token with
 * this rule as child and the byte stored in value. CR followed by LF becomes a two-byte token with
 * a CrLfDecoder child. matchWhitespace is the static test that ExtensionMediaRule applies to a
 * byte and its lookahead.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.nio.charset.Charset;
import java.util.LinkedList;

public class LwsRule extends WspDecoder
{
	public int value;
	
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
		return "LWS";
	}
	
	public Throwable parseInput(DecodeCursor input)
	{
		Throwable result = null;
		int ch = -1;
		WspDecoder child = null;
		
		try
		{
			ch = input.byteAt(input.offset);
		}
		catch (Throwable t)
		{
			result = t;
		}
		
		if (result == null)
		{		
			switch (ch)
			{
				case '\t':
				case ' ':
					this.value = ch;
					child = this;
					break;
					
				case '\r':
				{
					try
					{
						ch = input.byteAt(input.offset + 1);
					}
					catch (Throwable t)
					{
						result = t;
					}
					
					// A CR without a following LF, or a failed read of the next byte, leaves no
					// child, so the exception is returned.
					child = (ch == '\n') ? new CrLfDecoder() : null;
					break;
				}	
			}
		}
		
		if (child != null)
		{
			Token tok = new Token();
			tok.start = input.offset;
			if (child instanceof CrLfDecoder)
			{
				tok.end = input.offset + 2;
			}
			else
			{
				tok.end = input.offset + 1;
			}
			
			tok.children = this.newListWith(input.tokens, child);
			
			this.emit(tok, null);								
		}
		else
		{
			result = this.getException();
		}
				
		return result;
	}

	@Override
	public void onChildResult(long id, int count, LinkedList tokens, Throwable error)
	{
		boolean fail = true;
		
		if (id == this.ruleId)
		{
			if (count == 1)
			{
				this.reportFailure(tokens, null);
				fail = false;
			}				
			else
			{
				// When the child gave no single result, a space or tab at the offset is still
				// accepted as a one-byte match; this read is not guarded.
				int ch = this.input.byteAt(this.input.offset);
				if (LwsRule.matchWhitespace(ch, null) != null)
				{
					this.value = ch;
					Token tok = new Token();
					
					tok.start = this.input.offset;
					tok.end = this.input.offset + 1;
					tok.children = this.newListWith(this.input.tokens, this);
						
					this.emit(tok, null);
					fail = false;
				}
			}			
		}
		
		if (fail)
		{
			this.emit(null, (error == null)? this.getException() : error);
		}
	}

	@Override
	public Long newException()
	{
		return null;
	}
	
	@Override
	public String asText(Charset charset)
	{
		// Renders the stored byte as one character in the given charset.
		byte[] data = new byte[] {(byte)this.value};
		String text = new String(data, charset);
		return text;
	}

	public static Integer matchWhitespace(int ch, Integer nextCh)
	{
		// Returns the matched byte or null, e.g. (' ', null) gives 32, ('\r', '\n') gives 13 and
		// ('\r', null) gives null.
		Integer sink = null;
		
		if ((ch == ' ') || (ch == '\t'))
		{
			sink = ch;
		}
		else if ((ch == '\r') && (nextCh != null) && (nextCh == '\n'))
		{
			sink = ch;
		}
		
		return sink;
	}
	
}
