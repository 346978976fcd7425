/*
 * Four setting keys and their defaults, paired by index: names[i] goes with defaults[i].
 */
package com.htc.omacp.customization;

public class CustomizationKeys {
	public static final String[] names = {
		"NETWPIN",
		"USERPIN",
		"USERNETWPIN",
		"USERPINMAC"
	};
	public static final String[] defaults = {
	   "yes",
	   "yes",
	   "no",
	   "no"
	};
}
