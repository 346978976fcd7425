/*
 * Decodes one header from its first byte. A byte accepted by toShortInteger selects a value
 * decoder from SELECT_RULE and keeps the code as items. 0x7F takes the next byte as a non-zero
 * value, and a byte from 1 to 31 is itself the value. Any other byte starts a TokenText decoder
 * for a text name, after which a TextStringDecoder decodes the value from where the name ends.
 * onChildResult tells the three child decoders apart by the ids in nameRuleId, valueRuleId and
 * listRuleId, and fills the inherited items and extras fields.
 */
package com.htc.wsp.decode2;

import com.htc.decode.DecodeException;
import com.htc.wsp.decode.DecodeCursor;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.TokenPair;
import com.htc.wsp.decode.WspDecoder;
import java.util.LinkedList;

public class HeaderRule extends TokenPair
{
	private DecodeCursor input;
	private long nameRuleId;
	private long valueRuleId;
	private long listRuleId;
	
	@Override
	public Throwable createError(Object context)
	{
		return parseInput((DecodeCursor)context);
	}
	
	@Override
	public String getTag()
	{
		return "Header";
	}
	
	public Throwable parseInput(DecodeCursor input)
	{
		DecodeException err = null;
		this.input = input;

		int offset = this.input.offset;
		
		// A failed read here is not caught and propagates out of parseInput.
		int lastCh = this.input.byteAt(offset);
		
		Integer sink = ShortIntegerDecoder.toShortInteger(lastCh);		
		if (sink != null)
		{	
			// The value decoder starts at the byte after the code; if the table has no rule for
			// the code, the exception is returned.
			if (this.selectRule(sink, this.input.offset + 1))
			{
				ShortIntegerDecoder child = new ShortIntegerDecoder();
				child.value = sink;
				
				this.items = new LinkedList();
				this.items.add(child);
			}
			else
			{
				err = this.getException();
			}
		}
		else if (lastCh == 0x7F)
		{			
			// Emits a two-byte token whose child holds the second byte, e.g. 0x7F 0x05 gives value
			// 5 spanning offset to offset+2. A zero second byte is an error.
			int length = this.input.byteAt(this.input.offset + 1);
			if (length != 0)
			{
				ShortIntegerDecoder child = new ShortIntegerDecoder();
				child.value = length;
				
				Token tok = new Token();
				
				tok.start = this.input.offset;
				tok.end = this.input.offset + 2;
				tok.children = this.newListWith(this.input.tokens, child);
				
				this.emit(tok, null);				
			}
			else
			{
				err = this.getException();
			}
		}
		else if ((1 <= lastCh) && (lastCh <= 31))
		{
			ShortIntegerDecoder child = new ShortIntegerDecoder();
			child.value = lastCh;
			
			Token tok = new Token();
			
			tok.start = this.input.offset;
			tok.end = this.input.offset + 1;
			tok.children = this.newListWith(this.input.tokens, child);
			
			this.emit(tok, null);
		}
		else
		{
			// Text names are decoded from the same cursor position, and the result arrives under
			// valueRuleId.
			this.valueRuleId = this.startDecoder(TokenText.class, this.input);
		}

		return err;
	}

