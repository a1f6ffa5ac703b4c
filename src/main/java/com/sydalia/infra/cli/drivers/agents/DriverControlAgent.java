/*
 * Controls an agent on a named server instead of the local machine. It reuses the parent's
 * argument loading, type validation and reporting. Before acting, it checks the server's
 * installation record to confirm the installation is an agent and whether it is per instance. Call
 * order matters: loadArguments fills the fields, sanityTests sets m_instanceId, and controlAgent
 * uses both.
 */
package com.sydalia.infra.cli.drivers.agents;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.ui.UiMessages;

public class DriverControlAgent extends DriverControlAgentLocal {

	private DbServer m_server;
	/**
	 * Stays 0 unless sanityTests finds an instance whose name matches instance-name; it is read
	 * only when an instance name was given.
	 */
	private int m_instanceId=0;
	
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("proxy-alias");
		super.addValidArguments();
	}
	
	@Override
	public void doWork() throws PssInternalException {
		loadArguments();
		sanityTests();
		controlAgent();
	}
	
	@Override
	protected void loadArguments() throws PssInternalException {
		super.loadArguments();
		m_server = getArguments().getServerByArgumentUsingProxyIfRequired(true,false);
	}
	
	private void controlAgent() throws PssInternalException {
		Agent agent;
		// With no instance name, the agent is built without an instance id; otherwise the id
		// resolved by sanityTests is used.
		if (m_instance== null){
			agent = new Agent(m_server,m_product, m_installation);
		}
		else {
			agent = new Agent(m_server,m_product, m_installation, m_instanceId);
		}	
		
		if (m_type.equalsIgnoreCase(START)){
			agent.start();
		}
		else if (m_type.equalsIgnoreCase(STOP)){
			agent.stop();
		}
		else if (m_type.equalsIgnoreCase(IVP)){
			UiMessages ivpMessages = agent.ivp();
			// 11546 is the message shown when the ivp returns no messages.
			reportIvp(ivpMessages, 11546);
		}
		else {//status
			String status = agent.getStatus(null);
			reportStatus(status);
		}
	}
	
	/**
	 * Rejects, in this order: a type that is not one of the four values; an installation that is
	 * not an agent (11541); a per-instance agent given no instance (11542); an instance given for
	 * an agent that is not per instance (11543); and an instance name not among the installation's
	 * instances (11544, with the name as a parameter). Name matching is exact and case-sensitive.
	 */
	private void sanityTests()
			throws PssInternalException {
		validateType();

		ProductCode productCode=RegisteredProducts.getInstance().produceProduct(m_product);
		InstallationCode installationCode=RegisteredProducts.getInstance().produceInstallation(m_installation);

		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(
				m_server, productCode, installationCode ,false,true);
		
		
		if (!dbInstallation.getType().getIsAgent()){
			InfraException e = new InfraException(null, "not agent");
			e.setErrorNumber(11541);
			throw e;
		}
		
		boolean isPerInstance = AgentBase.isPerInstance(dbInstallation.getType());
		
		if (m_instance==null){
			if (isPerInstance){
				InfraException e = new InfraException(null, "instance must be specified");
				e.setErrorNumber(11542);
				throw e;
			}
			
			return;
		}
		
		if (!isPerInstance){
			InfraException e = new InfraException(null, "instance must NOT be specified");
			e.setErrorNumber(11543);
			throw e;
		}
		
		for (DbInstanceInstallation instanceInstallation : dbInstallation.getInstallationInstances(false)){
			if (instanceInstallation.getInstance().getName().equals(m_instance)){
				m_instanceId=instanceInstallation.getInstance().getId();
				return;
			}
		}
		
		InfraException e = new InfraException(null, "agent not defined per this instance");
		e.setErrorNumber(11544);
		e.setParameter("instance",  m_instance);
		throw e;
	}

}
