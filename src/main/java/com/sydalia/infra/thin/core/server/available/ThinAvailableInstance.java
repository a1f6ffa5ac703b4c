/*
 * Holds one instance's availability record as read from XML: its id, its last data time and the
 * SSL servers that reported it. Records are merged into a map keyed by id through update, where a
 * later record with the same id raises the stored time to the larger value and adds its servers.
 * Servers can be removed again when they are reported down, and the instance counts as
 * SSL-available while its server set is not empty. toXml writes the same id, time and server
 * elements that the XML constructor reads back.
 */
package com.sydalia.infra.thin.core.server.available;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;

import org.jdom.Element;

public class ThinAvailableInstance {
    public static final String INSTANCE = "instance";

    private static final String ID = "id";
    private static final String SERVER = "server";
    private static final String TIME = "time";

    private int m_translatedId;
    private long m_lastDataTime;
    
    private DbServers m_sslServers;
    
	/**
	 * Builds a record from a single server's answer, so its server set starts with just that
	 * server.
	 */
	public ThinAvailableInstance(Element xml, DbServer server) throws PssInternalException {		
		init(xml);		
		m_sslServers.add(server);
	}
	
	
	/**
	 * Used when reloading saved state. A server id for which getById returns null is skipped, and
	 * non-numeric server text throws NumberFormatException.
	 */
	public ThinAvailableInstance(Element xml, DbServers allServers) throws PssInternalException {
		init(xml);

		for (Element data : XmlUtility.getChildren(xml, SERVER)) {
			int id = Integer.parseInt(data.getText());
			DbServer server = allServers.getById(id, false);
			if (server == null) {
				continue;
			}
			m_sslServers.add(server);			
		}
	}

	/**
	 * Both constructors go through here, so id and time are mandatory in every case and the server
	 * set always starts empty.
	 */
	private void init(Element xml) throws PssInternalException {
		m_translatedId = XmlUtility.getChildTextMandatoryAsInt(xml, ID);
		m_lastDataTime = XmlUtility.getChildTextMandatoryAsLong(xml, TIME);
		m_sslServers = new DbServers();
	}

	public long getLastDataTime() {
		return m_lastDataTime;
	}
	
	public boolean isSslAvailable() throws PssInternalException {
		if (m_sslServers.size() == 0) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * When the id is absent, this object itself is stored, so later merges change it in place.
	 * Otherwise the existing record keeps the larger time (stored 100, incoming 250 gives 250) and
	 * gains any new servers.
	 */
	public void update(HashMap<Integer, ThinAvailableInstance> result) {
		ThinAvailableInstance existing = result.get(m_translatedId);
		if (existing == null) {
			result.put(m_translatedId, this);
		}
		else {
			existing.m_lastDataTime = Math.max(m_lastDataTime, existing.m_lastDataTime);
			existing.m_sslServers.addIfNotExist(m_sslServers);
		}
	}

	public void setServerDown(DbServer server) throws PssInternalException {
		m_sslServers.remove(server);
	}

	/**
	 * Returns true only when this removal leaves no server, telling the caller the record has
	 * become empty.
	 */
	public boolean removeServerBeforeUpdate(DbServer server) {
		m_sslServers.remove(server);
		
		if (m_sslServers.size() == 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * A null server collection yields only the id and time elements. Each server is written as its
	 * decimal id, which is the form the XML constructor parses.
	 */
	public static Element toXml(Integer id, Long time, DbServers dbServers) {
		Element result = new Element(INSTANCE);
		
		result.addContent(new Element(ID).setText(id.toString()));
		result.addContent(new Element(TIME).setText(time.toString()));
		
		if (dbServers != null) {
			for (DbServer server : dbServers) {
				result.addContent(new Element(SERVER).setText(Integer.toString(server.getId())));
			}
			return result;
		}
		
		return result;
	}
	
	
	public Element toXml() {
		return toXml(m_translatedId, m_lastDataTime, m_sslServers);
	}
	
}