	@Override
	public void onChildResult(long id, int count, LinkedList tokens, Throwable error)
	{
		boolean fail = true;
		
		if (id == this.nameRuleId)
		{
			if (count > 0)
			{
				// Each result token is rewrapped as a new HeaderRule that holds the code as items
				// and the token's children as extras, and is made to start at the header's first
				// byte.
				for (Object o: tokens)
				{
					Token tok = (Token)o;
					
					HeaderRule child = null;
					if (tok != null)
					{
						child = new HeaderRule();

						child.items = this.items;
						child.extras = tok.children;
					}

					tok.start = this.input.offset;
					tok.children = this.newListWith(this.input.tokens, child);
				}
				
				this.reportFailure(tokens, null);
				fail = false;
			}			
		}
		else if ((id == this.valueRuleId) && (count == 1))
		{
			Token tok = (Token)tokens.getFirst();
			
			// The name's children become items; an empty name fails instead of going on to read a
			// value.
			this.items = tok.children;
			if ((this.items != null) && (this.items.size() > 0))
			{
				// The value is read from the end of the name, on a ChildContext copy of the
				// cursor.
				ChildContext newInput = new ChildContext(this.input);

				newInput.offset = tok.end;
				this.listRuleId = this.startDecoder(TextStringDecoder.class, newInput);
				fail = false;
			}				
		}
		else if ((id == this.listRuleId) && (count == 1))
		{
			Token tok = (Token)tokens.getFirst();
			
			this.extras = tok.children;
			// Only a non-empty value completes the header, which is emitted with this rule as its
			// child after the cursor's tokens.
			if ((this.extras != null) && (this.extras.size() > 0))
			{				
				tok.start = this.input.offset;
				tok.children = this.newListWith(this.input.tokens, this);
				
				this.emit(tok, null);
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
	
	private boolean selectRule(int ruleId, int offset)
	{
		if ((this.input != null) && (this.input.tokens != null) && (this.input.tokens.size() > 0))
		{
			for (Object o: this.input.tokens)
			{
				WspDecoder rule = (WspDecoder)o;
				
				if ((rule != null) && (rule instanceof ShortIntegerDecoder))
				{
					if (rule.newException() != null)
					{
					}
				}
			}
		}
		
		// Codes outside 0 to 74 and null table slots start nothing and return false, e.g. code
		// 0x2A starts FieldNameRule at the given offset while 0x00 returns false.
		Class ruleType = ((ruleId >= 0) && (ruleId < SELECT_RULE.length)) ? SELECT_RULE[ruleId] : null;
		boolean started = false;
		
		if (ruleType != null)
		{
			DecodeCursor newInput = new DecodeCursor(this.input);
			newInput.offset = offset;
			
			this.nameRuleId = this.startDecoder(ruleType, newInput);
			started = true;
		}
		
		return started;
	}

	/**
	 * Value decoders indexed by header code from 0x00 to 0x4A, 75 entries in all; a null slot
	 * means the code has no value rule here.
	 */
	private static final Class[] SELECT_RULE;
	static
	{
		Class[] rules = new Class[75];
		
		rules[0x00] = null;
		rules[0x01] = null;
		rules[0x02] = null;
		rules[0x03] = null;
		rules[0x04] = null;
		rules[0x05] = IntegerValueRule.class;
		rules[0x06] = null;
		rules[0x07] = null;
		rules[0x08] = null;
		rules[0x09] = null;
		rules[0x0A] = null;
		rules[0x0B] = null;
		rules[0x0C] = null;
		rules[0x0D] = IntegerValueRule.class;
		rules[0x0E] = TextStringDecoder.class;
		rules[0x0F] = null;
		rules[0x10] = null;
		rules[0x11] = null;
		rules[0x12] = LongIntegerRule.class;
		rules[0x13] = TextStringDecoder.class;
		rules[0x14] = LongIntegerRule.class;
		rules[0x15] = TextStringDecoder.class;
		rules[0x16] = TextStringDecoder.class;
		rules[0x17] = LongIntegerRule.class;
		rules[0x18] = TextStringDecoder.class;
		rules[0x19] = TextStringDecoder.class;
		rules[0x1A] = null;
		rules[0x1B] = LongIntegerRule.class;
		rules[0x1C] = TextStringDecoder.class;
		rules[0x1D] = LongIntegerRule.class;
		rules[0x1E] = IntegerValueRule.class;
		rules[0x1F] = null;
		rules[0x20] = null;
		rules[0x21] = null;
		rules[0x22] = null;
		rules[0x23] = null;
		rules[0x24] = TextStringDecoder.class;
		rules[0x25] = null;
		rules[0x26] = TextStringDecoder.class;
		rules[0x27] = null;
		rules[0x28] = TextStringDecoder.class;
		rules[0x29] = TextStringDecoder.class;
		rules[0x2A] = FieldNameRule.class;
		rules[0x2B] = TextStringDecoder.class;
		rules[0x2C] = null;
		rules[0x2D] = null;
		rules[0x2E] = null;
		rules[0x2F] = null;
		rules[0x30] = TextStringDecoder.class;
		rules[0x31] = TextStringDecoder.class;
		rules[0x32] = null;
		rules[0x33] = IntegerValueRule.class;
		rules[0x34] = ShortIntegerDecoder.class;
		rules[0x35] = TextStringDecoder.class;
		
		rules[0x36] = null;
		rules[0x37] = null;
		rules[0x38] = null;
		rules[0x39] = null;
		
		rules[0x3A] = null;
		rules[0x3B] = null;
		rules[0x3C] = null;
		rules[0x3D] = null;
		rules[0x3E] = null;
		
		rules[0x3F] = LongIntegerRule.class;
		rules[0x40] = QuotedStringDecoder.class;
		
		rules[0x41] = null;
		rules[0x42] = null;
		rules[0x43] = null;
		rules[0x44] = null;
		rules[0x45] = null;
		rules[0x46] = null;
		rules[0x47] = null;
		rules[0x48] = null;
		rules[0x49] = null;
		rules[0x4A] = null;		
		
		SELECT_RULE = rules;
	}
	
}
