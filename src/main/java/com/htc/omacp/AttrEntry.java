package com.htc.omacp;

import org.w3c.dom.Attr;

/**
 * Pairs an attribute name and its candidate values with the DOM Attr.
 */
class AttrEntry {
	final WbxmlDecodeHandler owner;
	String name;
	String[] values;
	Attr attr;

	AttrEntry(WbxmlDecodeHandler owner) {
		this.owner = owner;
	}
}
