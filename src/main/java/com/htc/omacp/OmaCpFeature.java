/*
 * Starts PIN-related decoding and answers a cached yes/no on sound and vibrate support. Each PIN
 * request starts a new HandlerThread and hands it, with the stored Context, to a new
 * DecodeHandler; the PIN request passes the given PIN, the network request an empty string, and
 * neither keeps a reference afterwards. isSoundVibrateSupported is static and keeps its answer in
 * a static Boolean. It fills that Boolean from the subscriber ID when
 * CustomizationParser.isDisabled() is true, and otherwise from the customization objects.
 */
package com.htc.omacp;

import android.content.Context;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.omacp.customization.CustomizationParser;
import com.htc.omacp.util.Logger;

public class OmaCpFeature
{
	private static final String TAG = "OmaCpFeature";
	
	/**
	 * May be null; the constructor only logs that case and still builds the object.
	 */
	private Context mContext = null;

	public OmaCpFeature(Context paramContext)
	{
		this.mContext = paramContext;
		if(this.mContext == null)
		   Log.e(TAG, "[OmaCpFeature]mContext==null");
	}
	
	public void showUserPinRequest(String nUSER_PIN)
	{
		// A null PIN returns before any thread or handler is created.
		if (nUSER_PIN == null)
	    {
	      Log.e(TAG, "[showUSERPINDB]nUSER_PIN:" + (nUSER_PIN != null ? nUSER_PIN.toString() : (String)null));
	      return;
	    }
	    HandlerThread localHandlerThread = new HandlerThread("OmaCpFeature");
	    localHandlerThread.start();
	    DecodeHandler localDecodeHandler = new DecodeHandler(localHandlerThread, this.mContext, 2, null, nUSER_PIN);
	    Logger.info(TAG, "[showNotification]DECODE_USER_INPUT_PIN"); 
	}

	public void showNetworkPinRequest()
	{
	    HandlerThread localHandlerThread = new HandlerThread("OmaCpFeature");
	    localHandlerThread.start();
	    DecodeHandler localDecodeHandler = new DecodeHandler(localHandlerThread, this.mContext, 12, null, "");
	    Logger.info(TAG, "[showNotification]DECODE_NETWORK_PIN"); 
	}
	
	/**
	 * Null means not yet known. Once set to true or false, it is returned for the rest of the
	 * process. It stays null when the subscriber ID or the customization reader is null, so those
	 * cases are retried on the next call and answer false meanwhile.
	 */
	private static Boolean mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE = null;
	public static boolean isSoundVibrateSupported(Context aContext)
	{
		if(mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE != null)
		{
		   Logger.info(TAG, "[bSupportSoundVibrate]]mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE:" + (mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE == null ? (Boolean)null : (Boolean)mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE.booleanValue()));
		   return mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE != null ? mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE.booleanValue() : false;
		}
		
		if(CustomizationParser.isDisabled())
		{
		    String nKEEP_SUBSCRIBER_ID_PREF = ((TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		    if(nKEEP_SUBSCRIBER_ID_PREF != null)
		    {
			   // True only when the subscriber ID begins with the fixed prefix given here.
			   boolean bIsTaiwanSim = nKEEP_SUBSCRIBER_ID_PREF.startsWith("26201");
			   mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE = bIsTaiwanSim ? new Boolean(true) : new Boolean(false);
		    }
		}
		else
		{
			com.htc.c.a.a anHtc_Wrap_CustomizationManager = new com.htc.c.a.a();
		    if (anHtc_Wrap_CustomizationManager != null)
		    {
		        com.htc.c.a.b anHtcWrapCustomizationReader = anHtc_Wrap_CustomizationManager.a("OMACP", 1, true);
		        if (anHtcWrapCustomizationReader != null)
		        {
		          mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE = anHtcWrapCustomizationReader.a("support_omacp_wappush_soundvibrate", false);
		        }
		        else
		        {
		          Log.d(TAG,"[bSupportSoundVibrate]HtcWrapCustomizationReader is null!! nDefaultValue:" + false);
		        }
		      }
		      else
		      {
		          Log.d(TAG, "[bSupportSoundVibrate]HtcWrapCustomizationManager is null!! nDefaultValue:" + false);
		      }	
		}
		 Logger.info(TAG, "[bSupportSoundVibrate]]mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE:" + (mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE == null ? (Boolean)null : (Boolean)mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE.booleanValue()));		
		 // A cache still null here yields false.
		 return mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE != null ? mIsSUPPORT_OMACP_WAPPUSH_SOUND_VIBRATE.booleanValue() : false;
	}
}
