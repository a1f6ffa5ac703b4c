/*
 * Loads every agent row returned by the "GetAgentsSnapshot" query into an in-memory list and
 * writes that list out as XML. The static factory builds an instance and fills it from the
 * database before returning it, so callers only receive a filled snapshot. listAgentsSnapshot then
 * walks the list in query order and hands each row's output to AgentSnapshot inside a
 * rowsets/rowset wrapper.
 */
package com.sydalia.infra.license.core.actions.snapshot;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;

public class AgentsSnapshot {
	
	private final String GET_AGENTS_SNAPSHOT = "GetAgentsSnapshot";
	/**
	 * Filled once by getAgentsSnapshotFromDB; its order is the order in which rows come back from
	 * the query, and listing keeps that order.
	 */
	private LinkedList<AgentSnapshot> m_agentsSnapshot = new LinkedList<AgentSnapshot>();
	
	private static int RES_11267 = 11267;
	private static int RES_11268 = 11268; 
	
	public static AgentsSnapshot getAgentsSnapshot() throws PssInternalException {		
		final AgentsSnapshot agentsSnapshot = new AgentsSnapshot();
		agentsSnapshot.getAgentsSnapshotFromDB();
		return agentsSnapshot;
	}

	private void getAgentsSnapshotFromDB() throws PssInternalException {
		I3DbResultSetQuery allAgents = new I3DbResultSetQuery(
				GET_AGENTS_SNAPSHOT, "in_license.xml");
		try {
			setAgentsList(allAgents);
		} catch (Exception e) {
			final InfraException licensesException = new InfraException(e,
					"Failed retrieving agents list from i3 database.");
			licensesException.setErrorNumber(RES_11267);
			throw (licensesException);
		} finally {
			// Runs whether reading succeeded or threw, so the query is released in every case.
			allAgents.free();
		}
	}

	private void setAgentsList(I3DbResultSetQuery allAgents)
			throws PssInternalException {
		try {
			HashMap<String, String> agent;
			// getNext returns null once rows are exhausted; an empty result leaves the list empty,
			// and listing still writes the empty wrapper tags.
			while ((agent = allAgents.getNext()) != null) {
				addAgentToList(agent);
			}
		} catch (RetrieverException e) {
			final InfraException licensesException = new InfraException(e,
					"Failed retrieving agent data from result.");
			licensesException.setErrorNumber(RES_11268);
			throw (licensesException);
		}
	}
	
	private void addAgentToList(HashMap<String, String> agent) {
		final AgentSnapshot agentSnapshot = new AgentSnapshot(agent);
		m_agentsSnapshot.add(agentSnapshot);
	}
	
	public void listAgentsSnapshot(PrintStream output) {
		XmlStreamWriter.printXmlTagStart(output, "rowsets", null);
		XmlStreamWriter.printXmlTagStart(output, "rowset", null);
		for (AgentSnapshot agentSnapshot : m_agentsSnapshot) {
			agentSnapshot.listAgentSnapshot(output);
		}
		XmlStreamWriter.printXmlTagEnd(output, "rowset");
		XmlStreamWriter.printXmlTagEnd(output, "rowsets");
		output.flush();
	}
}
