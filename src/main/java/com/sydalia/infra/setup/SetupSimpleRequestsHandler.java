/*
 * Maps request names to request classes for the service "in-setup-simple" by filling the table
 * inherited from Handler. Eighteen request types are registered. They include version and sequence
 * lookups, pool creation, server checks and location, staging copy, file location, setup, storage
 * and replication reports, relay and listener installers, bind update, and a group of three
 * requests for parallel runs.
 */
package com.sydalia.infra.setup;

import com.sydalia.infra.setup.requests.RequestBindUpdate;
import com.sydalia.infra.setup.requests.RequestCopyStagingToGui;
import com.sydalia.infra.setup.requests.RequestCreatePwPool;
import com.sydalia.infra.setup.requests.RequestDormantInstall;
import com.sydalia.infra.setup.requests.RequestFileLocation;
import com.sydalia.infra.setup.requests.RequestGetPwVersion;
import com.sydalia.infra.setup.requests.RequestGetSequence;
import com.sydalia.infra.setup.requests.RequestLocateServer;
import com.sydalia.infra.setup.requests.RequestReplicationServer;
import com.sydalia.infra.setup.requests.RequestServerCheck;
import com.sydalia.infra.setup.requests.RequestSetup;
import com.sydalia.infra.setup.requests.RequestStorage;
import com.sydalia.infra.setup.requests.installers.RequestI3fpJavaListener;
import com.sydalia.infra.setup.requests.installers.RequestI3fpRelay;
import com.sydalia.infra.setup.requests.installers.RequestI3fpRelayDisable;
import com.sydalia.infra.setup.requests.parallel.RequestParallel;
import com.sydalia.infra.setup.requests.parallel.RequestParallelEnd;
import com.sydalia.infra.setup.requests.parallel.RequestParallelPing;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class SetupSimpleRequestsHandler extends Handler
{
	/**
	 * Service identifier under which these requests are addressed.
	 */
	public final static String SERVICE_ID= "in-setup-simple";

	//############################# Methods ####################################
	
	public SetupSimpleRequestsHandler() throws PssInternalException
	{
	}	

  //############### Implementation of Handler ###############
	
	@Override
	protected void fillRequestsTable() throws PssInternalException
	{
		// Each call binds a request name to the class that handles it, and the name must match
		// what callers send.
		addRequestType("get-pw-version",RequestGetPwVersion.class);
		addRequestType("create-pw-pool",RequestCreatePwPool.class);
		addRequestType("dormant-install", RequestDormantInstall.class);
		addRequestType("get-sequence",RequestGetSequence.class);
		addRequestType("check-server",RequestServerCheck.class);
		addRequestType("copy-staging-to-gui",RequestCopyStagingToGui.class);
		addRequestType("locate-server",RequestLocateServer.class);
		// The name comes from the request class's own constant, so the key stays in step with that
		// class.
		addRequestType(RequestFileLocation.REQUEST_TYPE,RequestFileLocation.class);
		addRequestType("simple-setup",RequestSetup.class);
		// "parallel", "parallel-ping" and "parallel-end" are registered together as one group of
		// requests for a parallel run.
		addRequestType("parallel",RequestParallel.class);
		addRequestType("parallel-ping",RequestParallelPing.class);
		addRequestType("parallel-end",RequestParallelEnd.class);
	    // From here on, names are literals again except for the bind update below.
	    addRequestType("storage-report",RequestStorage.class);
	    addRequestType("i3fp-relay",RequestI3fpRelay.class);
	    addRequestType("i3fp-install-java",RequestI3fpJavaListener.class);
	    addRequestType("replication-server-report",RequestReplicationServer.class);
	    addRequestType("i3fp-relay-disable",RequestI3fpRelayDisable.class);
	    // Like the file location request, the key is taken from the class constant rather than a
	    // literal.
	    addRequestType(RequestBindUpdate.REQUEST_TYPE,RequestBindUpdate.class);
	}
}
