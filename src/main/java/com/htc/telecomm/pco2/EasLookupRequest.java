/*
 * Runs one EAS order lookup for a LookupRequest and hands the parsed LookupResponse back through
 * the callback service's deliver. The constructor builds the request body once, and perform
 * executes it on the given network. onResponseBytes starts the response, setResultField fills it
 * tag by tag, and onFinished delivers it and sets finished. perform delivers a null response only
 * when finished is still false afterwards.
 */
package com.htc.telecomm.pco2;

import android.net.Network;
import android.text.TextUtils;

import org.xmlpull.v1.XmlSerializer;

import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.LookupRequest;
import com.htc.telecomm.parcel.LookupResponse;
import com.htc.telecomm.parcel.NameData;

import java.util.LinkedList;

/**
 * The EAS order lookup of the device: its order type, phone numbers and sign-in questions.
 */
class EasLookupRequest extends EasSelfActivationRequest {
    private final ServiceBase callback;
    private final LookupRequest request;
    private LookupResponse response;
    private ArrayMap responseSchema;
    private boolean finished;

    EasLookupRequest(ServiceBase callback, LookupRequest request, RequestInfo status) {
        super(OrderServiceHandler.lookupEndpoint(request.key), callback.describe(), status);
        this.callback = callback;
        this.request = request;
        // Built once here, from the inherited config; request is already assigned at this point.
        this.requestBody = buildRequestBody(config);
    }

    @Override
    public String getSubserviceName() { return "LookupOrder"; }
    @Override
    public Long getTimeout() { return 20000L; }
    /**
     * The same key that is sent as requestID.
     */
    @Override
    public String getUsername() { return request.key; }

    @Override
    public void writeServiceBody(ServiceEndpoint config, XmlSerializer serializer) {
        OrderServiceHandler.writeTextElement(serializer, OrderServiceHandler.xmlNamespace, "deviceID", request.deviceId);
        OrderServiceHandler.writeTextElement(serializer, OrderServiceHandler.xmlNamespace, "requestID", request.key);
        OrderServiceHandler.writeTextElement(serializer, OrderServiceHandler.xmlNamespace, "pcoValue", request.text);
        OrderServiceHandler.writeTextElement(serializer, OrderServiceHandler.xmlNamespace, "activationState", request.state);
    }

    @Override
    public ArrayMap getResponseSchema() {
        // Built lazily and cached. Each entry maps a tag to its parent element, so questionID,
        // preferred, minLength and maxLength are read inside securityQuestion and the rest inside
        // serviceBody.
        if (responseSchema == null) {
            responseSchema = buildResponseSchema();
            for (String tag : new String[] { "orderType", "retryAllowed", "mdn", "alternateMdn", "securityQuestion" })
                responseSchema.put(tag, "serviceBody");
            for (String tag : new String[] { "questionID", "preferred", "minLength", "maxLength" })
                responseSchema.put(tag, "securityQuestion");
        }
        return responseSchema;
    }

    void perform(Network network, RequestInfo status) {
        try {
            // Any error, whether returned or thrown, ends up in status.error.
            status.error = execute(callback.getContext(), network, status);
        } catch (Throwable e) {
            status.error = e;
        }
        // If onFinished has not run, the callback still gets an answer: a null response for the
        // request.
        if (!finished)
            callback.deliver(request, null, null);
    }

    @Override
    public void onResponseBytes(byte[] bytes) {
        // Each reply starts a fresh response, stamped with the inherited start time, reply time
        // and response code.
        response = new LookupResponse();
        response.sentRequest = requestStartTime;
        response.time = responseTime;
        response.status = responseCode;
        response.packet = bytes;
    }

    @Override
    public void setResultField(String tag, String text) {
        // Relies on onResponseBytes having created response. name is the last question added, so
        // preferred, minLength and maxLength fill the latest questionID; before any questionID
        // they are dropped. Example: questionID Q1, preferred true, questionID Q2, minLength 4
        // gives Q1 with second true and Q2 with third 4.
        NameData name = response.names == null ? null : response.names.getLast();
        if (TextUtils.equals(tag, "subserviceName")) response.subService = text;
        else if (TextUtils.equals(tag, "correlationID")) response.correlation = text;
        else if (TextUtils.equals(tag, "statusCode")) response.text = text;
        else if (TextUtils.equals(tag, "errorCode")) response.code = text;
        else if (TextUtils.equals(tag, "errorMessage")) response.errorMessage = text;
        else if (TextUtils.equals(tag, "orderType")) response.orderType = text;
        else if (TextUtils.equals(tag, "retryAllowed")) response.retryFlag = text;
        else if (TextUtils.equals(tag, "mdn")) response.phoneNumber = text;
        else if (TextUtils.equals(tag, "alternateMdn")) response.alternateNumber = text;
        else if (TextUtils.equals(tag, "questionID")) {
            if (response.names == null)
                response.names = new LinkedList<NameData>();
            name = new NameData();
            name.first = text;
            response.names.add(name);
        } else if (name != null && TextUtils.equals(tag, "preferred")) name.second = text;
        else if (name != null && TextUtils.equals(tag, "minLength")) name.third = text;
        else if (name != null && TextUtils.equals(tag, "maxLength")) name.fourth = text;
    }

    @Override
    public void onFinished(Throwable failure) {
        // A reply time or a failure guarantees a response to carry the error, which is null on
        // success. With neither, response stays as onResponseBytes left it, possibly null.
        if (responseTime != null || failure != null) {
            if (response == null) {
                response = new LookupResponse();
                response.sentRequest = requestStartTime;
                response.time = responseTime;
            }
            response.error = failure;
        }
        // A reply without subserviceName is labeled LookupOrder.
        if (response != null && response.subService == null)
            response.subService = getSubserviceName();
        callback.deliver(request, response, null);
        // Set after delivering so that perform does not deliver a second, null answer.
        finished = true;
    }
}
