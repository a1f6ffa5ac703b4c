/*
 * Registers six request type names, each bound to the request class that serves it, for the
 * Handler identified by SERVICE_ID.
 */
package com.sydalia.infra.services;

import com.sydalia.infra.services.requests.RequestChangePasswordsEncryption;
import com.sydalia.infra.services.requests.RequestGeneralAuthenticationChange;
import com.sydalia.infra.services.requests.RequestGetInstalledServices;
import com.sydalia.infra.services.requests.RequestSpecificAuthenticationChange;
import com.sydalia.infra.services.requests.RequestSpecificAuthenticationDelete;
import com.sydalia.infra.services.requests.RequestSpecificAuthenticationGet;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class ServicesHandler extends Handler {

	/**
	 * ServicesManager passes this id to Requestor so that its requests reach this handler.
	 */
	public static final String SERVICE_ID = "in-services";
	
	public ServicesHandler() throws PssInternalException {
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException {
		addRequestType("change-password-encryption", RequestChangePasswordsEncryption.class);
		addRequestType("change-authentication", RequestGeneralAuthenticationChange.class);
		addRequestType("delete-specific-authentication", RequestSpecificAuthenticationDelete.class);
		addRequestType("get-installed-services", RequestGetInstalledServices.class);
		addRequestType("change-specific-authentication", RequestSpecificAuthenticationChange.class);
		addRequestType("get-specific-authentication", RequestSpecificAuthenticationGet.class);
	}

}
