/*
 * Decodes a run of headers by starting HeaderRule decoders back to back, each at the end of the
 * previous match. Every result list is kept in childLists. When a match ends past the readable
 * bytes or yields nothing, the children of the collected first tokens are merged into one token,
 * which spans from the cursor offset to the end of the last match. The last list is then searched
 * for an alternative token to resume from. Collected tokens are passed on through reportFailure,
 * or an error is emitted when none were built.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class HeaderListRule extends WspDecoder
{
	private DecodeCursor input;
	private LinkedList children;
	private long childRuleId;
	private LinkedList childLists;
	
	@Override
	public Throwable createError(Object context)
	{
		return parseInput((DecodeCursor)context);
	}
	
	@Override
	public String getTag()
	{
		return "*Header";
	}
	
	public Throwable parseInput(DecodeCursor input)
	{
		DecodeException err = null;
		this.input = input;
		
		this.children = new LinkedList();

		ChildContext newInput = new ChildContext(this.input);

		newInput.tokens = null;
		// Each HeaderRule gets a ChildContext copy with its tokens cleared, so the cursor's prefix
		// tokens are added only once, in the merged token.
		this.childRuleId = this.startDecoder(HeaderRule.class, newInput);

		return err;
	}

	@Override
	public void onChildResult(long id, int count, LinkedList tokens, Throwable error)
	{
		boolean fail = true;
		
		if (id == this.childRuleId)
		{
			int end = 0;

			if (count > 0)
			{
				if (this.childLists == null)
				{
					this.childLists = new LinkedList();
				}
				
				this.childLists.add(tokens);
				
				try
				{
					Token tok = (Token)tokens.getFirst();
					end = tok.end;
					
					// Probes the byte at the match end; if it can't be read, end becomes -1 and
					// the run is closed.
					this.input.byteAt(end);
				}
				catch (Throwable t)
				{
					end = -1;
					error = t;
				}
			}
			
			if ((end <= 0) && (this.childLists != null) && (this.childLists.size() > 0))
			{
				LinkedList children = new LinkedList();

				int lastEnd = -1;
				int i = 0;
				while (i < this.childLists.size())
				{
					LinkedList list = (LinkedList)this.childLists.get(i);
					if ((list != null) && (list.size() > 0))
					{
						Token tok = (Token)list.getFirst();
						
						if (tok != null)
						{
							lastEnd = tok.end;
							children.addAll(tok.children);
						}
						i++;
					}
				}
				
				Token tok = null;
				Token next = null;
				// Drops leading tokens from the last list until a non-null alternative remains,
				// removing lists that run out.
				while ((next == null) && (this.childLists.size() > 0))
				{
					LinkedList list = (LinkedList)this.childLists.getLast();
					if ((list != null) && (list.size() > 0))
					{
						tok = (Token)list.removeFirst();
						
						while ((next == null) && (list.size() > 0))
						{
							next = (Token)list.getFirst();
							
							if (next == null)
							{
								list.removeFirst();
							}
						}
					}
					
					if (next == null)
					{
						this.childLists.removeLast();
					}
				}
				
				if (tok == null)
				{
					tok = new Token();
				}
				tok.start = this.input.offset;
				tok.end = lastEnd;
				tok.children = concat(this.input.tokens, children);
				
				this.children.add(tok);
				
				// Resumes from the alternative only if it ends before the cursor limit and that
				// byte can be read.
				if ((next != null) && (next.end < this.input.limit))
				{					
					try
					{
						end = next.end;
						
						this.input.byteAt(end);
					}
					catch (Throwable t)
					{
						error = t;
						end = -1;
					}
				}
			}
			
			if (end > 0)
			{
				ChildContext newInput = new ChildContext(this.input);

				newInput.offset = end;
				newInput.tokens = null;
				
				this.childRuleId = this.startDecoder(HeaderRule.class, newInput);
				fail = false;
			}	
			else if (this.children.size() > 0)
			{
				this.reportFailure(this.children, null);
				fail = false;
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
