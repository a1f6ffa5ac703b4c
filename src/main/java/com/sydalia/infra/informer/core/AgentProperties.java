/*
 * Carries the identity of one informer agent endpoint: installation, product, server, instance,
 * technology, environment and proxy. Values are fixed at construction and read only through
 * getters. Any string field may be null; FailuresRerunTask, for example, passes null for the
 * source's ids.
 */
package com.sydalia.infra.informer.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;

public class AgentProperties {

	private String m_installationId;
	private String m_productCode;
	private String m_installationCode;
	private String m_serverId;
	private String m_serverName;
	private String m_instanceId;
	private String m_instanceName;
	
	private String m_technologyCode;
	private String m_environmentId;
	private String m_environmentName;
	private String m_destTechnologyCode;
	
	private int m_proxyId;
	
	public AgentProperties(String installationId, 
			String productCode, 
			String installationCode, 
			String serverId, 
			String serverName,
			String instanceId,
			String instanceName,
			String technologyCode,
			String environmentId,
			String environmentName,
			String destTechnologyCode,
			String proxyId) throws PssInternalException {
		
		this.m_installationId = installationId;
		this.m_productCode = productCode;
		this.m_installationCode = installationCode;
		this.m_serverId = serverId;
		this.m_serverName = serverName;
		this.m_instanceId = instanceId;
		this.m_instanceName = instanceName;

		this.m_technologyCode = technologyCode;
		this.m_environmentId = environmentId;
		this.m_environmentName = environmentName;
		this.m_destTechnologyCode = destTechnologyCode;
		
		// A null proxyId falls back to the id of the first proxy loaded from the DB, which costs a
		// DB round trip; MainThread.verifyNotMainThread is checked before that load.
		if (proxyId == null){
			MainThread.verifyNotMainThread();
			this.m_proxyId = DbProxy.loadFirst().getId();
		}
		else
		{
			// A non-numeric proxyId makes Integer.parseInt throw NumberFormatException, which
			// leaves the constructor unchecked.
			this.m_proxyId = Integer.parseInt(proxyId);
		}
	}

	public String getInstallationId() {
		return m_installationId;
	}

	public String getProductCode() {
		return m_productCode;
	}

	public String getInstallationCode() {
		return m_installationCode;
	}

	public String getServerId() {
		return m_serverId;
	}

	public String getServerName() {
		return m_serverName;
	}

	public String getInstanceId() {
		return m_instanceId;
	}

	public String getInstanceName() {
		return m_instanceName;
	}

	public String getTechnologyCode() {
		return m_technologyCode;
	}

	public String getEnvironmentId() {
		return m_environmentId;
	}

	public String getEnvironmentName() {
		return m_environmentName;
	}

	public String getDestTechnologyCode() {
		return m_destTechnologyCode;
	}

	public int getProxyId() {
		return m_proxyId;
	}
}
