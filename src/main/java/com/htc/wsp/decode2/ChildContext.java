/*
 * A decode cursor that also carries an integer tag, which is copied over when the cursor is built
 * from another ChildContext.
 */
package com.htc.wsp.decode2;

import com.htc.wsp.decode.DecodeCursor;

public class ChildContext extends DecodeCursor
{
	public Integer tag;
	
	public ChildContext(Object arg)
	{
		super(arg);
		
		if ((arg != null) && (arg instanceof ChildContext))
		{
			this.tag = ((ChildContext)arg).tag;
		}
	}
	
}
