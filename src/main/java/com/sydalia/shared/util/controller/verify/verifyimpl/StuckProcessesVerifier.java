/*
 * Runs the stuck-process check over every server listed in the task parameters, giving each server
 * its own ServerStuckProcessesVerifier. init reads the per-agent and per-server allowances.
 * getStatus and forceGetStatus walk the server ids in order and stop at the first server that
 * fails. getVerifier builds each per-server verifier once and caches it by server id, so later
 * calls reuse it.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;

import java.util.HashMap;

public class StuckProcessesVerifier extends AbstractVerifier
{
	private int m_perAgent = 6;
	private int m_perServer = 10;

	/**
	 * @see AbstractVerifier#init(Conf)
	 */
	public void init(Conf configuration) throws Exception
	{
		super.init(configuration);
		// A value that is not an integer makes parseInt throw, so init fails.
		m_perAgent = Integer.parseInt(configuration.getString("processes-per-agent"));
		m_perServer = Integer.parseInt(configuration.getString("processes-per-server"));
	}

	/**
	 * Each cached verifier keeps the allowances that were current when it was created, so init
	 * must run before the first status call.
	 */
	private HashMap<Integer, Verifier> m_verifiers = new HashMap<Integer, Verifier>();

	public boolean forceGetStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException
	{
		boolean result = true;
		for (Integer serverId : taskParameters.getServersIds())
		{
			// Servers after the first failing one are not checked, and an empty id list yields
			// true.
			result = result && getVerifier(serverId).forceGetStatus(status, taskParameters);
			if (!result)
				return result;
		}
		return result;
	}

	public boolean getStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException
	{
		boolean result = true;
		for (Integer serverId : taskParameters.getServersIds())
		{
			// Same walk as forceGetStatus, but it calls getStatus on each per-server verifier.
			result = result && getVerifier(serverId).getStatus(status, taskParameters);
			if (!result)
				return result;
		}
		return result;
	}

	/**
	 * @see AbstractVerifier#doTest(RuleStatus, TaskParameters)
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters)
	{
		// this method will not be called by forceGetStatus / getStatus of this object.
		// however, if somebody will call other forceGetStatus / getStatus, we don't want to fail.
		// just return negative result, because we can't make an operation on multiple servers.
		return false;
	}

	protected Verifier getVerifier(int serverId) throws PssInternalException
	{
		Verifier ret = m_verifiers.get(serverId);
		if (ret == null)
		{
			ret = createNewVerifier(serverId);
			m_verifiers.put(serverId, ret);
		}
		return ret;
	}

	protected Verifier createNewVerifier(int serverId) throws PssInternalException
	{
		ServerStuckProcessesVerifier ret = new ServerStuckProcessesVerifier();
		// Gives the new verifier this verifier as the source of its cache settings.
		ret.setCacheSettings(this);

		// Loads the server by id; whatever loadById throws propagates out of getVerifier, and
		// nothing is cached for that id.
		ret.setServer(DbServer.loadById(serverId, true));
		ret.setPerAgent(m_perAgent);
		ret.setPerServer(m_perServer);

		return ret;
	}

}
