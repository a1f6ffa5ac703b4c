package com.sydalia.infra.license.core.actions.snapshot;

import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of the agents snapshot query, printed as a row element with one child per column.
 */
public class AgentSnapshot {

	private TreeMap<String, String> m_columns = new TreeMap<String, String>();

	public AgentSnapshot(HashMap<String, String> agent) {
		m_columns.putAll(agent);
	}

	public void listAgentSnapshot(PrintStream output) {
		XmlStreamWriter.printXmlTagStart(output, "row", null);
		for (Map.Entry<String, String> column : m_columns.entrySet()) {
			String value = column.getValue() == null ? "" : column.getValue();
			XmlStreamWriter.printXmlElement(output, column.getKey(), value, null, true);
		}
		XmlStreamWriter.printXmlTagEnd(output, "row");
	}
}
