package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;
import java.util.HashMap;

/**
 * Basically, just a map that encapsulates Code-specific methods, and also returns a ComponentInstallationType object from a DbInstallation
 */
public class ComponentInstallationTypes {
	/**
	 * Keyed by ComponentInstallationType.getCode, in the form "product-installation".
	 */
	private HashMap<String, ComponentInstallationType> m_types = new HashMap<String, ComponentInstallationType>();

	public void addType(ComponentInstallationType type) {
		// A type whose code is already present replaces the earlier entry.
		m_types.put(type.getCode(), type);
	}


	public void addTypes(ComponentInstallationTypes types) {
		// Incoming types override existing entries that have the same code.
		m_types.putAll(types.m_types);
	}

	public ComponentInstallationType getType(DbInstallation dbInstallation) throws PssInternalException {
		String code = ComponentInstallationType.getCode(dbInstallation.getProduct().getProductCode(), dbInstallation.getType().getInstallationCode());
		// Returns null for an unregistered pair; there is no mandatory check here.
		return m_types.get(code);
	}

	/**
	 * @return the ICType, or NULL if there is no such ICType for this product code / installation code pair and it is not mandatory
	 */	
	public ComponentInstallationType getType(ProductCode productCode, InstallationCode installationCode, boolean mandatory) throws PssInternalException {
		return getType(productCode.getCode(), installationCode.getCode(), mandatory);
	}

	/**
	 *	@return the ICType, or NULL if there is no such ICType for this product code / installation code pair and it is not mandatory
	 */
	public ComponentInstallationType getType(String productCode, String installationCode, boolean mandatory) throws PssInternalException {

		// Must match the format in ComponentInstallationType.getCode, or lookups miss.
		String code = productCode + "-" + installationCode;
		return getType(code, mandatory);
	}

	public ComponentInstallationType getType(String code, boolean mandatory) throws PssInternalException {
		ComponentInstallationType ret = m_types.get(code);
		if (mandatory) {
			if (ret == null)
				throw new InfraException (null, "invalid installation type " + code);
		}

		return ret;
	}

	/**
	 * The input is upper-cased, then matched against the codes of registered types. The first
	 * match is returned; unmatched input returns null unless mandatory.
	 */
	public InstallationCode produceInstallation(String installationCode, boolean mandatory) throws PssInternalException {
		installationCode = EnhancedString.upper(installationCode);
		
		for (ComponentInstallationType ict: m_types.values()) {
			InstallationCode ic = ict.getInstallationCode();
			if (ic.equals(installationCode)) {
				return ic;
			}
		}
		
		if (mandatory) {
			throw new InfraException (null, "installation code (" + installationCode + ") not found");
		}
		return null; // not mandatory
	}
	
	public Collection<ComponentInstallationType> getAll() {
		// A view backed by the map, so later addType calls show up in it.
		return m_types.values();
	}
}
