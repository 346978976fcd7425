package com.htc.omacp;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Resolves tokens within a code page to names and values.
 */
public interface WbxmlCallback {
	String tokenToString(byte token, short codePage);

	String[] tokenToValues(String name, byte token, short codePage);

	boolean matchAttribute(Element element, Attr current, short prevPage, short inputCodePage);
}
