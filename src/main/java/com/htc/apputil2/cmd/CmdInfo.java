/*
 * Holds a label, level, tag and message as public mutable fields.
 */
package com.htc.apputil2.cmd;

public class CmdInfo {
	public String label;
	public int level;
	public String tag;
	public String message;
}
