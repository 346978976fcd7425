package com.htc.telecomm.parcel;

/**
 * The EAS order release reply.
 */
public class ReleaseResponse extends ValidationResult {
}
