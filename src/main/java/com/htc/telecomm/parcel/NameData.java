/*
 * Holds four public name strings, with no behavior.
 */
package com.htc.telecomm.parcel;

public class NameData {
    public String first;
    public String third;
    public String fourth;
    public String second;
}
