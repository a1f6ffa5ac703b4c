/*
 * Prepares the local server machine for setup and then sends a setup request to the main. doWork
 * runs preSetupActions and then sendSetupRequest. preSetupActions refuses to run when the Verifier
 * reports the central machine. It loads the parameters and builds m_server, and only in install
 * mode does it also update site configuration, write setup.xml, install and check the listener,
 * refresh crypt files, restart the local agent and authenticate. m_parameters and m_server are
 * shared state filled by loadParameters and read by every later step, so loadParameters must run
 * before them.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlFlat;

import org.jdom.Element;

/**
 * 
 * Driver for server installation
 * 
 *
 */
public class DriverServer extends ScriptDriver {


	/**
	 * Stays null until setParameters or loadParameters fills it; a value given through
	 * setParameters makes loadParameters skip reading the arguments and skip setting
	 * setup-process.
	 */
	private SetupParameters m_parameters = null;
	/**
	 * Built by loadParameters and read by the install steps and by sendSetupRequest, so it is null
	 * until preSetupActions has run.
	 */
	private ServerParameters m_server;
	/**
	 * Clear password handed to extricateCrypt by updateCrypt when the server does not use secured
	 * protocols.
	 */
	public static final String PASSWORD = "ABCDabcd";
	
	
	/*
	 * Whether the parameters file is in the new format.
	 */
	private boolean m_isNewFormatParametersFile = true;
	/**
	 * Defaults to true; setNewFormatParametersFile changes what this override reports, so call it
	 * before the parameters are read.
	 */
	@Override
	protected boolean isNewFormatParametersFile() { return m_isNewFormatParametersFile;}
	public void setNewFormatParametersFile(boolean newFormat) {m_isNewFormatParametersFile = newFormat;}
	
	
	/* (non-Javadoc)
	 * @see com.sydalia.infra.cli.drivers.ScriptDriver#addValidArguments()
	 */
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("parametersfile");
		getArguments().addValidArgument("parameter");
		
		// The local arguments are registered before the parent adds its own.
		super.addValidArguments();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.cli.Script#doWork()
	 */
	@Override
	public void doWork() throws PssInternalException {
		
		MainThread.setMainThread(false);
		preSetupActions();
		// The request runs after the pre-setup steps because it reports listener-running as true.
		sendSetupRequest();
	}
	
	
	
	

	/**
	 * Perform actions required before the actual setup
	 */
	private void preSetupActions() throws PssInternalException {
		
		// Called with false; a machine reported this way stops the driver before any parameters
		// are read.
		if (new Verifier().isI3fpMachine(false)) {
			throw new InfraException(null, "this should be invoked on the server itself, not on i3 FocalPoint server");
		}
		loadParameters();

		//perform installation actions only during install mode
		String mode = m_parameters.getParameterValue ("setup-mode", true);
		// Any mode other than the install code skips all the machine changes below and goes
		// straight to the request.
		if (mode.equals (new SetupModeInstall().getCode())){			
			updateI3fpData();
			createSetupXmlFile();
			installListenerAndWait();
			updateCrypt();
			authenticateAndCheckPermissions();
		}
	}
	
	
	public void setParameters(SetupParameters parameters) throws PssInternalException {
		
		m_parameters = parameters;
	}
	
	
	/**
	 * Load the parameters 
	 */
	private void loadParameters() throws PssInternalException {

		//get setup parameters from file
		//if it was already set , do nothing
		if (m_parameters == null) {
			// Read from the CLI arguments only when no parameters were injected, and only these
			// get setup-process set to the server process name.
			m_parameters = getSetupParameters (getArguments());
			m_parameters.setParameter ("setup-process", new SetupProcessServer().getName());
			
		}
		
		// A new server process is initialised with the parameters so that ServerParameters can
		// resolve the server named by handle-server-machine-name; its OS flavor is taken from the
		// local machine because this driver runs on the server itself.
		SetupProcessServer process = new SetupProcessServer();
		process.init(m_parameters, null);
		m_server = new ServerParameters (process, "handle-server-machine-name", false);
		m_server.setOsFlavor (new LocalOsDetails().getOsFlavor());
		
	}
	
	
	
	
	

	/**
	 * Update install.xml for i3fp
	 */
	private void updateI3fpData() throws PssInternalException {
		
		//set i3fp server data in the configuration file
		String i3fpName = m_parameters.getParameterValue ("i3fp-server-machine-name", true);
		// Keys are built from the machine name, for example name "srv1" gives
		// "server-machine-port-srv1"; the physical name falls back to the plain name when its key
		// is absent.
		int i3fpPort = m_parameters.getParameterValueAsInteger ("server-machine-port-" + i3fpName, true);
		String i3fpFullName = m_parameters.getParameterValueWithDefault ("server-machine-physical-name-" + i3fpName, i3fpName);
		
		SiteConfigParms.manualUpdate (i3fpFullName, i3fpPort, m_server.getName());
	}
	
	
	/**
	 * Installs the listener and Wait for installation to finish
	 * @throws PssInternalException 
	 */
	public static void installListenerAndWait() throws PssInternalException {

		/*
		 * Remove any module manages instances
		 */
		LocalOsDetails os = new LocalOsDetails();
		// Paths are relative to the working directory; with separator "/" and an empty binary
		// extension this gives "./infra/bin/psin_infra -kill-services-manager".
		String killServicesCommand = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() +
			"psin_infra" + os.getBinaryExtension() + " -kill-services-manager";
		String installCommand = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() +
			"psin_infra" + os.getBinaryExtension() + " -configba";
		
		// A PssInternalException from the kill step is only logged, so a missing earlier instance
		// does not stop the install; any failure of the install step is wrapped in an
		// InfraException that carries the command text.
		try {
			Command cmd = new Command(killServicesCommand);			
			cmd.run();			
			cmd.getAllResult();
		} catch (PssInternalException e) {
			//ignore errors when stopping previous instance
			CliLogger.getLogger().warning (e);
		}

		//install listener
		try {
			Command cmd = new Command(installCommand);
			cmd.run();
			cmd.getAllResult();
		} catch (Exception e) {
			throw new InfraException(e, "Failed installing listener (" + installCommand + ")");
		}
		
		// The install command returning does not mean the listener is up, hence the wait and
		// folder check.
		waitForListener();
	}
	
	
	
