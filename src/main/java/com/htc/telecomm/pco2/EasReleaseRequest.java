/*
 * Runs one EAS order release for a ContactParcelBq and delivers its ReleaseResponse through the
 * callback service. It follows the same sequence as the lookup: onResponseBytes starts the
 * response, setResultField fills it, and onFinished delivers it and sets finished. perform
 * delivers a null response only if finished is still false. The request's name is sent as the user
 * name and its email as the password.
 */
package com.htc.telecomm.pco2;

import android.net.Network;
import android.text.TextUtils;

import org.xmlpull.v1.XmlSerializer;

import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.ContactParcelBq;
import com.htc.telecomm.parcel.ReleaseResponse;

/**
 * The EAS order release after the user activates: request id (name), the last record id (email)
 * and the device id (address).
 */
class EasReleaseRequest extends EasSelfActivationRequest {
    private final ServiceBase callback;
    private final ContactParcelBq request;
    private ReleaseResponse response;
    private ArrayMap responseSchema;
    private boolean finished;

    EasReleaseRequest(ServiceBase callback, ContactParcelBq request, RequestInfo status) {
        super(OrderServiceHandler.lookupEndpoint(request.key), callback.describe(), status);
        this.callback = callback;
        this.request = request;
        this.requestBody = buildRequestBody(config);
    }

    @Override
    public String getSubserviceName() { return "ReleaseOrder"; }
    @Override
    public Long getTimeout() { return 20000L; }
    /**
     * name and email serve as the header credentials; only address goes in the body.
     */
    @Override
    public String getUsername() { return request.name; }
    @Override
    public String getPassword() { return request.email; }

    @Override
    public void writeServiceBody(ServiceEndpoint config, XmlSerializer serializer) {
        OrderServiceHandler.writeTextElement(serializer, OrderServiceHandler.xmlNamespace, "deviceID", request.address);
    }

    @Override
    public ArrayMap getResponseSchema() {
        if (responseSchema == null) {
            responseSchema = buildResponseSchema();
            // Cached after the first call. Besides what buildResponseSchema adds, only
            // retryAllowed, under serviceBody, is read.
            responseSchema.put("retryAllowed", "serviceBody");
        }
        return responseSchema;
    }

    void perform(Network network, RequestInfo status) {
        try {
            // A returned or thrown error is kept in status.error.
            status.error = execute(callback.getContext(), network, status);
        } catch (Throwable e) {
            status.error = e;
        }
        // Delivers a null response when onFinished never ran.
        if (!finished)
            callback.deliver(request, null, null);
    }

    @Override
    public void onResponseBytes(byte[] bytes) {
        response = new ReleaseResponse();
        response.sentRequest = requestStartTime;
        response.time = responseTime;
        response.status = responseCode;
        response.packet = bytes;
    }

    @Override
    public void setResultField(String tag, String text) {
        // Relies on onResponseBytes having created response; tags not listed here are ignored.
        if (TextUtils.equals(tag, "subserviceName")) response.subService = text;
        else if (TextUtils.equals(tag, "correlationID")) response.correlation = text;
        else if (TextUtils.equals(tag, "statusCode")) response.text = text;
        else if (TextUtils.equals(tag, "errorCode")) response.code = text;
        else if (TextUtils.equals(tag, "errorMessage")) response.errorMessage = text;
        else if (TextUtils.equals(tag, "retryAllowed")) response.retryFlag = text;
    }

    @Override
    public void onFinished(Throwable failure) {
        if (responseTime != null || failure != null) {
            // This fallback sets only time, so sentRequest stays null, unlike a response built by
            // onResponseBytes.
            if (response == null) {
                response = new ReleaseResponse();
                response.time = responseTime;
            }
            response.error = failure;
        }
        // A reply without subserviceName is labeled ReleaseOrder.
        if (response != null && response.subService == null)
            response.subService = getSubserviceName();
        callback.deliver(request, response, null);
        // Marks delivery as done so that perform sends no second answer.
        finished = true;
    }
}
