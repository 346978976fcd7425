/*
 * Decodes a WAP-pushed provisioning message step by step, as a chain of Handler messages on the
 * given HandlerThread. Each step updates the shared WapPushMessage and posts the next step's code
 * with sendEmptyMessage, and QUIT stops the thread. The WSP header yields the content type plus
 * SEC and MAC parameters, the WBXML body is decoded into a DOM Document, and the
 * Wap-provisioningdoc tree is walked to collect w2 and w4 application settings. Pushes with SEC 0
 * or 1 are saved to the omacp table and announced by a notification, and boot intents replay rows
 * still pending there. Before APN rows are written through the Telephony carriers provider, an
 * HMAC-SHA1 of the body is checked against the MAC, keyed by the IMSI in semi-octets or by the
 * user PIN.
 */
package com.htc.omacp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ReflectionHelper;
import com.htc.mobiledata.R;
import com.htc.omacp.customization.CustomizationParser;
import com.htc.omacp.util.Logger;
import com.htc.omacp.util.MessageResult;
import com.htc.omacp.util.WspDecoder;
import com.htc.wsp.decode.PushData;
import com.htc.wsp.decode.Token;
import com.htc.wsp.decode.WapPushDecoder;
import com.htc.wsp.decode2.ContentGeneralFormDecoder;
import com.htc.wsp.decode2.ParameterDecoder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each step ends by posting the next message code to this handler, so the flow runs one step at a
 * time on the looper of the thread given to the constructor. A step that posts nothing, such as
 * REQUEST_OP_NOTIFICAITON, leaves the thread idle until another message arrives.
 */
public class DecodeHandler extends Handler {

    private static final String TAG = "OmaCpHandler";

    //
    // Message & Decode type
    //
    // input decode type
    static final int SOURCE_INTENT = -1;
    /**
     * The status stored by the constructor is posted as the first message, so every status value
     * must also be a case in handleMessage. SOURCE_INTENT is negative so that its step can tell an
     * unrecognized action (status left at -1) from a mapped one.
     */
    static final int SOURCE_DB = 0;
    static final int SOURCE_HEADER = 1;

    // stored records waiting for a PIN
    static final int DECODE_USER_PIN = 2;
    /**
     * DECODE_USER_PIN and DECODE_NETWORK_PIN reload the newest saved row with SEC 1 or SEC 0
     * respectively and decode it again; RESULT_BODY then sends them to REQUEST_CHECK_PIN instead
     * of saving them a second time.
     */
    static final int DECODE_NETWORK_PIN = 12;

    // receiver
    static final int REQUEST_CHECK_PIN = 10;
    /**
     * Posts the confirmation notification; this step queues no further message.
     */
    static final int REQUEST_OP_NOTIFICAITON = 9;
    
    // decoders
    static final int DECODER_WSP_HEADER = 5;

    // binary/text type
    static final int DECODER_BINARY = 6;
    static final int DECODER_TEXT = 7;

    /**
     * RESULT_BODY follows a successful DOM walk and chooses between saving, PIN checking or
     * quitting; INSTALL_BODY writes the collected APN settings. Message code 13, used without a
     * constant, carries the WBXML decoder's MessageResult.
     */
    static final int RESULT_BODY = 8;
    static final int INSTALL_BODY = 11;

    // stops the handler thread
    static final int QUIT = 100;

    /**
     * Thread whose looper runs this handler; QUIT calls quit() on it, which ends the run.
     */
    private HandlerThread mHandlerThread;
    private Context mContext;
    /**
     * State handed from step to step: status is the start code, intent the triggering Intent,
     * title the content type, payload the WSP header bytes, signature the body bytes, messageType
     * the SEC value, mimeType the MAC hex string, contentType the user PIN, requestCode the w2/w4
     * bit mask and document the decoded DOM.
     */
    private WapPushMessage mDecodeParams;
     
    //for decoder callback    
    private Object mLock = new Object();
    
    //for OmaCpDbHelper callback
    private int mRecordStored = 0;
    /**
     * Subscriber ID read in dispatchDecode; it supplies the NETWPIN key, the IMSI column of saved
     * rows and the cleanup of rows saved under another IMSI.
     */
    private String mImsi;
    /**
     * Customization settings; isSupportedSecurityType reads one value per SEC type from it, and a
     * value of "no" disables that type.
     */
    private CustomizationParser mOmaCpConfig = null;   

    /**
     * One row per Wap-provisioningdoc element: index 0 holds the w2 entry (or the default
     * APPLICATION), index 1 the w4 entry, and either may be null. Filled by message 13 and read by
     * INSTALL_BODY.
     */
    private ProvisioningEntry[][] mApplicationSettings;
    
    /**
     *  constructor
     */
    public DecodeHandler(HandlerThread inHandlerThread, Context inContext, int inType, Intent inMsg, String inMimeType) {

        // Binding to the thread's looper makes every posted step run there, while this constructor
        // and dispatchDecode still run on the caller's thread.
        super(inHandlerThread.getLooper());
        
        mHandlerThread = inHandlerThread;
        mContext = inContext;
        mOmaCpConfig = new CustomizationParser(mContext);
        mDecodeParams = new WapPushMessage(this);
        
        // inType becomes the first message code that dispatchDecode posts.
        mDecodeParams.status = inType;
        mDecodeParams.intent = inMsg ;
        // The last argument is kept in contentType, which REQUEST_CHECK_PIN turns into the key for
        // SEC 1 and which lets dispatchDecode continue when no IMSI is available.
        mDecodeParams.contentType = inMimeType;
        
        dispatchDecode(mDecodeParams);
        
    }

    /**
     *  constructor with an already extracted header and body
     */
    public DecodeHandler(HandlerThread inHandlerThread, Context inContext, int inType, Intent inMsg, String inMimeType, byte[] inHeader, byte[] inData) {

        // Variant for callers that already hold the header and body: they go straight into payload
        // and signature, and the type string into title. contentType is not assigned here, so
        // dispatchDecode needs an IMSI to proceed.
        super(inHandlerThread.getLooper());
        
        mHandlerThread = inHandlerThread;
        mContext = inContext;
        mOmaCpConfig = new CustomizationParser(mContext);
        mDecodeParams = new WapPushMessage(this);
        
        mDecodeParams.status = inType;
        mDecodeParams.intent = inMsg ;
        mDecodeParams.title = inMimeType;
        mDecodeParams.payload = inHeader;
        mDecodeParams.signature = inData;
        
        dispatchDecode(mDecodeParams);
    }

    /**
     * Dispatch Decoder phase according to inDecodeParams.status
     */
    void dispatchDecode(WapPushMessage inDecodeParams){
        
        // The IMSI is read before any step runs; getSubscriberId may return null.
        TelephonyManager manager =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
        mImsi = manager.getSubscriberId();
        // Without an IMSI no NETWPIN key can be built, so the run continues only when a user PIN
        // was supplied in contentType; otherwise QUIT is the first and only message.
        if(mImsi==null && mDecodeParams.contentType==null){
            Logger.warn(TAG,"No ISMI found and not userPin, exit");
            sendEmptyMessage(QUIT);
            return;
            }
        
        // When the customization reports the feature as disabled, only subscriber IDs starting
        // with one of the listed prefixes still run; any other IMSI, including a null one, goes
        // straight to QUIT.
        if(CustomizationParser.isDisabled()){
        if (mImsi != null && (mImsi.startsWith("23203") || mImsi.startsWith("23001") || mImsi.startsWith("26201") || mImsi.startsWith("20416")||mImsi.startsWith("20420")||mImsi.startsWith("26002")))
            sendEmptyMessage(inDecodeParams.status);
        else
            sendEmptyMessage(QUIT);
        }else{
            // Normal case: the stored status is posted unchanged as the first step.
            sendEmptyMessage(inDecodeParams.status);
        } 
    }

