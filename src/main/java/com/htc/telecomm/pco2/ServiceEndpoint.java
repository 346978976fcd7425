package com.htc.telecomm.pco2;

/**
 * Where and as whom the EAS requests go: the service URL, the certificate asset for https, the
 * client id and the Basic authorization pair.
 */
class ServiceEndpoint {
    public String url;
    public String userName;
    public String oemId;
    public String brandId;
    public String credentialKey;
}