	/**
	 * Wait for a running listener. 
	 * Throws exception of failure
	 */
	private static void waitForListener() throws PssInternalException {

		//wait for change of status to running
		//it takes time to update the process, so give plenty of time.
		new ListenerStartupWait(null, false).waitForStartup (120000L, false);
		
		//check that the port is occupied by the correct listener
		checkFolder();
	}
	
	
	/**
	 * Check that the port is occupied by the correct listener
	 */
	private static void checkFolder() throws PssInternalException {
		
		// Asks the listener on the loopback address at the product port "IN" which folder it runs
		// from and compares it case-insensitively with the root folder; a mismatch means another
		// listener holds that port.
		int localPort = new PortsData().getProductPort("IN");
		Verifier verifier = new Verifier();
		verifier.verifyListener("127.0.0.1", localPort);
		
		String installedFolder = verifier.getFolder();
		String requiredFolder = CommunicationRootFolder.getRootFolder();
		if (!installedFolder.equalsIgnoreCase (requiredFolder)) {
			throw new InfraException (null, "listener was supposed to be installed " +
				"on folder (" + requiredFolder + ") but it is installed on folder" +
				"(" + installedFolder + "). Make sure you don't have another existing " +
				"listener on (" + installedFolder + ") that is using the same port.");
		}	
	}
	


	

	
	/**
	 * Create the setup.xml file
	 */
	private void createSetupXmlFile () throws PssInternalException {
		
		// The written file uses the crypt and brand data that SetupFileCliServer fetches for
		// m_server.
		SetupFileCliServer file = new SetupFileCliServer (m_server);
		file.create ("setup.xml");
	}
	
	
	
	/**
	 * Update crypt
	 * @throws PssInternalException 
	 */
	private void updateCrypt() throws PssInternalException {
		
		// Crypt files are extracted only without secured protocols, but the agent is always
		// restarted; the crypt stream cache is cleared while the agent is stopped, before it
		// starts again.
		if (!m_server.getSecuredProtocols())
			extricateCrypt (DriverServer.PASSWORD);

		LocalInfraAgent agent = new LocalInfraAgent();
		agent.stop();
		CryptStreamFactory.clearCache();
		agent.startAndWait(0L, false);
	}
	
	
	/**
	 * Extricate crypt files
	 */
	public static void extricateCrypt(String clearPassword) throws PssInternalException {

		LocalOsDetails os = new LocalOsDetails();
		// The clear password is passed as the last command-line argument.
		String command = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() +
			"psin_infra" + os.getBinaryExtension() + " -manual-extricate-crypt " + clearPassword;
		
		try {
			String stdout;
			Command install = new Command(command);
			install.run();			
			stdout = install.getAllResult();
			// Success is recognised only by output starting with "Done"; the exception thrown here
			// is caught just below and wrapped, so callers always get an InfraException.
			if (!stdout.startsWith("Done"))
				throw new PssInternalException ("Extricate crypt command failed: " + stdout);
		} catch (Exception e) {
			throw new InfraException(e, "Failed extricate security keys.");
		}
	}
	
	
	/**
	 * Send the setup request to the main
	 */
	private void sendSetupRequest() throws PssInternalException {
		
		// These values, and the server name below, are added to the parameters right before they
		// are serialised to XML for the request.
		m_parameters.setParameter ("login-user-id", getUserId());
		m_parameters.setParameter ("listener-running", true);

		Requestor requestor;
		
		m_parameters.setParameter ("handle-server-machine-name", m_server.getName());
		// A null result counts as no relay, so the request goes straight to the main host and port
		// from the registry.
		Boolean relay = m_server.getUseRelay (false);
		if (relay != null && relay) {
			requestor = new Requestor ("in-setup-simple", "/main");
		} else {
			requestor = new Requestor ("in-setup-simple", MainRegistryDetails.getInstance().getMainHost(),MainRegistryDetails.getInstance().getMainPort());
		}

		requestor.addRequest("simple-setup", m_parameters.toXml());
		Element responses = requestor.sendRequests();

		// Empty text means no action items came back, so nothing is logged.
		String actionItems = new XmlFlat(responses).getElementText ("response/action-items/selected/rowset/row/action-items");
		if (actionItems.length() > 0)
			CliLogger.infoActionItemsWereIssued();
	}
}
