package com.sydalia.infra.agents.core.script;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * base class to build an agents script that allow to start/stop all agents on a server
 *
 */
public abstract class AgentsScriptBuilder 
{
	private String scriptDataInfra;
	private String scriptDataFocals;
	private String scriptDataOther;
	
	/**
	 * constructor
	 */
	public AgentsScriptBuilder()
	{
		scriptDataInfra = "";
		scriptDataFocals = "";
		scriptDataOther = "";
	}
	
	/**
	 * returns the script header
	 */
	protected abstract String getStartSection();
	
	/**
	 * returns the section that follows the cd command
	 */
	protected abstract String getPostCdSection();
	
	/**
	 * returns the remove sentry part. Should be attached after the header section.
	 */
	protected abstract String getRemoveSentrySection();
	
	/**
	 * returns the post sentry header file - to be added right after the sentry removal part.
	 * @param operation - start or stop
	 */
	protected abstract String getPostSentry(String operation);	
	
	/**
	 * return the leftovers from the script
	 */
	protected abstract String getEndSection();
	
	/**
	 * builds actual command line to run
	 * @param classDescription - this exists for documentation purposes - otherwise - the script is written in the terminal but you don't know which one of the agents 
	 * @param agentFile - the agent script without any parameters to be used as the command line. 
	 * @param agentParams - the arguments (-k instancesName , -i and etc). Leave empty if no arguments are needed.
	 */
	protected abstract String getAgentCommand(String classDescription, String agentFile, String agentParams);	
	
	/**
	 * returns an initialized builder per the os platform 
	 * @param dbServer - the dbServer object to decide on the builder
	 * @return builder instance
	 */
	public static AgentsScriptBuilder getBuilder(DbServer dbServer) throws PssInternalException
	{
		AgentsScriptBuilder builder;
		OsFlavor osFlavor = dbServer.getOsFlavor();
		
		// Every flavor that is not Unix gets the Windows builder.
		if (osFlavor instanceof OsFlavorUnix)
		{
			builder = new AgentsScriptBuilderUnix();
		}
		else
		{
			builder = new AgentsScriptBuilderWindows();
		}
		
		return builder;
	}

	/**
	 * build agents script file for script running at the installation root folder
	 * @param operation - the action to perform - either start or stop.
	 * @param dbServer DbServer object of running server
	 * @return complete script file
	 * @throws PssInternalException
	 */
	public String buildScript(String operation, DbServer dbServer) throws PssInternalException
	{
		String removeSentryPart = "";
		String result = "";
		
		// Sentry files are removed only when starting. Any operation other than "start" skips
		// this.
		if (operation.equalsIgnoreCase("start"))
		{
			removeSentryPart = getRemoveSentrySection();
		}
		
		String cdHome = getCdCommand(dbServer);
		// The order matters. The post-cd section defines LOGALL and the DOAGENT helper, and both
		// the sentry removal and the banner write to LOGALL.
		result += getStartSection() + cdHome + getPostCdSection() + removeSentryPart + getPostSentry(operation);
		
		//add the server's agents
		Agents agents = Agents.loadByServer(dbServer, false);
		// addLine appends to this builder's fields and they are never reset. A second buildScript
		// call on the same instance repeats every earlier agent line, so use a fresh builder per
		// script.
		for (AgentWithStatus agent : agents.getList())
		{
			addLine(dbServer, agent, operation, cdHome);
		}
		
		// Stop runs in reverse start order (other, focals, infra), so infra agents start first and
		// stop last. Any operation other than "stop" uses start order.
		if (operation.equalsIgnoreCase("stop"))
		{
			result += scriptDataOther;
			result += scriptDataFocals;
			result += scriptDataInfra;
		}
		else
		{
			result += scriptDataInfra;
			result += scriptDataFocals;
			result += scriptDataOther;
		}
		
		result += getEndSection();
		
		return result;
	}
	
	/**
	 * get the cd $Home (or equivalent) command
	 */
	private String getCdCommand(DbServer dbServer) throws RetrieverException, PssInternalException
	{
		// get data
		String home = dbServer.getInstallationFolder();
		String enclosureChar;
		
		String cdCmd = "cd ";
		if (dbServer.getOsFlavor() instanceof OsFlavorWindows)
		{
			// The home folder is not escaped, so it must not contain the enclosing quote
			// character. /D lets cd also switch drives on Windows.
			enclosureChar = "\"";
			cdCmd = "cd /D ";
		}
		else
		{
			enclosureChar = "'";
		}

		//create command - with new line...
		return "\n" + cdCmd + enclosureChar + home + enclosureChar + "\n";
	}
	
	/**
	 * add a line to the script 
	 * @throws PssInternalException 
	 */
	private void addLine(DbServer dbServer, AgentWithStatus agent, String operation, String cdCommand) throws PssInternalException
	{
		boolean isInfra = false;
		boolean isFocal = false;
		String pathSeparator = dbServer.getOsFlavor().getPathSeparator();
		InstallationCode installationType = agent.getInstallationCode();
		String productFolder = agent.getProductFolder();
		String agentDescription = agent.getAgentDescription(UiLanguage.DEFAULT);
		String commandLine;
		String parameterLine;
		
		/*
		 if it's FP it looks the same as product (and we don't know what we are getting)
		 here we make it clear that it's a FP
		 */
		if (installationType.equals("FP"))
		{
			isFocal = true;
		}
		
		if (installationType.equals("INBA"))
		{
			isInfra = true;
			commandLine = "." + pathSeparator +"infra" + pathSeparator + "bin" + pathSeparator +"ps_control." + dbServer.getOsFlavor().getScriptExtension(); 
			parameterLine = " -t INBA -o " + operation;
		}
		else if (productFolder.equals("i3fp") && installationType.equals("FP"))
		{
			isInfra = true;
			commandLine = "." + pathSeparator +"products" + pathSeparator +"i3fp" + pathSeparator + "bin" + pathSeparator +"ps_control." + dbServer.getOsFlavor().getScriptExtension(); 
			parameterLine = " -t FP -o " + operation;
		}
		else
		{
			commandLine = "." + pathSeparator +"products" + pathSeparator + productFolder + pathSeparator + "bin" + pathSeparator +"ps_control." + dbServer.getOsFlavor().getScriptExtension();
			
			// start with operation type (start/stop)
			parameterLine = "-o " + operation + " ";
			
			//add agent type
			parameterLine += "-t " + installationType + " ";
			
			//if it's product instance specific - add instance name
			if (agent instanceof AgentPerInstance)
			{
				AgentPerInstance agentPerInstanceAgent  = (AgentPerInstance) agent;
				String instanceName = agentPerInstanceAgent.getInstanceName();
				// Commas split batch arguments, so such instance names are quoted to stay one
				// argument.
				if (instanceName.contains(","))
				{
					instanceName = '"' + instanceName + '"';
				}
				
				parameterLine += "-k " + instanceName + " ";
			}
		} 
		
		// The cd is repeated before every agent so each command runs from the installation root.
		String script = cdCommand + getAgentCommand(agentDescription, commandLine, parameterLine);
		
		if (isInfra)
		{
			scriptDataInfra += script;
		}
		else if (isFocal)
		{
			scriptDataFocals += script;
		}
		else
		{
			scriptDataOther += script;
		}
	}	
}