    /*
     * Message handler
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        // Each case performs one step and posts the next code, and must end with break or return
        // so it does not run into the next label. A fresh push typically goes SOURCE_INTENT,
        // SOURCE_HEADER, DECODER_WSP_HEADER, DECODER_BINARY, 13, RESULT_BODY,
        // REQUEST_OP_NOTIFICAITON.
        Log.d(TAG, "decode process "+msg.what);
        switch (msg.what) {
        case SOURCE_INTENT:
        {

            // This step reads the action of the Intent; without one there is nothing to route.
            if(mDecodeParams.intent==null)
            {
                sendEmptyMessage(QUIT);
                break;
            }
            String action = mDecodeParams.intent.getAction();

            Logger.info(TAG,"action:"+((action!=null)?action.toString():null));

            // Both push actions lead to header decoding and the three boot actions to replaying
            // saved rows; any other action leaves status at SOURCE_INTENT (-1), which the check
            // below turns into QUIT.
            if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action) 
                    || "com.htc.mobiledata.intent.WAP_PUSH_RECEIVED".equals(action)) {
                // wbxml type: header/data
                mDecodeParams.status = SOURCE_HEADER;
            } else if ("android.intent.action.BOOT_COMPLETED".equals(action)
                    || "com.htc.mobiledata.intent.BOOT_COMPLETED".equals(action)
                    || com.htc.lib3.a.a.b.ACTION_QUICKBOOT_POWERON.equals(action)) {
                mDecodeParams.status = SOURCE_DB;
            } else if ("com.htc.omacp.TEST_INTENT".equals(action)) {
                Logger.info(TAG, "Testing mode intent");
                // The test action hands off to WbxmlTestActivity.sendTestWbxmlPush and ends this
                // run without decoding anything.
                WbxmlTestActivity.sendTestWbxmlPush(mContext, null);
                sendEmptyMessage(QUIT);
                break;
            }
            // Only non-negative statuses are real steps; reposting the unchanged -1 would rerun
            // this same case endlessly, so it becomes QUIT instead.
            if (mDecodeParams.status >= 0) {
                sendEmptyMessage(mDecodeParams.status);
            } else {
                sendEmptyMessage(QUIT);
            }
            break;
        }
//NEW state
        //fetch record stored in DB
        case SOURCE_DB:
            
            //check & consume stored record
            mRecordStored = 0;
            
            //initial record is not read, if record is read, actual status is decided
            if( consumeStoredRecord() )
                sendEmptyMessage(REQUEST_OP_NOTIFICAITON);
            else
                sendEmptyMessage(QUIT);
            break;
        case SOURCE_HEADER:
            
            if (mDecodeParams.intent == null){
                sendEmptyMessage(QUIT);
                break;
            }

            // The Intent's MIME type becomes title, which header decoding later requires to equal
            // the WSP content type; the raw header and body come from the "header" and "data"
            // byte-array extras.
            mDecodeParams.title = mDecodeParams.intent.getType();

            mDecodeParams.payload = mDecodeParams.intent
                    .getByteArrayExtra("header");

            mDecodeParams.signature = mDecodeParams.intent
                    .getByteArrayExtra("data");
            // Once its extras are copied the Intent is dropped; no later step reads it.
            mDecodeParams.intent = null;
            sendEmptyMessage(DECODER_WSP_HEADER);
            break;
//COMPLETE state
        //execute OMACP procedure to install setting
        case INSTALL_BODY:
        {
            
            // Set only by message 13; reaching this step without it means no settings were
            // collected.
            if(mApplicationSettings == null){
                Logger.debug(TAG, "@INSTALL_BODY mApplicationSettings is null");
                sendEmptyMessage(QUIT);
                break;
            }
            Logger.verbose(TAG,"mApplicationSettings size:"+ mApplicationSettings.length);
            
            // Each document row yields one or two APN writes; rows where both entries are null are
            // skipped, so storeApnSettings is never called here with two nulls.
            for (int i = 0; i < mApplicationSettings.length; i++ ){
                if (mApplicationSettings[i][0] != null || mApplicationSettings[i][1] != null)
                storeApnSettings( mApplicationSettings[i][0], mApplicationSettings[i][1]);
            }

            Logger.verbose(TAG,"show success here");
            
            //notify success
            Intent localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.setClassName(mContext.getPackageName(), "com.htc.omacp.OmaCpDialogActivity");
            // Dialog type 3 follows the APN writes; the same activity is started with type 1 on
            // the PIN steps and type 4 on a PIN mismatch.
            localIntent.putExtra("DIALOG_TYPE", 3);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            mContext.startActivity(localIntent);
            
            //if there are other stored record at this point, fetch next.
            if( consumeStoredRecord() ){
                Logger.verbose(TAG,"next notification");
                sendEmptyMessageDelayed(REQUEST_OP_NOTIFICAITON, 2000);
            }
            else
                sendEmptyMessage(QUIT);
            
            break;
        }
        case DECODE_NETWORK_PIN:
        
        {
            // The NETWPIN path opens dialog type 1 first, then reloads the newest saved row with
            // SEC 0, replacing title, payload, signature, MAC and SEC in mDecodeParams.
            Intent localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.setClassName(mContext.getPackageName(), "com.htc.omacp.OmaCpDialogActivity");
            localIntent
                    .putExtra("DIALOG_TYPE", 1);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            mContext.startActivity(localIntent);

            synchronized (mLock) {
                // loadStoredRecord deletes the row it reads, so a saved push is reloaded at most
                // once; status stays DECODE_NETWORK_PIN, which makes RESULT_BODY route to the PIN
                // check rather than save again.
                loadStoredRecord((byte) 0);
                Logger.info(TAG,"DECODE_NETWORK_PIN.mDecodeParams.mimeType:"
                            + mDecodeParams.title + " mDecodeParams.wsp_header:"
                            + mDecodeParams.payload.toString()
                            + " mDecodeParams.data:"
                            + mDecodeParams.signature.toString()
                            + " mDecodeParams.MAC:" + mDecodeParams.mimeType
                            + " mDecodeParams.SEC:" + mDecodeParams.messageType);
            }
            // The customization check for SEC 0 is repeated; when allowed, the saved header runs
            // through the same decoding as a fresh push.
            if(isSupportedSecurityType(0)){                       
                sendEmptyMessage(DECODER_WSP_HEADER);
            }else{
                sendEmptyMessage(QUIT);
                Logger.debug(TAG, "DECODE_NETWORK_PIN don't support SEC_NETWPIN");
            }
            
            break;
        }
        case DECODE_USER_PIN:
            // Same as the NETWPIN case but for saved rows with SEC 1; the key later comes from
            // contentType instead of the IMSI.
            Intent localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.setClassName(mContext.getPackageName(), "com.htc.omacp.OmaCpDialogActivity");
            localIntent
                    .putExtra("DIALOG_TYPE", 1);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            mContext.startActivity(localIntent);

            synchronized (mLock) {
                loadStoredRecord((byte) 1);
                Logger.info(TAG,"DECODE_USER_PIN.mDecodeParams.mimeType:"
                            + mDecodeParams.title + " mDecodeParams.wsp_header:"
                            + mDecodeParams.payload.toString()
                            + " mDecodeParams.data:"
                            + mDecodeParams.signature.toString()
                            + " mDecodeParams.MAC:" + mDecodeParams.mimeType
                            + " mDecodeParams.SEC:" + mDecodeParams.messageType);
            }
            if(isSupportedSecurityType(1)){
                sendEmptyMessage(DECODER_WSP_HEADER);
            }else{
                sendEmptyMessage(QUIT);
                Logger.debug(TAG, "DECODE_USER_INPUT_PIN don't support USERPIN");
            }
            break;
        // ***** Content type *****
        case DECODER_WSP_HEADER:

            boolean bResult1 = false;
            byte[] rawData = mDecodeParams.payload;

            // Header decoding needs the raw WSP header; a missing one ends the run.
            if (rawData == null) {
                Logger.debug(TAG, "Unacceptable null pointer");
                sendEmptyMessage(QUIT);
                return;
            }
            // isSecure is cleared here and set again only when the content type selects the binary
            // or text decoder below.
            mDecodeParams.isSecure = null;
            
            Log.d(TAG, "Header: " + bytesToHex(rawData));
            
            String type1 = null;
            Throwable err=null;
            try {
                int point = 0;
                // The first decoder walks the header from offset 0: content type first, then, for
                // the general form, a value length followed by the media value and the parameters.
                WspDecoder decoder = new WspDecoder(rawData);
                // 1st: Content-Type
                bResult1 = decoder.decodeContentType(point);
                if (!bResult1)
                    throw  new UnsupportedOperationException("incorrect format");
                
                // A decoded length beyond the end of the header counts as a failure, which hands
                // the header to the fallback decoder below.
                if (decoder.getDecodedDataLength() > rawData.length)
                    throw  new UnsupportedOperationException("length too long : "+decoder.getDecodedDataLength()+"("+rawData.length+")");
                
                // Content-Type : text ?
                
                type1 = decoder.getValueString();
                // The content type is either a text string or a well-known binary code; only 0x36
                // (WBXML form) and 0x35 (XML form) are mapped, and any other code is rejected.
                long binType = decoder.getValue32();
                if (type1 == null) {
                    switch ((int) binType) {
                    case 0x36:
                        type1 = "application/vnd.wap.connectivity-wbxml";
                        break;
                    case 0x35:
                        type1 = "text/vnd.wap.connectivity-xml";
                        break;
                    }
                }
                if (type1 == null)
                    throw  new UnsupportedOperationException("Unacceptable binary : "+binType+"("+mDecodeParams.title+")");
                
                // When the Intent carried a MIME type, the header must name the same type; for
                // reloaded rows title comes from the database and is compared the same way.
                if (mDecodeParams.title != null){
                    if(! type1.equals(mDecodeParams.title)){
                        throw  new UnsupportedOperationException("Unacceptable string : "+type1+"("+binType+"), "+mDecodeParams.title);
                    }
                } else {
                    mDecodeParams.title = type1;
                }
                
                //reset var
                mDecodeParams.messageType = null;
                // SEC and MAC are reset so values from an earlier decode, such as a reloaded row,
                // cannot survive when this header lacks them.
                mDecodeParams.mimeType = null;
                // 2nd: parameters
                if (decoder.decodeValueLength(point)) {
                    point += decoder.getDecodedDataLength();
                    boolean good = true;
                    if (decoder.decodeIntegerValue(point)) {
                        point += decoder.getDecodedDataLength();
                    } else if (decoder.decodeExtensionMedia(point)) {
                        point += decoder.getDecodedDataLength();
                    } else {
                        throw  new UnsupportedOperationException("Unacceptable header");
                    }
                    // Parameters are read until the header ends or one cannot be parsed; an
                    // unknown or malformed parameter stops the loop without rejecting the header,
                    // keeping any SEC and MAC already read.
                    while (good){
                        if(point >= rawData.length)
                            break;
                        if (decoder.decodeIntegerValue(point)) {
                            point += decoder.getDecodedDataLength();
                            
                            long pValue = decoder.getValue32();
                            switch ((int) pValue) {
                            case 0x11: // SEC
                                if(decoder.decodeShortInteger(point)){
                                    point += decoder.getDecodedDataLength();
                                    // the most significant bit shall be ignored
                                    pValue = decoder.getValue32() & 0x7F;
                                    // Example: a short integer decoded as 0x81 becomes 1 after
                                    // masking with 0x7F and is stored as the SEC byte.
                                    mDecodeParams.messageType = (byte)pValue;
                                } else {
                                    Log.d(TAG, "Unacceptable header SEC");
                                    good = false;
                                }
                                break;
                            case 0x12: // MAC = Text-String
                                if (decoder.decodeTextString(point)) {
                                    point += decoder.getDecodedDataLength();
                                    // MAC is kept as the hex text sent by the server;
                                    // isAvailablePIN later parses it back into bytes.
                                    mDecodeParams.mimeType = decoder.getValueString();
                                } else {
                                    Log.d(TAG, "Unacceptable header MAC");
                                    good = false;
                                }
                                break;
                            default: // unknown parameter
                                Log.d(TAG, "Un-supported parameter : "+decoder.getValue32());
                                good = false;
                                break;
                            }
                        } else {
                            good = false;
                        }
                    }
                }                
            }catch(Throwable t){
                err= t;
                Logger.debug(TAG, "Decoding ContentType ex:"+err);
            }
            
            // retry with the generic WAP push decoder
            if (err!=null){
                
                // The fallback runs only after the first decoder failed; type1 is cleared so that
                // only a type found by the generic WAP push decoder counts.
                type1 = null;
    
                    PushData push= new PushData();
                    push.bytes= rawData;
                try {
                    
                    // The generic decoder returns a list of tokens; the loop looks for the first
                    // token whose content yields one of the two connectivity types.
                    WapPushDecoder decoder2= WapPushDecoder.create(push, false, TAG, false);
                    
                    if (decoder2!=null && decoder2.results!=null){
                        for(int i=0, j=decoder2.results.size(); i< j; i++){
                            Token token= (Token) decoder2.results.get(i);
                            if(token!=null){
                                LinkedList tokens= token.children;
                                LinkedList args=null;
                                if(tokens!=null && tokens.size()>0 && tokens.getFirst()!=null){
                                    com.htc.wsp.decode.WspDecoder decoder3= (com.htc.wsp.decode.WspDecoder) tokens.getFirst();
                                    // When the first child is a ContentGeneralFormDecoder, its
                                    // names become the media tokens and its values the parameter
                                    // decoders. The first child is then removed from
                                    // token.children, which also shortens tokens whenever tokens
                                    // is that same list.
                                    if(decoder3 instanceof ContentGeneralFormDecoder){
                                        tokens=((ContentGeneralFormDecoder)decoder3).names;
                                        args=((ContentGeneralFormDecoder)decoder3).values;
                                    }
                                    if(token.children!=null && token.children.size()>0)token.children.removeFirst(); 
                                }
                                if(tokens!=null && tokens.size()>0 && tokens.getFirst()!=null){
                                    com.htc.wsp.decode.WspDecoder decoder3= (com.htc.wsp.decode.WspDecoder) tokens.getFirst();
                                    // The Long from newException() is matched against the same two
                                    // binary codes; when it gives nothing, the joined text of the
                                    // tokens is accepted only if it equals one of the two
                                    // connectivity type strings.
                                    Long binType= decoder3.newException();
                                    if(binType!=null){
                                        switch (binType.intValue()) {
                                        case 0x36:
                                            type1 = "application/vnd.wap.connectivity-wbxml";
                                            break;
                                        case 0x35:
                                            type1 = "text/vnd.wap.connectivity-xml";
                                            break;
                                        }
                                    }                                    
                                    if (type1 == null){
                                        type1= com.htc.wsp.decode.WspDecoder.joinText(tokens, (Charset) null);
                                        if (! TextUtils.equals(type1, "text/vnd.wap.connectivity-xml") && ! TextUtils.equals(type1, "application/vnd.wap.connectivity-wbxml")){
                                            type1= null;
                                        }
                                    }
                                    // title is filled only while it is still null; an existing
                                    // title is kept.
                                    if (mDecodeParams.title == null){
                                        mDecodeParams.title = type1;
                                    }
                                }
                                if(args!=null && args.size()>0){
                                    for(com.htc.wsp.decode.WspDecoder decoder3: (LinkedList<com.htc.wsp.decode.WspDecoder>) args){
                                        if(decoder3!=null 
                                                && decoder3 instanceof ParameterDecoder 
                                                && ((ParameterDecoder)decoder3).items!=null 
                                                && ((ParameterDecoder)decoder3).items.size()>0
                                                &&((ParameterDecoder)decoder3).items.getFirst()!=null){
                                            Long pValue = ((com.htc.wsp.decode.WspDecoder) ((ParameterDecoder)decoder3).items.getFirst()).newException();
                                            if(pValue!=null){
                                                // Each parameter's first item gives its code and its
                                                // extras are joined into text: SEC is parsed as a
                                                // decimal number string, MAC is taken as the text
                                                // itself.
                                                String type3= com.htc.wsp.decode.WspDecoder.joinText(((ParameterDecoder)decoder3).extras, (Charset) null);
                                                switch (pValue.intValue()) {
                                                case 0x11: // SEC
                                                    try{
                                                        // A SEC text that Byte.valueOf cannot parse, such as
                                                        // "abc" or "300", leaves messageType unchanged.
                                                        mDecodeParams.messageType = Byte.valueOf(type3);
                                                    }catch(Throwable e){
                                                        // an unreadable SEC value is ignored
                                                    }
                                                    break;
                                                case 0x12: // MAC = Text-String
                                                        mDecodeParams.mimeType = type3;
                                                        break;
                                                default: // unknown parameter
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Setting i to j ends the loop once a content type was found, so later
                            // tokens are ignored.
                            if(type1!=null)
                                i=j;
                        } // for
                        // A type found here clears the first decoder's error, so decoding carries
                        // on.
                        if(type1!=null){
                            Log.d(TAG, "Supported through 2nd decoder");
                            err= null;
                        }
                    }
                } catch(Throwable t) {
                    Log.d(TAG, "2nd decoder fail", t);
                }
            } // err
           
            if (err != null){
                sendEmptyMessage(QUIT);
            }
            try {
                // Without a SEC value this block is skipped and the else branch below ends the
                // run; with one, the customization must allow that SEC first.
                if (mDecodeParams.messageType != null) {                    
                    if (!isSupportedSecurityType(mDecodeParams.messageType)) {
                        Log.d(TAG, "Don't support this security type :"+mDecodeParams.messageType);
                        sendEmptyMessage(QUIT);
                        break;
                    }
                    boolean errorOccured= false;
                    switch (mDecodeParams.messageType) {
                    case 1:
                        Logger.debug(TAG, "Security type : "+mDecodeParams.messageType);
                        
                        break;
                    case 0:
                        // SEC 0 (NETWPIN) is verified right away: the body's HMAC keyed by the
                        // IMSI in semi-octets must equal MAC, otherwise the push is dropped
                        // without being saved. SEC 1 needs a user PIN and is only logged here, as
                        // are SEC 2 and 3.
                        if (!isAvailablePIN(imsiToSemiOctets(mImsi))) {
                            Log.d(TAG, "Security type : "+mDecodeParams.messageType+" <- NETWPIN incorrect");
                            errorOccured = true;
                        }else{
                            Logger.debug(TAG, "Security type : "+mDecodeParams.messageType+" pass");
                        }
                        break;
                    case 2:
                    case 3:
                                
                        Logger.debug(TAG, "Security type : "+mDecodeParams.messageType);
                        
                        break;
                        
                    default:
                        errorOccured = true;
                        Logger.debug(TAG, "Unsupported security type : "+mDecodeParams.messageType);
                    }
                    if(errorOccured){
                        sendEmptyMessage(QUIT);
                        break;
                    }
                }

                // Only the WBXML type has a working decoder here; the XML type goes to
                // DECODER_TEXT, which quits.
                if (mDecodeParams.messageType != null) {
                    if (type1.equals("application/vnd.wap.connectivity-wbxml")) {
                        mDecodeParams.isSecure = true;
                        // ***** Binary type *****
                        sendEmptyMessage(DECODER_BINARY);
                    } else if (type1.equals("text/vnd.wap.connectivity-xml")) {
                        mDecodeParams.isSecure = false;
                        // ***** Text type *****
                        sendEmptyMessage(DECODER_TEXT);
                    } else {
                        Logger.debug(TAG, "un-supported mime-type : "+type1);
                        sendEmptyMessage(QUIT);
                    }
                } else {
                    Logger.debug(TAG, "no SEC");
                    sendEmptyMessage(QUIT);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "Decoding ContentType ex:" + e);
                sendEmptyMessage(QUIT);
            }
            break;
      //binary type
        case DECODER_BINARY:

            byte[] data = mDecodeParams.signature;
            // Nothing is posted from this step; constructing WbxmlDecoder over the whole body with
            // a WbxmlTagTable and a message obtained from this handler is its only action, and
            // message 13 resumes the flow.
            if (data == null) {
                Logger.debug(TAG, "Unacceptable null body");
                sendEmptyMessage(QUIT);
                return;
            }
            
            // the decoded document comes back as message 13
            @SuppressWarnings("unused")
            WbxmlDecoder decoder = new WbxmlDecoder(
                    null, data, 0, data.length, DecodeType.HEAD, new WbxmlTagTable(), obtainMessage(13));
            break;
            
          //text type
        case DECODER_TEXT:
            Logger.debug(TAG, "Current not support text type");
            sendEmptyMessage(QUIT);
            
            break;
            
        case RESULT_BODY:     
            // Routing depends on where the message came from: a fresh push (status SOURCE_HEADER)
            // is saved or checked by SEC, while a reloaded row (DECODE_USER_PIN or
            // DECODE_NETWORK_PIN) always goes to the PIN check.
            if (     mDecodeParams.status == SOURCE_HEADER )
            { 
                // check SEC type
                Logger.debug(TAG, "[RESULT_BODY]decode " +" Intent."
                        + " decodeType type:" + mDecodeParams.messageType
                        + " mDecodeParams.mimeType:" + mDecodeParams.title
                        + " mDecodeParams.wsp_header:"+ mDecodeParams.payload
                        + " mDecodeParams.data:" + mDecodeParams.signature
                        + " mDecodeParams.SEC:" + mDecodeParams.messageType
                        + " mDecodeParams.MAC:" + mDecodeParams.mimeType);
                
                switch (mDecodeParams.messageType) {
                case 0:
                case 1:
                    
                    // keep the message until the user confirms it
                    OmaCpDatabaseHelper posttmp = new OmaCpDatabaseHelper(mContext);
                    // SEC 0 and 1 are saved as one row with the header, body, SEC, MAC, the w2/w4
                    // mask as configType and the current IMSI, so the PIN steps can decode the
                    // same bytes again later.
                    ContentValues values = new ContentValues();
                                
                    values.put("mimeType", mDecodeParams.title);
                    values.put("configType", mDecodeParams.requestCode);
                    values.put("wspHeader", mDecodeParams.payload);
                    values.put("wspBody", mDecodeParams.signature);
                    values.put("SEC", mDecodeParams.messageType);
                    values.put("MAC", mDecodeParams.mimeType);
                    values.put("IMSI", mImsi);
                    
                    synchronized (mLock) {
                        try {
                                long index = posttmp.getWritableDatabase()
                                        .insert("omacp",
                                                null, values);
                                Logger.debug(TAG,"Insert into " +index);
                                posttmp.close();
                                
                                //DB manipulation OK, OMACP notification can proceed
                                mRecordStored = 1;
                            
                                // mRecordStored = 1 marks a push saved in this run, which lets the
                                // notification play sound and vibration; an exception from the
                                // insert skips both and ends the run.
                                sendEmptyMessage(REQUEST_OP_NOTIFICAITON);
                            } catch (Exception e) {
                                Logger.debug(TAG, "Exception when storing:" + e);
                                posttmp.close();
                                sendEmptyMessage(QUIT);
                            }
                        } 
                        break;                        
                    case 2:
                    case 3:
                        // SEC 2 and 3 are not saved and go straight to the PIN check.
                        sendEmptyMessage(REQUEST_CHECK_PIN);
                        break;
                    default:
                        Logger.debug(TAG, "Current not support mDecodeParams.SEC");
                        sendEmptyMessage(QUIT);
                        break;
                }
            }
            else if ( mDecodeParams.status == DECODE_USER_PIN || mDecodeParams.status == DECODE_NETWORK_PIN )
            {                
                sendEmptyMessage(REQUEST_CHECK_PIN);
            }
            else
            {
                Logger.debug(TAG, "Current not support decode type");
                sendEmptyMessage(QUIT);
            }
            break;
            
        // The decoded settings stay in mApplicationSettings while the notification waits; this
        // step posts nothing, so the run pauses here.
        case REQUEST_OP_NOTIFICAITON:
            
//WAIT state 
            //send notification to ask user confirm
            sendDecodeNotification();
            
            break;
            
        case REQUEST_CHECK_PIN:
            
            if (mDecodeParams.messageType == null){
                Logger.debug(TAG,"mDecodeParams.SEC is null");
                sendEmptyMessage(QUIT);
                break;
            }
            
            Logger.debug(TAG,"SEC="+mDecodeParams.messageType
                    +", MAC="+mDecodeParams.mimeType);
        
            
            // Start PIN check ( for authenticated PIN )
            
            byte[] shareSecret = null;
            
            // SEC selects the key: SEC 0 uses the IMSI as semi-octets, SEC 1 the bytes of
            // contentType in the platform default charset. Any other SEC leaves the key null, so
            // isAvailablePIN returns false and the mismatch path is taken.
            switch(mDecodeParams.messageType)
            {
            case 0:
                if(mImsi != null) shareSecret = imsiToSemiOctets(mImsi);
                break;
                
            case 1:
                if(mDecodeParams.contentType != null) shareSecret = mDecodeParams.contentType.getBytes();
                break;
                
            default:
                Logger.debug(TAG, "Current not support SEC type:" + mDecodeParams.messageType );
                break;
            }         
            Logger.debug(TAG,"CHECK_PIN.isAvailablePIN");
            
            // On a match the settings collected by message 13 are installed; on a mismatch dialog
            // type 4 is shown and the run ends, and a reloaded row stays deleted.
            if(isAvailablePIN(shareSecret))
            {
                Logger.debug(TAG,"PIN match");
                sendEmptyMessage(INSTALL_BODY);
            }
            else
            {
                Logger.debug(TAG,"PIN mismatch");
                //notify OMACP install failure
                localIntent = new Intent(Intent.ACTION_MAIN);
                localIntent.setClassName(mContext.getPackageName(), "com.htc.omacp.OmaCpDialogActivity");
                localIntent.putExtra("DIALOG_TYPE", 4);
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                mContext.startActivity(localIntent);
            
                sendEmptyMessage(QUIT);
                
            }
            
            break;
        // The WBXML result arrives here; on success the Document is walked and requestCode is
        // rebuilt from 0 as a bit mask, 0x01 for a w2 or default application and 0x10 for w4.
        case 13:
            // result of the WBXML decoder
            MessageResult res= (MessageResult) msg.obj;
            if(res.error!=null)
                sendEmptyMessage(QUIT);
            else{
                mDecodeParams.document= (Document)res.result;
            
                mDecodeParams.requestCode = 0;
            
                int nodeindex, appindex, nodeListSize;
                
                // access Document's DOM tree for all WAP-PROVISIONINGDOC node
                ArrayList<Element> wizardNodeList = findElements("Wap-provisioningdoc", mDecodeParams.document, null);
                Logger.verbose(TAG, "size:" + wizardNodeList.size());
                
                // Every Wap-provisioningdoc element, found at any depth because no parent filter
                // is given, gets its own pair of entries; the tag is matched as written, in upper
                // case and in lower case.
                mApplicationSettings = new ProvisioningEntry[wizardNodeList.size()][2];
                
                //for all WAP-PROVISIONINGDOC node
                for (nodeindex = 0; nodeindex < wizardNodeList.size(); nodeindex++) {
                    Element currWizardNode = wizardNodeList.get(nodeindex);
                    // check its parent
                    Node parent = currWizardNode.getParentNode();
                    Logger.debug(TAG, "Wap-provisioningdoc node " + nodeindex + ":"
                            + currWizardNode.getNodeName() + ", parent=" + parent + (parent == null ? "" : ", name=" + parent.getNodeName()));
                    // find all needed child of 'wizardNode'
                    ArrayList<Element> appNodeList = new ArrayList<Element>();
                    ArrayList<Element> pxlogicalNodeList = new ArrayList<Element>();
                    ArrayList<Element> napdefNodeList = new ArrayList<Element>();
                    ArrayList<Element> accessNodeList = new ArrayList<Element>();

                    // find all Characteristic from var node structure
                    // this function only find from one possible parent, duplicated node is ignored
                    ArrayList<Element> character = findElements("Characteristic", currWizardNode,
                            currWizardNode);
                    // for all Characteristic, get type attr value
                    for (nodeListSize = 0; nodeListSize < character.size(); nodeListSize++) {
                        // Only Characteristic elements directly under this provisioning document
                        // are sorted, by their Type attribute compared case-insensitively; types
                        // other than the four listed are ignored.
                        Element currNode = character.get(nodeListSize);
                        String typeValue = getAttributeValue(currNode, "Type");
                        if (typeValue != null) {
                            Logger.debug(TAG, "Characteristic node " + nodeListSize + ":"
                                    + (currNode == null ? "" : currNode.getNodeName() ) + "/" + typeValue );

                            // typeValue is for identify which 'characteristic' found
                            String typeValueUpper = typeValue.toUpperCase();
                            if (typeValueUpper.equals("APPLICATION")) {
                                appNodeList.add(currNode);
                            } else if (typeValueUpper.equals("PXLOGICAL")) {
                                pxlogicalNodeList.add(currNode);
                            } else if (typeValueUpper.equals("NAPDEF")) {
                                napdefNodeList.add(currNode);
                            } else if (typeValueUpper.equals("ACCESS")) {
                                accessNodeList.add(currNode);
                            }
                        }
                    }

                    // At most one entry per slot is kept: the first APPLICATION with APPID w2, the
                    // first with w4 and the first with an empty or missing APPID; later duplicates
                    // are read but left unfilled.
                    ProvisioningEntry w2Entry=null, w4Entry=null, defEntry= null;
                
                    for (appindex = 0; appindex < appNodeList.size(); appindex++) {
                        Element currNode = appNodeList.get(appindex);
                    
                        ProvisioningEntry appParms = new ProvisioningEntry();
                        ArrayList<Element> currParmList = findElements("Parm", currNode, currNode);
                    
                        String appIdItemValue = getParamValue(currParmList, "APPID", currNode);
                        if (appIdItemValue != null) {
                            if (w2Entry==null && appIdItemValue.compareToIgnoreCase("w2") == 0) {
                                
                                appParms.element = currNode;
                                w2Entry = appParms;
                            } else if (w4Entry==null && appIdItemValue.compareToIgnoreCase("w4") == 0) {
                                appParms.element = currNode;
                                w4Entry = appParms;
                            } else if (defEntry==null && appIdItemValue.length()==0){
                                appParms.element = currNode;
                                defEntry = appParms;
                            }
                            
                        } else {
                            // accept APPLICATION without APPID
                            if(defEntry==null){
                                appParms.element = currNode;
                                defEntry = appParms;
                            }
                        }
                        
                        // Only a kept entry is filled: NAME gives name, TO-PROXY address, TO-NAPID
                        // authName, and ADDR authSecret, the last taken only while authSecret
                        // equals the empty string.
                        if(appParms.element!=null){
                            String itemValue1 = getParamValue(currParmList, "NAME", currNode);
                            if(appParms.name==null) appParms.name = itemValue1;
                            
                            String itemValue2 = getParamValue(currParmList, "TO-PROXY", currNode);
                            if(appParms.address==null) appParms.address = itemValue2;
                            
                            String itemValue3 = getParamValue(currParmList, "TO-NAPID", currNode);
                            if(appParms.authName==null) appParms.authName = itemValue3;
                                                
                            // from APPLICATION/ADDR
                            String itemValue4 = getParamValue(currParmList, "ADDR", currNode);
                            if(TextUtils.equals(appParms.authSecret, "")) appParms.authSecret = itemValue4;                                    
                        }
                    } // for-for
                    ProvisioningEntry[] appParms= new ProvisioningEntry[2];
                    appParms[0]=w2Entry;
                    appParms[1]=w4Entry;
                    
                    // Without a w2 application the default one takes the w2 slot; when a w4 entry
                    // exists as well, the default's authSecret from ADDR is cleared first.
                    if(w2Entry==null){
                        if(w4Entry!=null && defEntry!=null){
                            defEntry.authSecret= null; // pick from APPLICATION[w4]
                        } 
                        w2Entry=defEntry;
                        appParms[0]=defEntry;
                    }
                    
                    // Each kept entry is completed in two lookups: address (TO-PROXY) selects
                    // PXLOGICAL nodes by PROXY-ID, and authName (TO-NAPID, possibly set during the
                    // first lookup) selects NAPDEF nodes by NAPID. Every field keeps the first
                    // value found, so earlier nodes win.
                    for (int m = 0; m < appParms.length; m++){
                    if (appParms[m] != null) {
                        if (appParms[m].address != null) {

                            // from PXLOGICAL
                            Logger.debug(TAG,"pxlogicalNodeList.size():"+ pxlogicalNodeList.size());
                            for (int pxindex = 0; pxindex < pxlogicalNodeList.size(); pxindex++) {
                                Element pxNode = pxlogicalNodeList.get(pxindex);
                                
                                // PROXY-ID is Mandatory
                                ArrayList<Element> currParmList = findElements("Parm", pxNode,
                                        pxNode);
                                String proxyIdValue = getParamValue(currParmList, "PROXY-ID", pxNode);
                                Logger.debug(TAG,"pxLogicalId:"+ proxyIdValue);
                                
                                ArrayList<Element> logicalPortArrayList = getFilteredElements("Characteristic", 
                                        "Type", "PORT", pxNode, pxNode);
                                Logger.debug(TAG,"logicalPortArrayList.size():"+ logicalPortArrayList.size()); 
                                 // from CHARACTERISTIC
                                for (int m1 = 0; m1 < logicalPortArrayList.size(); m1++) 
                                {
                                    // from PARM/PORTNBR
                                    Element portNode = logicalPortArrayList.get(m1);
                                    
                                    ArrayList<Element> portParmList = findElements("Parm", portNode, portNode);
                                    // PORT characteristics directly under PXLOGICAL give
                                    // proxyAddress from PORTNBR only when PROXY-ID matches this
                                    // entry's address; a non-matching proxy yields null, which
                                    // leaves proxyAddress unchanged.
                                    String itemValue = (proxyIdValue != null && appParms[m].address.equals(proxyIdValue))
                                            ? getParamValue(portParmList, "PORTNBR", portNode) : null;
                                    if(appParms[m].proxyAddress==null) appParms[m].proxyAddress =itemValue;                           
                                }                        
                                // Under a matching PXLOGICAL, each PXPHYSICAL may supply TO-NAPID
                                // as authName (if the application gave none), PXADDR as proxyId
                                // and, through its own PORT children, a proxyAddress not already
                                // taken from the logical proxy.
                                if(proxyIdValue != null && appParms[m].address.equals(proxyIdValue)){                                    
                                    ArrayList<Element> pxPhysicalArrayList = getFilteredElements("Characteristic", 
                                            "Type", "PXPHYSICAL", pxNode, pxNode);
                                    Logger.debug(TAG,"pxPhysicalArrayList.size():"+ pxPhysicalArrayList.size()); 
                                    // from PXPHYSICAL
                                    for (int n = 0; n < pxPhysicalArrayList.size(); n++) 
                                    {
                                        Element physicalNode = pxPhysicalArrayList.get(n);
                                        ArrayList<Element> physicalParmList = findElements("Parm", physicalNode, physicalNode);
                                        
                                        String itemValue = getParamValue(physicalParmList, "TO-NAPID", physicalNode);
                                        if(appParms[m].authName==null) appParms[m].authName = itemValue;
                                        itemValue = getParamValue(physicalParmList, "PXADDR", physicalNode);
                                        if(appParms[m].proxyId==null) appParms[m].proxyId = itemValue;                                      
                                        
                                        ArrayList<Element> portArrayList = getFilteredElements("Characteristic"
                                                , "Type", "PORT", physicalNode, physicalNode);
                                        Logger.debug(TAG,"portArrayList.size():"+ portArrayList.size()); 
                                        for (int m1 = 0; m1 < portArrayList.size(); m1++) 
                                        {
                                            Element portNode = portArrayList.get(m1);
                                            ArrayList<Element> portParmList = findElements("Parm", portNode, portNode);
                                            
                                            // from PARM/PORTNBR
                                            itemValue = getParamValue(portParmList, "PORTNBR", portNode);
                                            if(appParms[m].proxyAddress==null) { 
                                                appParms[m].proxyAddress=itemValue;                                        
                                            }else{
                                                Logger.debug(TAG,"appParmsArray[m].proxyPort!=null.m="+m);                        	
                                            }
                                        }
                                    }                                   
                                }
                            }
                        }
                        // The NAPDEF whose NAPID equals authName supplies NAP-ADDRESS as
                        // startPage, later written as the apn column, and from its NAPAUTHINFO
                        // children AUTHNAME, AUTHSECRET and AUTHTYPE.
                        if(appParms[m]!= null && appParms[m].authName != null){                    	
                            for (int napindex = 0; napindex < napdefNodeList.size(); napindex++) {
                                Element napNode = napdefNodeList.get(napindex);
                                
                                // NAPID is mandatory
                                ArrayList<Element> currParmList = findElements("Parm", napNode,
                                napNode);
                                String itemValue = getParamValue(currParmList, "NAPID", napNode);
                                if (itemValue != null && appParms[m].authName.equals(itemValue)) {
                                        
                                    // from PARM
                                    itemValue = getParamValue(currParmList, "NAP-ADDRESS", napNode);
                                    if(appParms[m].startPage==null) appParms[m].startPage = itemValue;
                                
                                    // from CHARACTERISTIC
                                    ArrayList<Element> pxAuthArrayList = getFilteredElements("Characteristic"
                                        , "Type", "NAPAUTHINFO", napNode, napNode);
                                    
                                    for(int m1 = 0; m1 < pxAuthArrayList.size(); m1++) 
                                    {
                                        Element authNode = pxAuthArrayList.get(m1);
                                        ArrayList<Element> authParmList = findElements("Parm", authNode, authNode);
                                        
                                        // from PARM/AUTHNAME and PARM/AUTHSECRET
                                        itemValue = getParamValue(authParmList, "AUTHNAME", authNode);
                                        if(appParms[m].userName==null) appParms[m].userName = itemValue;
                                        itemValue = getParamValue(authParmList, "AUTHSECRET", authNode);
                                        if(appParms[m].password==null) appParms[m].password = itemValue;
                                        
                                        // from PARM/AUTHTYPE
                                        itemValue = getParamValue(authParmList, "AUTHTYPE", authNode);
                                        // AUTHTYPE maps to the value later written as authtype:
                                        // PAP gives "1", CHAP gives "2", and any other text stores
                                        // null, which storeApnSettings turns into 0. Because null
                                        // may be stored, a later NAPAUTHINFO can still fill port.
                                        if(appParms[m].port==null && itemValue != null){
                                            String avpAuthXXX = null;
                                            if (itemValue.compareToIgnoreCase("PAP") == 0) 
                                                    avpAuthXXX = "1";
                                            else if (itemValue.compareToIgnoreCase("CHAP") == 0) 
                                                    avpAuthXXX = "2";
                                            appParms[m].port = avpAuthXXX;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    }
                
                    // Example: a document with APPLICATION w2 and w4 gives requestCode 0x01 | 0x10
                    // = 0x11, which the notification words as both settings; bits from several
                    // documents accumulate.
                    if(w2Entry != null ){
                        mDecodeParams.requestCode |= 0x01;
                        mApplicationSettings[nodeindex][0] = w2Entry;
                    }
                    if (w4Entry != null) {
                        mDecodeParams.requestCode |= 0x10;
                        mApplicationSettings[nodeindex][1] = w4Entry;
                    }
                    
                
                } // end of for all WAP-PROVISIONINGDOC node
                
                // A mask of 0 means no document held a usable w2, w4 or default application, so
                // there is nothing to install.
                if(mDecodeParams.requestCode==0){
                    Logger.debug(TAG, "Unsupported applications");
                    sendEmptyMessage(QUIT);
                    break;
                }
                
                //ask user from notification bar
                sendEmptyMessage(RESULT_BODY);
            }
            break;
        // Any unknown code turns into QUIT; the position of this label does not matter because
        // every case ends with break.
        default:
            sendEmptyMessage(QUIT);
            break;
        // Quitting the looper ends the run; messages still queued behind QUIT are dropped.
        case QUIT:
            mHandlerThread.quit();
            break;
        }


    }
    
    /**
     * check whether the first stored record has a supported SEC type;
     * entries of other IMSIs are removed by deleteEntriesForOtherImsi(),
     * a record with an unsupported SEC type is deleted
     */
    private boolean consumeStoredRecord(){
        
        // Returns true when the table still holds a row for the current IMSI whose SEC the
        // customization allows. Rows of other IMSIs are deleted first, then only the first
        // remaining row is examined: its configType and SEC go into mDecodeParams for the
        // notification wording. If that SEC is not allowed the row is deleted and false is
        // returned, even when more rows remain. Accepted rows stay until loadStoredRecord reads
        // them.
        boolean bResult = false;
        
        OmaCpDatabaseHelper posttmp = new OmaCpDatabaseHelper(mContext);
       
        synchronized (mLock) {
            Cursor cursor = null;
            //delete entry in table if table.IMSI != current.IMSI
            try{
                posttmp.deleteEntriesForOtherImsi(mImsi);
                
                SQLiteDatabase db = posttmp.getReadableDatabase();
                cursor = db.query("omacp",
                        null, null, null, null,
                        null, null);
                
                if (cursor != null) {
                    // The count covers all remaining rows, but the result is cleared below when
                    // the first row is rejected.
                    bResult = cursor.getCount() > 0;
                
                    if (cursor.moveToFirst()) {
                        int index = cursor.getPosition();
                    
                        // update decoding params
                        mDecodeParams.requestCode = cursor.getInt(cursor.getColumnIndex("configType"));
                        // SEC was saved from a byte, so reading it as an int and narrowing back
                        // keeps its value.
                        mDecodeParams.messageType = (byte)cursor.getInt(cursor.getColumnIndex("SEC"));

                        if(!isSupportedSecurityType(mDecodeParams.messageType))
                        {
                            bResult = false;
                            int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Logger.verbose(TAG,"DECODE_BOOT_COMPLETE.index:"
                                    +index+" recordId:"+recordId);
                    
                            //delete unsupported entry in DB
                            db.delete("omacp", "_id=" + recordId, null);
                        }
                    }
                }
                posttmp.close();
            }
            catch(Exception e){
                Logger.debug(TAG, "Exception when storing:" + e);
                posttmp.close();
                // On a database error QUIT is posted here and false is returned.
                sendEmptyMessage(QUIT);
            }
            finally{
                if(cursor != null)
                    cursor.close();
            }
        }
        
        return bResult;
        
    }

