/*
 * Describes a REST API error as an HTTP status, error code, i18n message key and optional
 * resolution, and resolves the key into an English and a locale-specific message once, at
 * construction. Instances come from the Builder, either fresh from newBuilder or copied from an
 * existing error by toBuilder, or from the protected constructor that fills a Builder. Equality
 * and the cached hash use only the four descriptive fields, so errors built with different message
 * arguments or locales compare equal. toJSONObject turns the resolved messages into the
 * client-facing error body.
 */
package com.me.dmj.core.error;

import com.adventnet.i18n.I18N;
import com.me.dmj.core.util.DmjUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This DmjApiError class is used to define the error information that will be
 * given to the client in case of pre-defined REST API errors. It contains
 * details like the HTTP Status code, the unique error-code, localized and
 * English error messages and the resolution tip for the error.
 */
public class DmjApiError {
	
	private static final Logger LOGGER = Logger.getLogger(DmjApiError.class.getName());
	
	private final int httpStatus;
	private final String errorCode;
	protected String errorString;
	private final String errorI18nKey;
	private final String errorResolution;
	protected String localizedErrorString;
	private final int hashcode;

	protected JSONObject customErrorParams;



	/**
	 * A null builder falls back to the static defaults: status -1, null code, key and resolution,
	 * and the current I18N locale.
	 */
	private DmjApiError(final Builder builder) {
		final boolean isNull = builder == null;
		final Object[] args = isNull ? 
									null : 
									builder.getArgs();
		final Locale locale = isNull ? 
									getDefaultLocale() : 
									builder.getLocale();
		this.errorCode = isNull ? 
									getDefaultErrorCode() : 
									builder.getErrorCode();
		this.httpStatus = isNull ? 
									getDefaultHttpStatus() : 
									builder.getHttpStatus();
		this.errorI18nKey = isNull ? 
									getDefaultErrorI18nKey() : 
									builder.getErrorI18nKey();
		this.errorResolution = isNull ? 
									getDefaultErrorResolution() : 
									builder.getErrorResolution();
										
		// Both messages are fixed here from the arguments given at build time; changing the
		// arguments later needs a new instance.
		this.errorString = getEnglishErrorString(errorI18nKey,args);
		this.localizedErrorString = getLocalizedErrorString(errorI18nKey,locale,args);
		
		// Computed from the same four fields that equals compares, which keeps hashCode consistent
		// with equals.
		hashcode = DmjUtil.getHashCode(
				true,
				this.httpStatus,
				this.errorCode,
				this.errorI18nKey, 
				this.errorResolution);
	}
	
