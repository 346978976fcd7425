/*
 * Describes the "omacp" table schema and holds one row's values in public fields. getColumnNames
 * lists 18 column names and findColumn maps each of those names back to its field. The two must
 * change together when a column is added or renamed.
 */
package com.htc.mobiledata.providers;

import android.provider.BaseColumns;

import com.htc.apputil.ColumnInfo;
import com.htc.apputil.TableSchema;

import java.util.Date;

public class OmacpRecord implements TableSchema
{
	public Long recordId;
	public Long seqNo;
	public Long state;
	public Long slot;
	public Long subId;
	public String key;
	public String imsi;
	public String mccmnc;
	public String gid1;
	public String gid2;
	public String mime;
	public Long transactionId;
	public Long pduType;
	public byte[] header;
	public byte[] data;
	public Date date;
	public Long time;
	public Date expire;

	@Override
	public String getTableName()
	{
		return "omacp";
	}

	@Override
	public String[] getColumnNames()
	{
		// Listed in the same order as the fields above, with the id column taken from
		// BaseColumns._ID.
		String[] names =
			{
				BaseColumns._ID,
				"seqno",
				"state",
				"slot",
				"subid",
				"key",
				"imsi",
				"mccmnc",
				"gid1",
				"gid2",
				"mime",
				"tid",
				"pduType",
				"header",
				"data",
				"date",
				"time",
				"expire",
			};

		return names;
	}

	@Override
	public ColumnInfo findColumn(String name)
	{
		// Each known name clears its field to null and returns a new ColumnInfo. An unknown name
		// returns null, and a null name throws because equals is called on it.
		ColumnInfo info = null;

		if (name.equals(BaseColumns._ID))
		{
			recordId = null;
			info = new ColumnInfo();
		}
		else if (name.equals("seqno"))
		{
			seqNo = null;
			info = new ColumnInfo();
		}
		else if (name.equals("state"))
		{
			state = null;
			info = new ColumnInfo();
		}
		else if (name.equals("slot"))
		{
			slot = null;
			info = new ColumnInfo();
		}
		else if (name.equals("subid"))
		{
			subId = null;
			info = new ColumnInfo();
		}
		else if (name.equals("key"))
		{
			key = null;
			info = new ColumnInfo();
		}
		else if (name.equals("imsi"))
		{
			imsi = null;
			info = new ColumnInfo();
			// imsi, header and data are the only columns whose ColumnInfo has unique set.
			info.unique = true;
		}
		else if (name.equals("mccmnc"))
		{
			mccmnc = null;
			info = new ColumnInfo();
		}
		else if (name.equals("gid1"))
		{
			gid1 = null;
			info = new ColumnInfo();
		}
		else if (name.equals("gid2"))
		{
			gid2 = null;
			info = new ColumnInfo();
		}
		else if (name.equals("mime"))
		{
			mime = null;
			info = new ColumnInfo();
		}
		else if (name.equals("tid"))
		{
			transactionId = null;
			info = new ColumnInfo();
		}
		else if (name.equals("pduType"))
		{
			pduType = null;
			info = new ColumnInfo();
		}
		else if (name.equals("header"))
		{
			header = null;
			info = new ColumnInfo();
			info.unique = true;
		}
		else if (name.equals("data"))
		{
			data = null;
			info = new ColumnInfo();
			info.unique = true;
		}
		else if (name.equals("date"))
		{
			date = null;
			info = new ColumnInfo();
		}
		else if (name.equals("time"))
		{
			time = null;
			info = new ColumnInfo();
		}
		else if (name.equals("expire"))
		{
			expire = null;
			info = new ColumnInfo();
		}

		return info;
	}

	/**
	 * Errors passed here are dropped.
	 */
	@Override
	public void reportError(Throwable e)
	{
	}
}
