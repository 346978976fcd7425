package com.htc.apputil2;

import java.util.LinkedList;

/**
 * Describes a DataStore: its log tag (authority), its content authority (name), its components
 * (entries, OperationHandlers), and its database file (label) and version.
 */
public class ProviderRecord {
    public String authority;
    public String name;
    public Class providerClass;
    public LinkedList entries;
    public String label;
    public int version;
}
