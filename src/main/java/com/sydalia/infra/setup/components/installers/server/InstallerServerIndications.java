/*
 * Applies a server's network settings during setup install or edit, and does nothing on uninstall.
 * handleInstallation compares the SSL, SSL port, consumer mode, consume target and bind values
 * held by the setup process with those stored on the DbServer record. If none differ, it stops
 * there. Otherwise updateDb sends a bind update (only in edit mode) and saves the record. After
 * that the server is synced, its agent restarted and a reinstall announced, and for SSL servers
 * the agent is polled until it reports SSL running.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.agents.core.analyzer.workers.AnalyzerSslRunning;
import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.communication.proxy.ProxyRestart;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Install logic for INDICATIONS agent<br>
 */
public class InstallerServerIndications extends InstallerComponent {
	/**
	 * Time estimation code (installation)
	 */
    private static final int TIME = 30;

	/**
	 * Constructor
	 *
	 * @param setupProcess setup process
	 * @param component component data
	 * @throws PssInternalException Unknown error
	 */
	public InstallerServerIndications(SetupProcess setupProcess, ComponentInstallation component) throws PssInternalException {
		super(setupProcess, component);
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		// TIME is also the amount passed to progressReportCompleted, so the estimate and the
		// reported progress stay equal.
		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 0;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return TIME;
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_ABOVE_NORMAL;
	}

	@Override
	protected void doInstall() throws PssInternalException {
		handleInstallation();
	}

	/**
	 * Make installation
	 *
	 * @throws PssInternalException Unknown error
	 */
	protected void handleInstallation() throws PssInternalException {
	    // in case of uninstall we not need to update DB
	    if (getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL)) {
	        // doInstall and doEdit both call this method, so the mode is checked here rather than
	        // in each caller.
	        return;
        }
		DbServer dbServer = getComponentInstallation().getServer();
		if (!updateDb(dbServer)) {
		    // With no relevant change, sync, restart, SSL check and the progress report are all
		    // skipped.
		    return;
        }
        ServerInformer informer = new ServerInformer(dbServer);
		informer.sync();
		restart(dbServer);
		informer.inform("REINSTALL");
		// The SSL flag read here is the value updateDb just saved, so a server that was switched
		// to SSL is waited on after its restart.
		checkSsl(dbServer);
		// progress bar
		getSetupProcess().progressReportCompleted(TIME, "BA indications update");
	}
    private void checkSsl(DbServer dbServer) throws PssInternalException {
    	if (!dbServer.getSsl()) {
    		return;
    	}
    	// The deadline is fixed once before polling starts. With a 60000 ms setting, checks run
    	// about every 5 s, giving roughly twelve tries. A setting of 0 skips the loop and throws
    	// at once.
    	long now = System.currentTimeMillis();
    	long timeoutMillisecond = ThinRegistrySettings.getInstance().getSettingLong("wait-for-ssl-timeout");
    	long waitUntil = now + timeoutMillisecond;
    	while (System.currentTimeMillis() < waitUntil) {
    		// The sleep comes before each check, so the first status request is made about 5 s
    		// after the restart.
    		EnhancedTime.sleep(5000);
			if (isSslRunning(dbServer)) {
				return;
			}
    	}
		throw new InfraException(AnalyzerSslRunning.getError(dbServer.getSslPort()));
	}
	private boolean isSslRunning(DbServer dbServer) throws PssInternalException {
		Requestor requestor = new Requestor("in-thin-simple", dbServer);
		requestor.addRequest("get-ssl-status");
		requestor.sendRequests();
		// The reply must contain an is-ssl-running child, which is read as a boolean.
		return XmlUtility.getChildTextMandatoryAsBoolean(requestor.getFirstResponse(), "is-ssl-running");
	}

	private boolean updateDb(DbServer dbServer) throws PssInternalException {
		ServerParameters parameters = getSetupProcess().getServers().getServerByName(dbServer.getName(), true).getParameters();
		boolean ssl = parameters.getSsl();
    	int sslPort = parameters.getSslPort();
    	boolean consumerMode = parameters.getConsumerMode();
    	 String consumeTarget = parameters.getConsumeTarget();
    	boolean bind = parameters.getBindListenerAddress();
    	boolean cliRelatedChange = false;
    	// SSL
    	if (dbServer.getSsl() != ssl) {
    		cliRelatedChange = true;
		}
    	// The port is compared only when SSL is to be on, so a port difference while SSL stays off
    	// does not by itself trigger an update.
    	if (ssl) {
    		if (dbServer.getSslPort() != sslPort) {
    			cliRelatedChange = true;
    		}
    	}
    	if (dbServer.getConsumer() != consumerMode) {
    		cliRelatedChange = true;
    	}
    	// The comparison tolerates null on either side, so a null target and an unchanged value
    	// are not counted as a change.
    	if (!new EnhancedString(consumeTarget).equalsIgnoreNull(dbServer.getConsumeTarget())) {
    		cliRelatedChange = true;
    	}
    	boolean bindEditChange = false;
    	if (dbServer.getBind() != bind) {
    		// A bind difference counts only in edit mode; during install it is saved only if some
    		// other change also triggered the update.
    		if (FactorySetupMode.EDIT.equals(getSetupProcess().getMode())) {
    			bindEditChange = true;
    		}
    	}
    	// NO CHANGE
    	if (!cliRelatedChange && !bindEditChange) {
    		return false;
    	}
    	// BIND
    	if (bindEditChange) {
    		sendUpdateBind(bind, dbServer);
    	}
    	// All five values are written and then persisted in one update call, whichever of them
    	// changed.
    	dbServer.setBind(bind);
    	dbServer.setSsl(ssl);
    	dbServer.setSslPort(sslPort);
    	dbServer.setConsumer(consumerMode);
    	dbServer.setConsumeTarget(consumeTarget);
    	dbServer.update();
    	return true;
	}

	private void sendUpdateBind(boolean bind, DbServer dbServer) throws PssInternalException {
    	// An empty address is sent when bind is off; otherwise the server's full name is sent.
    	String address = "";
		if (bind) {
			address = dbServer.getFullName();
    	}
		// The wrapper element only carries the bind child as the request payload.
		Element data = new Element("dummy");
		data.addContent(new Element("bind").setText(address));
		Requestor requestor = new Requestor("in-setup-simple", dbServer);
		requestor.addRequest("bind-update", data);
		requestor.sendRequests();
	}

	@Override
	protected void doEdit() throws PssInternalException {
		handleInstallation();
	}

	@Override
	protected void doUninstall() throws PssInternalException {
	    // Do nothing
	}
	/**
	 * Try to restart the agent
	 *
	 * @param dbServer Server reference
	 * @throws CommunicationException Communication error
	 * @throws PssInternalException Unknown error
	 */
	public static void restart(DbServer dbServer) throws CommunicationException, PssInternalException {
	    // restart via proxy if FOCAL is installed on the server
        if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(dbServer, false)) {
            // When FOCAL is installed on the server, the restart goes through the proxy; otherwise
            // the basic agent is restarted directly.
            new ProxyRestart(dbServer).restart();
        }
        // Simple
        else {
    		new BasicAgent(dbServer).restart();
    	}
	}
}
