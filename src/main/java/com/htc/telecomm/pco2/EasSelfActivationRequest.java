/*
 * Frames each request as a service document with a shared header and a body filled by a subclass,
 * and supplies the matching response schema for parsing. buildRequestBody serializes into memory,
 * taking the header values from the endpoint config and from the username, password, log tag and
 * subservice hooks. writeServiceBody then adds the request-specific elements. buildResponseSchema
 * gives each expected reply tag its parent tag, which is the tree that EasRequest's parser walks.
 */
package com.htc.telecomm.pco2;

import android.content.Context;
import android.net.Network;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.cmd.RequestInfo;

class EasSelfActivationRequest extends EasRequest {
    /**
     * Receives serialization errors. The constructor's value serves buildRequestBody when a
     * subclass constructor calls it, and execute replaces it with the status of the current call.
     */
    private RequestInfo status;

    EasSelfActivationRequest(ServiceEndpoint config, String logTag, RequestInfo status) {
        super(config, logTag);
        this.status = status;
    }

    /**
     * Null here; subclasses supply the header's username and password and the body elements.
     */
    public String getUsername() { return null; }
    public String getPassword() { return null; }
    public void writeServiceBody(ServiceEndpoint config, XmlSerializer serializer) {}
    /**
     * This fixed name goes into the header and the URL, while the logTag given to the constructor
     * is used only for Log output.
     */
    @Override
    public String getLogTag() { return "EASSelfActivation"; }

    @Override
    public byte[] buildRequestBody(ServiceEndpoint config) {
        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        // On a serializer failure the error goes to status.error, and the bytes written so far are
        // still returned, which can be an incomplete document.
        try {
            serializer.setOutput(bodyStream, null);
            serializer.startDocument(null, null);
            serializer.startTag(OrderServiceHandler.xmlNamespace, "service");
            OrderServiceHandler.writeServiceHeader(serializer, OrderServiceHandler.xmlNamespace,
                                    config.oemId,
                                    getUsername(),
                                    getLogTag(),
                                    getSubserviceName(),
                                    getPassword());
            serializer.startTag(OrderServiceHandler.xmlNamespace, "serviceBody");
            writeServiceBody(config, serializer);
            serializer.endTag(OrderServiceHandler.xmlNamespace, "serviceBody");
            serializer.endTag(OrderServiceHandler.xmlNamespace, "service");
            serializer.endDocument();
        } catch (Throwable e) {
            status.error = e;
        }
        return bodyStream.toByteArray();
    }
    /**
     * Keys are tags and values are their parent tags; service, the root, has no entry of its own.
     */
    public ArrayMap buildResponseSchema() {
        ArrayMap fields = new ArrayMap();
        fields.put("serviceHeader", "service");
        fields.put("clientName", "serviceHeader");
        fields.put("serviceName", "serviceHeader");
        fields.put("subserviceName", "serviceHeader");
        fields.put("requestID", "serviceHeader");
        fields.put("correlationID", "serviceHeader");
        fields.put("statusCode", "serviceHeader");
        fields.put("serviceBody", "service");
        fields.put("errorCode", "serviceBody");
        fields.put("errorMessage", "serviceBody");
        return fields;
    }
    @Override
    public Throwable execute(Context context, Network network, RequestInfo status) throws IOException {
        this.status = status;
        return super.execute(context, network, status);
    }
}
