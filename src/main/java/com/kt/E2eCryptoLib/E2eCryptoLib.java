/*
 * Wraps a native crypto library behind Java methods that return a success flag and keep the text
 * of the last failure. loadLib must succeed first, because every other public method calls a
 * native method of that library. Each wrapper calls one native method, which returns a ReturnVal.
 * On failure its data becomes the error message; on success it is appended to the caller's
 * StringBuilder.
 */
package com.kt.E2eCryptoLib;

// E2E Crypto Library interface class
public class E2eCryptoLib {
	/**
	 * Set only on failure and never cleared, so it holds the most recent failure's text, or null
	 * if no failure has happened yet.
	 */
	private String errMsg;
	
	public boolean loadLib(){
		boolean bRes = true;
		
		// UnsatisfiedLinkError is an Error, not an Exception, so it has to be named in the catch;
		// loadLibrary throws it when the library cannot be found or linked.
		try{
			System.loadLibrary("E2eCryptoLib");
		}catch(Exception | UnsatisfiedLinkError e){
			errMsg = "Fail to load library";
			bRes = false;
		}
				
		return bRes;
	}

	public String getErrorMessage(){
		return errMsg;
	}
	
	public String getVersion(){
		// No ReturnVal comes back here, so a failure cannot set errMsg; the caller has to check
		// the returned string itself.
		return getVer();
	}
	
	// Create total key.
	public Boolean createKey(){
		ReturnVal bRes = createTotalKey();
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		
		return bRes.result;
	}
	
	// On error, outResult is left untouched.
	public Boolean getTotalKeyString(final StringBuilder outResult){		
		ReturnVal bRes = getTotalKey();
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		else{
			// Appends rather than replaces, so a builder that already holds text ends up with the
			// key after that text; pass an empty one.
			outResult.append(bRes.data);
		}
		
		return bRes.result;
	}

	// On error, outResult is left untouched.
	public Boolean getPublicKeyString(final StringBuilder outResult){		
		ReturnVal bRes = getPublicKey();
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		else{
			outResult.append(bRes.data);
		}
		
		return bRes.result;
	}
	
	// Set total key.
	// But if error, return fail.
	public boolean setTotalKeyString(final String hexPrivKey){	
		ReturnVal bRet = setTotalKey(hexPrivKey);
		
		if (!bRet.result){
			errMsg = bRet.data;
		}

		return bRet.result;
	}
	
	// Create AES common key
	public boolean createAesKeyString(final StringBuilder outResult){
		ReturnVal bRes = createAesKey();
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		else{
			outResult.append(bRes.data);
		}
		
		return bRes.result;
	}
	
	public boolean encryptRSA(final String hexPubKey, final String plainText, final StringBuilder outResult){
		ReturnVal bRes = encryptByRSA(hexPubKey, plainText);
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		else{
			outResult.append(bRes.data);
		}
		
		return bRes.result;
	}
	
	public boolean decryptRSA(final String encrypted, final StringBuilder outResult){
		ReturnVal bRes = decryptByRSA(encrypted);
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		else{
			outResult.append(bRes.data);
		}
		
		return bRes.result;
	}
	
	public boolean encryptAES(final String hexCommonKey, final String plainText, final StringBuilder outResult){
		ReturnVal bRes = encryptByAES(hexCommonKey, plainText);
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		else{
			outResult.append(bRes.data);
		}
		
		return bRes.result;		
	}
	
	public boolean decryptAES(final String hexCommonKey, final String encrypted, final StringBuilder outResult){
		ReturnVal bRes = decryptByAES(hexCommonKey, encrypted);
		
		if (!bRes.result){
			errMsg = bRes.data;
		}
		else{
			outResult.append(bRes.data);
		}
		
		return bRes.result;
	}
	
	public boolean sign(final String orgTxt, final StringBuilder outResult ){
		ReturnVal bRes = signByCurve(orgTxt);
		if (!bRes.result){
			errMsg = bRes.data;
		}else{
			outResult.append(bRes.data);
		}
		
		return bRes.result;
	}
	
	public boolean verify(final String orgTxt, final String sBase64, final String hexPubKey){
		// Nothing is written back on success; only the boolean carries the outcome.
		ReturnVal bRes = verifyByCurve(orgTxt, sBase64, hexPubKey);
		if (!bRes.result){
			errMsg = bRes.data;
		}
		return bRes.result;
	}
	
	/**
	 * All natives are static, so any state they keep is shared by every instance. getTotalKey,
	 * getPublicKey, decryptByRSA and signByCurve take no key argument, so they use the key held on
	 * the native side, which only createTotalKey or setTotalKey creates or loads.
	 */
	private static native String getVer();
	private static native ReturnVal createTotalKey();
	private static native ReturnVal getTotalKey();
	private static native ReturnVal setTotalKey(final String hexPrivKey);
	private static native ReturnVal getPublicKey();
	private static native ReturnVal createAesKey();	
	private static native ReturnVal encryptByRSA(final String hexPubKey, final String plainText);
	private static native ReturnVal decryptByRSA(final String encrypted);
	private static native ReturnVal encryptByAES(final String hexCommonKey, final String plainText);
	private static native ReturnVal decryptByAES(final String hexCommonKey, final String encrypted);
	private static native ReturnVal signByCurve(final String orgTxt);
	private static native ReturnVal verifyByCurve(final String orgTxt, final String sBase64, final String hexPubKey);
	
	/**
	 * Built and filled by the native methods: result is the success flag, and data carries the
	 * output on success or the error text on failure.
	 */
	public class ReturnVal {
		boolean result;
		String data;
	}
	
}
