package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.GuiOnlyAdminResources;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.List;

import org.jdom.Element;

/**
 * One SLA type: the SLA of one technology, read from a file of the response-time or service-time
 * folder. The file is the one the SLA dialog reads: a TECHNOLOGY element with the technology code
 * in "type", the GUI resource of its name in "title", the SAP RFC indicator in "rfc", and a
 * SERVER_SIDE_DATA element listing the agents (product, installation) that collect its data,
 * where an ALL_OF group needs every agent in it.
 */
public class SlaType implements InterfaceObjectWithParameters, Comparable<SlaType> {
	public static final String RFC_TWO_TYPES = "T";
	public static final String RFC_ONLY = "R";

	private String m_slaTypeCode;
	private TechnologyCode m_technology;
	private String m_displayName;
	private String m_rfcInd;
	private Element m_serverSideData;

	public SlaType(String filePath, GuiOnlyAdminResources resources, String slaTypeCode) throws PssInternalException {
		Element root = new XmlBuilder(filePath).getRoot();
		m_slaTypeCode = slaTypeCode;
		m_technology = RegisteredProducts.getInstance().produceTechnology(root.getAttributeValue("type"));
		String title = root.getAttributeValue("title");
		m_displayName = (title == null) ? m_technology.getResourceTextSafe(resources.getLanguage()) : resources.getResource(title);
		m_rfcInd = root.getAttributeValue("rfc");
		m_serverSideData = root.getChild("SERVER_SIDE_DATA");
	}

	protected SlaType(String slaTypeCode, TechnologyCode technology, String displayName, String rfcInd, Element serverSideData) {
		m_slaTypeCode = slaTypeCode;
		m_technology = technology;
		m_displayName = displayName;
		m_rfcInd = rfcInd;
		m_serverSideData = serverSideData;
	}

	/**
	 * The RFC measurement of a SAP SLA type whose indicator is "T", listed as a type of its own.
	 */
	public SlaType createRfcSap() {
		return new SlaType(m_slaTypeCode, m_technology, m_displayName + " (RFC)", RFC_ONLY, m_serverSideData);
	}

	/**
	 * True when the application has an instance of the technology and the agents that collect
	 * the data are installed for it. A type that names no agents needs none.
	 */
	public boolean includes(TechnologiesCodes environmentTechnologies, ComponentInstallationTypes environmentTypes) throws PssInternalException {
		if (environmentTechnologies.getTechnology(m_technology.getCode(), false) == null)
			return false;
		if (m_serverSideData == null)
			return true;
		List<?> agents = m_serverSideData.getChildren();
		if (agents.isEmpty())
			return true;
		for (Object agent : agents) {
			if (isAgentsInstalled((Element) agent, environmentTypes))
				return true;
		}
		return false;
	}

	private boolean isAgentsInstalled(Element agent, ComponentInstallationTypes environmentTypes) throws PssInternalException {
		if (!agent.getName().equals("ALL_OF"))
			return environmentTypes.getType(agent.getAttributeValue("product"), agent.getAttributeValue("installation"), false) != null;
		for (Object member : agent.getChildren()) {
			if (!isAgentsInstalled((Element) member, environmentTypes))
				return false;
		}
		return true;
	}

	public boolean hasViewPermissions(UserPermissionsManager userPermissionsManager) throws PssInternalException {
		return userPermissionsManager.hasPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, m_technology, UserPermissionsManager.ADMINISTRATE_VIEW);
	}

	@Override
	public Parameters getParameters(Object configuration) throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter("SLA_TYPE_NAME", m_displayName);
		parameters.setParameter("SLA_TYPE_CODE", m_slaTypeCode);
		parameters.setParameter("TECHNOLOGY", (m_technology == null) ? "" : m_technology.getCode());
		parameters.setParameter("RFC", (m_rfcInd == null) ? "" : m_rfcInd);
		return parameters;
	}

	public TechnologyCode getTechnologyCode() {
		return m_technology;
	}

	/**
	 * Null when the file has no indicator.
	 */
	public String getRfcInd() {
		return m_rfcInd;
	}

	public String getDisplayName() {
		return m_displayName;
	}


	@Override
	public int compareTo(SlaType other) {
		return m_displayName.compareTo(other.m_displayName);
	}

	@Override
	public String toString() {
		return m_slaTypeCode + " " + m_displayName;
	}
}
