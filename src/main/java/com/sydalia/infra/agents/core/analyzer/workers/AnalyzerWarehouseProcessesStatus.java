/*
 * Reports failed warehouse processes for the agent's product, running on the main side.
 * analyzeOnMain returns early unless isAnalyzeRelevant passes. getProcessesStatus then fetches the
 * process list through the agent server's proxy. analyzeResponse raises one
 * WAREHOUSE_PROCESS_FAILED message per failed row whose APPTIER matches a technology of the
 * agent's product.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.GuiOnlyPwAdminResource;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

import java.util.ArrayList;

import org.jdom.Element;

public class AnalyzerWarehouseProcessesStatus extends AbstractLocalIvpAnalyzer
{
	/**
	 * Message resource id; each such message carries the translated process name in its
	 * process-name parameter.
	 */
	public static final int WAREHOUSE_PROCESS_FAILED = 11772;
		
	@Override
	public void analyzeOnMain () throws PssInternalException
	{
		if (!isAnalyzeRelevant ())
		{
			return;
		}

		Element processesStatus = getProcessesStatus ();
		analyzeResponse (processesStatus);
	}

	private Element getProcessesStatus () throws PssInternalException
	{
		// Runs the predefined select_process query from ps_pw_predefined_queries.xml with
		// sort-order 1, sent to the pw-data-retrieve service addressed by the server's proxy name.
		InfraQueriesBuilder builder = new InfraQueriesBuilder ("pw", true);
		String queryName = "select_process";
		
		Parameters parameters = new Parameters ();
		parameters.setParameter ("sort-order", "1");
		builder.addPredefinedInfra (queryName, queryName, "ps_pw_predefined_queries.xml", null, parameters.getJre14Parameters (), null);
		
		ClientRequestor requestor = new ClientRequestor (
				"pw-data-retrieve",
				"/proxy/" + getAgent ().getServer ().getProxy ());
		
		return builder.sendRequest (requestor).getXml ().getRootElement ();
	}
	/**
	 * Relevant only for FOCAL installations, and only when the agent's product is not the
	 * infrastructure product itself.
	 */
	private boolean isAnalyzeRelevant ()
	{
		if (!getAgent ().getInstallationCode ().equals (InstallationCodeFocal.FOCAL))
		{
			return false;
		}
		if (getAgent ().getProductCode ().equals (RegisteredProductInfrastructure.PRODUCT_CODE))
		{
			return false;
		}
		return true;
	}
	
	private void analyzeResponse (Element xml) throws PssInternalException
	{
		// Errors reported at any level of the answer are checked before any row is read.
		XmlAnswer.checkNoErrorAllLevels (xml);
		
		ArrayList <String> technologies = new ArrayList <String> ();
		getRelevantTechnologies (technologies);
		
		Element rowset = xml.getChild ("rowset");
		
		for (Element row : XmlUtility.getChildren (rowset, "row"))
		{
			String apptierTechnology = row.getChildText ("APPTIER");
			String processStatus = row.getChildText ("STATUS");
			
			// Only rows with status code FL count; every other status is skipped.
			if (!processStatus.equals ("FL"))
			{
				continue;
			}
			
			if (!technologies.contains (apptierTechnology))
			{
				continue;
			}
			
			UiMessage message = new UiMessage (WAREHOUSE_PROCESS_FAILED);
			message.setParameter ("process-name", translateProcessName (row.getChildText ("AGENT")));
			addMessage (message);
		}
	}

	private String translateProcessName (String processCode) throws PssInternalException
	{
		// Builds the resource key from the AGENT code: code AB gives iAB_PROCESS before
		// EnhancedString.lower is applied.
		return GuiOnlyPwAdminResource.getInstance ().getResource (EnhancedString.lower ("i" + processCode + "_PROCESS"));
	}
	
	/**
	 * Fills the caller's list with the APPTIER values to accept. The PW product gets an empty
	 * string and the TPM product gets TC. Any other product gets every technology code registered
	 * for it, looked up through the server's DB proxy.
	 */
	private void getRelevantTechnologies (ArrayList <String> technologies) throws PssInternalException
	{
		if (getAgent ().getProductCode ().equals (RegisteredProductPw.PRODUCT_CODE))
		{
			technologies.add ("");
			return;
		}
		if (getAgent ().getProductCode ().equals (RegisteredProductTpm.PRODUCT_CODE))
		{
			technologies.add ("TC");
			return;
		}
		
		DbProxy dbProxy = getAgent ().getServer ().getProxy ();
		TechnologiesCodes technologiesCodes = RegisteredProducts.getInstance ().getProductTechnologies (getAgent ().getProductCode (), dbProxy);
		
		for (TechnologyCode technologyCode : technologiesCodes.getAll ())
		{
			technologies.add (technologyCode.getCode ());
		}
	}
}
