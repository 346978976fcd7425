/*
 * Runs one customer-validation call and delivers its outcome as a ValidationResult through the
 * ServiceBase callback. The constructor looks up the endpoint from the request key and builds the
 * body once request is assigned. While the reply is parsed, onResponseBytes starts a fresh result
 * and setResultField fills it. onFinished attaches the error and delivers the result, and
 * performValidation delivers the bare error only when onFinished was never reached.
 */
package com.htc.telecomm.pco2;

import android.net.Network;
import android.text.TextUtils;

import org.xmlpull.v1.XmlSerializer;

import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.fake.EasUtils;
import com.htc.telecomm.parcel.ContactParcelBo;
import com.htc.telecomm.parcel.ValidationResult;

class EasValidateCustomerRequest extends EasSelfActivationRequest {
    private ServiceBase callback;
    private ContactParcelBo request;
    private ValidationResult response;
    private RequestInfo resultHolder;
    private ArrayMap responseSchema;
    private boolean finished;
    @Override
    public String getSubserviceName() { return "ValidateCustomer"; }
    @Override
    public Long getTimeout() { return 20000L; }
    @Override
    public String getUsername() { return request.name; }
    @Override
    public String getPassword() { return request.email; }
    @Override
    public void writeServiceBody(ServiceEndpoint config, XmlSerializer serializer) {
        OrderServiceHandler.writeTextElement(serializer, OrderServiceHandler.xmlNamespace, "securityResponse", request.phone);
        OrderServiceHandler.writeTextElement(serializer, OrderServiceHandler.xmlNamespace, "securityQuestionID", request.address);
    }

    EasValidateCustomerRequest(ServiceBase callback, ContactParcelBo request, RequestInfo status) {
        // buildRequestBody must run after request is assigned, because the username, password and
        // body hooks read it; a serializer failure lands in the status passed here.
        super(OrderServiceHandler.lookupEndpoint(request.key), callback.describe(), status);
        this.callback = callback;
        this.request = request;
        this.requestBody = this.buildRequestBody(config);
    }

    @Override
    public ArrayMap getResponseSchema() {
        if (responseSchema == null) {
            responseSchema = super.buildResponseSchema();
            responseSchema.put("customerValidated", "serviceBody");
            responseSchema.put("retryAllowed", "serviceBody");
        }
        return responseSchema;
    }
    /**
     * If execute throws before onFinished, for example a MalformedURLException from the URL,
     * finished stays false and only the error is delivered. Otherwise onFinished has already
     * delivered the result.
     */
    public void performValidation(Network network, RequestInfo status) {
        resultHolder = status;
        try {
          Throwable executionError = super.execute(callback.getContext(), network, status);
          status.error = executionError;
        } catch (Throwable e) {
            status.error = e;
        }
        if (!finished)
            callback.deliver(request, status.error, null);
    }
    @Override
    public void onResponseBytes(byte[] bytes) {
        response = new ValidationResult();
        response.sentRequest = requestStartTime;
        response.time = responseTime;
        response.status = responseCode;
        response.packet = bytes;
    }
    @Override
    public void setResultField(String tag, String text) {
        if (TextUtils.equals(tag, "clientName")) {
            response.clientName = text;
        } else if (TextUtils.equals(tag, "serviceName")) {
            response.serviceName = text;
        } else if (TextUtils.equals(tag, "subserviceName")) {
            response.subService = text;
        } else if (TextUtils.equals(tag, "requestID")) {
            response.requestId = text;
        } else if (TextUtils.equals(tag, "correlationID")) {
            response.correlation = text;
        } else if (TextUtils.equals(tag, "statusCode")) {
            response.text = text;
        } else if (TextUtils.equals(tag, "errorCode")) {
            response.code = text;
        } else if (TextUtils.equals(tag, "errorMessage")) {
            response.errorMessage = text;
        } else if (TextUtils.equals(tag, "customerValidated")) {
            response.retryFlag = text;
        } else if (TextUtils.equals(tag, "retryAllowed")) {
            response.lockFlag = text;
        }
    }
    @Override
    public void onFinished(Throwable failure) {
        if (responseTime != null || failure != null) {
            if (response == null) {
                response = new ValidationResult();
                response.time = responseTime;
            }
            response.error = failure;
        }
        // The subservice name falls back to ValidateCustomer when the reply did not carry one.
        if (response != null && response.subService == null)
            response.subService = getSubserviceName();
        callback.deliver(request, response, null);
        finished = true;
    }
    @Override
    public Integer fetchStatusCode(StringBuilder debugBuffer) {
        return EasUtils.getSize(callback, debugBuffer);
    }
}
