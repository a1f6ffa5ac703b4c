/*
 * Serves the grouping-definition dialog on top of NewFormatDialog, which drives the generic save,
 * validate and delete flow. The constructor supplies the predefined query names and query file
 * that the base class runs. This class adds grouping-specific checks, translation cleanup and a
 * follow-up request. After a definition is saved, a "copy-grouping-files" request naming its
 * source technology goes to the in-sync-handler service. Validation refuses a name already used by
 * another definition and requires a proxy alias. Deleting translations removes the per-proxy
 * translated ids of the definition and each of its rules.
 */
package com.sydalia.infra.dialogs.grouping;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.dialogs.NewFormatDialog;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.main.core.dispatch.ClientRequestorParameters;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Dialog for adding a new grouping definition.
 */

public class GroupDialog extends NewFormatDialog implements ServerClassInterface
{
	/** Service ID. */
	public static final String 				SERVICE_ID 					= "in-grouping";
	
	/**
	 * Shared by all instances; it is reloaded on every getGuiConstants call rather than at
	 * construction.
	 */
	private static Logger 					logger; 		
	
	/** Constructor. */
	public GroupDialog()
    {      
		// These fields are inherited query identifiers that the base dialog uses for its
		// definition and rule CRUD; they must name queries present in the predefined file below.
		deleteDefPDQ 					= new String[]{"IS-delete-grouping"};
		deleteRuleByDefIdPDQ 			= "IS-delete-grouping-rule-by-def-id";
		deleteRuleByRuleIdPDQ 			= "IS-delete-grouping-rule-by-rule-id";
		getDefListPDQ 					= "IS-grouping-definitions-list";
		getRulesListPDQ 				= "IS-grouping-rules-list";
		insertDefPDQ 					= new String[]{"IS-grouping-set-def"};
		insertRulePDQ 					= "IS-grouping-set-rule";
		updateDefPDQ 					= new String[]{"IS-grouping-def-update"};
		updateRulePDQ 					= "IS-grouping-rule-update";
		
        predefinedFileName 				= "in_grouping_predefined_queries.xml";
		loggerName = "com.sydalia.dialogs";
    }
   	   
   	/**
	 * Create and write Grouping GUI constants to XML.
	 *
	 * @return XML containing Grouping GUI constants
	 */
	protected Document getGuiConstants(String userId) throws PssInternalException
	{	
		// The static logger is only assigned here, so this method must run before anything else in
		// this class logs through it.
		logger = LogService.loadLogger(loggerName,null, "IN", "FP", null, null, false, null);

		Element tabsElm = new Element("SCREEN");

		tabsElm.setAttribute("name","GROUPING");		
		// Builds one SCREEN element named GROUPING holding the single GROUPING tab, read from the
		// given dialog resource folder.
		tabsElm.addContent(getTab("GROUPING","./products/i3fp/dialogs/etc/grouping/"));
				
		logger.fine(" GUI Grouping contants : ",new Object[] {tabsElm});
				
	    // The inherited response element receives only the constants this user is allowed to see,
	    // then gets a no-error marker before being wrapped in a Document.
	    responseElm.addContent(selectRelevantConstants(tabsElm,userId));	
	    
	    return new Document(responseElm.addContent(new DialogsErr().getNoError()));		
	}
	
	/**
	 * Walks definition/new/parameters and returns the value attribute of the first parameter named
	 * "source". For example, a parameter with name "source" and value "X" yields "X". It returns
	 * null when any level is missing or no parameter matches, and setDefinition takes null to mean
	 * no file-copy request.
	 */
	private String getTechnology(Element queries)
	{
		Element	temp			= queries.getChild("definition");
		
		if (temp == null)
			return null;
		
		temp			= temp.getChild("new");
		
		if (temp == null)
			return null;
		
		temp			= temp.getChild("parameters");
		
		if (temp == null)
			return null;
				
		Iterator<?> 		parameters		= temp.getChildren("parameter").iterator();
		Element 		parameter;
		
		while (parameters.hasNext())
		{
			parameter		= (Element)parameters.next();
			
			String name		= parameter.getAttributeValue("name");
			
			if (name != null && name.equals("source"))
			{
				return parameter.getAttributeValue("value");
			}			
		}
		
		return null;
	}

