/*
 * Checks that an I3 communication endpoint, named by an alias path, answers through verifyAgentUp.
 * The alias comes from configuration or from the setters for product and code, server name or
 * server id. setAlias then builds a readable name and, for the server forms, loads the DbServer.
 * doTest reports the readable name under ALIAS. On failure it marks the server's listener down if
 * the error is a connect error, records the error and rethrows it.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.agents.core.tasks.ServerAgents;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class I3CommunicationVerifier extends AbstractVerifier {

	private String m_alias;
	/**
	 * Communication-layer Verifier, a different type from the controller's Verifier.
	 */
	private Verifier m_verifier = new Verifier();
	private String m_printableAlias;
	/**
	 * Set only by the server_n_code and server_id alias forms; setAlias does not clear it.
	 */
	private DbServer m_server;

	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		
		setProductAndCode(configuration.getString("alias-product-and-code"));
	}

	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		boolean result = true;
		status.put("ALIAS", m_printableAlias);

		try {
			// When it stays null, the choice of timeout is left to verifyAgentUp. When the flag is
			// set, the IN parameter "connect-time-out" is read, with "5000" as the default.
			Integer connectTimeOut = null;
			if (m_setConnectTimeOut) {
				connectTimeOut = Integer.parseInt(new CachedParameters("IN").getParm("connect-time-out", "5000"));
			}
			m_verifier.verifyAgentUp(m_alias, connectTimeOut);
			return result;
		} catch (Exception e) {
			// Only aliases that name a server can mark a listener down.
			if (m_server != null) {
				if (CommunicationConnectException.isConnectError(e)) {
					ServerAgents.updateListenerDown(m_server);
				}
			}
			status.put("COMMUNICATION_ERROR", e);
			throw e;
		}
	}

	public void setConnectTimeOut(boolean setConnectTimeOut) throws PssInternalException {
		m_setConnectTimeOut = setConnectTimeOut;
	}

	public void setProductAndCode(String aliasProductAndCode) throws PssInternalException {
		MainThread.verifyNotMainThread();
		// Produces the alias "/product_n_code/<value>".
		setAlias("/product_n_code/" + aliasProductAndCode);
	}

	public void setServer(String serverName) throws PssInternalException {
		MainThread.verifyNotMainThread();
		setAlias("/server_n_code/" + serverName + "/IN");
	}

	public void setServerId(int serverId) throws PssInternalException {
		setAlias("/server_id/" + serverId);
	}

	/**
	 * Clears the readable name and rebuilds it. All three helpers run, and each appends text only
	 * if its own marker appears in the alias.
	 */
	public void setAlias(String alias) throws PssInternalException {

		m_alias = alias;
		m_printableAlias = "";

		setPrintableProductAlias();
		setPrintableServerAlias();
		setPrintableProxyAlias();
	}

	private void setPrintableProductAlias() {
		if (m_alias.indexOf("/product_n_code/") != -1) {

			UiMessageConstants constants = new UiMessageConstants();
			// Example: "/product_n_code/AB/CD" leaves "AB/CD", which is split at the first slash
			// into "AB" and "CD"; each part is passed through getConstantSafe and joined with a
			// space. The value must contain a slash.
			String aliasProductAndCode = m_alias.substring(m_alias.indexOf("/product_n_code/") + "/product_n_code/".length());
			int slashIndex = aliasProductAndCode.indexOf("/");
			m_printableAlias += constants.getConstantSafe(aliasProductAndCode.substring(0, slashIndex)) + " "
					+ constants.getConstantSafe(aliasProductAndCode.substring(slashIndex + 1, aliasProductAndCode.length()));
		}
	}

	private void setPrintableServerAlias() throws PssInternalException {
		if (m_alias.indexOf("/server_n_code/") != -1) {
			String aliasServer = m_alias.substring(m_alias.indexOf("/server_n_code/") + "/server_n_code/".length());
			// For "/server_n_code/srv1/IN" the name is "srv1", the text before "/IN".
			int slashIndex = aliasServer.indexOf("/IN");
			String serverName = aliasServer.substring(0, slashIndex);
			MainThread.verifyNotMainThread();
			m_server = DbServer.loadByProxyAndName(DbProxy.loadFirst(), serverName, false, true);

			m_printableAlias += m_server.getName();
		}
		if (m_alias.indexOf("/server_id/") != -1) {
			String aliasId = m_alias.substring(m_alias.indexOf("/server_id/") + "/server_id/".length());
			// The remainder must parse as an int; for example, "/server_id/42" loads server 42.
			m_server = DbServer.loadById(Integer.parseInt(aliasId),true);
			m_printableAlias += m_server.getName();
		}
	}

	private void setPrintableProxyAlias() {
		if (m_alias.indexOf("/proxy/") != -1) {
			String aliasProxy = m_alias.substring(m_alias.indexOf("/proxy/") + "/proxy/".length());
			int slashIndex = aliasProxy.indexOf("/");
			// Appends " on proxy X", where X is the text up to the next slash.
			m_printableAlias += " on proxy " + aliasProxy.substring(0, slashIndex);
		}
	}

}
