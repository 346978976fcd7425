/*
 * Request that passes its source to the superclass and carries one received item's metadata along
 * with its raw payload and signature bytes. Reference fields, including both byte arrays, stay
 * null until assigned, while the int statusCode defaults to zero, so an unset status reads the
 * same as a zero one.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.Date;

public class RqojOmaCpDecode extends ServiceRequest._ServiceComponent.Request {

    public RqojOmaCpDecode(String source) {
        super(source);
    }
    /**
     * Media type.
     */
    public String mimeType;
    /**
     * Content uri.
     */
    public String contentUri;
    /**
     * Payload.
     */
    public byte[] payload;
    /**
     * Content type.
     */
    public String contentType;
    /**
     * Signature.
     */
    public byte[] signature;
    public Long startTime;
    public Long endTime;
    public Long timestamp;
    /**
     * Transaction id.
     */
    public String transactionId;
    /**
     * Status code.
     */
    public int statusCode;
    public Long sizeBytes;
    public Date receivedDate;
}
