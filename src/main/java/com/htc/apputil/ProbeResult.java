/*
 * Plain mutable holder of public fields describing one probed component or action; every field
 * starts null.
 */
package com.htc.apputil;

public class ProbeResult {

	public Boolean flagged;
	public String action;
	public String label;
	public String packageName;
	public Integer code;
	public Boolean enabled;
	public String className;
	public Integer flags;
	public String detail;
	public Throwable error;

	public ProbeResult() {
	}
}