    /**
     * check whether the customization allows the given SEC type
     * @param nCustomizationSettingSecType SEC type
     * @return false if the type is unknown or disabled
     */
    private boolean isSupportedSecurityType(int nCustomizationSettingSecType) {
        
        // Only SEC 0 to 3 are looked up; any other value, including a negative byte, returns false
        // without consulting the customization. Each accepted SEC is used as its own index for
        // getValue and getName.
        int canSettingSecType; 
        switch(nCustomizationSettingSecType){
        case 0:
            canSettingSecType=0;
            break;
        case 1:
            canSettingSecType=1;
            break;
        case 2:
            canSettingSecType=2;
            break;
        case 3:
            canSettingSecType=3;
            break;
        default:
            Logger.debug(TAG, "Unacceptable SEC type(customization section):" +nCustomizationSettingSecType );
            return false;
        }

        String nResult = mOmaCpConfig.getConfig().getValue(canSettingSecType);
        Logger.info(TAG,"nResult:"+nResult);
        // Only an explicit "no", in any letter case, disables a type; a null or any other value
        // allows it.
        if(nResult != null && nResult.equalsIgnoreCase("no")) {
        Logger.debug(TAG,"isSupportSecurityType.Don't support this security type:"+
        mOmaCpConfig.getConfig().getName(canSettingSecType) +" and ignore directly(customization section)");
       return false;
        }
        return true;
    }
    
