/*
 * Request handler that registers three request-type names with their request classes.
 * fillRequestsTable fills the inherited table through addRequestType, one entry per name.
 */
package com.sydalia.infra.renamemove;

import com.sydalia.infra.renamemove.requests.RequestMoveFocal;
import com.sydalia.infra.renamemove.requests.RequestRelocateRoot;
import com.sydalia.infra.renamemove.requests.RequestRenameServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class RenameMoveHandlerSimple extends Handler
{
	public static final String SERVICE_ID = "in-rename-move-simple";

	public RenameMoveHandlerSimple() throws PssInternalException
	{
		super();
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException
	{
		// The string keys are the request-type names, each mapped to the class registered for it.
		super.addRequestType( "rename-server", RequestRenameServer.class );
		super.addRequestType( "move-focal", RequestMoveFocal.class );
		super.addRequestType( "relocate-root", RequestRelocateRoot.class );
	}
}
