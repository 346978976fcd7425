package com.htc.telecomm.pco2;

import android.net.Network;
import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.config.store.ConfigReader;
import com.htc.config.store.ConfigStore;
import com.htc.telecomm.parcel.ContactParcelBo;
import com.htc.telecomm.parcel.ContactParcelBq;
import com.htc.telecomm.parcel.LookupRequest;
import com.htc.telecomm.parcel.ValueParcel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlSerializer;

/**
 * Runs the carrier's EAS requests that PcoCallHandler posts: the order lookup, the customer
 * validation and the order release, each on the mobile network that PcoNetworkController brings up
 * for it (asked for with an EasRequestState, released with a ValueParcel once the call is done).
 * Each reply goes back on its request as the result. The server is the carrier configuration's
 * Android_Telephony.eas_url, with eas_user and eas_password.
 */
public class OrderServiceHandler extends ServiceBase {
    static final String xmlNamespace = "urn:eas:selfactivation";
    static final String xmlSchemaUri = "eas_ca.crt";
    private static final Class[] requestClasses = { LookupRequest.class, ContactParcelBo.class, ContactParcelBq.class };
    private static final Class[] answerClasses = { EasRequestState.class };
    /**
     * The requests waiting for their network, oldest first, as PcoNetworkController answers them.
     */
    private final LinkedList calls = new LinkedList();

    @Override
    public String describe() {
        return "TcOrder";
    }

    @Override
    public Class[] getOptionalClasses(boolean strict) {
        return strict ? answerClasses : requestClasses;
    }

    @Override
    public boolean handleRequest(ApiCall request, RequestInfo info) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        if (!(request instanceof EasRequestState)) {
            calls.add(request);
            submit(new EasRequestState(request.getName()));
            return false;
        }
        EasRequestState state = (EasRequestState) request;
        state.useNetwork = !(state.getResult() instanceof Throwable);
        state.network = state.getResult() instanceof Network ? (Network) state.getResult() : null;
        request = (ApiCall) calls.removeFirst();
        if (!state.useNetwork) {
            // an error or expiry in place of the network: no answer, as for a call that could not be sent
            deliver(request, null, null);
        } else if (request instanceof LookupRequest) {
            new EasLookupRequest(this, (LookupRequest) request, info).perform(state.network, info);
        } else if (request instanceof ContactParcelBo) {
            new EasValidateCustomerRequest(this, (ContactParcelBo) request, info).performValidation(state.network, info);
        } else if (request instanceof ContactParcelBq) {
            new EasReleaseRequest(this, (ContactParcelBq) request, info).perform(state.network, info);
        }
        if (state.useNetwork)
            submit(new ValueParcel(state.getName()));
        info.logBuffer.append(" takes ").append(getElapsed() - start).append("ms");
        return false;
    }

    /**
     * The service URL of one subservice: base/service/subservice.
     */
    static URL buildUrl(String base, String service, String subservice) throws MalformedURLException {
        return new URL(base + "/" + service + "/" + subservice);
    }

    /**
     * The configured endpoint, or null when the carrier configuration names no server.
     */
    static ServiceEndpoint lookupEndpoint(String key) {
        ConfigReader config = new ConfigStore().getReader("Android_Telephony", 1, false);
        String url = config == null ? null : config.getString("eas_url", null);
        if (TextUtils.isEmpty(url))
            return null;
        ServiceEndpoint endpoint = new ServiceEndpoint();
        endpoint.url = url;
        endpoint.userName = config.getString("eas_certificate", null);
        endpoint.oemId = config.getString("eas_client", "EAS_OEM");
        endpoint.brandId = config.getString("eas_user", null);
        endpoint.credentialKey = config.getString("eas_password", null);
        return endpoint;
    }

    @SneakyThrows
    static void writeServiceHeader(XmlSerializer serializer, String ns, String client, String user, String service, String subservice, String password) {
        serializer.startTag(ns, "serviceHeader");
        writeTextElement(serializer, ns, "clientName", client);
        writeTextElement(serializer, ns, "userName", user);
        writeTextElement(serializer, ns, "password", password);
        writeTextElement(serializer, ns, "serviceName", service);
        writeTextElement(serializer, ns, "subserviceName", subservice);
        serializer.endTag(ns, "serviceHeader");
    }

    /**
     * One element; null text leaves it empty.
     */
    @SneakyThrows
    static void writeTextElement(XmlSerializer serializer, String ns, String tag, String text) {
        serializer.startTag(ns, tag);
        if (text != null)
            serializer.text(text);
        serializer.endTag(ns, tag);
    }
}