    /**
     * check if HMAC( PIN ) == MAC
     * @param iShareSecret
     * @return
     */
    private boolean isAvailablePIN(byte[] iShareSecret) {
        
        // Computes HMAC-SHA1 of the body (signature) keyed by iShareSecret and compares it with
        // the MAC hex string in mimeType. The platform's bundled BouncyCastle classes are reached
        // by reflection; each step runs only if the previous one produced its object, and the
        // first exception is kept for the error log. Returns false for a null key, a missing
        // class, any failure or a MAC of the wrong length.
        boolean bResult = false;
        
        if(iShareSecret == null){
            Logger.debug(TAG, "isAvailablePIN.iShareSecret is null");
            return bResult;
        }

        // A null from any lookup or call below quietly skips all later steps, leaving result null
        // and resultLen 0.
        ReflectionHelper helper= new ReflectionHelper(mContext, null);
        Object sha1digest= null;
        Object cipher= null;
        Object keyParam= null;
        
        // first error seen, reported when the MAC cannot be computed
        Throwable t= null;
        
        Class<?> klassDigest= helper.loadClass("com.android.org.bouncycastle.crypto.Digest");
        Class<?> klassHMac= null;
        Class<?> klassCipher= null;

        if (klassDigest != null){
            Object digestConstructor= helper.getExecutable("com.android.org.bouncycastle.crypto.digests.SHA1Digest", null, new Class[0]);
            if (digestConstructor != null){
                try {
                    sha1digest= ReflectionHelper.invokeExecutable(digestConstructor, null);
                } catch (Throwable e) {
                    if (t==null)
                        t= e;
                }
            }
        }
        
        // HMac is loaded only once a SHA1Digest instance exists, and is built around that digest
        // through its constructor taking a Digest.
        if (sha1digest!= null){
            klassHMac= helper.loadClass("com.android.org.bouncycastle.crypto.macs.HMac");
        }
        
        if (klassHMac!= null){
            
            Object macConstructor= ReflectionHelper.getExecutable(klassHMac, null, new Class[]{klassDigest});
            if (macConstructor != null){
                try {
                    cipher= ReflectionHelper.invokeExecutable(macConstructor, null, sha1digest);
                } catch (Throwable e) {
                    if (t==null)
                        t= e;
                }
            }
        }
        
        if (cipher!= null){
            klassCipher= helper.loadClass("com.android.org.bouncycastle.crypto.CipherParameters");
        }
        
        if (klassCipher!= null){
            
            // The shared secret is wrapped in a KeyParameter, which init receives as
            // CipherParameters.
            Object keyConstructor= helper.getExecutable("com.android.org.bouncycastle.crypto.params.KeyParameter", null, new Class[]{byte[].class});
            if (keyConstructor != null){
                try {
                    keyParam= ReflectionHelper.invokeExecutable(keyConstructor, null, new Object[]{iShareSecret});
                } catch (Throwable e) {
                    if (t==null)
                        t= e;
                }
            }
        }
        
        byte[] result= null;
        int resultLen= 0;
        
        if (keyParam!= null){

            Object m= ReflectionHelper.getExecutable(klassHMac, "init", new Class[]{klassCipher});
            if (m!= null){
                try {
                    ReflectionHelper.invokeExecutable(m, cipher, keyParam);
                } catch (Throwable e) {
                    if (t==null)
                        t= e;
                }
            }

            m= ReflectionHelper.getExecutable(klassHMac, "update", new Class[]{byte[].class, int.class, int.class});
            if (m!= null){
                try {
                    // The whole body is fed in one update call; the header bytes are not part of
                    // the MAC.
                    ReflectionHelper.invokeExecutable(m, cipher, new Object[]{mDecodeParams.signature, 0, mDecodeParams.signature.length});
                } catch (Throwable e) {
                    if (t==null)
                        t= e;
                }
            }

            // getMacSize sizes the output buffer; for HMAC over SHA-1 it is 20 bytes.
            m= ReflectionHelper.getExecutable(klassHMac, "getMacSize", new Class[0]);
            if (m!= null){
                try {
                    Object o= ReflectionHelper.invokeExecutable(m, cipher);
                    Integer i= (Integer) o;
                    if (i!= null)
                        result= new byte[i];
                } catch (Throwable e) {
                    if (t==null)
                        t= e;
                }
            }
 
            if (result!= null){

                // doFinal writes the MAC into result from offset 0 and returns its length; that
                // returned length is what the comparison uses.
                m= ReflectionHelper.getExecutable(klassHMac, "doFinal", new Class[]{byte[].class, int.class});
                if (m!= null){
                    try {
                        final Object o = ReflectionHelper.invokeExecutable(m, cipher, new Object[]{result, 0});
                        final Integer i= (Integer) o;
                        if (i!= null)
                            resultLen= i;
                    } catch (Throwable e) {
                        if (t==null)
                            t= e;
                    }
                }
            }
        }

        // The server MAC must hold exactly two hex characters per HMAC byte, 40 characters for
        // SHA-1, before it is parsed and compared byte by byte. Example: a 20-byte HMAC against a
        // 40-character MAC compares all 20 bytes, while a 38-character MAC fails without any
        // comparison.
        if (mDecodeParams.mimeType != null && resultLen > 0 && (resultLen<<1)== mDecodeParams.mimeType.length()){
            byte mEncodeMac[] = hexToBytes(mDecodeParams.mimeType);
            int i;
            for (i = 0; i < resultLen; i++)
                if (result[i] != mEncodeMac[i])
                    break;
            if (i == resultLen)
                bResult = true;
            Logger.debug(TAG,"bResult:" + bResult +
                    " HMAC:" + bytesToHex(result) + " mEncodeMac:" + bytesToHex(mEncodeMac));
        }
        else
        {
            Log.e(TAG, 
                    "Server MAC.length:"+ (mDecodeParams.mimeType == null ? null : mDecodeParams.mimeType.length())+" is not equal 2*result length:" + (2*resultLen), ReflectionHelper.unwrapThrowable(t));
        }
        return bResult;
    }
    
