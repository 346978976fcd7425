package com.htc.telecomm.parcel;

/**
 * An EAS reply: HTTP status, header status text, error code and message, the raw reply, the two
 * flags of the body, the header ids, and the times.
 */
public class ValidationResult {
    public Integer status;
    public String text;
    public String code;
    public String errorMessage;
    public byte[] packet;
    public String retryFlag;
    public String lockFlag;
    public Long sentRequest;
    public Long time;
    public String clientName;
    public String serviceName;
    public String subService;
    public String requestId;
    public String correlation;
    public Throwable error;
}
