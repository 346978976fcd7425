/*
 * Scans bytes from the cursor offset and builds one token out of text runs, whitespace and an
 * optional terminating zero byte. parseInput walks the bytes one at a time, keeping the current
 * byte and a lookahead, and appends a child rule for each run. A control byte or the end of data
 * ends the scan. onChildResult handles results from child decoders whose ids are held in startPos
 * and endPos. It either adds a terminating zero byte to a matched token or starts an
 * EndOfStringRule at the offset.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class ExtensionMediaRule extends WspDecoder
{
	private DecodeCursor input;
	private long startPos;
	private long endPos;
	
	@Override
	public Throwable createError(Object context)
	{
		return parseInput((DecodeCursor)context);
	}
	
	@Override
	public String getTag()
	{
		return "ExtensionMedia";
	}
	
	public Throwable parseInput(DecodeCursor input)
	{
		Throwable err = null;
		Token tok = null;		
		// Child rules in input order; this stays null until the first child is appended.
		LinkedList children = null;
		int pos = 0;
		int lastCh;
		Integer nextCh;
		
		this.input = input;
		
		try
		{
			lastCh = input.byteAt(input.offset);
		}
		catch (Throwable t)
		{
			err = t;
			lastCh = 0;
		}

		// Runs until a token is built or an error is set; if the first byte can't be read, the
		// loop is skipped and that error is returned.
		while ((err == null) && (tok == null))
		{
			boolean endParse = false;
			WspDecoder child = null;

			try
			{
				nextCh = input.byteAt(input.offset + pos + 1);
			}
			catch (Throwable t)
			{
				nextCh = null;
			}
					
			Integer ws = LwsRule.matchWhitespace(lastCh, nextCh);
			if (ws != null)
			{			
				// CR followed by LF consumes both bytes; if the byte after them can't be read, the
				// scan ends.
				if (ws == 0xD)
				{
					child = new CrLfDecoder();
					pos += 2;
					try
					{
						lastCh = input.byteAt(input.offset + pos);
					}
					catch (Throwable t)
					{
						endParse = true;
					}
				}
				else
				{
					child = new LwsRule();
					((LwsRule)child).value = lastCh;
					pos++;
					if (nextCh != null)
					{
						lastCh = nextCh;
					}
					else
					{
						endParse = true;
					}
				}					
			}
			else if (EndOfStringRule.checkZero(lastCh) != null)
			{
				// The zero byte is consumed and closes the token. An EndOfStringRule child is
				// added only when the byte array reaches that end, e.g. offset 10 with pos
				// becoming 3 gives end 13, which needs at least 13 bytes.
				pos++;
				
				tok = new Token();
				tok.end = input.offset + pos;

				if ((input.bytes != null) && (input.bytes.length >= tok.end))
				{
					child = new EndOfStringRule();
				}				
				else if (input.padded)
				{
					err = this.getException();
				}
				
				endParse = false;
			}
			else if (CtlDecoder.controlValue(lastCh) != null)
			{
				endParse = true;
			}			
			else
			{
				WspDecoder rule = null;
				if ((children != null) && (children.size() > 0))
				{
					rule = (WspDecoder)children.getLast();
				}
				
				TextDecoder text = (rule instanceof TextDecoder) ? (TextDecoder)rule : null;
				// Consecutive text bytes share one TextDecoder: only a new one is appended as a
				// child, while an existing last one just has its end advanced.
				if (text == null)
				{
					text = new TextDecoder();
					
					text.data = input.bytes;
					text.start = input.offset + pos;
					text.end = input.offset + pos;
					
					child = text;
				}
				text.end++;
				pos++;
					
				if (nextCh != null)
				{
					lastCh = nextCh;
				}
				else
				{
					endParse = true;
				}
			}		
			
			if (endParse)
			{
				// On a padded cursor, ending without a zero byte is an error; otherwise the token
				// ends at the last consumed byte.
				if (input.padded)
				{
					err = this.getException();
				}
				else
				{
					tok = new Token();
					tok.end = input.offset + pos;
				}				
			}
			
			if (child != null)
			{
				children = this.appendTo(children, child);
			}
		}

		if (tok != null)
		{	
			tok.start = input.offset;
			tok.children = concat(input.tokens, children);
			this.emit(tok, null);
			err = null;
		}
		
		return err;
	}

	@Override
	public void onChildResult(long id, int count, LinkedList tokens, Throwable error)
	{
		boolean fail = true;
		
		if (id == this.startPos)
		{
			Integer end = input.offset;
			
			if (count == 1)
			{
				Token tok = (Token)tokens.getFirst();
				if (tok != null)
				{
					Integer ch = null;
					try
					{
						ch = this.input.byteAt(tok.end);
					}
					catch (Throwable t) {}
					
					// The child token is extended by one byte only when a zero byte follows it
					// directly; any other byte leaves the result failed.
					if ((ch != null) && (EndOfStringRule.checkZero(ch) != null))
					{
						tok.start = input.offset;
						tok.end++;
						tok.children = appendTo(tok.children, new EndOfStringRule());

						this.emit(tok, null);
						fail = false;
					}
					
					end = null;
				}
			}
			
			// When the child gave no single token, look for the zero byte at the cursor offset, in
			// a copy of the cursor whose tokens are cleared.
			if (end != null)
			{
				DecodeCursor newInput = new DecodeCursor(this.input);

				newInput.offset = end;
				newInput.tokens = null;
				
				this.endPos = this.startDecoder(EndOfStringRule.class, newInput);
				fail = false;
			}		
		}
		else if (id == this.endPos)
		{
			if (count == 1)
			{
				Token tok = (Token)tokens.getFirst();
				if (tok != null)
				{
					tok.start = this.input.offset;
					
					this.emit(tok, null);
					fail = false;
				}
			}
		}
		
		if (fail)
		{
			if (error == null)
			{
				error = this.getException();
			}

			this.emit(null, error);
		}
	}
	
}