    /**
     * Parses pairs of hex digits, upper or lower case, into bytes; the caller must pass an even
     * length, as isAvailablePIN ensures. Example: "1F0a" gives {0x1F, 0x0A}.
     */
    private byte[] hexToBytes(String iStr) {
        int iLen = iStr.length();
        byte[] iBytes = new byte[iLen / 2];
        for (int i = 0, j = 0; i < iLen; j++) {
            iBytes[j] = (byte) Integer.parseInt("" + iStr.charAt(i++)
                    + iStr.charAt(i++), 16);
        }
        return iBytes;
    }
    
    /**
     * Upper-case hex of every byte with no separator; null gives null and an empty array an empty
     * string.
     */
    public static String bytesToHex(byte[] iBytes) {
        if(iBytes == null) return null;
        
        int iLen = iBytes.length;
        StringBuffer iStrBuf = new StringBuffer("");
        for (int i = 0; i < iLen; i++) {
            iStrBuf.append(byteToHex(iBytes[i]));
        }
        return iStrBuf.toString();
    }

    /**
     * The shift keeps the sign, so the high nibble is masked: (byte)0xA7 >> 4 is -6, and -6 & 0x0F
     * is 0x0A, giving "A7".
     */
    public static String byteToHex(byte iByte) {
        return "" + ("0123456789ABCDEF".charAt((iByte >> 4) & 0x0F))
                + ("0123456789ABCDEF".charAt(iByte & 0x0F));
    }
    
