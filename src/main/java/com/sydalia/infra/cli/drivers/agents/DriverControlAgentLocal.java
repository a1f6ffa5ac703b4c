/*
 * Runs the ps_control script of a product installation on the local machine and interprets what it
 * prints. doWork loads and validates the arguments and builds the command line. It captures stderr
 * followed by stdout and hands that text to an agent response object built over a virtual agent
 * for the local db server. Status and ivp outputs are thus parsed as an agent's reply.
 * DriverControlAgent reuses the fields, loadArguments, validateType and the two report methods.
 */
package com.sydalia.infra.cli.drivers.agents;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.FactoryAgentRequest;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseIvp;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

// runs ps_control locally and reports the agent status or ivp result
public class DriverControlAgentLocal extends ScriptDriver {
	
	/**
	 * Type values are compared with equalsIgnoreCase everywhere, so "STATUS" and "status" are the
	 * same.
	 */
	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String STATUS = "status";
	public static final String IVP = "ivp";

	/**
	 * Filled by loadArguments; m_instance is null when instance-name is absent.
	 */
	protected String m_product;
	protected String m_installation;
	protected String m_instance;
	protected String m_type;

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("product");
		getArguments().addValidArgument("installation");
		getArguments().addValidArgument("type");
		getArguments().addValidArgument("instance-name");

		super.addValidArguments();
	}

	@Override
	public void doWork() throws PssInternalException {
		loadArguments();
		validateType();
		ProductCode productCode=RegisteredProducts.getInstance().produceProduct(m_product);
		InstallationCode installationCode=RegisteredProducts.getInstance().produceInstallation(m_installation);
		String result=runPsControlLocally(m_type,productCode,installationCode,m_instance);
		analyzeResult(result);
	}
	
	/**
	 * Start and stop go through a status response and are checked only for errors; they print
	 * nothing on success. The request kind is produced from the lowercased type.
	 */
	private void analyzeResult(String result) throws PssInternalException {
		ProductCode productCode=RegisteredProducts.getInstance().produceProduct(m_product);
		InstallationCode installationCode=RegisteredProducts.getInstance().produceInstallation(m_installation);

		Agents agents= new Agents(UiLanguage.DEFAULT);
		AgentVirtual agent=new AgentVirtual(agents, new SiteConfigParms().getLocalDbServer(), productCode, installationCode, m_instance, "virtual_key");
		
		AgentRequest request= new FactoryAgentRequest().produce(EnhancedString.lower(m_type));
		
		AgentResponse response = null;
		if (m_type.equalsIgnoreCase(DriverControlAgentLocal.IVP))
			response= new AgentResponseIvp();
		else
			response= new AgentResponseStatus();
		
		// The captured script output is handed to the response for analysis against the virtual
		// agent and request.
		response.sendAndAnalyze(agent, request, null, result);
		
		Throwable errorThrowable = response.getResultError();
		// An error found in the output is wrapped in an InfraException before anything is
		// reported.
		if (errorThrowable!=null)
			throw new InfraException(errorThrowable, "error returned from agent");
		
		if (m_type.equalsIgnoreCase(STATUS)){
			AgentResponseStatus responseStatus=(AgentResponseStatus)response;
			reportStatus(responseStatus.getStatus());
		}
		if (m_type.equalsIgnoreCase(IVP)){
			AgentResponseIvp responseIvp=(AgentResponseIvp)response;		
			reportIvp(responseIvp.getIvpMessages(), 11548);
		}
	}

	/**
	 * The returned text is stderr followed directly by stdout, with no separator. It returns only
	 * after the process has completed.
	 */
	public static String runPsControlLocally(String type,ProductCode productCode,InstallationCode installationCode,String instance) throws PssInternalException{
		Command command = new CommandDynamicBufferStdHandles(getCmdLine(type,productCode,installationCode,instance));
		command.run();
		command.waitForCompletion();
		return command.getStderr() + command.getStdout();
	}
	
	/**
	 * Example: separator "/", script extension "sh", type "Status", an installation that is not
	 * BA, product folder "p1" and instance "i1" give "./products/p1/bin/ps_control.sh -o status -t
	 * " followed by the installation code and " -k i1". For the BA installation, the path starts
	 * with "./infra/bin/" instead.
	 */
	private static String getCmdLine(String type, ProductCode productCode,
			InstallationCode installationCode, String instance) throws PssInternalException {
		LocalOsDetails os = new LocalOsDetails();
		String cmdLine = "." + os.getPathSeparator();
		if (installationCode.equals(RegisteredProductInfrastructure.INSTALLATION_BA)){
			cmdLine = cmdLine + "infra" ;
		}
		else {
			cmdLine = cmdLine + "products" + os.getPathSeparator() +  productCode.getProductFolder();
		}
		cmdLine = cmdLine + os.getPathSeparator() + "bin" + os.getPathSeparator() + "ps_control." + os.getScriptExtension()+ " -o "  + EnhancedString.lower(type) +
				" -t " + installationCode ;
		// The -k option is added only when an instance name was given.
		if (instance != null){
			cmdLine = cmdLine + " -k " + instance;
		}
		return cmdLine;
	}
	
	protected void loadArguments() throws PssInternalException {
		// Product, installation and type are mandatory; the argument reader is asked to require
		// them.
		m_product = getArguments().getArgument("product",true);
		m_installation = getArguments().getArgument("installation",true);
		m_instance = getArguments().getArgument("instance-name",false);
		m_type = getArguments().getArgument("type",true);
	}
	
	protected void validateType() throws PssInternalException{
		// Any other value, including an empty one, fails with error 11540.
		if (!m_type.equalsIgnoreCase(START) && 
			!m_type.equalsIgnoreCase(STOP) &&
			!m_type.equalsIgnoreCase(STATUS) && 
			!m_type.equalsIgnoreCase(IVP)){
			InfraException e = new InfraException(null, "invalid type");
			e.setErrorNumber(11540);
			throw e;
		}
	}
	
	/**
	 * The status text is shown through message 11545 as its status parameter.
	 */
	protected void reportStatus(String status) throws PssInternalException {
		UiMessage message =new UiMessage(11545,"agent status");
		message.setParameter("status", status);
		CliLogger.infoToScreen(message.getTextSafe());
	}
	
	protected void reportIvp(UiMessages ivpMessages,int successMessageId) throws PssInternalException {
		// An empty message list means success and is shown with the caller's message id.
		// Otherwise, message 11547 carries all ivp messages as one text parameter.
		if (ivpMessages.size() == 0){
			UiMessage message =new UiMessage(successMessageId,"ivp success");
			CliLogger.infoToScreen(message.getTextSafe());
		}
		else {
			UiMessage message =new UiMessage(11547,"ivp errors");
			message.setParameter("messages", ivpMessages.getText(UiLanguage.DEFAULT,false));
			CliLogger.infoToScreen(message.getTextSafe());
		}
	}

}
