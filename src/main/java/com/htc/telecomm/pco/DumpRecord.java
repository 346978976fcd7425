/*
 * Maps rows of a table named dump, with columns _id and data, onto two public fields, and toString
 * returns the data field as it stands, including null.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.Schema;

public class DumpRecord implements Schema {	
	public Long rowId; 
	public String data;  
	
	@Override
	public String getTableName() {
		return "dump";
	} 

	@Override
	public String[] getColumnNames() {
		return new String[] { "_id", "data" };        
	} 
	
	@Override
	public ColumnBinding findColumn(final String columnName) { 
		ColumnBinding result = clearField(this, columnName);
		return result;
	}     
	
	@Override
	public void reportError(Throwable e) {
	}   

	@Override
	public String toString() {
		return readData(this);
	}  	
	
	/**
	 * For either known column, the matching field is set to null and a new binding is returned.
	 * Any other name returns null and leaves both fields alone, and a null name throws from
	 * equals.
	 */
	private static ColumnBinding clearField(DumpRecord obj, String columnName) {
		ColumnBinding result = new ColumnBinding();
		if (columnName.equals("_id")) {
			obj.rowId = null;
		} 
		else if (columnName.equals("data")) {
			obj.data = null;
		} 
		else {
			result = null;
		}
		return result;  
	}    
	
	private static String readData(DumpRecord obj) {
		return obj.data;
	}  
}
