/*
 * Makes and checks an opaque delta token that ties a request URL, without its query string, to the
 * time the token was made. getDeltaToken joins the two as "url::millis", Base64-encodes that text
 * and then URL-encodes the result, while the decoding constructor reverses the Base64 step and
 * turns any mismatch into invalidDeltaToken.
 */
package com.me.dmj.core.delta;

import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

public class DeltaTokenUtil {
	
	private Long requestTimestamp;
	private String requestURL  = null;
	
	public DeltaTokenUtil(String requestURL){
		// Only the text before the first "?" is kept, so "/api/devices?page=2" is stored as
		// "/api/devices".
		this.requestURL = requestURL.split("\\?")[0];
		this.requestTimestamp = System.currentTimeMillis();
	}

	public DeltaTokenUtil(String encodedDeltaToken, String actualUrl) throws DmjAPIException{
		try {
			String deltaTokenStr = new String(Base64.decode(encodedDeltaToken));
			String [] tokens = deltaTokenStr.split("::");
			
			// Exactly two parts are needed, so decoded text with no "::" or with more than one
			// "::" is rejected.
			if(tokens.length != 2){
				throw new DmjAPIException(DmjCoreErr.getInstance().invalidDeltaToken);
			}
				
			this.requestTimestamp = Long.valueOf(tokens[1]);
			this.requestURL = tokens[0];
		} catch (DecoderException | NumberFormatException e) {
			// A truncated or corrupted token is as invalid as a malformed one.
			throw new DmjAPIException(DmjCoreErr.getInstance().invalidDeltaToken);
		}
		
		// Both sides drop their query strings before comparing, so a token made for "/api/devices"
		// passes on "/api/devices?page=3" but fails on "/api/users".
		if(!actualUrl.split("\\?")[0].equals(this.requestURL.split("\\?")[0])){
			throw new DmjAPIException(DmjCoreErr.getInstance().invalidDeltaToken);
		}
	}
	
	public String getDeltaToken(){
		// With URL "/api/devices" and timestamp 42 this gives "/api/devices::42", the text the
		// decoding constructor splits again.
		String coreString = this.requestURL+"::"+this.requestTimestamp;
		
		String encodedString = null;
		try {
			encodedString = URLEncoder.encode(Base64.toBase64String(coreString.getBytes()),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
		}
		return encodedString;
		
	}

	public Long getRequestTimestamp() {
		return requestTimestamp;
	}
	
	
}
