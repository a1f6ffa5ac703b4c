/*
 * Selects servers by operating system, using either the OS type or the flavor. init reads both
 * optional attributes and requires at least one. When both are given it keeps only the type.
 * getServersFilter loads servers through DbServers.loadAll and keeps those whose type matches, or
 * whose flavor matches when no type is set. It adds no mandatory servers.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class UpdateFilterOs extends UpdateFilter {
	public static final String TYPE_OS = "os";
	private static final String OS_FLAVOR = "flavor";
	private static final String OS_TYPE = "type";
	
	private OsFlavor m_flavor;
	private OsType m_type;
	
	public UpdateFilterOs() {
	}
	
	public UpdateFilterOs(OsFlavor flavor, OsType type) {
		m_flavor = flavor;
		m_type = type;
	}
	
	@Override
	public void init(UpdateId updateId, Element filterElement) throws PssInternalException {
		super.init(updateId, filterElement);
		String flavorString = getFilterElementData(filterElement, OS_FLAVOR, false);
		String typeString = getFilterElementData(filterElement, OS_TYPE, false);
		
		if (flavorString == null && typeString == null)
			throw new InfraException(null, "one of " + OS_FLAVOR + "," + OS_TYPE + " must be specified for os filter");
		
		// For example, if both flavor and type are present, the flavor string is dropped and the
		// filter matches on type alone.
		if (flavorString != null && typeString != null)
			flavorString = null;
		
		// Both fields are reset so that values from an earlier assignment do not carry over into
		// this init.
		m_flavor = null;
		if (flavorString != null) {
			FactoryOsFlavor factory = new FactoryOsFlavor();
			m_flavor = factory.getByDbName(flavorString);
		}
		
		m_type = null;
		if (typeString != null) {
			FactoryOsType factory = new FactoryOsType();
			m_type = factory.getByDbName(typeString);
		}
	}
	
	@Override
	public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException {
		DbServers servers = new DbServers();
		// With onlyMandatory the result is empty, because OS filters mark no server as mandatory.
		if (onlyMandatory)
			return servers;
		
		for (DbServer dbServer : DbServers.loadAll(true, false)) {
			if (isServerMatch(dbServer))
				servers.add(dbServer);
		}
		
		return servers;
	}
	
	public boolean isServerMatch(DbServer dbServer) throws PssInternalException {
		// Type takes precedence, and flavor is compared only when no type is set.
		if (m_type == null) {
			OsFlavor flavor = dbServer.getOsFlavor();
			if (flavor.equals(m_flavor))
				return true;
			
			return false;
		}
		
		OsType type = dbServer.getOsType();
		if (type.equals(m_type))
			return true;
		
		return false;
	}
	
	@Override
	public Element toXml() throws PssInternalException {
		Element result = new Element(TYPE_OS);
		// Each field is written as an attribute only when it is set.
		if (m_type != null)
			result.setAttribute(OS_TYPE, m_type.getCode());
		if (m_flavor != null)
			result.setAttribute(OS_FLAVOR, m_flavor.getCode());
		
		return result;
	}
	
	public OsType getOsType() {
		return m_type;
	}
	
	public OsFlavor getOsFlavor() {
		return m_flavor;
	}
	
	@Override
	public String toString() {
		// If neither field is set, the text stays null.
		String result = null;
		if (m_flavor != null)
			result = "flavor " + m_flavor;
		
		if (m_type != null) {
			if (result == null)
				result = "";
			else
				result += " ";
			result += " os " + m_type;
		}
		
		return result;
	}
}
