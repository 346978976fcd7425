/*
 * Sends one XML request as an HTTP POST with Basic authorization and parses the reply into fields,
 * leaving the request-specific parts to hooks that default to null or no-op here. execute opens
 * the connection, optionally through a given Network, and for https can limit trust to one
 * certificate asset. It then writes requestBody and reads the reply line by line, reparsing the
 * accumulated text until it parses completely, an error occurs or the timeout lapses.
 * parseXmlChunk walks the XML with the tag-to-parent schema from getResponseSchema and passes each
 * field's text to setResultField. Timestamps, status code and content length live in public fields
 * that the hooks can read, and once a connection object exists onFinished receives the same error
 * that execute returns.
 */
package com.htc.telecomm.pco2;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.RequestTarget;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.telecomm.fake.EasUtils;

/**
 * requestBody must be set before execute, because execute sends it as it is and never calls
 * buildRequestBody; subclasses fill it from their constructors.
 */
class EasRequest {
   /**
    * Both timestamps are SystemClock.elapsedRealtime milliseconds: requestStartTime is taken just
    * before the body is written, and responseTime after the status is read, or at a connect
    * failure unless that failure was a socket timeout.
    */
   public Long requestStartTime;
   public Long responseTime;
   /**
    * HTTP status from getResponseCode, or the value fetchStatusCode returned in strict mode; while
    * it is null, execute reads no body and returns the collected connection error.
    */
   public Integer responseCode;
   public byte[] requestBody;
   public ServiceEndpoint config;
   private String logTag;
   /**
    * Declared length of the reply; a negative value (unknown length) is stored as null, and then a
    * blank reply is never treated as complete.
    */
   public Integer contentLength;

   /**
    * Passes the configured base url, the getLogTag value and the subservice name to
    * OrderServiceHandler.buildUrl, so subclasses shape the address by overriding those two hooks.
    */
   public URL getUrl() throws MalformedURLException {
       return OrderServiceHandler.buildUrl(config.url, getLogTag(), getSubserviceName());
   }

   public String getLogTag() {
       return null;
   }

   public String getSubserviceName() {
       return null;
   }

   /**
    * Timeout in milliseconds for connect, for each read and for the idle wait of the read loop;
    * null keeps the connection defaults and ends the read loop at end of stream.
    */
   public Long getTimeout() {
       return null;
   }

   /**
    * Not called by execute; subclasses call it themselves to fill requestBody.
    */
   public byte[] buildRequestBody(ServiceEndpoint config) { return null; }

   /**
    * A null config is replaced by a default endpoint. Its userName is later used by execute as the
    * asset name of the trust certificate, and brandId and credentialKey form the Basic
    * credentials.
    */
   EasRequest(ServiceEndpoint config, String logTag) {
       this.config = config;
       this.logTag = logTag;
       if (this.config == null) {
           this.config = new ServiceEndpoint();
           this.config.url = EasUtils.identity("https://eas.carrier.example/eas-ws");
           this.config.userName = OrderServiceHandler.xmlSchemaUri;
           this.config.oemId = "EAS_OEM";
           this.config.brandId = "YOUR_EAS_USER";
           this.config.credentialKey = "YOUR_EAS_PASSWORD";
       }
   }

