/*
 * Handles one environment service request, mostly the TAC correlation commands, and answers with
 * an "environment" XML element. perform first reads the environment's stored TAC application and
 * correlation. It then refuses correlation changes that clash with other SmartLink environments
 * and checks that a transaction coloring setup has enough pattern app tiers. Next it runs the
 * command's query from in_environment.xml and compares the old and new correlation to add an
 * action-item code. The old values live in m_previousCorrelation and m_previousTacApplication, so
 * they must be read before the update query runs. A deleteTAC stores its app tier ids under
 * OLD_APPTIERS in the global request data, and updateTAC compares against them later.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.sitemap.core.EnvironmentsSliceSizesCache;
import com.sydalia.infra.sitemap.core.SmartLinkCache;
import com.sydalia.infra.sts.core.StsUpdatePullTasks;
import com.sydalia.insight.smartlink.application.ApplicationPeopleSoft;
import com.sydalia.insight.smartlink.application.ApplicationTransactionColoringAutomatic;
import com.sydalia.insight.smartlink.application.ApplicationTransactionColoringNoWeb;
import com.sydalia.insight.smartlink.correlation.CorrelationPeopleSoftOrTuxedo;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class Environments extends AbsRequestHolder implements Access
{
	/**
	 * Key in the global request data: saveTacApptiers stores the app tier ids under it before a
	 * delete, and appTiersChanged reads them back.
	 */
	private static String OLD_APPTIERS = "OLD_APPTIERS";
	private static String QUEY_FILE = "in_environment.xml";
	private static String ENVIRONMENT_CONST = "Environment";
	
	/**
	 * Codes written by addResourceToResult. 11120 means fewer than two pattern app tiers were
	 * found, 11121 means no pattern app tier connection was found, and 11101 means the correlation
	 * change needs an action item.
	 */
	private static final int RESOURCE_ENV_SMARTUNE_APPTIERS_AMOUNT = 11120;
	private static final int RESOURCE_ENV_SMARTUNE_APPTIERS_CONNECTIONS = 11121;
	private static final int RESOURCE_ENV_TAC = 11101;

	/**
	 * Set by getEnvTacData from the stored row before the update runs. They stay null when the
	 * command is not updateTAC.
	 */
	private String m_previousCorrelation;
	private String m_previousTacApplication;
	
	@Override
	public boolean checkAccess()
	{
		// Access is not restricted here; the per-user check is in checkPermission.
		return true;
	}

	@Override
	public Element perform() throws PssInternalException
	{
		super.perform();
		
		// A non-null answer means reading the stored TAC data failed. Its error element is
		// returned before anything is changed.
		Element getData = getEnvTacData();
		if (getData != null)
		{
			return getData;
		}
		
		// For updateTAC this throws InfraException 11112 or 11113 when the new correlation would
		// connect instances to conflicting environments, which stops perform before the update
		// query runs.
		verifyDefinitionAllowed();

		Element errorResult = checkTacRequirementFulfilled();
		if (errorResult != null)
		{
			return errorResult;
		}
	
		// runRequest reports its failures as error elements inside the result.
		// updateResultWithActionItemsMessage checks for them before comparing the old and new
		// correlation.
		Element result = runRequest();
		updateResultWithActionItemsMessage(result);
		
		// Both caches are cleared after every command that reaches this point, including get
		// commands, so later lookups see the changed environments.
		SmartLinkCache.clearCache();
		EnvironmentsSliceSizesCache.clearCache();
		
		return result;
	}
	
	private void verifyDefinitionAllowed() throws PssInternalException
	{
		String commandType = m_request.getAttributeValue("command");
		
		// Only updateTAC is checked; every other command passes.
		if (!commandType.equals("updateTAC"))
		{
			return;
		}
		
		String newCorrrelation = m_request.getChildText("CORRELATION_TYPE"); 
		if (isDbNull(newCorrrelation))
		{
			return;
		}
			
		SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();
		Integer environmentId = Integer.parseInt(getEnvironmentId());
		
		// Moving to transaction coloring, from no correlation or from PeopleSoft/Tuxedo, is
		// refused when this environment's instances are also connected to another
		// PeopleSoft/Tuxedo environment. The cache still describes the environment as it was
		// before the update.
		if ((isDbNull(m_previousCorrelation) || smartLinkCache.isPeopleSoftOrTuxedoEnvironment(environmentId)) && new CorrelationTransactionColoring().equals(newCorrrelation) && smartLinkCache.isEnvironmentInstancesConnectedToOtherPeopleSoftOrTuxedo(environmentId))
		{
			InfraException e = new InfraException(11113, "instances cannot be connected to SmartLink for PeopleSoft and SmartLink for Transaction Coloring environments");
			throw e;
		}
		
		// Moving to PeopleSoft/Tuxedo, from no correlation or from transaction coloring, is
		// refused when the instances are connected to another environment of either kind.
		if (((isDbNull(m_previousCorrelation) || smartLinkCache.isTransactionColoringEnvironment(environmentId))  && new CorrelationPeopleSoftOrTuxedo().equals(newCorrrelation) && 
			(smartLinkCache.isEnvironmentInstancesConnectedToOtherPeopleSoftOrTuxedo(environmentId) || smartLinkCache.isEnvironmentInstancesConnectedToOtherTransactionColoring(environmentId))))
		{
			InfraException e = new InfraException(11112, "instances cannot be connected to SmartLink for PeopleSoft and SmartLink for Transaction Coloring environments or two SmartLink for PeopleSoft environments");
			throw e;
		}
	}
	
	private Element checkTacRequirementFulfilled()
	{
		String commandType = m_request.getAttributeValue("command");
		
		if (!commandType.equals("updateTAC"))
		{
			return null;
		}

		// Only a change to transaction coloring has app tier requirements; returning null lets
		// perform go on to the update.
		if (!new CorrelationTransactionColoring().equals(m_request.getChildText("CORRELATION_TYPE")))
		{
			return null;
		}
		
		Element response = new Element(EnhancedString.lower(ENVIRONMENT_CONST));
		
		try
		{
			Parameters queryParameters = buildDbVars(m_request, false);
			I3DbQuery query = new I3DbQuery("GetTacPatternAppTiers", QUEY_FILE, queryParameters);
			
			// At least two pattern app tiers are needed. With 0 or 1 the answer carries code 11120
			// and the update query is never run.
			if (query.getAffectedRows() < 2)
			{
				addResourceToResult(response, RESOURCE_ENV_SMARTUNE_APPTIERS_AMOUNT);
				return response;
			}
		}
		catch (PssInternalException e)
		{
			logger.log(Level.WARNING, "1000108", "Can't complete " + commandType + "command for environment.", new Object[] { commandType }, e);
			response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + "command for environment. see log files."));
			return response;
		}
		
		try
		{
			Parameters queryParameters = buildDbVars(m_request, false);
			I3DbQuery query = new I3DbQuery("GetTacPatternAppTiersConnection", QUEY_FILE, queryParameters);
			
			// At least one connection row between the pattern app tiers is needed, else the answer
			// carries code 11121.
			if (query.getAffectedRows() < 1)
			{
				addResourceToResult(response, RESOURCE_ENV_SMARTUNE_APPTIERS_CONNECTIONS);
				return response;
			}
		}
		catch (PssInternalException e) 
		{
			logger.log(Level.WARNING, "1000108", "Can't complete " + commandType + "command for environment.", new Object[] { commandType }, e);
			response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + "command for environment. see log files."));
			return response;
		}
		
		return null;
	}
	
	private void addResourceToResult(Element result, int resource)
	{
		// Produces <error><code>N</code></error>. DBUtils.checkElementError would read this as an
		// error, since the code is not "0".
		Element error = new Element("error");
		result.addContent(error);
		error.addContent(new Element ("code").setText(Integer.toString(resource)));
	}
	
	/**
	 * Uses the stored old correlation and the freshly read new one to decide whether to remove the
	 * environment's connections and whether to add code 11101. For example, old PeopleSoft/Tuxedo
	 * with an empty new value removes connections and adds 11101. Old transaction coloring with an
	 * empty new value removes connections without a message.
	 */
	private void updateResultWithActionItemsMessage(Element result, String newApplication, String newCorrelation) throws PssInternalException
	{
		DbEnvironment environment = getDbEnvironment();
		
		// Starting from no correlation, only a change to PeopleSoft/Tuxedo needs the action item;
		// nothing is removed.
		if (isDbNull(m_previousCorrelation))
		{
			if (isDbNull(newCorrelation))
			{
				return;
			}
			if (newCorrelation.equals(new CorrelationTransactionColoring().toString()))
			{
				return;
			}
			if (newCorrelation.equals(new CorrelationPeopleSoftOrTuxedo().toString()))
			{
				addResourceToResult(result, RESOURCE_ENV_TAC);
			}
		}
		else // previous NOT null
		{
			if (isDbNull(newCorrelation)) // new is null
			{
				if (m_previousCorrelation.equals(new CorrelationTransactionColoring().toString()))
				{
					if (environment != null)
					{
						// The flags depend on which correlation is being left. Leaving transaction
						// coloring passes (true, false, true), and leaving PeopleSoft/Tuxedo
						// passes (false, true, true).
						CorrelationPeopleSoftOrTuxedo.removeEnvironmentConnections(environment, true, false, true);
					}
					return;
				}
				if (m_previousCorrelation.equals(new CorrelationPeopleSoftOrTuxedo().toString()))
				{
					if (environment != null)
					{
						CorrelationPeopleSoftOrTuxedo.removeEnvironmentConnections(environment, false, true, true);
					}
					addResourceToResult(result, RESOURCE_ENV_TAC);
				}
			}
			else // new is Not null
			{
				if (m_previousCorrelation.equals(new CorrelationTransactionColoring().toString()))
				{
					if (newCorrelation.equals(new CorrelationPeopleSoftOrTuxedo().toString()))
					{
						if (environment != null)
						{
							CorrelationPeopleSoftOrTuxedo.removeEnvironmentConnections(environment, true, false, true);
						}
						addResourceToResult(result, RESOURCE_ENV_TAC);
					}
				}
				else if (m_previousCorrelation.equals(new CorrelationPeopleSoftOrTuxedo().toString()))
				{
					if (newCorrelation.equals(new CorrelationTransactionColoring().toString()))
					{
						if (environment != null)
						{
							CorrelationPeopleSoftOrTuxedo.removeEnvironmentConnections(environment, false, true, true);
						}
						addResourceToResult(result, RESOURCE_ENV_TAC);
					}
					else if (newCorrelation.equals(new CorrelationPeopleSoftOrTuxedo().toString()))
					{
						// Staying on PeopleSoft/Tuxedo still needs the action item when the TAC
						// application changed. With the same application, it is needed when the
						// set of TAC app tiers changed.
						if (!m_previousTacApplication.equals(newApplication))
						{
							addResourceToResult(result, RESOURCE_ENV_TAC);
						}
						else
						{
							if (appTiersChanged())
							{
								addResourceToResult(result, RESOURCE_ENV_TAC);
							}
						}
					}
				}
			}
		}
	}

	private boolean appTiersChanged()
	{
		// Gathers the ids of the app tiers named by every request in the global request, as
		// addAppTier selects them.
		LinkedList<String> newApptiers = new LinkedList<String>();
		Iterator<?> requests = getGlobalRequest().getAllRequests().getChildren("request").iterator();
		while (requests.hasNext())
		{
			Element currentRequest = (Element) requests.next();
			addAppTier(currentRequest, newApptiers);
		}
		
		// get old apptiers list which was created while deleting, and compare them to new created list
		LinkedList<String> oldApptiers = getGlobalRequest().getGlobalData().get(OLD_APPTIERS);

		// Both lists are sorted so that their order does not affect the comparison. The old list
		// must already have been stored under OLD_APPTIERS by saveTacApptiers during a deleteTAC.
		Collections.sort(oldApptiers);
		Collections.sort(newApptiers);

		if (new EnhancedList<String>(oldApptiers).equals(newApptiers))
		{
			return false;
		}
		return true;
	}
	
	private void addAppTier(Element currentRequest, LinkedList<String> apptiers)
	{
		Element apptier = currentRequest.getChild("apptier");
		if (apptier == null)
		{
			return;
		}
		
		String id = apptier. getAttributeValue("id");
		
		if (id == null)
		{
			return;
		}
		
		// Only app tiers whose id attribute is "updateTacApptier" count. Their id is taken from
		// the child "id" element.
		if (id.equals("updateTacApptier"))
		{
			String apptierId = apptier.getChildText("id");
			apptiers.add(apptierId);
		}
	}

	private boolean isDbNull(String value)
	{
		if (value == null)
		{
			return true;
		}
		// The match ignores case, so "null", "Nul" and "" all count as null. A value of " " does
		// not, because the value is not trimmed.
		if (value.equalsIgnoreCase("NULL") || value.equalsIgnoreCase("NUL") || value.equalsIgnoreCase(""))
		{
			return true;
		}
		
		return false;
	}

	private void updateResultWithActionItemsMessage(Element result)
	{
		String commandType = m_request.getAttributeValue("command");
		
		if (!commandType.equals("updateTAC"))
		{
			return;
		}
	
		try
		{
			// An error at any level of the result means the update failed, so no action item is
			// computed.
			XmlAnswer.checkNoErrorAllLevels(result);
		}
		catch (Exception e)
		{
			return;
		}
		
		try
		{
			Parameters ht = buildDbVars(m_request, false);
			// Re-reads the environment after the update, so these are the new values, compared
			// with the ones getEnvTacData stored. Only the first row of the first rowset is used.
			Element rowsets = DBUtils.performQuery(ht, QUEY_FILE, "getTACEnvironment");
			Element row = rowsets.getChild("rowset").getChild("row");
			String application = row.getChildText("TAC_APPLICATION");
			String correlation = row.getChildText("CORRELATION_TYPE");
			updateResultWithActionItemsMessage(result, application, correlation);
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "1000108", "Can't complete " + commandType + "command for environment.", new Object[] { commandType }, ex);
			result.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + "command for environment. see log files."));
		}
	}
	/**
	 * Returns null to let perform continue, or an error answer that perform returns at once.
	 */
	private Element getEnvTacData()
	{
		String commandType = m_request.getAttributeValue("command");
		
		if (!commandType.equals("updateTAC"))
		{
			return null;
		}
		
		try
		{
			Parameters ht = buildDbVars(m_request, false);
			Element rowsets = DBUtils.performQuery(ht, QUEY_FILE, "getTACEnvironment");
			Element row = rowsets.getChild("rowset").getChild("row");
			// Stored before runRequest changes the environment, so they hold the state before the
			// update.
			m_previousTacApplication = row.getChildText("TAC_APPLICATION");
			m_previousCorrelation = row.getChildText("CORRELATION_TYPE");
			return null;
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "1000108", "Can't complete " + commandType + "command for environment.", new Object[] { commandType }, ex);
			Element response = new Element(EnhancedString.lower(ENVIRONMENT_CONST));
			response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + "command for environment. see log files."));
			return response;
		}
	}
	
	private Element runRequest()
	{
		String commandType = m_request.getAttributeValue("command");
		Element response = new Element(EnhancedString.lower(ENVIRONMENT_CONST));
		
		try
		{
			Parameters ht = buildDbVars(m_request, false);
			
			// The app tier ids must be read before the delete query removes them.
			if (commandType.equals("deleteTAC"))
			{
				saveTacApptiers(ht);
			}
			
			// The query name is the command plus "Environment"; for example, deleteTAC runs
			// deleteTACEnvironment.
			Element el = DBUtils.performQuery(ht, QUEY_FILE, commandType + ENVIRONMENT_CONST);
			// A JDOM element that still has a parent cannot be added to another one, so it is
			// detached from its query document first.
			el.detach();
			if (commandType.equals("getTacData"))
			{
				String application = ht.getParameterValue("TAC_TYPE", true);
				setIfSingleApptier(el, application);
			}
			
			// An empty getTACForTech result becomes error 11199, or 11200 for application PST with
			// technology OR or WW. The technology and application display names are passed as
			// message parameters.
			if (commandType.equals("getTACForTech") && DBUtils.affectedRows(el) == 0)
			{
				String application = ht.getParameterValue("APPLICATION", false);
				String tech = ht.getParameterValue("TECH_TYPE", false);
				String errorCode = "11199";
				if (application != null && application.equals("PST") && tech != null && (tech.equals("OR") || tech.equals("WW")))
				{
					errorCode = "11200";
				}
				response.addContent(RowsetConvertorParameters.getErrorElement(errorCode, new String[][] {{"TECH", RegisteredProducts.getInstance().produceTechnology(tech).getResourceTextSafe()},{"APPLICATION", translate(application)}}));
				return response;
			}
			response.addContent(el);
			logger.log(Level.FINE, "-1", "response is", new Object[] { ht, response });
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "1000108", "Can't complete " + commandType + "command for environment.", new Object[] { commandType }, ex);
			response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + "command for environment. see log files."));
		}
		
		// After a delete or update, the pull tasks of the environment's proxy are updated even
		// when the query above failed, since that failure was caught.
		if(commandType.equals("deleteTAC") || commandType.equals("updateTAC"))
		{
			Element id = m_request.getChild("id");
			if(id != null)
			{
				try
				{
					DbEnvironment dbEnvironment = DbEnvironment.loadById(Integer.parseInt(id.getText()), true);
					new StsUpdatePullTasks().update(dbEnvironment.getProxy().getId());
				}
				catch(Exception ex)
				{
					logger.log(Level.WARNING, "1000108", "Can't complete " + commandType + "command for environment.", new Object[] { commandType }, ex);
					response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + "command for environment. see log files."));
				}
			}
		}
		
		return response;
	}
	
	private void setIfSingleApptier(Element queryResult, String application) throws PssInternalException
	{
		// Reads env_id only, without the id fallback that getEnvironmentId uses.
		String environmentId = m_request.getChildText("env_id");
		DbAppTiers apptiers = DbInstanceAppTiers.loadByEnvironment(EnhancedDbEnvironment.loadById(Integer.parseInt(environmentId), true)).getApptiers();
		
		Element rowset = queryResult.getChild("rowset");
		for (Object row : rowset.getChildren("row"))
		{
			Element queryResultRow = (Element)row;
			String apptierTechnology = queryResultRow.getChildText("TECHNOLOGY");
			int technologyCount = 0;
			DbAppTier singleApptier = null;
			for (DbAppTier apptier : apptiers)
			{
				if (apptier.getTechnology().getCode().equals(apptierTechnology) && isValidTacApptier(apptier, application))
				{
					singleApptier = apptier;
					technologyCount++;
				}
			}
			
			// APPTIER_ID and APPTIER_NAME are filled only when exactly one app tier fits the row's
			// technology. With two matching Oracle tiers the count is 2, and the row is left as
			// the query returned it.
			if (technologyCount == 1)
			{
				queryResultRow.getChild("APPTIER_ID").setText(Integer.toString(singleApptier.getId()));
				queryResultRow.getChild("APPTIER_NAME").setText(singleApptier.getName());
			}
		}
	}

	private boolean isValidTacApptier(DbAppTier apptier, String application) throws PssInternalException
	{
		// The PeopleSoft application code is replaced by the string of
		// ApplicationTypeEnum.PEOPLESOFT before it is compared with app tier application codes.
		if (application.equals(new ApplicationPeopleSoft().getCode()))
		{
			application = ApplicationTypeEnum.PEOPLESOFT.toString();
		}
		
		String apptierTechnology = apptier.getTechnology().getCode();
		// Web tiers must carry the same application. Oracle tiers fit when they have no
		// application or the same one, and every other technology fits.
		if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(apptierTechnology))
		{
			return application.equals(apptier.getApplicationCode());
		}
		if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(apptierTechnology))
		{
			if (new EnhancedString(apptier.getApplicationCode()).isEmptyOrNull())
			{
				return true;
			}
			return application.equals(apptier.getApplicationCode());
		}
		return true;
	}
	


	private void saveTacApptiers(Parameters ht) throws PssInternalException
	{
		LinkedList<String> apptiers = new LinkedList<String>();
		I3DbQuery query = new I3DbQuery("getTacAppTiers", QUEY_FILE, ht);
        // Each row's ID column is added in the order the query returns the rows.
        while(query.skipToNextRow())
        {
        	apptiers.add(query.getCurrentRowColumnValue("ID"));
        }
        getGlobalRequest().getGlobalData().put(OLD_APPTIERS, apptiers);
	}
	
	/**
	 * Turns application codes into display names for the getTACForTech error. Unknown codes, null
	 * and "" come back unchanged.
	 */
	private String translate(String shortName)
	{
		if (shortName == null || shortName.equals(""))
		{
			return shortName;
		}
		if (new ApplicationPeopleSoft().equals(shortName) || shortName.equals("PST"))
		{
			return "PeopleSoft";
		}
		if (new ApplicationTransactionColoringAutomatic().equals(shortName))
		{
			return "Web, J2EE and .NET";
		}
		if (new ApplicationTransactionColoringNoWeb().equals(shortName))
		{
			return "J2EE and .NET";
		}
		
		return shortName;
	}
	
	/**
	 * Upper-cases each child element name of m_request and trims its text, so a <tac_type> child
	 * becomes parameter TAC_TYPE. With isAttribyte true the parameters stay empty.
	 */
	private Parameters buildDbVars(Element elRoot, boolean isAttribyte) throws PssInternalException
	{
		Parameters htmp = new Parameters();
		if (!isAttribyte)
		{
			for (Iterator<?> it = m_request.getChildren().iterator(); it.hasNext();)
			{
				Element elTmp = (Element) it.next();
				htmp.setParameter(EnhancedString.upper(elTmp.getName()), elTmp.getText().trim());
			}
		}
		return htmp;
	}
	
	public boolean checkPermission(String userId) throws PssInternalException
	{
		String commandType = m_request.getAttributeValue("command");
		
		// Commands starting with "get" skip the check, as do requests without a user id and
		// requests naming no environment. Any other request needs ADMINISTRATE_EXECUTE on the
		// environment resource.
		if (commandType.startsWith("get"))
		{
			return true;
		}
		
		if (userId == null)
		{
			return true;
		}
		
		Resource<?> resource = getResource();
		if (resource != null)
		{
			User user = Users.getInstance().loadUserById(userId);
			return user.hasPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, resource);			
		}
		
		return true;
		
	}
	
	private Resource<?> getResource() throws PssInternalException
	{
		String environmentId = getEnvironmentId();

		if (environmentId != null)
		{
			return ResourceTypeEnvironment.getInstance().getResourceById(environmentId);
		}

		return null;
	}
	
	private String getEnvironmentId()
	{
		// env_id takes precedence and id is only the fallback, so a request carrying both uses
		// env_id.
		String environmentId = m_request.getChildText("env_id");

		if (environmentId == null)
		{
			environmentId = m_request.getChildText("id");
		}

		return environmentId;
	}
	
	private DbEnvironment getDbEnvironment() throws PssInternalException
	{
		String environmentId = getEnvironmentId();

		// Returns null when neither env_id nor id is present.
		if (environmentId == null)
		{
			return null;
		}

		return DbEnvironment.loadById(Integer.parseInt(environmentId), true);
	}
}
