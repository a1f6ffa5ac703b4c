package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Exports one dialog's settings to an XML file. Flat rows, from a predefined DB query or from rule
 * objects, are grouped into definition elements under a root named after the dialog.
 */
public abstract class ExportSettings 
{
	/** Nodes from the XML returned by the definitions DB query. */
	protected static final String PROXY_ALIAS = "PROXY_ALIAS";
	protected static final String PROXY_ID = "PROXY_ID";
	protected static final String ID = "ID";
	protected static final String NAME = "NAME";
	
	protected static final String ENTITY = "ENTITY";
	protected static final String TECHNOLOGY = "TECHNOLOGY";
	protected static final String RULE_NAME = "RULE_NAME";
	
	/** Proxy alias representing a rule applied to all proxies */ 
	public static final String PROXY_ALL_FICTIVE_ALIAS = "*";

	/**
	 * PRIVATE VARIABLES
	 * */
	private String m_settingsFile;
	private String m_dialogName;
	private String m_dialogsEntityName;
	private String m_dialogEntitySonName;
	private Arguments m_arguments;
	
	/**
	 * The three names become the root element, each definition element and each child of a
	 * definition, in that order.
	 */
	public ExportSettings(String dialogName, String dialogsEntityName, String dialogEntitySonName)
	{
		m_dialogName = dialogName;
		m_dialogsEntityName = dialogsEntityName;
		m_dialogEntitySonName = dialogEntitySonName;
	}

	/**
	 * The predefined query must return rows under "rowset", each carrying at least an ID child.
	 */
	protected abstract String getDefinitionsPredefinedQueryFileName();
	protected abstract String getDefinitionsPredefinedQueryName();
	protected abstract String getDefinitionsDatabasePool() throws PssInternalException;
	protected abstract Element initSon(String sonName, Element row);
	protected abstract Element initDefinition(String definitionName, Element row);

	/**
	 * Method invoked from the command line to export settings from the installed systems databases.
	 * 
	 * @throws PssInternalException
	 */
	public void doExport() throws PssInternalException
	{
		//Checks input arguments
		m_settingsFile = m_arguments.getArgument("settingsfile", true);
		
		//Loads settings definitions
		List<?> settings = getSettingsDefinitionsFromDb();
		
		//Creates hierarchical XML settings
		Element hierarchicalSettings = buildHierarchicalSettings(settings);
		
		//Exports definitions to settings file
		exportSettings(hierarchicalSettings);
	}
	
	/**
	 * Method invoked to export settings from the installed systems databases.
	 * 
	 * @param rules Settings to be exported.
	 * @param exportFileName Name of the file to be used to export the settings.
	 * @throws PssInternalException
	 */
	public void doExport(List<DbDefinitionRule> rules, String exportFileName) 
		throws PssInternalException
	{
		//Holds the export file name
		m_settingsFile = exportFileName;
		
		//Loads settings definitions
		List<Element> settings = getSettingsDefinitionsFromParameter(rules);
		
		//Creates hierarchical XML settings
		Element hierarchicalSettings = buildHierarchicalSettings(settings);
		
		//Exports definitions to settings file
		exportSettings(hierarchicalSettings);
	}
	
	/**
	 * Gets the settings info from the setting parameters as a list of XML rows 
	 * to be easily integrated with method used to retrieve setting from DB.
	 * 
	 * @param rules Settings to be exported.
	 * @return Settings as a list of XML rows.
	 * @throws PssInternalException
	 */
	private List<Element> getSettingsDefinitionsFromParameter(List<DbDefinitionRule> rules) 
		throws PssInternalException
	{
		// Rows are emitted grouped per definition because buildHierarchicalSettings opens a new
		// definition whenever the ID changes. Definition order follows HashMap iteration, not
		// input order.
		List<Element> settings = new LinkedList<>();
		
		//Groups settings by their parent definitions
		Map<Integer, List<DbDefinitionRule>> rulesOrdered = orderSettingsParameter(rules);
		
		//Creates one XML row for each setting, keeping the rules of a definition together
		for (List<DbDefinitionRule> defRules : rulesOrdered.values())
		{
			for (DbDefinitionRule rule : defRules)
			{
				Element row = new Element("row");
				// The subclass must write an ID child. buildHierarchicalSettings reads it and
				// throws NullPointerException without it.
				setExportRowAttributesFromDbObject(row, rule);
				//Adds row to list
				settings.add(row);
			}
		}	
		return settings;
	}
	
	/**
	 * Groups the settings given as parameter by their definition.
	 * 
	 * @param rules Setting information.
	 * @return Settings grouped by parent definition (the key is the ID of the definition).
	 * @throws PssInternalException
	 */
	private Map<Integer, List<DbDefinitionRule>> orderSettingsParameter(List<DbDefinitionRule> rules) 
		throws PssInternalException
	{
		//Creates a map of definition ID versus rules
		Map<Integer, List<DbDefinitionRule>> definitions = new HashMap<>();
		
		//Iterates settings finding their parents
		for (DbDefinitionRule rule : rules)
		{	
			// Rules of one definition keep their input order. An empty input list yields no rows,
			// and so an empty root.
			List<DbDefinitionRule> defRules = definitions.get(rule.getDefinitionId());
			if (defRules == null)
			{
				//Creates the definition and adds it to the map
				defRules = new LinkedList<>();
				definitions.put(rule.getDefinitionId(), defRules);
			}
			defRules.add(rule);
		}
		
		return definitions;
	}
	