   /**
    * Returns null on success or the first recorded failure. IOException and MalformedURLException
    * from building the URL or opening the connection are thrown instead and skip onFinished.
    * status.logBuffer collects a short trace of failures and the elapsed time.
    */
   public Throwable execute(Context context, Network network, RequestInfo status) throws java.io.IOException {
       URL url = getUrl();

       String authorization_k = config.brandId + ":" + config.credentialKey;
       HttpURLConnection urlConnection = null;

       // A supplied Network routes the socket over that network; anything it returns that is not
       // an HttpURLConnection is logged and dropped.
       if (network != null) {
           URLConnection urlConnection2 = network.openConnection(url);
           if (urlConnection2 != null && (urlConnection2 instanceof HttpURLConnection)) {
               urlConnection = (HttpURLConnection)urlConnection2;
           } else if (urlConnection2 == null) {
               status.logBuffer.append(" null");
           } else {
               status.logBuffer.append(' ').append(urlConnection2.getClass()).append(" style");
           }
       }
       // The default route is used as a fallback, and status.enabled is set only when a Network
       // was given but could not be used.
       if (urlConnection == null) {
           if (network != null) {
               status.logBuffer.append(" openConnection fall back");
               status.enabled = true;
           }
           urlConnection = (HttpURLConnection) url.openConnection();
       }

       Throwable executionError;
       if (urlConnection == null) {
           executionError = new Throwable("fail to openConnection");
       } else {
           String assetName = this.config.userName;
           Throwable connectionError = null;
           InputStream asset = null;
           // Certificate pinning applies only to https URLs with a non-empty asset name. A failure
           // here is recorded, and unless a strict-mode stub supplies the reply, it makes execute
           // skip sending even when connect itself succeeds.
           if (this.config.url.startsWith("https") && !TextUtils.isEmpty(assetName)) {
               try {
                   asset = context.getResources().getAssets().open(assetName);
                   KeyStore keyStore = KeyStore.getInstance("BKS");
                   // load(null) creates an empty keystore, so the asset's single certificate,
                   // keyed by its subject name, becomes the only trust anchor for this connection.
                   keyStore.load(null);
                   CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                   X509Certificate cert = (X509Certificate)certFactory.generateCertificate(asset);
                   keyStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
                   TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                   trustManagerFactory.init(keyStore);
                   SSLContext sslContext = SSLContext.getInstance("TLS");
                   sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
                   // The factory is set on this connection only, so other
                   // HttpsURLConnection objects in the process keep the default trust.
                   SSLSocketFactory sSLSocketFactory = sslContext.getSocketFactory();
                   ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sSLSocketFactory);
               } catch (Throwable e) {
                   connectionError = e;
                   status.logBuffer.append(" fail to encrypt");
               }
           }

           // The credential is brandId and credentialKey joined by a colon, encoded with the
           // platform default charset and Base64 NO_WRAP so the header value stays on one line.
           urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authorization_k.getBytes(), Base64.NO_WRAP));
           if (RequestTarget.isStrict()) {
               Log.d(logTag, "Authorization : Basic <redacted>");
           }
           urlConnection.setRequestProperty("Content-Type", "application/xml");
           Long timeout = getTimeout();
           if (timeout != null) {
               urlConnection.setConnectTimeout(timeout.intValue());
               urlConnection.setReadTimeout(timeout.intValue());
           }
           urlConnection.setRequestMethod("POST");
           urlConnection.setUseCaches(false);
           urlConnection.setDoInput(true);
           // setDoOutput(true) is what permits the getOutputStream call below for the POST body.
           urlConnection.setDoOutput(true);

           // in strict mode a status code from fetchStatusCode replaces the server reply with the text it wrote
           StringBuilder responseBuffer = null;
           // connectt holds the error that decides whether the body is sent: it starts as the
           // certificate failure and is replaced by any exception from fetchStatusCode.
           Throwable connectt = connectionError;
           if (RequestTarget.isStrict()) {
               responseBuffer = new StringBuilder();
               try {
                   responseCode = fetchStatusCode(responseBuffer);
               } catch (Throwable t) {
                   connectt = t;
               }
               // A null code from fetchStatusCode means there is no stub, so the normal network
               // exchange runs.
               if (responseCode == null)
                  responseBuffer = null;
           }
           long time = SystemClock.elapsedRealtime();
           if (responseBuffer == null)
               try {
                   urlConnection.connect();
               } catch (Throwable e2) {
                   // When a certificate failure was already logged, "+" is used instead of " fail
                   // to", so the trace reads " fail to encrypt+connect".
                   status.logBuffer.append((connectionError == null) ? " fail to " : "+")
                               .append("connect");
                   if (RequestTarget.isStrict())
                       status.logBuffer.append(" to ").append(url);
                   connectionError = e2;
               }
           // The earlier error wins: connectt keeps a certificate or stub failure and only
           // otherwise takes the connect failure.
           if (connectt == null)
               connectt = connectionError;
           ArrayMap schema = null;
           // With a stub the send branch runs even after an error, because the reply comes from
           // responseBuffer. A socket timeout leaves responseTime null.
           if (connectt != null && responseBuffer == null) {
               if (!(connectt instanceof SocketTimeoutException))
                   responseTime = SystemClock.elapsedRealtime();
           } else {
               if (RequestTarget.isStrict()) {
                  Log.d(logTag, "Tx : " + new String(this.requestBody));
               }
               requestStartTime = SystemClock.elapsedRealtime();
               OutputStream outputStream = null;
               BufferedOutputStream bufferedOutputStream = null;
               try {
                   // Each stream is closed in its own guarded step, so a failed write still
                   // reaches both closes. A write error is kept in connectt, but if a status code
                   // still arrives the reply is read and connectt is not returned.
                   outputStream = urlConnection.getOutputStream();
                   bufferedOutputStream = new BufferedOutputStream(outputStream);
                   bufferedOutputStream.write(this.requestBody);
                   bufferedOutputStream.flush();
               } catch (Throwable t) {
                   connectt = t;
               }
               if (bufferedOutputStream != null) {
                   try {
                       bufferedOutputStream.close();
                   } catch (Throwable th) {
                   }
               }
               try {
                   outputStream.close();
               } catch (Throwable th) {
               }
               // The schema is fetched once per execute and reused for every reparse of the
               // growing reply.
               schema = getResponseSchema();
               if (responseBuffer == null) {
                   try {
                       // Failures here are recorded and leave responseCode null, so no body is
                       // read.
                       responseCode = urlConnection.getResponseCode();
                       this.contentLength = urlConnection.getContentLength();
                   } catch (Throwable th2) {
                       // An earlier write error takes precedence over a failure to read the
                       // status.
                       if (connectt == null)
                           connectt = th2;
                   }
                   if (this.contentLength != null && this.contentLength < 0)
                       this.contentLength = null;
               }
               responseTime = SystemClock.elapsedRealtime();
           }
           if (responseCode == null) {
               executionError = connectt;
           } else {
               InputStream inputStream = null;
               try {
                   // A stubbed reply goes through the same reader as a real one, encoded with the
                   // platform default charset.
                   if (responseBuffer != null) {
                       inputStream = new ByteArrayInputStream(responseBuffer.toString().getBytes());
                   } else
                       inputStream = urlConnection.getInputStream();
                   InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                   BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                   // readLine drops line terminators, so received holds the body with its lines
                   // joined, and parseXmlChunk sees that joined text.
                   StringBuilder received = new StringBuilder();
                   int chunkNumber = 1;
                   boolean z = true;
                   Throwable error = null;
                   long timeSpentForServer = 0;
                   int responseByteCount = 0;
                   // keep reading until a chunk completes the response, an error occurs or the timeout runs out
                   while (z && error == null) {
                       Throwable readError = error;
                       boolean isChunked = true;
                       // The inner loop drains input until end of stream or a read error; readLine
                       // blocks meanwhile, bounded by the read timeout when one is set.
                       while (readError == null && isChunked) {
                           isChunked = false;
                           try {
                               String responseText = bufferedReader.readLine();
                               if (responseText != null) {
                                   received.append(responseText);
                                   isChunked = true;
                               }
                           } catch (Throwable th3) {
                               readError = th3;
                           }
                       }
                       String responseXml = received.toString();
                       // Only growth triggers a parse, and each parse covers all text so far, not
                       // just the new part: after 120 and then 300 characters, the second parse
                       // sees all 300.
                       if (responseXml != null && responseByteCount < responseXml.length()) {
                           responseByteCount = responseXml.length();
                           StringBuilder chunkLogBuffer = RequestTarget.isStrict() ? new StringBuilder().append("Rx").append(chunkNumber)
                                           .append(' ').append(responseCode)
                                       : null;
                           Throwable chunkError;
                           try {
                               // A true result clears z and ends the loop without a warning. A
                               // thrown parse error becomes error and also ends the loop, after at
                               // most one more 30 ms wait.
                               z = !parseXmlChunk(schema, chunkNumber, responseXml, chunkLogBuffer);
                               chunkError = readError;
                           } catch (Throwable t2) {
                               chunkError = t2;
                           }
                           if (chunkLogBuffer != null) {
                               Log.d(logTag, chunkLogBuffer.toString(), chunkError);
                           }
                           chunkNumber++;
                           error = chunkError;
                           // Growth resets the idle budget, so the timeout counts from the last
                           // new data, not from the start of reading.
                           timeSpentForServer = 0;
                       } else {
                           // Without new text, only a read error is carried forward.
                           error = readError;
                       }
                       // Each idle round sleeps 30 ms. With 20000 ms that stops after 667 rounds
                       // (20010 ms). Without a timeout the loop ends at end of stream.
                       if (z) {
                           Long timeout2 = getTimeout();
                           if (timeout2 != null) {
                               try {
                                   Thread.sleep(30);
                               } catch (Throwable th5) {
                               }
                               timeSpentForServer += 30;
                               z = timeSpentForServer < timeout2;
                           } else {
                               z = false;
                           }
                           if (!z) {
                               StringBuilder log = new StringBuilder();
                               log.append("insufficient data from server(").append(responseCode)
                                   .append("), ").append("progress ").append(responseByteCount);
                               if (this.contentLength != null)
                                   log.append('/').append(this.contentLength.intValue());
                               else
                                   log.append(" bytes");
                               Log.w(logTag, log.toString());
                           }
                       }
                   }
                   bufferedReader.close();
                   inputStreamReader.close();
                   // A failure while opening the input stream or building the readers skips this
                   // assignment and is taken by the catch below.
                   executionError = error;
               } catch (Throwable t3) {
                   executionError = t3;
                   if (RequestTarget.isStrict()) {
                       Log.w(logTag, "Rx " + responseCode, executionError);
                   }
               }
               try {
                   inputStream.close();
               } catch (Throwable th6) {
               }
           }
           try {
               // Disconnecting and closing the asset ignore their own failures so the error
               // already collected is the one reported.
               urlConnection.disconnect();
           } catch(Throwable th7) {
           }
           if (asset != null) {
               try {
                   asset.close();
               } catch(Throwable th8) {
               }
           }

           time = SystemClock.elapsedRealtime() - time;
           // Only a positive elapsed time is logged, for example " takes 412ms".
           if (time > 0)
               status.logBuffer.append(" takes ").append(time).append("ms");
           // onFinished sees the error before execute returns it, so subclasses can publish their
           // result from there.
           onFinished(executionError);
       }
       return executionError;
   }

   /**
    * Byte values counted as blank: NUL, space, CR, LF and tab.
    */
   private static final byte[] whitespaceBytes = { 0, ' ', '\r', '\n', '\t' };
   /**
    * Linear search where an index equal to the array length means no match: 'a' ends at 5 and
    * gives false, while tab stops at 4 and gives true.
    */
   private boolean isWhitespace(byte aByte){
       int index;
       for (index = 0; index < whitespaceBytes.length; index++) {
           if (whitespaceBytes[index] == aByte) {
               break;
           }
       }
       return index < whitespaceBytes.length;
   }

   /**
    * Returns true when rx is a complete reply. Blank text is judged by length alone. Other text is
    * parsed in full, and the method then returns true or rethrows a failure from the hook or the
    * parser.
    */
   private boolean parseXmlChunk(ArrayMap schema, int chunkNumber, String rx, StringBuilder chunkLogBuffer) throws Throwable {
       // getBytes uses the platform default charset, so lengths here are byte counts and can
       // differ from the character count the caller compares.
       byte rxChars[] = rx == null ? null : rx.getBytes();
       boolean isWhiteSpace = false;
       if ((rxChars == null || rxChars.length <= 0)) {
           isWhiteSpace = true;
       } else {
           int i;
           for (i = 0; i < rxChars.length; i++) {
               if (!isWhitespace(rxChars[i])) {
                   break;
               }
           }
           isWhiteSpace = i >= rxChars.length;
       }
       // With contentLength 4 and four spaces the result is true; with contentLength null, blank
       // text never completes the reply.
       if (isWhiteSpace) {
           if (chunkLogBuffer != null && rxChars != null && rxChars.length > 0) {
               chunkLogBuffer.append('(').append(rxChars.length);
               if (this.contentLength != null)
                   chunkLogBuffer.append('/').append(this.contentLength);
               chunkLogBuffer.append(" space").append(')');
           }
           // blank data only completes the response once the announced length has arrived
           return this.contentLength != null && this.contentLength.intValue() <= (rxChars == null ? 0 : rxChars.length);
       }
       if (chunkLogBuffer != null) {
           chunkLogBuffer.append('(').append(rxChars.length);
           if (this.contentLength != null)
               chunkLogBuffer.append('/').append(this.contentLength);
           chunkLogBuffer.append(" bytes)").append(": ").append(rx);
       }
       Boolean isSuccessful = null;
       Throwable parsingError = null;
       ByteArrayInputStream stream = new ByteArrayInputStream(rxChars);
       try {
           // onResponseBytes runs before each non-blank parse, so a subclass can start a fresh
           // result for the setResultField calls that follow.
           onResponseBytes(rxChars);
           XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
           // A null encoding lets the parser take it from the XML declaration or the stream.
           parser.setInput(stream, null);
           int eventType = parser.getEventType();
           if (eventType != XmlPullParser.END_DOCUMENT)
               isSuccessful = false;
           String tag = null;
           String selectedTag = null;
           boolean waitingForSelectedTagText = false;
           // selectedTag is the current position in the schema tree: a start tag is selected only
           // when the schema names the current selection as its parent, as in service, then
           // serviceHeader, then statusCode. Tags outside that chain are passed over.
           while (eventType != XmlPullParser.END_DOCUMENT) {
               boolean closeSelectedTag = false;
               switch (eventType) {
               default:
                   break;
               case XmlPullParser.START_TAG:
                   tag = parser.getName();
                   if (selectedTag == null && TextUtils.equals(tag, "service")) {
                       selectedTag = tag;
                   } else {
                       if (TextUtils.equals((CharSequence)schema.get(tag), selectedTag)) {
                           selectedTag = tag;
                           waitingForSelectedTagText = true;
                       } else if (TextUtils.equals(tag, selectedTag)) {
                           closeSelectedTag = true;
                       }
                   }
                   break;
               case XmlPullParser.END_TAG:
                   tag = parser.getName();
                   if (TextUtils.equals(tag, selectedTag)) {
                       closeSelectedTag = true;
                   } else if (TextUtils.equals(tag, "service")) {
                       // Ending service clears the selection so that a later service element can
                       // be entered.
                       selectedTag = null;
                   }
                   break;
               case XmlPullParser.TEXT:
                   tag = parser.getText();
                   if (schema.getInteger(selectedTag) != null) {
                       setResultField(selectedTag, tag);
                       waitingForSelectedTagText = false;
                   }
                   break;
               }
               if (closeSelectedTag) {
                   // a field closed without text is reported as null, then its parent becomes the selected tag again
                   if (waitingForSelectedTagText)
                       setResultField(selectedTag, null);
                   // Closing statusCode reselects serviceHeader, and closing serviceHeader
                   // reselects service.
                   selectedTag = (String)schema.get(tag);
                   waitingForSelectedTagText = false;
               }
               eventType = parser.next();
           }
           isSuccessful = true;
       } catch (Throwable err) {
           parsingError = err;
       }
       try {
           stream.close();
       } catch (Throwable th2) {
       }
       if (isSuccessful == null || !isSuccessful) {
           if (parsingError != null)
               throw parsingError;
           isSuccessful = false;
       }
       return isSuccessful;
   }
   /**
    * These defaults mean no stub, no result handling and a null schema. fetchStatusCode is
    * consulted only in strict mode, and a non-null return makes the text it writes into its buffer
    * the reply body.
    */
   public Integer fetchStatusCode(StringBuilder debugBuffer) { return null; }
   public void onResponseBytes(byte[] bytes) {}
   public ArrayMap getResponseSchema() { return null; }
   public void setResultField(String key, String val) {}
   public void onFinished(Throwable failure) {}
}
