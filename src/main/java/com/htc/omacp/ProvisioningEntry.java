/*
 * Plain holder of string settings and a DOM Element; every field starts null except authSecret,
 * which starts empty.
 */
package com.htc.omacp;

import org.w3c.dom.Element;

class ProvisioningEntry
{
	String name;
	String address;
	String proxyId;
	String proxyAddress;
	String port;
	String authName;
	String authSecret;
	String userName;
	String password;
	String startPage;
	Element element;
	
	ProvisioningEntry()
	{
		this.authSecret = "";
	}
}
