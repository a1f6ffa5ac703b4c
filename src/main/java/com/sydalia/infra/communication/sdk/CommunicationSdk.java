/*
 * Supplies the fixed codes the SdkHandler base needs for communication: SDK code and instance name
 * "I3", product code "IN".
 */
package com.sydalia.infra.communication.sdk;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sdk.SdkHandler;

public class CommunicationSdk extends SdkHandler {
	@Override
	protected String getSdkCode() {
		return "I3";
	}

	@Override
	protected String getProductCode() {
		return "IN";
	}

	@Override
	protected String getInstanceName() throws PssInternalException {
		return "I3";
	}
}
