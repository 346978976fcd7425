/*
 * Stores customization settings as two parallel lists, where entry i of names pairs with entry i
 * of values, as long as callers add one name and then one value each time. getValue and getName
 * take a key index into CustomizationKeys, and reset replaces the contents with one pair per key.
 */
package com.htc.omacp.customization;

import com.htc.omacp.util.Logger;

import java.util.ArrayList;

public class CustomizationConfig {
	final CustomizationParser parser;
	private ArrayList names;
	private ArrayList values;
	
	public CustomizationConfig(CustomizationParser parser) {
		this.parser = parser;
		names = new ArrayList();
		values = new ArrayList();
	}

	public void addName(String name) {
		names.add(name);
	}

	public void addValue(String value) {
		values.add(value);
	}

	/**
	 * Scans at most the first defaults.length entries present in both lists; the
	 * earliest matching name with a value wins, else the default. An out-of-range iTAG returns null.
	 */
	public String getValue(int iTAG) {
		Logger.info("OMACPCustomizationParser", "getSettingValue IN:" + iTAG);
		if ((iTAG >= 0) && (iTAG < CustomizationKeys.defaults.length)) {
			// Example: after the fallback in CustomizationParser.getConfig, the lists hold eight
			// pairs (the four from reset, then four more), but only positions 0 to 3 are scanned.
			for (int i = 0; i < CustomizationKeys.defaults.length && i < names.size() && i < values.size(); i++) {
				if (CustomizationKeys.names[iTAG].equals(names.get(i)) && values.get(i) != null) {
					return (String) values.get(i);
				}
			}
			return CustomizationKeys.defaults[iTAG];
		} else {
			Logger.error("OMACPCustomizationParser", "Input iTAG is not aviable:" + iTAG);
			return null;
		}
	}

	public String getName(int iTAG) {
		Logger.info("OMACPCustomizationParser", "getSettingName IN:" + iTAG);
		if ((iTAG >= 0) && (iTAG < CustomizationKeys.defaults.length)) {
			for (int i = 0; i < CustomizationKeys.defaults.length; i++) {
				// Key names are distinct, so this returns names[iTAG] itself; for example,
				// getName(2) gives USERNETWPIN.
				if (CustomizationKeys.names[i].toString().equals(CustomizationKeys.names[iTAG])) {
					return CustomizationKeys.names[i].toString();
				}
			}
			return null;
		} else {
			Logger.error("OMACPCustomizationParser", "Input iTAG is not aviable:" + iTAG);
			return null;
		}
	}

	public void reset() {
		if (names.size() != 0)
			names.clear();
		if (values.size() != 0)
			values.clear();
		// This clears this object's lists but appends through the static
		// CustomizationParser.config, so the refill lands here only when this object is that
		// shared instance.
		for(int i=0; i<CustomizationKeys.defaults.length; i++){
		   CustomizationParser.config.addName(CustomizationKeys.names[i]);
		   // isDisabled returns false, so CustomizationKeys.defaults supplies the values.
		   if (CustomizationParser.isDisabled()) {
			   CustomizationParser.config.addValue(CustomizationParser.defaultValues[i]);
		   } else {
			   CustomizationParser.config.addValue(CustomizationKeys.defaults[i]);
		   }
		}
	}
}
