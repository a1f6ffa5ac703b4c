/*
 * Builds a shared map from vendor code to J2eeVendor out of the children of the J2EE product's
 * "application-types" registry tree, then answers lookups by code, by the "j2ee-type" setup
 * parameter, or as a sorted list. The map is static, so only a constructor call that finds it null
 * parses the tree, and later instances reuse the result. produce reads the parameter and hands it
 * to produceByType, which simply calls getByName.
 */
package com.sydalia.j2ee.setup.components.types.vendors;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Mapping between java vendor code to the vendor details, read from the "application-types" product tree
 * 
 */
public class FactoryJ2eeVendor
{
	/**
	 * References the java vendors by its code
	 */
	private static HashMap<String, J2eeVendor> m_vendors = null;

	public FactoryJ2eeVendor() throws PssInternalException 
	{
		//only the first instance creation parses the xml
		if (m_vendors == null)
		{
			// Entries are collected in a local map and published only after the loop, so if any
			// vendor element fails to parse, m_vendors stays null and the next construction parses
			// again.
			HashMap<String, J2eeVendor> vendors = new HashMap<String, J2eeVendor>();
			Element applications = SetupRegistrySettings.getInstance().getProductTree( RegisteredProductJ2ee.PRODUCT_CODE, "application-types");
			//Set java vendor' elements 
			for (Object application : applications.getChildren())
			{
				Element applicationXml = (Element) application;
				J2eeVendor vendor = new J2eeVendor(applicationXml);
				// Vendors sharing a code overwrite each other, so the last such element in the
				// tree wins.
				vendors.put(vendor.getCode(), vendor);
			}
			m_vendors = vendors;
		}
	}

	/**
	 * Produce by java vender setup parameter code
	 */
	public J2eeVendor produce(SetupParameters parameters) throws PssInternalException
	{
		String type = parameters.getParameterValue("j2ee-type", true);
		return produceByType(type);
	}

	public J2eeVendor produceByType(String type) throws PssInternalException
	{
		return getByName(type);
	}

	public J2eeVendor getByName(String name) throws PssInternalException
	{
		J2eeVendor vendor = m_vendors.get(name);
		if (vendor != null)
			return vendor;
		else
		{
			// An unknown name, including null, is reported with every known code listed so the
			// user can correct the parameter.
			InfraException ex = new InfraException(null, name + " is invalid. allowed values are "
					+ new EnhancedSet<String>(m_vendors.keySet()).toNiceString());
			throw ex;
		}
	}

	public LinkedList<J2eeVendor> getAllTypes() throws PssInternalException
	{
		LinkedList<J2eeVendor> list = new LinkedList<J2eeVendor>();
		list.addAll(m_vendors.values());
		// Ordering comes from J2eeVendor.compareTo, so the list is ascending by code string.
		Collections.sort(list);
		return list;
	}
}
