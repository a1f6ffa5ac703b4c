/*
 * Builds a start or stop script for the agents of one server, saves it locally, makes it
 * executable and transfers it to that server. The builder is chosen per server, and the file
 * extension comes from the server's OS flavor. For example, with operation start, server name db1
 * and extension sh, the local file is distribution/start_precise_db1.sh and the remote one is
 * start_precise.sh.
 */
package com.sydalia.infra.cli.drivers.agents;

import com.sydalia.infra.agents.core.AgentsScriptBuilder;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

public class DriverAgentsScript extends ScriptDriver {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("type");
		getArguments().addValidArgument("proxy-alias");

		
		super.addValidArguments();
	}
	
	@Override
	public void doWork() throws PssInternalException {
		String operation = getArguments().getArgument("type",true);
		// The server is resolved before the operation is checked, so an invalid type still fails
		// only after the server lookup succeeds.
		DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(true,false);
		
		// Only the exact lowercase words start and stop are accepted.
		if (!operation.equals("start") && !operation.equals("stop")){
			throw new InfraException(null, "operation should be start or stop");
		}
		
		OsFlavor osFlavor = dbServer.getOsFlavor();
		
		AgentsScriptBuilder  builder = AgentsScriptBuilder.getBuilder(dbServer);

		String script = builder.buildScript(operation,dbServer);
		
		// The local name includes the server name, so scripts for different servers do not
		// overwrite each other in distribution.
		String localScriptFile="distribution/"+ operation  + "_precise_" + dbServer.getName() + "." + osFlavor.getScriptExtension();
		EnhancedString content=new EnhancedString(script);
		content.saveToFile(localScriptFile);
		EnhancedFile file = new EnhancedFile(localScriptFile);
		file.chmod("+x");
		CliLogger.infoToScreen("Script " + localScriptFile + " was created");

		CliLogger.infoToScreen("Trying to transfer script to server " + dbServer.getName());
		// The remote name carries no server name, since the file lands on that server alone.
		String remoteScriptFile=operation  + "_precise." + osFlavor.getScriptExtension();
		new FilesHandler(dbServer).transferFileAlways(localScriptFile, remoteScriptFile);
		CliLogger.infoToScreen("Script distribution/" + remoteScriptFile + " was created on server " + dbServer.getName()  + ". Make sure to copy this to another location."  );
	}


}