	/**
	 * Gets the setting definitions from the database.
	 * 
	 * @return The list of definitions wrapped in XML rows.
	 * @throws PssInternalException
	 */
	private List<?> getSettingsDefinitionsFromDb() throws PssInternalException
	{
		//Creates definitions query
		QueriesBuilder qb = new QueriesBuilder(getDefinitionsDatabasePool(), false);
		// The query name and file come from the subclass. Only one request is added, so only one
		// rowset is read back.
		qb.addPreDefinedRequest("id1", 
				getDefinitionsPredefinedQueryName(), 
				null, null,
				getDefinitionsPredefinedQueryFileName(), 
				null,
				null,
				null);

		//Runs definitions query
		Element result;
		try
		{
			result = qb.sendRequestToFocal().getRootElement();
			// Errors reported inside the answer at any level are turned into exceptions. Together
			// with transport failures they are wrapped into one InfraException.
			XmlAnswer.checkNoErrorAllLevels(result);
		}
		catch(Exception e)
		{
			throw new InfraException(e, "Unable to retrieve setting definitions from database.");
		}
		
		//Gets definitions from results
		List<?> rows = result.getChild("rowset").getChildren("row");
		
		return rows;
	}	
	
	/**
	 * Writes the exported XML settings to the identified settings file.
	 * 
	 * @param settingsForExport The hierarchical XML settings.
	 * @throws PssInternalException
	 */
	private void exportSettings(Element settingsForExport) throws PssInternalException
	{
		try
		{
			new XmlPrinter(settingsForExport).print(m_settingsFile);
		}
		catch(Exception e)
		{
			//wraps exception to report induced environment errors 
			throw new InfraException(e, "Unable to write the exported settings to file (" + m_settingsFile + ").");
		}		
	}
	
	/**
	 * Creates a hierarchical XML representation or the settings.
	 * 
	 * @param settings The settings definitions plus their rules in the same XML file as rows.
	 * @return The hierarchical settings definitions plus their locations.
	 * @throws PssInternalException
	 */
	protected Element buildHierarchicalSettings(List<?> settings)  throws PssInternalException
	{
		//Creates the iterator
		ListIterator<?> iterator = settings.listIterator();
		
		Element definitions = new Element(m_dialogName);
		//The following element is used as a cursor which travels from definition to
		//definition
		String lastId = "";
		Element definition = null;
		
		//Loops on entities
		while (iterator.hasNext())
		{
			//Gets the current row
			Element row = (Element) iterator.next();
			// Rows must arrive with equal IDs adjacent. For example, IDs 1,1,2,1 give three
			// definitions, the last "1" being a separate element.
			String currentId = row.getChildText(ID);
			
			if (!currentId.equals(lastId))
			{
				if (definition != null)
				{
					// A definition is attached only when the next one starts, so the last one is
					// attached after the loop.
					definitions.addContent(definition);
				}
			
				definition = initDefinition(m_dialogsEntityName, row);
			}
		
			//Creates the XML, representing the entity  and adds it to the definition
			definition.addContent(initSon(m_dialogEntitySonName, row));

			lastId = currentId;
		}
		//Note that this condition is necessary as there may be no settings at all
		if (definition != null) 
		{
			definitions.addContent(definition);
		}
		
		return definitions;
	}	

	public void setArguments(Arguments argumets) 
	{
		m_arguments = argumets;
	}

	public Arguments getArguments() 
	{
		return m_arguments;
	}

	protected void exportProxy(Element definition, Element row) 
	{
		String proxyAlias = row.getChildText(PROXY_ALIAS);
		String proxyId = row.getChildText(PROXY_ID);
		// Proxy id -1 means every proxy and is exported as "*". A non-numeric PROXY_ID throws
		// NumberFormatException. Without PROXY_ID the row's alias is used as is.
		if (proxyId != null && Integer.valueOf(proxyId).intValue() == DbProxy.PROXY_ALL_ID) 
		{
			proxyAlias = PROXY_ALL_FICTIVE_ALIAS;
		}
		definition.setAttribute("proxy_alias", proxyAlias);
	}
	
	protected void exportProxy(Element exportRow, DbDefinition definition) throws PssInternalException 
	{
		// Writes the same PROXY_ID/PROXY_ALIAS children as a DB row, so object-based rows can be
		// read like DB rows.
		exportRow.addContent(new Element(PROXY_ID).setText(String.valueOf(definition.getProxyId())));
		if (definition.getProxyId() == DbProxy.PROXY_ALL_ID) 
		{
			exportRow.addContent(new Element(PROXY_ALIAS).setText(PROXY_ALL_FICTIVE_ALIAS));
		} 
		else 
		{
			// Any other proxy id costs one DB lookup per call to resolve its alias.
			exportRow.addContent(new Element(PROXY_ALIAS).setText(DbProxy.loadById(definition.getProxyId(), true).getAlias()));
		}
	}

	/**
	 * Must add every child that initDefinition and initSon read, including ID.
	 */
	protected abstract void setExportRowAttributesFromDbObject(Element exportRow, DbDefinitionRule rule) throws PssInternalException;
}
