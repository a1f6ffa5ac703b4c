package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.Hashtable;

import org.jdom.Element;

/**
 * Lazily built singleton. For each of three folders it maps a technology code to the root element
 * of that technology's XML file.
 */
public final class EntitiesConfiguration
{	
	/**
	 * Paths are relative to the process working directory. The SLA base has no trailing slash
	 * because the two sub-folders add it.
	 */
	private final static String GROUPING_CONFIG_FOLDER = "./products/i3fp/dialogs/etc/grouping/";
	private final static String SLA_CONFIG_FOLDER = "./products/i3fp/dialogs/etc/sla";
	private final static String SLA_SERVICE_CONFIG_FOLDER = SLA_CONFIG_FOLDER + "/service/";
	private final static String SLA_RESPONSE_CONFIG_FOLDER = SLA_CONFIG_FOLDER + "/response/";
	
	private static EntitiesConfiguration entitiesConfiguration = null;
	
	private Hashtable<String, Element> m_groupingConfiguration;
	
	private Hashtable<String, Element> m_slaServiceConfiguration;
	private Hashtable<String, Element> m_slaResponseConfiguration;
	
	private EntitiesConfiguration()
	{
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create and read the files only once.
	 */
	public static synchronized EntitiesConfiguration getInstance() throws PssInternalException
	{
		if (entitiesConfiguration == null)
		{
			EntitiesConfiguration instance = new EntitiesConfiguration();
			instance.init();
			entitiesConfiguration = instance;
		}
		return entitiesConfiguration;
	}
	
	/**
	 * Read each of the XML configuration files one by one.
	 * 
	 * @throws PssInternalException
	 */
	private void init() throws PssInternalException
	{
		try
		{
			m_groupingConfiguration = initConfiguration(GROUPING_CONFIG_FOLDER);
			
			m_slaServiceConfiguration = initConfiguration(SLA_SERVICE_CONFIG_FOLDER);
			m_slaResponseConfiguration = initConfiguration(SLA_RESPONSE_CONFIG_FOLDER);
		}
		catch (Exception e)
		{
			// Any failure in any of the three folders, including a missing folder, surfaces as
			// this single error.
			throw new InfraException(e, "Unable to parse dialog configuration file.");
		}	
	}
	
	/**
	 * Parses and builds the configuration(s) of the given folder.
	 * 
	 * @param configPath The file system representation of the folder.
	 * @return A configuration mapping the technology code (the root "type" attribute) of each file to its parsed root element.
	 * @throws PssInternalException
	 */
	private Hashtable<String, Element> initConfiguration(String configPath) throws PssInternalException
	{
		Hashtable<String, Element> configuration = new Hashtable<>();
		File folder = new File(configPath);
		File[] files = folder.listFiles();
		// listFiles returns null when the folder is missing or not a directory, which throws here.
		// Every entry is parsed whatever its extension.
		for (int i=0; i < files.length; i++) 
		{
			File file = files[i];
			Element technology = new XmlBuilder(file).getRoot();
			String technologyCode = technology.getAttributeValue("type");
			// Hashtable rejects null, so a file without a "type" root attribute fails the whole
			// load. When two files share a type, the one listed later wins, and listing order is
			// not fixed.
			configuration.put(technologyCode, technology);
		}    
		return configuration;	
}
	
	/**
	 * 
	 * @param technologyCode The code which defines the technology.
	 * @return The configuration which defines the different grouping entities/identifiers for a given technology. 
	 */
	public Element getGroupingConfigurationByTechnology(String technologyCode)
	{
		// Null for a technology code with no grouping file.
		return m_groupingConfiguration.get(technologyCode);
	}
	
	/**
	 * 
	 * @param technologyCode The code which defines the technology.
	 * @param type The SLA category (S for Service, anything else for Response).
	 * @return The configuration which defines the different SLA entities/identifiers for a given technology and SLA category. 
	 */
	public Element getSlaConfigurationByTechnologyAndType(String technologyCode, String type)
	{
		// Only an exact, case-sensitive "S" selects service SLA. Any other value, including "s",
		// reads the response map. A null type throws.
		if (type.equals("S"))
		{
			return m_slaServiceConfiguration.get(technologyCode);
		}
		return m_slaResponseConfiguration.get(technologyCode);
	}
	
}
