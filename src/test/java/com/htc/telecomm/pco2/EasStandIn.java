/*
 * A local HTTP server on the loopback address with an OS-chosen port that answers XML requests
 * under /eas/ from an in-memory map of orders keyed by device id. A test puts Order objects into
 * orders, gives url() to the client, and calls stop when done. For each request the server checks
 * the Basic header, parses the body namespace-aware, finds the order by deviceID or by the
 * userName suffix, and wraps an error code and fields specific to the subservice in a service
 * envelope. ReleaseOrder marks the order released, after which every subservice answers 00013 with
 * FAILURE.
 */
package com.htc.telecomm.pco2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the carrier's EAS self-activation web service, on 127.0.0.1: it keeps the orders
 * a test files and answers LookupOrder, ValidateCustomer and ReleaseOrder from them, after
 * checking the Basic authorization. Errors: 00006 no order, 00013 order already released.
 */
public class EasStandIn {
    /**
     * mdn and answer start null and must be set before LookupOrder or ValidateCustomer, which read
     * answer. released is volatile because the server thread writes it and the test thread reads
     * it.
     */
    public static class Order {
        public String orderType = "N", mdn, answer;
        public volatile boolean released;
    }

    /**
     * A concurrent map, because the test thread adds orders while the server thread iterates them.
     */
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    final String user, password;
    private final HttpServer server;

    public EasStandIn(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context matches every path under /eas/; the last segment of the path names the
        // subservice.
        server.createContext("/eas/", this::answer);
        server.start();
    }

    public String url() {
        // The base has no trailing slash, so the client appends "/" and the subservice name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/eas";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws java.io.IOException {
        // The expected header is rebuilt for each request from user and password in the platform's
        // default charset.
        String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        // Keeps only the last path segment: "/eas/LookupOrder" gives "LookupOrder".
        String subservice = x.getRequestURI().getPath().replaceAll(".*/", "");
        byte[] reply;
        int code = 200;
        // A missing header comes back null, which never equals the expected value, so the reply is
        // 401 with no body.
        if (!auth.equals(x.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            reply = new byte[0];
        } else {
            try {
                Document doc = namespaceAware().newDocumentBuilder().parse(new ByteArrayInputStream(x.getRequestBody().readAllBytes()));
                reply = reply(subservice, doc).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                code = 400;
                reply = new byte[0];
            }
        }
        // A length of -1 tells HttpExchange there is no body; otherwise the exact byte count is
        // sent.
        x.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(reply);
        }
    }

    private static DocumentBuilderFactory namespaceAware() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    /**
     * Matches the local name in any namespace and returns the first element's text, or null if
     * there is none.
     */
    private static String text(Document doc, String tag) {
        return doc.getElementsByTagNameNS("*", tag).getLength() == 0 ? null : doc.getElementsByTagNameNS("*", tag).item(0).getTextContent();
    }

    /** The order of a device id, or of the device whose last five characters end the key. */
    private Order find(String deviceId, String key) {
        for (Map.Entry<String, Order> e : orders.entrySet()) {
            String id = e.getKey();
            // Example: id "A1234567890" has "67890" as its last five characters, so userName
            // "x-67890" matches it; an id shorter than five characters is used whole. Map order is
            // not fixed, so when two ids match, either may win.
            if (id.equals(deviceId) || (key != null && key.endsWith("-" + id.substring(Math.max(0, id.length() - 5)))))
                return e.getValue();
        }
        return null;
    }

    private String reply(String subservice, Document doc) {
        // Either tag may be absent; a null deviceID never equals a key, and a null userName skips
        // the suffix test.
        Order order = find(text(doc, "deviceID"), text(doc, "userName"));
        StringBuilder body = new StringBuilder();
        // 00006 when no order matches, 00013 once the order is released, and 00000 otherwise.
        String error = order == null ? "00006" : order.released ? "00013" : "00000";
        body.append("<errorCode>").append(error).append("</errorCode>");
        if (order != null && !order.released) {
            if (subservice.equals("LookupOrder")) {
                body.append("<orderType>").append(order.orderType).append("</orderType><retryAllowed>Y</retryAllowed>");
                body.append("<mdn>").append(order.mdn).append("</mdn>");
                // minLength and maxLength are both the length of the stored answer.
                body.append("<securityQuestion><questionID>2</questionID><preferred>1</preferred><minLength>")
                        .append(order.answer.length()).append("</minLength><maxLength>").append(order.answer.length())
                        .append("</maxLength></securityQuestion>");
            } else if (subservice.equals("ValidateCustomer")) {
                // A missing securityResponse becomes the text "null" through String.valueOf, and
                // the comparison ignores case.
                boolean valid = order.answer.equalsIgnoreCase(String.valueOf(text(doc, "securityResponse")));
                body.append("<customerValidated>").append(valid ? "Y" : "N").append("</customerValidated><retryAllowed>Y</retryAllowed>");
            } else if (subservice.equals("ReleaseOrder")) {
                // A second ReleaseOrder for the same order answers 00013.
                order.released = true;
                body.append("<retryAllowed>Y</retryAllowed>");
            }
        }
        // clientName and serviceName are echoed back, as "null" if absent, and statusCode is
        // SUCCESS only for 00000. Any other subservice with a live order gets just the error code.
        return "<service><serviceHeader><clientName>" + text(doc, "clientName") + "</clientName><serviceName>"
                + text(doc, "serviceName") + "</serviceName><subserviceName>" + subservice
                + "</subserviceName><correlationID>" + System.nanoTime() + "</correlationID><statusCode>"
                + ("00000".equals(error) ? "SUCCESS" : "FAILURE") + "</statusCode></serviceHeader><serviceBody>"
                + body + "</serviceBody></service>";
    }
}
