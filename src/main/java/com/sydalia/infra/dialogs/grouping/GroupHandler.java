/*
 * Handles save and delete requests for grouping definitions that arrive from a proxy. realDoWork
 * records the sending proxy, parses the parameters and resolves the technology. It checks the
 * user's administrate-execute permission on that technology, then dispatches on the "type"
 * parameter. Every helper reads the four instance fields set there, so realDoWork must run first.
 * The proxy's own ids are translated to main ids through DbProxyTranslatedId before any lookup.
 * Every request, successful or not, ends with a sync to all proxies. A new group also triggers a
 * "copy-grouping-files" request back to the sending proxy.
 */
package com.sydalia.infra.dialogs.grouping;

import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.main.core.dispatch.ClientRequestorParameters;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles grouping save and delete requests.
 */
public class GroupHandler extends MainRedirectedRequest 
{
	/**
	 * Request type that routes messages to this handler; copySyncFiles targets a different
	 * service, in-sync-handler.
	 */
	public static final String REQUEST_TYPE = "in-group-handler";
    
	private static final String ACTION_TYPE = "type";
	private static final String ACTION_SAVE = "save";
	private static final String ACTION_DELETE = "delete";
	
	private final static String GROUP_NAME = "group-name";
	private final static String GROUP_ID = "group-id";
	private final static String GROUP_RULE = "group-rule";
	private final static String RULE_ID = "rule-id";
	private final static String FOR_SLA = "for-sla";
	private final static String FOR_VOLUME = "for-volume";
	private final static String CUSTOM1 = "custom1";
	private final static String CUSTOM2 = "custom2";
	private final static String CUSTOM3 = "custom3";
	
	/**
	 * Prefix for the name generated when a new group arrives without a group-name.
	 */
	private final static String DEFAULT_NAME = "BT";

    
    /**
     * Per-request state set in realDoWork and read by every private helper.
     */
    private Parameters m_parameters;
    private String m_technology;
    private int m_sendingProxyId;    
    private DbProxy m_sendingProxy;
    
	/* (non-Javadoc)
	 * @see com.sydalia.infra.main.core.threads.MainRedirectedRequest#realDoWork(int, org.jdom.Element, org.jdom.Element)
	 */
	@Override
	protected void realDoWork(final int sendingProxyId, final Element request, Element response)
		throws PssInternalException
	{
		// load the sending proxy and set it in the handler
		m_sendingProxyId = sendingProxyId;
		m_sendingProxy = DbProxy.loadById(m_sendingProxyId, true);
		
		m_parameters = new Parameters(request);
		// GROUP_SOURCE is required even for edits, though an edit then replaces it with the stored
		// source.
		m_technology = m_parameters.getParameterValue("GROUP_SOURCE", true);
		final String proxyGroupId = m_parameters.getParameterValue(GroupHandler.GROUP_ID, false);
		// An existing group is checked against its stored source, not the requested one.
		if (proxyGroupId != null && !proxyGroupId.isEmpty())
		{
			// The group-id comes in the proxy's numbering and must be translated to the main id
			// before the stored definition can be loaded.
			final int groupId = translateId(m_parameters.getParameterValueAsInteger(GroupHandler.GROUP_ID, true),
											DbGroupDefinition.class.getSimpleName());
			m_technology = DbGroupDefinition.loadById(groupId, true).getSource();
		}
		
		// Create the user permission manager and verify permissions
		final UserPermissionsManager userPermissionsManager = new UserPermissionsManager(request);
		// The check runs on the resolved technology, so editing needs rights on the group's stored
		// source, not on whatever source the request names.
		userPermissionsManager.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY,
												m_technology,
												new Permission[]{UserPermissionsManager.ADMINISTRATE_EXECUTE});

