package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;

/**
 * Use a new instance per script. The three script text fields are never cleared, so a second
 * buildScript call would repeat the earlier agent lines.
 */
public abstract class AgentsScriptBuilder {
	/* line break and tab used in the script text */
	protected static final String CR = "\n";
	protected static final String TAB = "\t";

	/* data to hold for the agents script*/
	private String scriptDataInfra = "";
	private String scriptDataFocals = "";
	private String scriptDataOther = "";
	
	/* what to return at the beginning */
	protected abstract String getStartSection();
	
	/* what to return after the cd command */
	protected abstract String getPostCdSection();

	/* command removing the agents sentry files (start only) */
	protected abstract String getRemoveSentrySection();

	/* what to return after the sentry section */
	protected abstract String getPostSentry(String operation);
	
	/* what to return at the end of the script */
	protected abstract String getEndSection();
	
	/* return a single agent command */
	protected abstract String getAgentCommand(String agentDescription, String cmd, String args);
	
	/**
	 * return a builder matching the servers os
	 * @param dbServer
	 * @return
	 * @throws PssInternalException 
	 */
	public static AgentsScriptBuilder getBuilder(DbServer dbServer) throws PssInternalException {
		OsFlavor flavor = dbServer.getOsFlavor();
		AgentsScriptBuilder builder;
		// Any flavor that is not Unix, not only Windows, gets the Windows builder.
		if (flavor instanceof OsFlavorUnix) {
			builder = new AgentsScriptBuilderUnix();
		}
		else {
			builder = new AgentsScriptBuilderWindows();
		}
		return builder;
	}
	
	/**
	 * Construct and return the scripts text (which will later be saved as a file)
	 * @param cmd
	 * @param dbServer
	 * @return
	 * @throws PssInternalException 
	 */
	public String buildScript(String cmd, DbServer dbServer) throws PssInternalException {
		String sentry = ""; // start only
		String result = ""; // entire script
		// Sentry files are removed only on start, and the command match ignores case.
		if(cmd.equalsIgnoreCase("start"))
			sentry = getRemoveSentrySection();

		// The cd must come first because every later section uses paths relative to the
		// installation folder. Sentry removal writes to LOGALL, which the post-cd section defines.
		result += getStartSection() + getCDCommand(dbServer) + getPostCdSection() + sentry + getPostSentry(cmd);
		
		Agents dbServerAgents = Agents.loadByServer(dbServer);
		
		// addLine only sorts lines into infra, focal and other. Stop then emits others, focals,
		// infra, the reverse of start, like AgentsGroups.
		for(AgentWithStatus agent: dbServerAgents.getList())
			addLine(dbServer,agent,cmd);
		 
		// now that we have all the commands sorted under the appropriate component groups
		// construct the entire script in the right order
		if(cmd.equalsIgnoreCase("stop"))
			result += scriptDataOther+scriptDataFocals+scriptDataInfra;
		else
			result += scriptDataInfra+scriptDataFocals+scriptDataOther;
		result += getEndSection();
		return result;
	}
	
	private String getCDCommand(DbServer dbServer) throws RetrieverException, PssInternalException {
		
		String cmd="", boundChar = "", home="";
	
		home = dbServer.getInstallationFolder();
		// The quotes keep a home folder containing spaces as one cd argument.
		if(dbServer.getOsFlavor() instanceof OsFlavorWindows)
			boundChar = "\"";
		else
			boundChar = "'";
		cmd = CR+"cd " + boundChar + home + boundChar + CR;
		
		return cmd;
	}

	private void addLine(DbServer dbServer, AgentBase agent, String operation) throws PssInternalException {
		boolean agtInfra = false;
		boolean agtFocal = false;
		String cmd="",args="",line="";
		
		String separatorChar = dbServer.getOsFlavor().getPathSeparator();
		InstallationCode installType = agent.getInstallationCode();
		String productFolder = agent.getProductFolder();
		String agentDesc = agent.getAgentDescription();
		
		// An FP agent is focal unless the i3fp branch below also marks it infra. Infra wins when
		// the line is filed.
		if(installType.equals("FP"))
			agtFocal = true;
		
		if(installType.equals("INBA")) {
			agtInfra = true;
			cmd = "."	+ separatorChar 
			      + "infra" 	+ separatorChar
			      + "bin" 		+ separatorChar
			      + "ps_control"+ "." + dbServer.getOsFlavor().getScriptExtension();
			// Example: with separator "/" and extension "sh", the i3fp branch builds
			// "./products/i3fp/bin/ps_control.sh" with " -t FP -o start".
			args = " -t INBA -o "+operation;
		}
		else if((productFolder.equals("i3fp")) && (installType.equals("FP"))) {
			agtInfra = true;
			cmd = "."	+ separatorChar 
			      + "products" + separatorChar
			      + "i3fp" 	+ separatorChar
			      + "bin" 		+ separatorChar
			      + "ps_control"+ "." + dbServer.getOsFlavor().getScriptExtension();
			args = " -t FP -o "+operation;
		}
		else {
			cmd = "."	+ separatorChar 
			      + "products" + separatorChar
			      + productFolder+ separatorChar
			      + "bin" 		+ separatorChar
			      + "ps_control"+ "." + dbServer.getOsFlavor().getScriptExtension();	
			args = "-o "+operation+" ";
			args += "-t "+installType+" ";
			
			// Only per-instance agents get -k, which names the single instance to act on.
			if (agent instanceof AgentPerInstance) {
				AgentPerInstance api = (AgentPerInstance)agent;
				args += "-k "+api.getInstanceName()+" ";
			}
		}
		line = getAgentCommand(agentDesc, cmd, args);
		// Infra is tested first, so an i3fp FP agent goes to the infra section, not the focal one.
		if(agtInfra)
			scriptDataInfra += line;
		else if(agtFocal)
			scriptDataFocals += line;
		else
			scriptDataOther += line;
		
	}
	
}
