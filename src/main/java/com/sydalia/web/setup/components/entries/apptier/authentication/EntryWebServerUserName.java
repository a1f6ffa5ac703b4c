/*
 * Setup entry that detects the one field holding the web server user name and allows it to be
 * edited. EntryWebServerUserNameValidate checks this value, and the connection verifier sends it
 * as the username line.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebServerUserName extends CollectionEntryDetectOneField
{
	
	public EntryWebServerUserName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "web-server-i3-user-name";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

}
