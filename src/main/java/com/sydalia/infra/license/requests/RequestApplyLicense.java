/*
 * Handles the apply-license request by requiring the logged-in user to hold ADMINISTRATE_EXECUTE
 * on the technology resource with id "IN", then passing the request to LicenseApplier; nothing is
 * written to the output stream.
 */
package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.actions.apply.LicenseApplier;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestApplyLicense implements InterfaceRequestStreaming{

	@Override
	public InputStream getReturnedStream() throws Exception {		
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		// The permission check comes first, so the license is applied only if verifyPermission
		// returns without throwing.
		RequestsCommonData.getUserLoggedIn(request).verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE,
				ResourceTypeTechnology.getInstance().getResourceById("IN"));
		LicenseApplier.applyLicense(request);
	}	

}
