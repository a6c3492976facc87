/*
 * Holds the shared catalogue of predefined API errors, reached through getInstance, which asks
 * DmFactoryProvider for the singleton registered for this class. Each public final field is a
 * DmjApiError built once when that instance is created, with a fixed HTTP status, error code and
 * message key. Because newBuilder sets no locale or arguments, each localized message is resolved
 * through I18N.getMsg at that moment and stays fixed afterwards. Callers such as DeltaTokenUtil
 * pass these fields to DmjAPIException instead of building errors themselves.
 */
package com.me.dmj.core.error;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

public final class DmjCoreErr implements DmSingletonIndicator {

	/**
	 * Private so that instances come only through DmFactoryProvider, keeping one shared set of
	 * error objects.
	 */
	private DmjCoreErr() {
		// Do Nothing
	}

	public static DmjCoreErr getInstance() {
		return DmFactoryProvider.getSingletonInstance(DmjCoreErr.class);
	}

	/**
	 * Shares its message key with badRequest but has a different code, so the two are not equal
	 * and clients can tell them apart by error_code.
	 */
	public final DmjApiError invalidPagingParams = DmjApiError.newBuilder()
			.setHttpStatus(400)
			.setErrorCode("COM0003")
			.setErrorI18nKey("mdm.api.error.bad_request")
			.build();

	public final DmjApiError internalServerError = DmjApiError.newBuilder()
			.setHttpStatus(500)
			.setErrorCode("COM0004")
			.setErrorI18nKey("mdm.api.error.internal_server_error")
			.build();

	public final DmjApiError unknownId = DmjApiError.newBuilder()
			.setHttpStatus(404)
			.setErrorCode("COM0008")
			.setErrorI18nKey("mdm.api.error.unknown_id")
			.build();

	public final DmjApiError resourceExists = DmjApiError.newBuilder()
			.setHttpStatus(409)
			.setErrorCode("COM0010")
			.setErrorI18nKey("mdm.api.error.resource_exists")
			.build();
	
	public final DmjApiError unauthorized = DmjApiError.newBuilder()
			.setHttpStatus(401)
			.setErrorCode("COM0013")
			.setErrorI18nKey("mdm.api.error.unauthorized")
			.build();

	public final DmjApiError badRequest = DmjApiError.newBuilder()
			.setHttpStatus(400)
			.setErrorCode("COM0014")
			.setErrorI18nKey("mdm.api.error.bad_request")
			.build();

	public final DmjApiError preconditionFailed = DmjApiError.newBuilder()
			.setHttpStatus(412)
			.setErrorCode("COM0015")
			.setErrorI18nKey("mdm.api.error.precondition_failed")
			.build();
	
	/**
	 * Used by DeltaTokenUtil for every malformed, undecodable or URL-mismatched delta token.
	 */
	public final DmjApiError invalidDeltaToken = DmjApiError.newBuilder()
			.setHttpStatus(400)
			.setErrorCode("COM0021")
			.setErrorI18nKey("mdm.api.error.invalid_delta_token").build();
	
	public final DmjApiError invalidMissingCustomerid = DmjApiError.newBuilder()
			                        .setHttpStatus(400)
			                        .setErrorCode("COM0022")
			                        .setErrorI18nKey("mdm.api.error.invalid_missing_customer_id")
			                        .build();
	
	public final DmjApiError unauthenticated = DmjApiError.newBuilder()
	        .setHttpStatus(401)
	        .setErrorCode("COM0028")
	        .setErrorI18nKey("mdm.api.error.unauthenticated")
	        .build();

	public final DmjApiError resourceDoesNotExist = DmjApiError.newBuilder()
			.setHttpStatus(404)
			.setErrorCode("COM0032")
			.setErrorI18nKey("mdm.api.error.resource_not_exists")
			.build();

    public final DmjApiError resourceInUse = DmjApiError.newBuilder()
            .setHttpStatus(409)
            .setErrorCode("COM0033")
            .setErrorI18nKey("mdm.api.error.resource_in_use")
            .build();

	/**
	 * The AD-prefixed errors use the "dc.mdm.ad" and "desktopcentral" keys rather than
	 * "mdm.api.error" keys, so their messages come from those resource entries.
	 */
	public final DmjApiError domainInvalid = DmjApiError.newBuilder()
			.setHttpStatus(404)
			.setErrorCode("AD007")
			.setErrorI18nKey("dc.mdm.ad.invalid_domain")
			.build();

	public final DmjApiError invalidPasswordAd = DmjApiError.newBuilder()
			.setHttpStatus(400)
			.setErrorCode("AD008")
                        .setErrorI18nKey("dc.mdm.ad.invalid_password_ad")
			.build();

	public final DmjApiError domainAlreadyExists = DmjApiError.newBuilder()
			.setHttpStatus(409)
			.setErrorCode("AD009")
			.setErrorI18nKey("desktopcentral.webclient.admin.som.addDomain.Domain_name_already_exists")
			.build();

	public final DmjApiError unableToConnectAd = DmjApiError.newBuilder()
			.setHttpStatus(412)
			.setErrorCode("AD010")
			.setErrorI18nKey("desktopcentral.common.network_error")
			.build();

	/**
	 * Reuses the unauthorized message key with code AD011, so it matches unauthorized in status
	 * and message but not in code, and equals treats them as different.
	 */
	public final DmjApiError invalidGrant = DmjApiError.newBuilder()
			.setHttpStatus(401)
			.setErrorCode("AD011")
			.setErrorI18nKey("mdm.api.error.unauthorized")
			.build();

	public final DmjApiError invalidDomainName = DmjApiError.newBuilder()
			.setHttpStatus(400)
			.setErrorCode("AD014")
			.setErrorI18nKey("desktopcentral.webclient.admin.som.addDomain.Invalid_domain_name_Change_the_domain_name")
			.build();
}
