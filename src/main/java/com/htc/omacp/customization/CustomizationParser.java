/*
 * Provides one shared CustomizationConfig. getConfig loads it at most once from an XML file,
 * trying the CID directory first and then MNS. In each directory it uses a file named after the
 * SIM operator code if one exists, and default.xml otherwise. The config exists only if a parsed
 * file contains an OMACP module; when neither file does, getConfig builds the config from the
 * CustomizationKeys defaults.
 */
package com.htc.omacp.customization;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.htc.common.build.BuildConfig;
import com.htc.omacp.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CustomizationParser {
	/**
	 * Shared by all instances and assigned by ConfigXmlHandler during parsing, or by getConfig as
	 * a fallback.
	 */
	public static CustomizationConfig config = null;
	private static String cidPath = "file:///system/customize/CID/";
	private static String mnsPath = "file:///system/customize/MNS/";
	private Context context;
	/**
	 * Used by CustomizationConfig.reset only when isDisabled is true; it differs from
	 * CustomizationKeys.defaults for USERPIN.
	 */
	public static final String[] defaultValues = {
		"yes",
		"no",
		"no",
		"no"
	};
	public final boolean debugEnabled = BuildConfig.DEBUG;
	
	/**
	 * Always false here, so getConfig always tries the XML files and reset uses
	 * CustomizationKeys.defaults.
	 */
	public static final boolean isDisabled() {
		return false;
	}

	/**
	 * A null context leaves the field null; loadFrom then throws on getSystemService, catches the
	 * exception and uses default.xml.
	 */
	public CustomizationParser(Context context) {
		if (context != null) {
			this.context = context;
		}
		
		Logger.info("OMACPCustomizationParser", "mContext:" + this.context);
	}

	public CustomizationConfig getConfig() {
		// Once any earlier call has created config, later calls reuse it without reading files.
		if (!isDisabled() && (config == null)) {
			loadFrom(cidPath);
			if (config == null) {
				loadFrom(mnsPath);
			}
		}
		// reset adds four default pairs and the loop appends four more, so the lists hold eight,
		// of which getValue reads only the first four.
		if (config == null) {
			Logger.error("OMACPCustomizationParser", "mOMACPConfig == null!! Assign default value");
			config = new CustomizationConfig(this);
			config.reset();
			for(int i=0; i<CustomizationKeys.defaults.length; i++){
			   Logger.debug("OMACPCustomizationParser", "mOMACPConfig.name:" + config.getName(i) + " mOMACPConfig.value:" + config.getValue(i));
			   config.addName(CustomizationKeys.names[i].toString());
	           config.addValue(CustomizationKeys.defaults[i].toString());
			}
		}
		return config;
	}

	private void loadFrom(String path) {
		String xmlPath = null;
		try {
			String mOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.getSimOperator();
			if (new File(URI.create(path + mOperator + ".xml")).exists()) {
				xmlPath = path + mOperator + ".xml";
			} else {
				xmlPath = path + "default.xml";
			}
		} catch (Exception e) {
			xmlPath = path + "default.xml";
		}

		Logger.info("OMACPCustomizationParser", "xmlPath=" + xmlPath);
		InputStream is = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches local names, which a parser reports only with namespaces on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			URL sourceUrl = new URL(xmlPath);
			ConfigXmlHandler myXMLHandler = new ConfigXmlHandler(this);
			xr.setContentHandler(myXMLHandler);
			is = sourceUrl.openStream();
			// The handler writes into config while parsing, so entries added before a parse error
			// remain; the error itself is only logged.
			xr.parse(new InputSource(is));
		} catch (Exception e) {
			Logger.error("OMACPCustomizationParser", "XML Pasing Excpetion = " + e);
		} finally {
			// The stream is closed in finally, whether the parse succeeded or failed.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