	/**
	 * set new grouping definition in DB
	 */
	public Document setDefinition(Element queries) throws PssInternalException
	{		
		
		// Rule patterns are processed before the base class saves, so the stored rules reflect
		// that handling.
		handleRulesRegExp(queries);
		Document result = super.setDefinition(queries);
		// The technology is read from the same request after the save, and the group is then
		// loaded by the m_defId field.
		String	tech		= getTechnology(queries);
		
		if (tech != null)
		{
			try
			{
				DbGroupDefinition group	= DbGroupDefinition.loadById(m_defId, true);
										
				ClientRequestorParameters requestorParameters = new ClientRequestorParameters("in-sync-handler", RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL);
				Document 					message	= new Document();
				Element 					root		= new Element("root");
				Element 					request	= new Element("request");
				Element 					techElment;				
				request.setAttribute("type", "copy-grouping-files");
				root.addContent(request);
				techElment = new Element("technology");
				techElment.setText(tech);
				request.addContent(techElment);
				
				message.addContent(root);
				ProxyRequestMessage requestMessage = new ProxyRequestMessage(requestorParameters, message);
				
				// A proxy id of -1 makes the request go through the dispatcher's other overload
				// with the flag set to true; any other value sends it to that definition's own
				// proxy.
				if (group.getProxyId() == -1)
				{
					RequestDispatcher.sendAndReceive(requestMessage, true);
				}
				else
				{
					RequestDispatcher.sendAndReceive(Integer.valueOf(group.getProxyId()), requestMessage);
				}		
			}
			catch (PssInternalException e)
			{
				// A failed copy request is only logged as a warning, so the saved definition and
				// its result are still returned.
				SetupLogger.getLogger().warning("1000165", e);
			}			
		}
		
		return result;
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#sendRequest()
	 */
	@Override
	protected Document sendRequest() throws Exception {
		// The request built by the inherited queries builder runs in the main installation.
		return queriesBuilder.runRequestInFocal();
	}

	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#validateDefinition(org.jdom.Element)
	 */
	@Override
	protected void validateDefinition(Element definition)
		throws PssInternalException
	{
		// Only requests that carry a name are checked. Loading by name and comparing ids lets a
		// definition keep its own name on update. For example, saving id 5 as "A" when "A" belongs
		// to id 7 throws error 11132.
		final String definitionName = getDefinitionName(definition);
		if (definitionName != null)
		{
			final String definitionId = getDefinitionId(definition);
			
			// Get the definition
			final DbGroupDefinition dbDefinition = DbGroupDefinition.loadByName(definitionName, false);
					
			// Validate the name
			if (dbDefinition != null && dbDefinition.getId() != Integer.valueOf(definitionId).intValue())
			{
				PssInternalException e = new InfraException(null, "Duplicate name");
				e.setErrorNumber(11132);
				e.setParameter("entity_name", "Group");
				e.setParameter("name", definitionName);
				throw e;				
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#validateDefinitionRule(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	protected void validateDefinitionRule(Element definition, Element rules)
		throws PssInternalException
	{
		// Get Proxy
		final String definitionProxy = getDefinitionProxyAlias(definition);
		// The definition id, source and entity are read up front because every rule is validated
		// against them.
		final String definitionId = getDefinitionId(definition);
		final String definitionSource = getDefinitionParameter(definition, "source");
		final String definitionEntity = getDefinitionParameter(definition, "entity");
		// Stays -1 when the alias matches no stored proxy, and the rules are then validated with
		// that value.
		int proxyId = -1;
		if (definitionProxy != null && !"".equals(definitionProxy))
		{
			final DbProxy proxy = DbProxy.loadByAlias(definitionProxy, false);
			if (proxy != null)
			{
				proxyId = proxy.getId();
			}

			// Get the list of grouping rules for this definition
			final List<SetupParameters> definitionRulesParameters = getDefinitionRulesParameters(rules);
			// Rules are checked in order, and the first failing value1 aborts the save. Its
			// PssInternalException is rewrapped as an InfraException with the same message.
			if (definitionRulesParameters.size() > 0)
			{
				String ruleValue;
				// Run through the grouping rules and validate
				for (SetupParameters ruleParameters : definitionRulesParameters)
				{
					// Get the rule value
					ruleValue = ruleParameters.getParameterValue("value1", true);

					// Validate the grouping rule
					try
					{
						DbGroupDefinitions.validateRule(Integer.valueOf(definitionId),
								proxyId,
								definitionEntity,
								definitionSource,
								ruleValue);
					}
					catch (PssInternalException e)
					{
						throw new InfraException(e, e.getMessage());
					}
				}
			}
		}
		else
		{
			// A missing or empty proxy alias is rejected with error 11145 before any rule is
			// looked at.
			PssInternalException e = new InfraException(null, "Node is required");
			e.setErrorNumber(11145);
			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#deleteOldDefinition(java.lang.String)
	 */
	@Override
	protected void deleteOldDefinition(String oldDefinitionId)
		throws PssInternalException
	{
		// Load the old definition from the DB
		final DbGroupDefinition oldDefinition = new DbGroupDefinition(Integer.valueOf(oldDefinitionId).intValue(), true);

		// Delete the old definition
		oldDefinition.deleteDefinition();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#getSavedDefinition(int)
	 */
	@Override
	protected DbDefinition getSavedDefinition(int defId)
		throws PssInternalException
	{
		// Loads with the flag set to true, the same one used everywhere else in this class when
		// loading a definition by id.
		return DbGroupDefinition.loadById(defId, true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#getInformerMode()
	 */
	@Override
	protected String getInformerMode()
		throws PssInternalException
	{
		return "GROUPING_UPDATE";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#deleteTranslations(int)
	 */
	@Override
	protected void deleteTranslations(int defId)
		throws PssInternalException
	{
		DbProxyTranslatedId	dbProxyTranslatedId;
		
		// Loaded once so its rules can be walked for every proxy in the loop below.
		final DbGroupDefinition dbGroupDefinition = DbGroupDefinition.loadById(defId, true);

		// Delete the translated ids in all proxies
		for (DbProxy dbProxy : DbProxies.loadAll(false))
		{
			dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy,
															defId,
															DbGroupDefinition.class.getSimpleName(),
															false);
			// A proxy with no translation for this id is skipped rather than treated as an error.
			if (dbProxyTranslatedId != null)
			{
				dbProxyTranslatedId.delete();
			}
			
			// do the same for rules
			for (DbDefinitionRule dbDefinitionRule : dbGroupDefinition.getRules(true))
			{
				dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy,
																dbDefinitionRule.getId(),
																DbGroupRule.class.getSimpleName(),
																false);
				if (dbProxyTranslatedId != null)
					dbProxyTranslatedId.delete();				
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#deleteRuleTranslation(int)
	 */
	@Override
	protected void deleteRuleTranslation(int ruleId)
		throws PssInternalException
	{
		DbProxyTranslatedId	dbProxyTranslatedId;

		// Delete the rule's translated ids in all proxies
		for (DbProxy dbProxy : DbProxies.loadAll(false))
		{
			// Same per-proxy cleanup as deleteTranslations, limited to a single rule id.
			dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy,
															ruleId,
															DbGroupRule.class.getSimpleName(),
															false);
			if (dbProxyTranslatedId != null)
			{
				dbProxyTranslatedId.delete();
			}
		}
	}
}
