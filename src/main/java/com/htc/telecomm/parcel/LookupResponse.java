package com.htc.telecomm.parcel;

import java.util.LinkedList;

/**
 * The EAS order lookup reply: order type, the phone numbers and the sign-in screens (NameData).
 */
public class LookupResponse extends ValidationResult {
    public String orderType;
    public String phoneNumber;
    public String alternateNumber;
    public LinkedList<NameData> names;
}