		handleRequest(response);
	}
	
	private void handleRequest(Element response) throws PssInternalException
	{
		try
		{
			// Each type value is compared in turn; a type other than save or delete changes
			// nothing, but still reaches the sync in the finally block.
			String type = m_parameters.getParameterValue(GroupHandler.ACTION_TYPE, true);
		
			if (type.equals(GroupHandler.ACTION_SAVE))
				handleAddOrEdit(response);

				
				if (type.equals(GroupHandler.ACTION_DELETE))
					deleteGroup();
		}
		finally { SyncProxy.syncToAllProxies(false, true, true); }
	}	
	
	/**
	 * Sends the file-copy request for m_technology only to the proxy that sent this request.
	 */
	private void copySyncFiles() throws PssInternalException
	{
		
		ClientRequestorParameters requestorParameters = new ClientRequestorParameters("in-sync-handler", RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL);
		Document 					message	= new Document();
		Element 					root		= new Element("root");
		Element 					request	= new Element("request");
		Element 					techElment;				
		request.setAttribute("type", "copy-grouping-files");
		root.addContent(request);
		techElment = new Element("technology");
		techElment.setText(m_technology);
		request.addContent(techElment);
		
		message.addContent(root);
		ProxyRequestMessage requestMessage = new ProxyRequestMessage(requestorParameters, message);
		
		RequestDispatcher.sendAndReceive(Integer.valueOf(m_sendingProxyId),requestMessage);		
	}

	private void handleAddOrEdit(Element response) throws PssInternalException
	{
		String proxyGroupId = m_parameters.getParameterValue(GroupHandler.GROUP_ID, false);
		
		// A present, non-empty group-id means edit; otherwise a new group is created and its files
		// are copied.
		if (proxyGroupId!=null && !proxyGroupId.isEmpty())
			editGroup();
		else
		{
			addGroup(response);
			copySyncFiles();
		}
	}
	
	
	private void editGroup()
		throws PssInternalException
	{
		final int proxyGroupId = m_parameters.getParameterValueAsInteger(GroupHandler.GROUP_ID, true);
		final int groupId = translateId(proxyGroupId, DbGroupDefinition.class.getSimpleName());
		final DbGroupDefinition editGroupDefinition = DbGroupDefinition.loadById(groupId, true);	
		
		String groupName = m_parameters.getParameterValue(GroupHandler.GROUP_NAME , true);
		// The name is required here. The check lets a group keep its own name but refuses one held
		// by a different definition.
		final DbGroupDefinition exsitGroupDefinition = DbGroupDefinition.loadByName(groupName, false) ;
		
		
		if (exsitGroupDefinition != null && editGroupDefinition.getId() != exsitGroupDefinition.getId())
		{
			PssInternalException e = getDuplicateGroup(groupName);
			throw e;		      		
		}
		// The new name is only set in memory here; addRules writes the definition through
		// addOrUpdate.
		editGroupDefinition.setName(groupName);
		addRules(editGroupDefinition);
		editGroupDefinition.updateTranslations();
	}	

	private void deleteGroup() throws PssInternalException
	{		
		final int proxyGroupId = m_parameters.getParameterValueAsInteger(GroupHandler.GROUP_ID, true);
		final int groupId = translateId(proxyGroupId, DbGroupDefinition.class.getSimpleName());
		final DbGroupDefinition dbGroupDefinition = DbGroupDefinition.loadById(groupId, true);
		// The definition is deleted under its translated main id, not the id the proxy sent.
		dbGroupDefinition.deleteDefinition();
	}
	
	
	private void addGroup(Element response) throws PssInternalException
	{
		// The name is optional; when it is absent the duplicate check is skipped and a name is
		// generated.
		final String groupName = m_parameters.getParameterValue(GroupHandler.GROUP_NAME, false);
		
		if (groupName != null && DbGroupDefinition.loadByName(groupName, false) != null)
		{
			PssInternalException e = getDuplicateGroup(groupName);
			throw e;		      		
		}
						
		final String entity = m_parameters.getParameterValue("GROUP_ENTITY", true);
				
		DbGroupDefinition dbGroupDefinition  = new DbGroupDefinition();		
		String groupNewName = groupName;
		if (groupName==null)
			groupNewName = DEFAULT_NAME + dbGroupDefinition.getId();
		dbGroupDefinition.setSource(m_technology);
		// The new group records the sending proxy as its owner, along with the resolved
		// technology.
		dbGroupDefinition.setProxyId(m_sendingProxyId);
		dbGroupDefinition.setEntity(entity);
		dbGroupDefinition.setName(groupNewName);
		m_parameters.getParameter(GroupHandler.GROUP_RULE, true);
		addRules(dbGroupDefinition);
		dbGroupDefinition.updateTranslations();
			
		// After storing, the main id is mapped back to the sending proxy's id, so the response
		// gives the proxy an id it can use.
		final int proxyId = DbProxyTranslatedId.loadByProxyAndMainId(m_sendingProxy,
				 dbGroupDefinition.getId(),
				 DbGroupDefinition.class.getSimpleName(),
				 true).getIdProxy();
				 
		response.addContent(new Element("parameter").setAttribute("id", "group-id").setText(String.valueOf(proxyId)));		 
		response.addContent(new Element("parameter").setAttribute("id", "group-name").setText(groupNewName));					
	}
	
	/**
	 * Builds the same error 11132 that GroupDialog raises for duplicate names, with Group and the
	 * name as parameters.
	 */
	private PssInternalException getDuplicateGroup(String groupName)
	{
		PssInternalException e = new PssInternalException("Duplicate name");
		e.setErrorNumber(11132);
		e.setParameter("entity_name", "Group");
		e.setParameter("name", groupName);
		return e;
	}
	
	private void addRules(DbGroupDefinition dbGroupDefinition) throws PssInternalException
	{
		// The group-rule parameter is required and must be complex; each sub-parameter describes
		// one rule.
		ComplexParameter complexParameter = m_parameters.getParameterVerifyComplex(GroupHandler.GROUP_RULE, true);
		ArrayList<Integer> rulesIds = new ArrayList<Integer>();
		ArrayList<DbGroupRule> rules = new ArrayList<DbGroupRule>();
		ArrayList<String> ruleNames = new ArrayList<String>();
				
		for (ComplexSubParameter parameter : complexParameter.getSubParameters())
		{
			String rulePattern = parameter.getAttributeValue(GroupHandler.GROUP_RULE, true);
			// Wildcards are converted, so "web*" becomes "web%"; the duplicate check and storage
			// both see the converted pattern.
			rulePattern = rulePattern.replace('*', '%');
			// Validation happens before the duplicate skip, so a repeated pattern is still
			// validated.
			DbGroupDefinitions.validateRule(dbGroupDefinition.getId(), m_sendingProxyId, dbGroupDefinition.getEntity(), dbGroupDefinition.getSource(), rulePattern);
			// Prevent duplicates
			if (ruleNames.contains(rulePattern))
				continue;
			
			ruleNames.add(rulePattern);
			
			// Stored rules are reloaded for each sub-parameter. Matches are added to rulesIds so
			// removeRules keeps them.
			DbGroupRule dbGroupRule = getGroupRule(parameter, DbGroupRules.loadByDefinitionId(dbGroupDefinition.getId()), rulesIds);
			updateRule(dbGroupRule, parameter, dbGroupDefinition, rulePattern);		
			rules.add(dbGroupRule);
		}
		
		// Stored rules not matched by any incoming rule-id are deleted first; the definition is
		// then written, followed by each collected rule.
		removeRules(rulesIds, dbGroupDefinition);	
		dbGroupDefinition.addOrUpdate();		
		for (DbGroupRule dbGroupRule : rules)
		{
			dbGroupRule.addOrUpdate();
		}		
	}

	private void updateRule(DbGroupRule dbGroupRule, ComplexSubParameter parameter,
			DbGroupDefinition dbGroupDefinition, String rulePattern) throws PssInternalException {
		
		dbGroupRule.setDefinitionId(dbGroupDefinition.getId());
		dbGroupRule.setRule(rulePattern);
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
		// including "yes", gives false.
		boolean forSla = Boolean.parseBoolean(parameter.getAttributeValue(FOR_SLA, true));
		dbGroupRule.setRuleForSla(forSla);
		boolean forVolume = Boolean.parseBoolean(parameter.getAttributeValue(FOR_VOLUME, true));
		dbGroupRule.setRuleForVolume(forVolume);
		String custom = parameter.getAttributeValue(CUSTOM1, false);
		// All three custom values are cleared first, so a custom value omitted from the request
		// becomes null on the rule.
		dbGroupRule.setRuleCustom1((Double)null);
		dbGroupRule.setRuleCustom2((Double)null);
		dbGroupRule.setRuleCustom3((Double)null);
		
		if ((custom != null)  && (custom.length() > 0))
			dbGroupRule.setRuleCustom1(Double.valueOf(custom));
		custom = parameter.getAttributeValue(CUSTOM2, false);
		
		if ((custom != null)  && (custom.length() > 0))
			dbGroupRule.setRuleCustom2(Double.valueOf(custom));
		custom = parameter.getAttributeValue(CUSTOM3, false);
		
		if ((custom != null)  && (custom.length() > 0))
			dbGroupRule.setRuleCustom3(Double.valueOf(custom));
		
		// The rule type depends only on whether the converted pattern is judged a regular
		// expression.
		dbGroupRule.setRuleType(DialogsUtils.isRegExp(rulePattern));
		
		
	}

	private void removeRules(ArrayList<Integer> rulesIds, DbGroupDefinition dbGroupDefinition) throws PssInternalException
	{
		// Compares every stored rule of the definition with the ids kept by this save.
		for (DbGroupRule groupRule : DbGroupRules.loadByDefinitionId(dbGroupDefinition.getId()))
		{        	
			deleteRuleIfNotInList(groupRule, rulesIds);
		}
		
	}

	private void deleteRuleIfNotInList(DbGroupRule groupRule,
			ArrayList<Integer> rulesIds) throws PssInternalException
	{	
		for (Integer ruleId : rulesIds)
		{
			// Integer.equals works here because getId is autoboxed before the comparison.
			if (ruleId.equals(groupRule.getId()))
				return;
		}
		
		// Skip rules that are already marked as deleted
		if (!groupRule.getDeleted())
			groupRule.delete();
	}

	private int translateId(int idInProxy, String entityType) throws PssInternalException
	{
		// Looks up the mapping from the sending proxy's numbering to the main numbering for the
		// given entity type, with the flag set to true.
		DbProxyTranslatedId	proxyTranslatedId	= DbProxyTranslatedId.loadByProxyAndProxyId(m_sendingProxy,
																						idInProxy,
																						entityType,
																						true);
		return proxyTranslatedId.getIdMain();
	}

	
	private DbGroupRule getGroupRule(ComplexSubParameter parameter, DbGroupRules dbGroupRules, ArrayList<Integer> rulesIds)
			throws PssInternalException
	{
		final String ruleId = parameter.getAttributeValue(GroupHandler.RULE_ID, false);
		// A blank or missing rule-id means a new rule. A rule-id that matches no stored rule of
		// this definition also yields a new rule, whose id is not added to rulesIds.
		if ((ruleId != null) && !ruleId.trim().equals(""))
		{
			final int mainId = translateId(Integer.valueOf(ruleId), DbGroupRule.class.getSimpleName());

			for (DbGroupRule dbGroupRule : dbGroupRules)
			{
				if (mainId == dbGroupRule.getId())
				{
					rulesIds.add(mainId);
					return dbGroupRule;
				}
			}
		}

		// If we got here, rule wasn't found, so create a new one
		return new DbGroupRule();
	}
    
    

    /*
     * (non-Javadoc)
     * @see com.sydalia.infra.main.core.threads.MainRedirectedRequest#getRequestType()
     */
    protected String getRequestType()
    {
        return REQUEST_TYPE;
    }
    
   	/*
     * (non-Javadoc)
     * @see com.sydalia.infra.main.core.threads.MainRedirectedRequest#getServiceId()
     */
    protected String getServiceId()
    {
        // The service id differs from the request type, in-infra-handler instead of
        // in-group-handler.
        return "in-infra-handler";
    }
}