	protected DmjApiError(int httpStatus,String errorCode, String errorI18nKey,String errorResolution, Object...args){
		 // Unlike newBuilder, this path always sets the locale to I18N.getLocale(), so the
		 // localized message follows the caller's locale instead of the I18N.getMsg fallback.
		 this(new Builder(null).
					setHttpStatus(httpStatus).
					setErrorCode(errorCode).
					setErrorI18nKey(errorI18nKey).
					setLocale(I18N.getLocale()).
					setErrorResolution(errorResolution).
					setArgs(args));	 
	}

	
	public int getHttpStatus() {
		return this.httpStatus;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public String getErrorI18nKey() {
		return this.errorI18nKey;
	}

	public String getErrorString() {
		return this.errorString;
	}

	public String getErrorResolution() {
		return this.errorResolution;
	}

	public String getLocalizedErrorString() {
		return this.localizedErrorString;
	}
	
	
	/**
	 * Always looks the key up in the en_US "ApplicationResources" bundle, whatever the request
	 * locale is.
	 */
	private String getEnglishErrorString(String errorMessageKey,Object... args) {
		try{
			try{
				final Locale locale = new Locale("en", "US");
				ResourceBundle bundle = I18N.getResourceBundleFromCache("ApplicationResources",locale);
				final String val = bundle.getString(errorMessageKey);
				return MessageFormat.format(val, args);
			}catch(Exception e){
				LOGGER.log(Level.SEVERE, "Error while Retrieving I18N message", e);
				try{
					// If the bundle lookup fails, the key itself is used as the pattern, and if
					// formatting that also fails the bare key is returned.
					return MessageFormat.format(errorMessageKey, args);
				}catch(Exception e1){
				}
			}
			return errorMessageKey;
		}finally{
			// Runs whether the lookup succeeds or fails, so the locale reset happens after every
			// message lookup.
			I18N.resetRequestLocale();
		}
	}
	
	private String getLocalizedErrorString(final String errorMessageKey,Locale locale,Object... args) {
		try{
			try{
				// A null locale, as with errors built through newBuilder without setLocale, skips
				// the bundle and uses I18N.getMsg instead.
				if(locale != null){
					ResourceBundle bundle = I18N.getResourceBundleFromCache("ApplicationResources",locale);
					final String val = bundle.getString(errorMessageKey);
					return MessageFormat.format(val, args);
				}
				return I18N.getMsg(errorMessageKey,args);
			}catch(Exception e){
				LOGGER.log(Level.SEVERE, "Error while Retrieving I18N message", e);
				try{
					return MessageFormat.format(errorMessageKey, args);
				}catch(Exception e1){
				}
			}
			return errorMessageKey;
		}finally{
			I18N.resetRequestLocale();
		}
	}
	
	public static Builder newBuilder() {
		return new Builder(null);
	}
	
	/**
	 * The copy takes only status, code, key and resolution; args and locale start as null, so the
	 * rebuilt error resolves its messages again without them.
	 */
	public Builder toBuilder() {
		return new Builder(this);
	}
			
	/**
	 * Mutable and not thread-safe; each setter returns the same builder so calls can be chained,
	 * and build may be called more than once to make separate errors.
	 */
	public final static class Builder {
		
		private int httpStatus;
		private String errorCode;
		private String errorI18nKey;
		private String errorResolution;
		
		private Object[] args;
		private Locale locale;
		
		private Builder(final DmjApiError dmjApiError) {
			final boolean isNull = dmjApiError == null;
			this.httpStatus = isNull ? 
										getDefaultHttpStatus() : 
										dmjApiError.getHttpStatus();
			this.errorCode = isNull ? 
										getDefaultErrorCode() : 
										dmjApiError.getErrorCode();
			this.errorI18nKey = isNull ? 
										getDefaultErrorI18nKey() : 
										dmjApiError.getErrorI18nKey();
			this.errorResolution = isNull ? 
										getDefaultErrorResolution() : 
										dmjApiError.getErrorResolution();
		}
		
		private Object[] getArgs() {
			return args;
		}
		
		public Builder setArgs(Object[] args) {
			this.args = args;
			return this;
		}
		
		private Locale getLocale() {
			return locale;
		}
		
		public Builder setLocale(Locale locale) {
			this.locale = locale;
			return this;
		}
		
		private int getHttpStatus() {
			return httpStatus;
		}
		
		public Builder setHttpStatus(int httpStatus) {
			this.httpStatus = httpStatus;
			return this;
		}
		
		private String getErrorCode() {
			return errorCode;
		}
		
		public Builder setErrorCode(String errorCode) {
			this.errorCode = errorCode;
			return this;
		}
		
		private String getErrorI18nKey() {
			return errorI18nKey;
		}
		
		public Builder setErrorI18nKey(String errorI18nKey) {
			this.errorI18nKey = errorI18nKey;
			return this;
		}
		
		private String getErrorResolution() {
			return errorResolution;
		}
		
		public Builder setErrorResolution(String errorResolution) {
			this.errorResolution = errorResolution;
			return this;
		}
		
		public DmjApiError build() {
			return new DmjApiError(this);
		}
	}
	
		
	
	public JSONObject toJSONObject() {
		try {
			JSONObject errorJSON = new JSONObject();
			errorJSON.put("error_code", errorCode);
			errorJSON.put("error_description", errorString);
			errorJSON.put("localized_error_description", localizedErrorString);
			// The resolution and custom_error_data entries are left out when they are null or
			// empty; the HTTP status is never written into the JSON.
			if (errorResolution != null && errorResolution.length() > 0) {
				errorJSON.put("resolution", errorResolution);
			}
			if (customErrorParams != null && customErrorParams.length() > 0) {
				errorJSON.put("custom_error_data", customErrorParams);
			}
			return errorJSON;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in DmjApiError", e);
		}
		// Reached only after an exception was logged, so callers get null instead of a partial
		// object.
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}
		if(!(obj instanceof DmjApiError)){
			return false;
		}
		DmjApiError dae = (DmjApiError)obj;
		if(this.httpStatus == dae.httpStatus && 
				Objects.equals(this.errorCode,dae.errorCode) && 
				Objects.equals(this.errorI18nKey, dae.errorI18nKey) && 
				Objects.equals(this.errorResolution, dae.errorResolution)){
			return true;
		}
		return false;
	}
	
	/**
	 * Folds element hashes as 31 * result + hash, recursing into nested arrays; {"a"} gives 31 * 1
	 * + 97 = 128, and a null element throws NullPointerException.
	 */
	private int getHashCode(Object[] args) {
		int result = 1;
		final int prime = 31;
		for (final Object arg : args) {
			final int hashCode;
			if (arg instanceof Object[]) {
				hashCode = this.getHashCode((Object[]) arg);
			} else {
				hashCode = arg.hashCode();
			}
			result = prime * result + hashCode;
		}
		return result;
	}
	
	@Override
	public final int hashCode() {
		return hashcode;
	}
	
	private static int getDefaultHttpStatus() {
		return -1;
	}
	
	private static String getDefaultErrorCode() {
		return null;
	}
	
	private static String getDefaultErrorI18nKey() {
		return null;
	}
	
	private static Locale getDefaultLocale() {
		return I18N.getLocale();
	}
	
	private static String getDefaultErrorResolution() {
		return null;
	}
	
}