    /**
     * Builds the NETWPIN key from the IMSI: a prefix digit is added (9 for an odd number of
     * digits; 1 plus a trailing F for an even number) and each digit pair is stored swapped.
     * Example: "12345" becomes "912345", whose pairs give 0x19, 0x32, 0x54; "1234" becomes
     * "11234F", giving 0x11, 0x32, 0xF4. A null IMSI returns null.
     */
    private byte[] imsiToSemiOctets(String iImsi) {

        if(iImsi == null) return null;
        
        String bit_imsi = iImsi.trim();

        if (bit_imsi.length() % 2 == 1)
            bit_imsi = "9" + bit_imsi;
        else {
            bit_imsi = "1" + bit_imsi;
            bit_imsi = bit_imsi + "F";
        }
        Logger.debug(TAG, "prity bit_imsi:" + bit_imsi);
        byte[] iImsiByte = new byte[bit_imsi.length() / 2];
        for (int i = 0, j = 0; i < bit_imsi.length();) {
            // semi-octets: the digits of each pair are swapped
            char lowDigit = bit_imsi.charAt(i++);
            // Example: the pair "91" is re-joined as "19" before parsing.
            String subStr = "" + bit_imsi.charAt(i++) + lowDigit;
            try {
                // A non-hex character leaves that byte at 0 and is only logged; the key keeps its
                // full length.
                iImsiByte[j++] = (byte) Integer.parseInt(subStr, 16);
                
            } catch (NumberFormatException nfe) {
                Logger.error(TAG,
                        "IMSI isn't valid (only numbers are permitted)");
            }
        }
        if(iImsiByte.length > 0)
            Logger.debug(TAG, "semi-octet_imsi:" + bytesToHex(iImsiByte));
        return iImsiByte;
    }

