/*
 * Exposes the native crypto wrapper to a Cordova web layer. execute maps each action name to a
 * helper and reads string arguments from the JSON array by position. Each helper answers through
 * the callback context once, with the output on success or the wrapper's error message on failure.
 * One wrapper instance is created on first use and kept for all later calls.
 */
package com.kt.E2eCryptoLib;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

// E2E Crypto Library plugin class
public class E2eCryptoPlugin extends CordovaPlugin {
	/**
	 * Stays null until a load succeeds; the helpers below dereference it and are only reached
	 * after execute has set it.
	 */
	E2eCryptoLib myCrypto;
	
	@Override
		public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
		if (myCrypto==null){
			myCrypto = new E2eCryptoLib();
			// If loading fails, the call is answered with the error and the next call tries again.
			if (!myCrypto.loadLib()){
				callbackContext.error(myCrypto.getErrorMessage());
				myCrypto = null;
				// Returning true tells Cordova the action was recognised even though it failed;
				// the error has already gone out through the callback.
				return true;
			}
		}
			
		switch(action){
			case "callGetVersion":{
				callGetVersion(callbackContext);
			}
			break;
			
			case "callCreateTotalKey":{
				callCreateTotalKey(callbackContext);
			}
			break;
			
			case "callGetTotalKey":{
				callGetTotalKey(callbackContext);
			}
			break;
			
			case "callGetPublicKey":{
				callGetPublicKey(callbackContext);
			}
			break;
			
			case "callCreateAesKey":{
				callCreateAesKey(callbackContext);
			}
			break;
			
			case "callEncryptAES":{
				// getString throws JSONException when the index is missing, and execute lets it
				// propagate instead of sending a callback.
				String key = args.getString(0);
				String srcStr = args.getString(1);
				callEncryptAES(callbackContext, key, srcStr);
			}
			break;
			
			case "callDecryptAES":{
				String key = args.getString(0);
				String srcStr = args.getString(1);
				callDecryptAES(callbackContext, key, srcStr);
			}
			break;
			
			case "callEncryptRSA":{
				String pubKey = args.getString(0);
				String srcStr = args.getString(1);
				callEncryptRSA(callbackContext, pubKey, srcStr);
			}
			break;
			
			case "callDecryptRSA":{
				String encStr = args.getString(0);
				callDecryptRSA(callbackContext, encStr);
			}
			break;
			
			case "callSign":{
				String srcStr = args.getString(0);
				callSign(callbackContext, srcStr);
			}
			break;
			
			case "callVerifySign":{
				String orgTxt = args.getString(0);
				String sBase64 = args.getString(1);
				String hexPubKey = args.getString(2);
				callVerifySign(callbackContext, orgTxt, sBase64, hexPubKey);
			}
			break;
			
			default:
			// Returning false marks the action as unknown; this method sends no callback for it.
			return false;
		}
		return true;
	}
	
	private void callGetVersion(CallbackContext callbackContext){
		String verStr = myCrypto.getVersion();
		
		// A zero-length string is treated like null, because getVersion has no other way to report
		// failure.
		if (verStr ==null || verStr.length()<=0){
			callbackContext.error("version is null or empty.");
		}
		else{
			callbackContext.success(verStr);
		}
	}
	
	private void callCreateTotalKey(CallbackContext callbackContext){
		// Fixed strings are sent here, so the error text kept by the wrapper does not reach the
		// caller for this action.
		boolean bRes = myCrypto.createKey();
		
		if (bRes){
			callbackContext.success("success");
		}
		else{
			callbackContext.error("fail");
		}
	}
	
	private void callGetTotalKey(CallbackContext callbackContext){
		// A fresh builder per call matters because the wrapper appends to it; reusing one would
		// send earlier output along with the new result.
		final StringBuilder outKey = new StringBuilder();
		boolean bRes = myCrypto.getTotalKeyString(outKey);
		this.callbackCommon(callbackContext, bRes, outKey);
	}
	
	private void callGetPublicKey(CallbackContext callbackContext){
		final StringBuilder outKey = new StringBuilder();
		boolean bRes = myCrypto.getPublicKeyString(outKey);
		this.callbackCommon(callbackContext, bRes, outKey);
	}
	
	private void callCreateAesKey(CallbackContext callbackContext){
		final StringBuilder outKey = new StringBuilder();
		boolean bRes = myCrypto.createAesKeyString(outKey);
		this.callbackCommon(callbackContext, bRes, outKey);
	}
	
	private void callEncryptAES(CallbackContext callbackContext, String key, String srcStr){
		final StringBuilder outEnc = new StringBuilder();
		boolean bRes = myCrypto.encryptAES(key, srcStr, outEnc);
		this.callbackCommon(callbackContext, bRes, outEnc);
	}
	
	private void callDecryptAES(CallbackContext callbackContext, String key, String srcStr){
		final StringBuilder outEnc = new StringBuilder();
		boolean bRes = myCrypto.decryptAES(key, srcStr, outEnc);
		this.callbackCommon(callbackContext, bRes, outEnc);
	}
	
	private void callEncryptRSA(CallbackContext callbackContext, String pubKey, String srcStr){
		final StringBuilder outEnc = new StringBuilder();
		boolean bRes = myCrypto.encryptRSA(pubKey, srcStr, outEnc);
		this.callbackCommon(callbackContext, bRes, outEnc);
	}
	
	private void callDecryptRSA(CallbackContext callbackContext, String encStr){
		final StringBuilder outEnc = new StringBuilder();
		boolean bRes = myCrypto.decryptRSA(encStr, outEnc);
		this.callbackCommon(callbackContext, bRes, outEnc);
	}
	
	private void callSign(CallbackContext callbackContext, String srcStr){
		final StringBuilder outEnc = new StringBuilder();
		boolean bRes = myCrypto.sign(srcStr, outEnc);
		this.callbackCommon(callbackContext, bRes, outEnc);
	}

	private void callVerifySign(CallbackContext callbackContext, String orgTxt, String sBase64, String hexPubKey){
		// On success the caller gets the word "verified", not any data from the native side.
		boolean bRes = myCrypto.verify(orgTxt, sBase64, hexPubKey);
		if (bRes){
			callbackContext.success("verified");
		}
		else{
			callbackContext.error(myCrypto.getErrorMessage());
		}
	}
	
	// callback common function.
	private void callbackCommon(CallbackContext callbackContext, boolean bRes, final StringBuilder outData){
		// On failure the wrapper has just copied this call's native error text into its message,
		// so getErrorMessage reports this failure and not an older one.
		if (bRes){
			callbackContext.success(outData.toString());
		}
		else{
			callbackContext.error(myCrypto.getErrorMessage());
		}
	}
	
}
