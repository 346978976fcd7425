/*
 * A SAX content handler that reads OMACP customization XML into the shared
 * CustomizationParser.config. A module element named OMACP creates that config if none exists yet.
 * An item element whose name attribute matches one of the four CustomizationKeys names raises the
 * matching flag, and the first text chunk after a start tag is kept as the current value. The next
 * end tag then appends the flagged key and that value as one pair, which keeps the name and value
 * lists aligned for CustomizationConfig.getValue.
 */
package com.htc.omacp.customization;

import com.htc.omacp.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigXmlHandler extends DefaultHandler {
	final CustomizationParser parser;
	
	/**
	 * Set by every start tag and cleared by the first characters call or by any end tag, so only
	 * the first text chunk after a start tag is stored.
	 */
	private Boolean expectingValue = false;
	private String currentValue = null;
	private boolean netwPinOpen = false;
	private boolean userPinOpen = false;
	private boolean userNetwPinOpen = false;
	private boolean userPinMacOpen = false;

	public ConfigXmlHandler(CustomizationParser parser) {
		super();
		this.parser = parser;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		Logger.info("OMACPCustomizationParser", "startElement.localName:" + localName.toString() + " attributes.name:" + attributes.getValue("name"));
		expectingValue = true;
		// The config is created only once; a later OMACP module, or another file, adds to the
		// existing one.
		if (localName != null && localName.equals("module") && attributes != null) {
			String attr = attributes.getValue("name");
			if (attr != null && attr.equals("OMACP")) {
				if (CustomizationParser.config == null) {
					CustomizationParser.config = new CustomizationConfig(parser);
					Logger.info("OMACPCustomizationParser", "mOMACPConfig = new OMACPConfig()");
				}
			}
		}

		// Names are compared exactly, so an item with any other name sets no flag and its value is
		// never stored.
		if (localName != null && localName.equals("item") && attributes != null) {
			String attr = attributes.getValue("name");
			if (attr != null) {
				if (attr.equals(CustomizationKeys.names[0].toString())) {
					netwPinOpen = true;
				}	else if (attr.equals(CustomizationKeys.names[1].toString())) {
					userPinOpen = true;
				} else if (attr.equals(CustomizationKeys.names[2].toString())) {
					userNetwPinOpen = true;
				} else if (attr.equals(CustomizationKeys.names[3].toString())) {
					userPinMacOpen = true;
				}
				Logger.info("OMACPCustomizationParser", "startElement.attr:" + attr.toString());
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		expectingValue = false;
		Logger.info("OMACPCustomizationParser", "endElement.localName:" + localName +" mCurrentValue:" + currentValue);
		// At most one flag is consumed per end tag, checked in key order, so the value goes to the
		// item whose start tag set that flag.
		if (netwPinOpen) {
			netwPinOpen = false;
			// Items seen before any OMACP module find config null, and their values are dropped.
			if (CustomizationParser.config != null) {
				CustomizationParser.config.addName(CustomizationKeys.names[0].toString());
				CustomizationParser.config.addValue(currentValue);
				Logger.info("OMACPCustomizationParser", "Cust_OMACP : NETWPIN >" + currentValue.toString());
			}
		} else if (userPinOpen) {
			userPinOpen = false;
			if (CustomizationParser.config != null) {
				CustomizationParser.config.addName(CustomizationKeys.names[1].toString());
				CustomizationParser.config.addValue(currentValue);
				Logger.info("OMACPCustomizationParser", "Cust_OMACP : USERPIN >" + currentValue.toString());
			}
		} else if (userNetwPinOpen) {
			userNetwPinOpen = false;
			if (CustomizationParser.config != null) {
				CustomizationParser.config.addName(CustomizationKeys.names[2].toString());
				CustomizationParser.config.addValue(currentValue);
				Logger.info("OMACPCustomizationParser", "Cust_OMACP : USERNETWPIN >" + currentValue.toString());
			}
		} else if (userPinMacOpen) {
			userPinMacOpen = false;
			if (CustomizationParser.config != null) {
				CustomizationParser.config.addName(CustomizationKeys.names[3].toString());
				CustomizationParser.config.addValue(currentValue);
				Logger.info("OMACPCustomizationParser", "Cust_OMACP : USERPINMAC >" + currentValue.toString());
			}
		}   
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (expectingValue) {
			currentValue = new String(ch, start, length);
			expectingValue = false;
		}
	}
}
