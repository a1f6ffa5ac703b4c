/*
 * Handles the verifyEnvironmentSettings command. It first calls setSprOrder for each top-level
 * environment and marks the database as updated. Then it reads each row of the
 * getInstancesAndInterpoints query and compares the row's stored application code with the code
 * derived from its technology. Oracle and SQL Server take the expected code from the installation
 * code, Web from the instance's application value in the DB, and other technologies expect an
 * empty code. The first mismatch that has a non-empty application name returns an error with code
 * 11111 naming the apptier, environment and application; otherwise the reply has code 0.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.insight.setup.components.types.TechnologyCodeTuxedo;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.types.TechnologyCodeWeb;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class EnvSettingsVerification extends AbsRequestHolder implements Access {
	
	public boolean checkAccess() {
		return false;
	}

	
	/**
	 * Every path returns a reply instead of throwing. An unknown command, a missing command
	 * attribute (equals on null throws) or any other exception is logged and answered with the
	 * code-0 reply.
	 */
	public Element perform() throws PssInternalException {
		super.perform();

		Element response = null;
			
		try {
			String commandType = m_request.getAttributeValue("command");
			if(commandType.equals("verifyEnvironmentSettings")) {
				// Runs before verification; if it throws, verification is skipped and the catch
				// below returns code 0.
				handleSprOrder();
				response = verifyEnvironmentSettings();
			}
			else {
				logger.warning("1001964", "Invalid request "+commandType+".", new Object[] {commandType});
				response = prepareSuccessResponse();
			}
		}
		catch (Exception e) {
			logger.severe("1001965", "An error occurred while verifying the environment settings.", null, e);
			response = prepareSuccessResponse();
		}

		return response;
	}
	
	/*
	 * Sets the Spr order of every top-level environment (owner id -1).
	 */
	private void handleSprOrder() throws Exception{
		// Each item is cast to EnhancedDbEnvironment, so a list holding any other type ends the
		// request through the catch in perform.
		Iterator iterator = DbEnvironments.loadAll().getList().iterator();
		while (iterator.hasNext()) {
			DbEnvironment dbEnvironment = (EnhancedDbEnvironment) iterator.next();
			if (dbEnvironment.getOwnerId() == -1) {
				new EntityEnvironment(dbEnvironment.getName()).setSprOrder();
			}
		}
		// Only reached after every top-level environment was handled; if one fails, the flag stays
		// unset.
		setDatabaseUpdated(true);
	}
		
	private Element verifyEnvironmentSettings() throws Exception {
			
		try {
			Element instancesAndInterpoints = I3DbQuery.runAndCheck("getInstancesAndInterpoints", "in_environment.xml");
			List agents = I3DbQuery.getListOfRows(instancesAndInterpoints);
			ListIterator iterator = agents.listIterator();
			while (iterator.hasNext()) {
				Element instance = (Element)iterator.next();
				String instanceName = instance.getChildText("INSTANCE");
				String serverName= instance.getChildText("SERVER");
				int serverId = XMLUtility.getChildTextMandatoryAsInt(instance, "SERVER_ID");				
				String technologyCode = instance.getChildText("TECHNOLOGY");
				String apptierName = instance.getChildText("APPTIER");
				String applicationCode = instance.getChildText("APPLICATION_CODE");
				String environmentName = instance.getChildText("ENVIRONMENT");
				String installationCode = instance.getChildText("INSTALLATION_CODE");
				
				ApplicationTypeEnum rightApplicationCode = getRightApplicationCode(technologyCode, installationCode, instanceName, serverName, serverId);
					
				//Technologies that are not examined get an empty application code
				String rightApplicationString;
				// A null expected code becomes "". For other technologies, any non-empty stored
				// code therefore counts as a mismatch, and whether it is reported depends on the
				// name found for "".
				if (rightApplicationCode == null) {
					rightApplicationString = "";
				}
				else {
					rightApplicationString = rightApplicationCode.toString();
				}
				
				// A row with no APPLICATION_CODE is never compared. Checking stops at the first
				// reported mismatch, so at most one instance is reported per call.
				if( (applicationCode != null) && !(applicationCode.equals(rightApplicationString)) ) {
					String applicationName = getApplicationNameByCode(rightApplicationString);
					//an empty application name is not reported as an error
					if (!new EnhancedString(applicationName).isEmptyOrNull()) {
						return prepareInterpointConfigurationErrorResponse(applicationName, instanceName, serverName, apptierName, environmentName);
					}
				}			
			}
		} catch (RetrieverException e) {
			logger.severe("1001966", "Failed to get Instances and Interpoints list.", null, e);
		}
		
		return prepareSuccessResponse();
	}
	
	
	/**
	 * Dispatches on the technology code; each branch returns the expected ApplicationTypeEnum, or
	 * null when there is nothing to check.
	 */
	private ApplicationTypeEnum getRightApplicationCode(String technologyCode, String installationCode, String instanceName, String serverName, int serverId) throws PssInternalException {

		//Each technology that needs to be examined has its own handling
		if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(technologyCode)) {
			return getOracleRightApplicationCode(installationCode);
		}
		else if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(technologyCode)) {
			return getMssqlRightApplicationCode(installationCode);
		}
		else if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(technologyCode)) {
			return getWebRightApplicationCode(instanceName, serverName, serverId);
		}
		
		return null; //all the technologies that don't need to be examined
	}
	
	
	/**
	 * Four Oracle installation codes map to an application type; any other code gives null and is
	 * not checked.
	 */
	private ApplicationTypeEnum getOracleRightApplicationCode(String installationCode) {
		if (RegisteredProductOracle.INSTALLATION_OA.equals(installationCode)) {
			return ApplicationTypeEnum.ORACLE_APPLICATIONS;
		}
		else if (RegisteredProductOracle.INSTALLATION_PEOPLESOFT.equals(installationCode)) {
			return ApplicationTypeEnum.PEOPLESOFT;
		}
		else if (RegisteredProductOracle.INSTALLATION_SIEBEL.equals(installationCode)) {
			return ApplicationTypeEnum.SIEBEL;
		}
		else if (RegisteredProductOracle.INSTALLATION_SAP.equals(installationCode)) {
			return ApplicationTypeEnum.SAP;
		}
		else { //for all the rest, there is no need to validate application code
			return null;
		}
	}
	
	
	/**
	 * SQL Server maps only PeopleSoft, SAP and Siebel; every other installation code gives null.
	 */
	private ApplicationTypeEnum getMssqlRightApplicationCode(String installationCode) {
		if (RegisteredProductSqlServer.INSTALLATION_PEOPLESOFT.equals(installationCode)) {
			return ApplicationTypeEnum.PEOPLESOFT;
		}
		else if (RegisteredProductSqlServer.INSTALLATION_SAP.equals(installationCode)) {
			return ApplicationTypeEnum.SAP;
		}
		else if (RegisteredProductSqlServer.INSTALLATION_SIEBEL.equals(installationCode)) {
			return ApplicationTypeEnum.SIEBEL;
		}
		else {
			return null;
		}
	}
	
	
	//Web takes the application type from the instance's application parameter in the DB.
	private ApplicationTypeEnum getWebRightApplicationCode(String instanceName, String serverName, int serverId) throws PssInternalException {
		//Set the default value of Application Use to Web.
		String applicationUse = "Web";
		
		// If loading the server, the Web technology or the instance throws PssInternalException,
		// applicationUse keeps "Web" and the result is WEB.
		try {
			DbServer server = DbServer.loadById(serverId, true);	
			DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, DbTechnology.loadByCode(new TechnologyCodeWeb(), true), instanceName, true, true);
			applicationUse = instance.getApplication();
		} catch (PssInternalException e) {
			logger.warning("1001967", "Failed to get Web application parameter from the DB.", null, e);
		} 

		if (ApplicationTypeEnum.WEB.equals(applicationUse)) {
			return ApplicationTypeEnum.WEB;
		}
		else if (ApplicationTypeEnum.SAP.equals(applicationUse)) {
			return ApplicationTypeEnum.SAP;
		}
		else if (ApplicationTypeEnum.SIEBEL.equals(applicationUse)) {
			return ApplicationTypeEnum.SIEBEL;
		}
		else if (ApplicationTypeEnum.PEOPLESOFT.equals(applicationUse)) {
			return ApplicationTypeEnum.PEOPLESOFT;
		}
		else {
			// Any value that matches none of the named types also gives WEB.
			return ApplicationTypeEnum.WEB;
		}
	}
	
	
	/**
	 * Only apptier, environment and application go into the parameters. Code 11111 is what tells
	 * this reply apart from the code-0 reply.
	 */
	private Element prepareInterpointConfigurationErrorResponse(String applicationName, String instance, String server, String apptier, String environment) {
		Element error = new Element("error");
		
		Element code = new Element("code").setText("11111");
		Element description = new Element("description").setText("The application type of one or more AppTiers does not match the related instances.");
		
		Element parameters = new Element("parameters");
		parameters.addContent(getParameter("apptier", apptier));
		parameters.addContent(getParameter("environment", environment));
		parameters.addContent(getParameter("application", applicationName));	
		
		error.addContent(code);
		error.addContent(description);
		error.addContent(parameters);
		
		return error;
	}
	
	
	/**
	 * Builds one parameter element holding a name child and a value child.
	 */
	private Element getParameter(String p_name, String p_value) {
		Element parameter = new Element("parameter");
		Element name = new Element("name").setText(p_name);
		Element value = new Element("value").setText(p_value);
		
		parameter.addContent(name);
		parameter.addContent(value);
		
		return parameter;		
	}
	
	
	/**
	 * Uses the same error and code shape as a failure, with code 0 standing for success.
	 */
	private Element prepareSuccessResponse() { 
		Element error = new Element("error");
		Element code = new Element("code").setText("0");
		
		error.addContent(code);
		
		return error;
	}
	
	
	private String getApplicationNameByCode(String applicationCode) {
		// Starting from "None" means that when the query fails, the caller still gets a non-empty
		// name and reports the mismatch.
		String applicationName = "None";
		try {
			Parameters parms = new Parameters();
			parms.setParameter("application-code", applicationCode);
			
			Element dbResponse = I3DbQuery.runAndCheck("getApplicationNameByCode", "in_environment.xml",parms);
		
			Element application = I3DbQuery.getRow(dbResponse);
			applicationName = application.getChildText("APPLICATION_STRING");
			
			//PeopleSoft may also be served through Tuxedo
			if (ApplicationTypeEnum.PEOPLESOFT.equals(applicationCode)) {
				// For PeopleSoft the name becomes "<name> or <Tuxedo resource text>".
				applicationName += (" or " + (new TechnologyCodeTuxedo()).getResourceTextSafe());
			}
			
		} catch (PssInternalException e) {
			// Only PssInternalException is caught here; any other exception propagates to the
			// caller.
			logger.severe("1001968","Failed to get Application String value.", null, e);
		}
		
		return applicationName;		
	}
}
