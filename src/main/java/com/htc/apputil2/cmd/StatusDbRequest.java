/*
 * CmdSet bound to the "status" base path with no filter and no plugins. Its tag is a fixed string,
 * and its table comes from CmdSet.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.DbTable;

import java.util.LinkedList;

/**
 * The class is for the device status table.
 */
public class StatusDbRequest extends CmdSet {

	@Override
	public String getBasePath() {
		return "status";
	}

	public String getFilter() {
		return null;
	}

	@Override
	public LinkedList getPlugins() {
		return null;
	}
	
	public String getTag() {
		return "PrvDbEnum";
	}
	
	@Override
	public DbTable getTable() {
		return super.getTable();
	}

}