    /**
     * Writes APN rows to the Telephony carriers provider: first (w2) becomes type default, sec
     * (w4) type mms, and both together one default,mms row when their apn, user, password and auth
     * type agree; otherwise the call splits into two recursive single-entry calls. An existing MMS
     * APN with the same numeric is reused or split, an identical row is updated, and otherwise a
     * row is inserted. When first is given, the written row becomes the preferred APN.
     */
    private void storeApnSettings(ProvisioningEntry first, ProvisioningEntry sec) {
        String name = "";
        String type;
        String apn;
        String user;
        String password;
        String authType;
        String proxy;
        String port;
        String server;
        String mmsc;
        String mmsproxy;
        String mmsport;
        // Fixed for every row written here: no MVNO match and IPV4V6 for both home and roaming.
        String mvno_type = "None";
        String mvno_match_data = "";
        String protocol = "IPV4V6";
        String roaming_protocol = "IPV4V6";

        if (first != null && sec != null) {
            if (!TextUtils.equals(first.startPage, sec.startPage)
             || !TextUtils.equals(first.userName, sec.userName)
             || !TextUtils.equals(first.password, sec.password)
             || !TextUtils.equals(first.port, sec.port)) {
                storeApnSettings(first, null);
                storeApnSettings(null, sec);
                return;
            }
            
            // For a combined row, first's name wins when present, then sec's; with neither, name
            // stays the empty string.
            if( null != sec.name) 
                name= sec.name;
            if( null != first.name) 
                name= first.name;

            // startPage is the apn, proxyId the proxy host, proxyAddress the port, first's
            // authSecret the server and sec's authSecret the MMSC; sec's proxyId and proxyAddress
            // become the MMS proxy and port.
            apn = first.startPage;
            user = first.userName;
            password = first.password;
            authType = first.port;
            proxy = first.proxyId;
            port = first.proxyAddress;
            server = first.authSecret;
            mmsproxy = sec.proxyId;
            mmsport = sec.proxyAddress;
            mmsc = sec.authSecret;
            // This log call also assigns type, so the combined row is written with the type list
            // default,mms.
            Logger.debug(TAG, "Store [" + name + "], type="+(type="default,mms")+", apn="
                    + apn + ", user=" + user + ", pass=" + (password == null ? null : "****") + ", auth="
                    + authType + ", px=" + proxy + ":" + port + ", mms=" + mmsc
                    + ", px=" + mmsproxy + ":" + mmsport);
        } else if (first != null) {
            name =      first.name;
            type =      "default";
            apn =       first.startPage;
            user =      first.userName;
            password =  first.password;
            authType =  first.port;
            proxy =     first.proxyId;
            port =      first.proxyAddress;
            server =    first.authSecret;
            Logger.debug(TAG, "Store [" + name + "], type="+type+", apn="
                    + apn + ", user=" + user + ", pass=" + (password == null ? null : "****") + ", auth="
                    + authType + ", px=" + proxy + ":" + port);
            // A default-only row blanks the MMS fields; the mms-only branch below likewise blanks
            // proxy, port and server.
            mmsproxy = "";
            mmsport = "";
            mmsc = "";
        } else if (sec != null) {
            name = sec.name;
            type = "mms";
            apn = sec.startPage;
            user = sec.userName;
            password = sec.password;
            authType = sec.port;
            mmsproxy = sec.proxyId;
            mmsport = sec.proxyAddress;
            mmsc = sec.authSecret;
            Logger.debug(TAG, "Store [" + name + "], type="+type+", apn="
                    + apn + ", user=" + user + ", pass=" + (password == null ? null : "****") + ", auth="
                    + authType + ", mms=" + mmsc+ ", px=" + mmsproxy + ":" + mmsport);
            proxy = "";
            port = "";
            server = "";
        } else {
            // nothing provisioned: an empty default APN is written
            name = "";
            type = "default";
            apn = "";
            user = "";
            password = "";
            // Without any entry authType stays null, which is stored as authtype 0.
            authType = null;
            proxy = "";
            port = "";
            server = "";
            mmsproxy = "";
            mmsport = "";
            mmsc = "";
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        // All text columns except name are written non-null, so the duplicate lookup below can
        // compare them with = ? against empty strings.
        values.put("apn", apn == null ? "" : apn);
        values.put("proxy", proxy == null ? "" : proxy);
        values.put("port", port == null ? "" : port);
        values.put("mmsproxy", mmsproxy == null ? "" : mmsproxy);
        values.put("mmsport", mmsport == null ? "" : mmsport);
        values.put("user", user == null ? "" : user);
        values.put("server", server == null ? "" : server);
        values.put("password", password == null ? "" : password);
        values.put("mmsc", mmsc == null ? "" : mmsc);
        values.put("protocol", protocol == null ? "" : protocol);
        values.put("roaming_protocol", roaming_protocol == null ? "" : roaming_protocol);
        values.put("mvno_match_data", mvno_match_data);
        values.put("mvno_type", mvno_type == null ? "" : mvno_type);
        values.put("type", type);
        values.put(
                "authtype",
                Integer.parseInt(authType == null ? "0"
                        : authType));
        // mcc and mnc are split only from an operator string longer than 4 characters, e.g.
        // "310260" gives mcc "310" and mnc "260"; numeric is written in any case.
        String mcc_mnc = getMccMnc();
        Logger.debug(TAG, "mcc/mnc = "+mcc_mnc);
        if(mcc_mnc!=null && mcc_mnc.length()>4){
            String mcc = mcc_mnc.substring(0,3);
            String mnc = mcc_mnc.substring(3);
            values.put("mcc",  mcc);
            values.put("mnc",  mnc);
        }
        values.put("numeric",  mcc_mnc);        
        
        values.put(
                "current",
                1);

        // try to update existed MMS APN
        
        String apn_id = null;
        boolean replaced = false;
        String replacedType = null;
        Cursor cursor = null;
        // Only a row carrying MMS data looks for an existing MMS APN with the same numeric (and
        // the same operator when the mvno_operator system setting is set). The first row, in name
        // order, whose type list contains the MMS type, the all type or no type at all is chosen.
        if( null != sec ){
            try{
                String orderBy = "name ASC";
                String where = "numeric = ?";
                String[] whereArgs = new String[] { mcc_mnc };
                
                // if is MVNO image, then we need to check mvnooperator
                String mvnoOperator = Settings.System.getString(
                        mContext.getContentResolver(),
                        "mvno_operator");
                
                if (!TextUtils.isEmpty(mvnoOperator)) {
                    where += " AND " + "operator" + " = ?";
                    whereArgs = new String[] { mcc_mnc, mvnoOperator };
                }
                
                // Only _id and type are fetched; ordering by name decides which of several
                // candidates is taken.
                cursor = mContext.getContentResolver().query(
                        Telephony.Carriers.CONTENT_URI,
                        new String[] { "_id", "type" },
                        where, whereArgs, orderBy);
                
                int typeIndex = -1;
                int len = cursor.getCount();
                if(len > 0){
                    typeIndex = cursor.getColumnIndex("type");

                    // The loop stops at the first MMS-capable row because apn_id is then no longer
                    // null.
                    for (int i = 0; apn_id==null && i<len; i++) {
                        if (cursor.moveToPosition(i)
                                && containsType(cursor.getString(typeIndex), WspDecoder.getForMms())){
                            apn_id = cursor.getString(cursor.getColumnIndex("_id"));
                            Logger.debug(TAG,
                                    "MMS contents in DB:" + apn_id);
                            String apnType = cursor.getString(typeIndex);
                            // When the chosen row lists other types too, replaced is set and the
                            // MMS entries are stripped from its list. Example, with getForMms()
                            // returning "mms": "default,mms" becomes "default".
                            if(apnType!=null && !apnType.equals(WspDecoder.getForMms())){
                                replaced = true;
                                String new_type = stripMmsType(apnType);
                                replacedType = new_type;
                                Logger.debug(TAG, "MMS old type: " + apnType + ", new type: " + new_type);
                            }
                        }
                    }
                }
            }finally{
                if(null!= cursor){
                    cursor.close();
                    cursor = null;
                }
            }
        }
        
        //compare all values to ensure data won't be duplicated.
        if(null == apn_id){
            // With no MMS row to reuse, a row equal in every written column (mcc and mnc only when
            // present) is looked up, so the same settings are updated rather than inserted twice.
            try{
                boolean hasMccMnc = mcc_mnc!=null && mcc_mnc.length()>4;
                String selection = "apn = ?"
                   + " AND " + "user = ?"
                   + " AND " + "password = ?"
                   + " AND " + "authtype = ?"
                   + " AND " + "numeric = ?"
                   + ( hasMccMnc ? 
                   (" AND " + "mcc = ?"
                    + " AND " + "mnc = ?"):"")
                   + " AND " + "proxy = ?"
                   + " AND " + "port = ?"
                   + " AND " + "mmsc = ?"
                   + " AND " + "mmsproxy = ?"
                   + " AND " + "mmsport = ?"
                   + " AND " + "type = ?";
                // Arguments must follow the placeholders in selection one to one, including the
                // optional mcc and mnc pair.
                ArrayList<String> selectionArgs = new ArrayList<String>();
                selectionArgs.add(values.getAsString("apn"));
                selectionArgs.add(values.getAsString("user"));
                selectionArgs.add(values.getAsString("password"));
                selectionArgs.add(values.getAsString("authtype"));
                selectionArgs.add(values.getAsString("numeric"));
                if (hasMccMnc) {
                    selectionArgs.add(values.getAsString("mcc"));
                    selectionArgs.add(values.getAsString("mnc"));
                }
                selectionArgs.add(values.getAsString("proxy"));
                selectionArgs.add(values.getAsString("port"));
                selectionArgs.add(values.getAsString("mmsc"));
                selectionArgs.add(values.getAsString("mmsproxy"));
                selectionArgs.add(values.getAsString("mmsport"));
                selectionArgs.add(values.getAsString("type"));
                
                String orderBy = "name ASC";
    
                int typeIndex = -1;
                cursor = mContext.getContentResolver().query(
                        Telephony.Carriers.CONTENT_URI,
                        new String[] { "_id" },
                        selection, selectionArgs.toArray(new String[0]), orderBy);
    
                int len = cursor.getCount();
                Logger.debug(TAG,
                        "same contents in DB:" + len);
                // Only the first duplicate in name order is reused; any others are left as they
                // are.
                if (len > 0) {
                    typeIndex = cursor.getColumnIndex("_id");
                    cursor.moveToFirst();
                    apn_id = cursor.getString(typeIndex);
                    Logger.debug(TAG,
                            "first item in DB:"+ cursor.getString(typeIndex));
                }
            }finally{
                if(null!= cursor){
                    cursor.close();
                    cursor = null;
                }
            }
        }
        Uri apnUri= null;
        // Three outcomes: no match inserts a new row; a shared MMS row keeps its other types under
        // the stripped list and a new row is inserted for these values; otherwise the matched row
        // is updated with all values.
        if (apn_id==null){
            // insert
            apnUri = mContext.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, values);
            Logger.debug(TAG,
                    "insert item in DB:"+ apnUri.getLastPathSegment());
        } else if(replaced){
            // remove the MMS type from the existing APN
            ContentValues values2= new ContentValues();
            // Only the type column of the old row changes; its other settings remain for the types
            // it still serves.
            values2.put("type", replacedType);
            // update with values2
            apnUri = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, apn_id);
            mContext.getContentResolver().update(apnUri, values2, null, null);
            Logger.debug(TAG,
                    "update item in DB:"+ apn_id);
            
            apnUri = mContext.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, values);
            Logger.debug(TAG,
                    "insert item in DB:"+ apnUri.getLastPathSegment());
            // apn_id now refers to the inserted row, which the preferred-APN update below uses.
            apn_id = apnUri.getLastPathSegment();
            
        } else {
            // update
            apnUri = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, apn_id);
            // All values are written over the matched row, including current = 1 and the mcc/mnc
            // pair when present.
            mContext.getContentResolver()
                    .update(apnUri, values,
                            null, null);
            Logger.debug(TAG,
                    "update item in DB:"+ apn_id);
        }

        if( null != first){
            // make the browser APN the preferred one
            if(null == apn_id && null!= apnUri)
                apn_id = apnUri.getLastPathSegment();
            // The preferred APN is set only for rows with w2 settings, using the matched id or the
            // id from the inserted row's URI.
            if(null != apn_id){
                values = new ContentValues();
                values.put("apn_id", apn_id);
                // The preferapn URI takes the chosen row id in the apn_id column.
                mContext.getContentResolver().update( Uri.parse("content://telephony/carriers/preferapn"),values, null, null);
            }
        }
    }
    
    //--- helper functions ---
    private ArrayList<Element> getFilteredElements(String nodeName, String attName, String attValue, Node parent, Element validParent) {
        // Keeps the elements from findElements whose attribute attName (looked up in three letter
        // cases) equals attValue ignoring case; with a null attValue any element having the
        // attribute is kept. The list is walked from the end so each removal leaves the indices
        // still to visit unchanged.
        ArrayList<Element> foundList = findElements(nodeName, parent, validParent);
        int i = foundList.size();
        while (i>0) 
        {
            i--;
            Element node = foundList.get(i);
            String foundValue = getAttributeValue(node, attName);
            boolean remove = true;
            if (foundValue != null) {
                if (attValue == null) { remove = false; }
                else if (attValue.toUpperCase().equals(foundValue.toUpperCase())) { remove = false; }
            }
            if (remove) { foundList.remove(i); }
        }
        return foundList;
    }
    
    /**
     * Collects elements named tagName as written, in upper case and in lower case, from a Document
     * or Element; any other parent gives an empty list. With validParent set only its direct
     * children are kept. The searched names differ from each other, so no element is added twice,
     * but other mixed-case spellings are not found.
     */
    private ArrayList<Element> findElements(String tagName, Node parent, Element validParent) {
        ArrayList<Element> foundList = new ArrayList<Element>();
        Document parentDoc = null;
        Element parentElem = null;
        if (parent instanceof Document) { parentDoc = (Document)parent; }
        else if (parent instanceof Element) { parentElem = (Element)parent; }        
        else { return foundList; }

        // find with 'found tag name'
        appendElementsByTag(foundList, tagName, parentDoc, parentElem, validParent);
        Logger.debug(TAG, "append Elements for tag1 "+tagName+" - size = "+foundList.size());

        // find with upper (if same as given, not search 2nd time)
        String sameName = tagName.toUpperCase();
        if (!tagName.equals(sameName)) {
            appendElementsByTag(foundList, sameName, parentDoc, parentElem, validParent);
            Logger.debug(TAG, "append Elements for tag2 "+sameName+" - size = "+foundList.size());
        }

        // find with lower (if same as given or upper, not search 3rd time)
        String lowerName = tagName.toLowerCase();
        // The lower-case search is skipped when it would repeat an earlier name; e.g. "parm" as
        // input searches only "parm" and "PARM".
        if (!tagName.equals(lowerName) && !lowerName.equals(sameName)) {
            appendElementsByTag(foundList, lowerName, parentDoc, parentElem, validParent);
            Logger.debug(TAG, "append Elements for tag3 "+lowerName+" - size = "+foundList.size());
        }

        return foundList;
    }

    /**
     * Searches the descendants of whichever of parentDoc or parentElem is set; with neither,
     * foundNL stays null and nothing is added.
     */
    private void appendElementsByTag(ArrayList<Element> foundList, String tagName, Document parentDoc
            , Element parentElem, Element validParent) {
        NodeList foundNL = null;
        if (parentDoc != null) { 
            foundNL = parentDoc.getElementsByTagName(tagName);
            Logger.debug(TAG, "read Element with tag " + tagName + " from doc - size = "+foundNL.getLength());
        }
        else if (parentElem != null) { 
            foundNL = parentElem.getElementsByTagName(tagName);
            Logger.debug(TAG, "read Element with tag " + tagName + " from element - size = "+foundNL.getLength());
        }
        appendNodes(foundList, foundNL, validParent);
    }

    /**
     * The parent test compares node identity, so validParent limits matches to its direct
     * children.
     */
    private void appendNodes(ArrayList<Element> foundList, NodeList foundNL, Element validParent) {
        // search node list for valid parent to new found nodes
        if (foundNL != null && foundNL.getLength() > 0) {
            for (int i=0; i<foundNL.getLength(); i++) {
                Node n = foundNL.item(i);
                if (n != null) {
                    // no parent check, or real parent
                    if (validParent == null || validParent == n.getParentNode()) {
                        foundList.add((Element)n);
                    }
                }
            }
        }
    }
    
    /**
     * Looks the attribute up as written, then in upper case, then in lower case, stopping at the
     * first present; returns null when none exists.
     */
    private String getAttributeValue(Element node, String tagName) {
        String value = null;
        // try with given tag name
        Attr namedItem = node.getAttributeNode(tagName);
        if (namedItem != null) {
            value = namedItem.getValue();
            Logger.debug(TAG, "read Attr with tag " + tagName + " = " + value );
        } else {
            // try with UPPER
            String sameName = tagName.toUpperCase();
            if (!tagName.equals(sameName)) {
                namedItem = node.getAttributeNode(sameName);
                if (namedItem != null) {
                    value = namedItem.getValue();
                    Logger.debug(TAG, "read Attr with tag " + sameName + " = " + value );
                }
            }
            if (namedItem == null) {
                // try with lower
                String lowerName = tagName.toLowerCase();
                if (!tagName.equals(lowerName) && !lowerName.equals(sameName)) {
                    namedItem = node.getAttributeNode(lowerName);
                    if (namedItem != null) {
                        value = namedItem.getValue();
                        Logger.debug(TAG, "read Attr with tag " + lowerName + " = " + value );
                    }
                }
            }
        }
        return value;
    }
    
    /**
     * Returns the Value attribute of the first Parm whose Name attribute, upper-cased, equals
     * paramName, so paramName must be upper case, as every call here passes it. A matching Parm
     * without Value is skipped, and a null parentNode turns the parent filter off.
     */
    private String getParamValue(ArrayList<Element> parmNodeList, String paramName, Node parentNode) {
        
        for(int i=0; i< parmNodeList.size(); i++) {
            Element parm = parmNodeList.get(i);
            Node pNode = parm.getParentNode();
            if (parentNode == null || parentNode == pNode) {
                String valueName = getAttributeValue(parm, "Name");
                if (valueName != null && valueName.toUpperCase().equals(paramName)) {
                    String itemValue = getAttributeValue(parm, "Value");
                    if (itemValue != null){
                        return itemValue;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the SIM operator MCC+MNC string; an empty result is only logged and still returned,
     * so the caller writes an empty numeric and no mcc or mnc.
     */
    private String getMccMnc(){
        
        TelephonyManager manager =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
        String mcc_mnc = manager.getSimOperator();

        if (mcc_mnc.length() == 0) {
            Logger.error(TAG, "No mcc/mnc:"+mcc_mnc);
        }
        
        return mcc_mnc;
 
    }

    /**
     * decode status notification 
     */
    private void sendDecodeNotification(){
        
        // Dialog type 2 is used unless SEC is 0, which uses type 5; the message resource is chosen
        // from SEC and requestCode (0x11, 0x01 or 0x10), falling back to the NETWPIN browser text
        // for any other combination.
        int pinDialogType = 2;
        final int resNotificationTitle = R.string.ap_title;
        final int resNotificationDetail = R.string.noti_content_generic; 
        int resMessage = R.string.netwpin_confirm_browser;            
            
        Logger.info(TAG,"sendOmaCpNotification in."+
                "mDecodeParams.SEC:"+mDecodeParams.messageType);

        final NotificationManager nm 
            = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE);
        Notification mNotification;
        
        Notification.Builder v20_builder = new Notification.Builder( mContext );
        
        if(mDecodeParams.messageType.byteValue() == 0)
        {
            pinDialogType = 5;
            
            if(mDecodeParams.requestCode == 0x11){
                resMessage = R.string.netwpin_confirm_both;
            }
            else if(mDecodeParams.requestCode == 0x01){
                resMessage = R.string.netwpin_confirm_browser;
            }
            else if(mDecodeParams.requestCode == 0x10){
                resMessage = R.string.netwpin_confirm_mms;
            }
            else{
                Logger.error(TAG, "sendOmaCpNotification."
                        +"SEC_NETWPIN.No this mDecodeParams.configType. "+ "Please check!!:"
                        +mDecodeParams.requestCode);
            }
        }
        else if(mDecodeParams.messageType.byteValue() == 1)
        {
            if(mDecodeParams.requestCode == 0x11){
                resMessage = R.string.pin_dialog_both_content;
                Logger.info(TAG,"sendOmaCpNotification.SEC_USERPIN.both");
            }
            else if(mDecodeParams.requestCode == 0x01){
                resMessage = R.string.pin_dialog_browser_content;
                Logger.info(TAG,"sendOmaCpNotification.SEC_USERPIN.browser");
            }
            else if(mDecodeParams.requestCode == 0x10){
                resMessage = R.string.pin_dialog_mms_content;
                Logger.info(TAG,"sendOmaCpNotification.SEC_USERPIN.mms");
            }
            else{
                Logger.error(TAG, "sendOmaCpNotification."
                        +"SEC_USERPIN.No this mDecodeParams.configType. "+ "Please check!!:"
                        +mDecodeParams.requestCode);
            }
        }
        else{
            Logger.error(TAG, "sendOmaCpNotification."+
                    "No this mDecodeParams.SEC type. Please check!!");
        }
        
        Intent startDialogIntent = new Intent( Intent.ACTION_MAIN );
        startDialogIntent.setClassName
        ( 
                mContext.getPackageName(), 
                "com.htc.omacp.OmaCpDialogActivity"
        );
        // DIALOG_MSG carries the string resource id chosen above rather than the text itself.
        startDialogIntent.putExtra( "DIALOG_TYPE", pinDialogType );
        startDialogIntent.putExtra( "DIALOG_MSG", resMessage );
        startDialogIntent.setFlags(
                 Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                |Intent.FLAG_ACTIVITY_NO_USER_ACTION 
        );
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the dialog for the latest notification.
        v20_builder.setContentIntent( 
                PendingIntent.getActivity( 
                        mContext, 
                        0, 
                        startDialogIntent, 
                        PendingIntent.FLAG_UPDATE_CURRENT ) );
        
        v20_builder.setContentTitle( mContext.getString(resNotificationTitle) );
        v20_builder.setContentText( mContext.getString(resNotificationDetail) );
        v20_builder.setSmallIcon( R.drawable.stat_notify_info );
        mNotification = v20_builder.getNotification();
        
        // FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications.
        mNotification.flags = Notification.FLAG_NO_CLEAR;
        
        // Sound and vibration accompany only a push saved in this run; rows replayed after boot,
        // where SOURCE_DB reset mRecordStored to 0, notify silently, and the feature switch can
        // turn both off.
        if( mRecordStored == 1 )
        {
            if(OmaCpFeature.isSoundVibrateSupported( mContext )) 
            {
                mNotification.defaults |= Notification.DEFAULT_VIBRATE;
                mNotification.defaults |= Notification.DEFAULT_SOUND;
            }
        }                
        // The drawable id doubles as the notification id, so each new notification replaces the
        // previous one.
        nm.notify(R.drawable.stat_notify_info, mNotification);
        
    }
    
    /*
     *  Load latest record match input securityType into global data
     */
    private void loadStoredRecord(byte inSecurityType) // NETWPIN or USERPIN
    {
        // Loads the newest row (highest _id) with the given SEC into mDecodeParams, restoring
        // title, configType, header, body, MAC and SEC and clearing intent, then deletes that row.
        // When no row matches, recordId stays 0, the delete targets _id 0 and the fields keep
        // their earlier values; a database error posts QUIT.
        OmaCpDatabaseHelper posttmp = new OmaCpDatabaseHelper(mContext);

        try {
            SQLiteDatabase db = posttmp.getWritableDatabase();
            Cursor cursor = db.query(
                    "omacp",
                    null, "SEC=" + String.valueOf(inSecurityType), null,
                    null, null, "_id DESC ");

            cursor.moveToFirst();
            int recordId = 0;
            if( !cursor.isAfterLast() ) // have record
            {                    
                int index = cursor.getPosition();
                recordId = cursor.getInt(cursor.getColumnIndex("_id"));
                Logger.verbose(TAG,"index:"+index+" recordId:"+recordId);
                
                //fill new SEC value
                mDecodeParams.title = cursor.getString(cursor.getColumnIndex("mimeType"));
                mDecodeParams.requestCode = cursor.getInt(cursor.getColumnIndex("configType"));
                mDecodeParams.payload = cursor.getBlob(cursor.getColumnIndex("wspHeader"));
                mDecodeParams.signature = cursor.getBlob(cursor.getColumnIndex("wspBody"));
                mDecodeParams.mimeType = cursor.getString(cursor.getColumnIndex("MAC"));
                mDecodeParams.messageType = (byte) cursor.getInt(cursor.getColumnIndex("SEC"));
                mDecodeParams.intent = null;
            }
            
            //delete read entry in DB
            db.delete("omacp", "_id=" + recordId, null);
            
            if (cursor != null)
            {
                cursor.close();
            }
            posttmp.close();
        } catch (Exception e) {
            Logger.debug(TAG, "Exception when storing:" + e);
            posttmp.close();
            sendEmptyMessage(QUIT);
        }
    }
    
    // an APN without any type accepts every type
    private boolean containsType(String types, String type) {
        // Checks a comma-separated APN type list for type or the all type, comparing entries
        // exactly, so a space after a comma prevents a match. An empty or null list counts as
        // serving every type.
        if (!TextUtils.isEmpty(types)) {
            String array[] = types.split(",");
            for (String s : array) {
                if (s.equals(type) || s.equals(WspDecoder.getForAll())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * Rebuilds the type list without its MMS entries, putting a comma before every kept entry
     * after the first. Example, with getForMms() returning "mms": "mms,default,supl" gives
     * "default,supl", and "mms" alone gives the empty string; null stays null.
     */
    private String stripMmsType(String types) {
        
        int count= 0;
        
        if(types == null) return null;
        
        StringBuilder sb= new StringBuilder(32);
        
        String[] array = types.split(",");
        for (String s : array) {
            if (!s.equals(WspDecoder.getForMms())) { 
                if (++count>1)
                    sb.append(',');
                sb.append(s);
            }
        }
        
        return sb.toString();
    }
    
}
