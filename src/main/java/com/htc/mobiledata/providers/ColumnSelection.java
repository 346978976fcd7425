/*
 * Converts between per-column values and an SQL-style selection string with positional arguments.
 * setSelectionFromValues puts "col = ?" or "col IS NULL" clauses in front of a caller's selection.
 * parseSelection takes such leading clauses back off into columnValues. Both methods start from
 * the caller's selection and arguments and leave their results in the public fields, and the
 * constructor's columns array fixes the clause order for both.
 */
package com.htc.mobiledata.providers;

import android.text.TextUtils;

public class ColumnSelection
{
	/* Input columns for parsing */ 
	private String[] columns;

	/* Output selection */
	public String selection;

	/* Output selection args */
	public String[] selectionArgs;

	/* Output values for "column = ?" clause */
	public String[] columnValues;

	/* Output true if selection only contains partial match */
	public boolean partialMatch;

	public ColumnSelection(String[] cols)
	{
		columns = cols;
	}

	/**
	 * Clauses cover the first min(columns, values) pairs, joined with " AND " and placed before
	 * selectionIn, and bound values go before selectionArgsIn. For example, columns {slot, imsi},
	 * values {"1", null}, selection "state = ?" and args {"3"} give "slot = ? AND imsi IS NULL AND
	 * state = ?" with args {"1", "3"}.
	 */
	public void setSelectionFromValues(String[] values, String selectionIn, String[] selectionArgsIn)
	{
		selection = selectionIn;
		selectionArgs = selectionArgsIn;

		if (columns == null || columns.length == 0 || values == null || values.length == 0)
			return;

		int maxSize = Math.min(columns.length, values.length);
		StringBuilder sb = new StringBuilder();
		int count = 0;
		String[] argsTmp = new String[maxSize];

		for (int i = 0; i < maxSize; i++)
		{
			if (sb.length() > 0)
			{
				sb.append(" AND ");
			}

			sb.append(columns[i]);

			if (values[i] != null)
			{
				sb.append(" = ?");
				// Null values bind nothing, so count can end below maxSize and only the first
				// count entries of argsTmp are copied.
				argsTmp[count++] = values[i];
			}
			else
			{
				sb.append(" IS NULL");
			}
		}

		if (sb.length() > 0)
		{
			if (!(TextUtils.isEmpty(selectionIn)))
			{
				sb.append(" AND ");
				sb.append(selectionIn);
			}

			selection = sb.toString();
		}

		if (count > 0)
		{
			int size = (selectionArgsIn != null ? selectionArgsIn.length : 0);
			selectionArgs = new String[count + size];
			
			System.arraycopy(argsTmp, 0, selectionArgs, 0, count);

			if (size > 0)
				System.arraycopy(selectionArgsIn, 0, selectionArgs, count, size);
		}
	}

	/**
	 * Matches leading clauses in column order, where columns may be skipped but never revisited,
	 * each being a column name followed by " = ?" or " IS NULL". With columns {slot, imsi}, "slot
	 * = ? AND imsi IS NULL AND state = ?" and args {"1", "3"} give columnValues {"1", null},
	 * selection "state = ?" and args {"3"}.
	 */
	public void parseSelection(String selectionIn, String[] selectionArgsIn)
	{
		selection = selectionIn;
		selectionArgs = selectionArgsIn;

        if (columns == null || columns.length == 0 || TextUtils.isEmpty(selectionIn))
        {
        	return;
        }
       	columnValues = new String[columns.length];
        
        int pos = 0;
        int index = 0;
        int count = 0;
        int nullCount = 0;
        int lenSelection = selectionIn.length(); 
        int lenAnd = " AND ".length();
        int lenEq = " = ?".length();
        int lenNull = " IS NULL".length();

        while (index < columns.length && pos >= 0 && pos < lenSelection)
        {
        	boolean found = true;
        	boolean hasAnd = false;
        	int off = pos;
        	
        	// Every clause after the first must start with " AND ", otherwise parsing stops here.
        	if (count + nullCount > 0)
        	{
        		if (selectionIn.startsWith(" AND ", off))
        		{
        			off += lenAnd;
        			hasAnd = true;
        		}
        		else
        		{
        			found =  false;
        		}
        	}

        	// find column
        	if (found)
        	{
        		found = false;
        		
            	if (off < lenSelection)
            	{
	            	for (int i = index; !found && i < columns.length; i++)
	            	{
	            		String column = columns[i];

	            		// A column matches only when a space or the end of the string follows it,
	            		// so a shorter name cannot match the start of a longer one.
	            		if (selectionIn.startsWith(column, off)
	            				&& (off + column.length() >= lenSelection
	            						|| selectionIn.charAt(off + column.length()) == ' '))
	            		{
	            			off += column.length();
	            			index = i;
	            			
	            			found = true;
	            		}
	            	}
            	}
            	else if (off == lenSelection)
            	{
            		// selection ends right after " AND "
               		partialMatch |= hasAnd;
            	}
            	else
            	{
            		partialMatch = true;
            	}
        	}
        	
        	// find "=?"
        	if (found)
        	{	
        		// A column name with nothing after it is an incomplete clause.
        		if (off >= lenSelection)
        		{
        			found = false;
        			partialMatch = true;
        		}
        		else if (selectionIn.startsWith(" = ?", off))
        		{
        			// More placeholders than supplied arguments also ends parsing as a partial
        			// match.
        			if (selectionArgsIn == null || count >= selectionArgsIn.length)
        			{
        				found = false;
        				partialMatch = true;
        			}
        			else
        			{
        				columnValues[index] = selectionArgsIn[count++];
        				off += lenEq;
        			}
        		}
        		else if (selectionIn.startsWith(" IS NULL", off))
        		{
        			nullCount++;
        			off += lenNull;
        		}
        		else
        		{
        			found = false;
        		}
        	}
        	
        	if (found)
        	{
        		index++;
        		pos = off;

        		continue;
        	}
        	else
        	{
        		// keep the unparsed rest of the selection
        		if (hasAnd)
        		{
        			// Skip the separator so the leftover selection begins at its clause rather
        			// than with " AND ".
        			pos += lenAnd;
        		}
        		
        		if (pos < lenSelection)
        		{
        			selection = selectionIn.substring(pos);
        		}
        		else
        		{
        			selection = null;
        		}

        		pos = -1;

        		break;
        	}
        }
        
        // Reached only when the loop ran out of columns or input, because a break sets pos to -1.
        if (pos > 0)
        {
    		if (pos < lenSelection && selectionIn.startsWith(" AND ", pos))
    		{
    			pos += lenAnd;
    		}

    		if (pos < lenSelection)
    		{
    			selection = selectionIn.substring(pos);
    		}
    		else
    		{
    			selection = null;
    		}
        }
        
        // The matched " = ?" clauses consumed the first count arguments, so only the rest are
        // passed on. A count above zero implies selectionArgsIn was not null.
        if (count > 0)
        {
        	int num = selectionArgsIn.length - count;

        	if (num > 0)
        	{
        		selectionArgs = new String[num];
        		System.arraycopy(selectionArgsIn, count, selectionArgs, 0, num);
        	}
        	else
        	{
        		selectionArgs = null;
        	}
        }
        else if (nullCount <= 0)
        {
        	columnValues = null;
        }
	}
}
