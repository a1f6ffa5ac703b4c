/*
 * Restarts one configured agent and records in the rule status which agent it targeted and any
 * failure. init reads the server name, the product and installation codes, an optional instance id
 * and a stop timeout. operate resolves the database server, builds an Agent for it and calls
 * restart. A PssInternalException is stored under RESTART_ERROR instead of propagating.
 */
package com.sydalia.shared.util.controller.verify.operationimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.Operation;
import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * Restarts an agent.
 * */
public class RestartAgentOperation implements Operation {

	/**
	 * Sentinel meaning no instance id was configured; it is also the default value.
	 */
	protected static final int NO_INSTANCE = -1;
	private String m_serverName;
	private String m_productCode;
	private String m_installationCode;
	private int m_instanceId;
	private long m_timeoutMillis;

	public void init(Conf configuration) throws Exception {
		m_serverName = configuration.getString("server-name");
		m_productCode = configuration.getString("product-code");
		m_installationCode = configuration.getString("installation-code");
		// The long is cast to int, and the default -1 maps to NO_INSTANCE.
		m_instanceId = (int)configuration.getLong("instance-id",NO_INSTANCE);
		// Defaults to 2000 and is passed to restart as milliseconds.
		m_timeoutMillis = configuration.getLong("stop-timeout",2000);	
	}

	public void operate(RuleStatus status, TaskParameters taskParameters) {

		status.put("SERVER_NAME", m_serverName);
		status.put("PRODUCT_CODE", m_productCode);
		status.put("INSTALLATION_CODE", m_installationCode);
		// Stored as null when no instance id was configured.
		status.put("INSTANCE_ID", m_instanceId != NO_INSTANCE ? new Integer(m_instanceId) : null);

		try {
			DbServer dbServer;
			// "localhost", in any letter case, uses the local db server from the site config. Any
			// other name is looked up globally, after verifyNotMainThread is called.
			if (m_serverName.equalsIgnoreCase("localhost")){ 
				dbServer = new SiteConfigParms().getLocalDbServer();
			}
			else {
				MainThread.verifyNotMainThread();
				dbServer = DbServer.loadByNameGlobal(m_serverName,false,true);
			}

			Agent agent;

			// The four-argument constructor is used only when an instance id was configured.
			if (m_instanceId != NO_INSTANCE) {
				agent = new Agent(dbServer, m_productCode, m_installationCode, m_instanceId);
			}
			else {
				agent = new Agent(dbServer, m_productCode, m_installationCode);
			}

			agent.restart(m_timeoutMillis);

		}
		catch (PssInternalException x) {
			status.put("RESTART_ERROR", x);
		}
	}
}
