/*
 * Holds one row of the _history table and prints it. The schema methods name the table and its
 * columns, findColumn resets the field for a known column, and dump formats the row as one text
 * line.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.Schema;

import java.io.PrintWriter;

public class HistoryRecord implements Schema
{
    public Long recordId;
    public Long eventType;
    public Long version;
    public String detail;
    public Long systick;

    @Override
    public String getTableName ()
    {
        return "_history";
    }

    @Override
    public String[] getColumnNames ()
    {
        return HistoryCmd.columns;
    }

    @Override
    public ColumnBinding findColumn (String columnName)
    {
        // A known column clears its field and gets a fresh binding. Any other name, matched
        // case-sensitively, leaves the binding null, so callers get null for unknown columns.
        ColumnBinding binding = new ColumnBinding();

        if (columnName.equals("_id"))
        {
            recordId = null;
        }
        else if (columnName.equals("type"))
        {
            eventType = null;
        }
        else if (columnName.equals("version"))
        {
            version = null;
        }
        else if (columnName.equals("detail"))
        {
            detail = null;
        }
        else if (columnName.equals("systick"))
        {
            systick = null;
        }
        else
        {
            binding = null;
        }

        return binding;
    }

    /**
     * Errors reported through the schema are ignored.
     */
    @Override
    public void reportError (Throwable error)
    {
    }

    void dump (PrintWriter writer)
    {
        StringBuilder builder = new StringBuilder();

        if (recordId != null)
        {
            builder.append(recordId);
        }
        else
        {
            builder.append('-');
        }

        builder.append(": ");

        // Stays false when the type is null or is neither 1 nor 2, which selects the generic
        // format below.
        boolean knownEvent = false;

        if (eventType != null)
        {
            switch (eventType.intValue())
            {
                // Example: id 7, type 1, version 3 and detail "init" print "7: create 3, init";
                // type 2 with the same values prints "7: version 3 init".
                case 1: builder.append("create ").append(version).append(", ").append(detail);
                    knownEvent = true;
                    break;
                case 2: builder.append("version ").append(version).append(' ').append(detail);
                    knownEvent = true;
                    break;
            }
        }

        // The fallback prints the raw type, which reads "null" when eventType is null; for
        // example, a null id and type 9 with no detail give "-: 9".
        if (!knownEvent)
        {
            builder.append(eventType);

            if (detail != null)
            {
                builder.append(", ").append(detail);
            }
        }

        writer.println(builder.toString());
    }

}
