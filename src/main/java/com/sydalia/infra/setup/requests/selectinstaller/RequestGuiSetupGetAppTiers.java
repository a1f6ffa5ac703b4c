/*
 * Answers the setup GUI's app-tier request by reading the environment name and technology code,
 * collecting the matching app tiers the user may install on, and returning their sorted names as
 * an XML collection with a default choice. The default is the alphabetically first name, or, when
 * the list is empty, a name from EntryAppTierName built from the environment and technology. For
 * the OS and Other technologies and the add-SDK code, the selection is disabled, and for the last
 * two the default is overwritten with "NA".
 */
package com.sydalia.infra.setup.requests.selectinstaller;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestGuiSetupGetAppTiers extends GuiApi
	{

	public static final String REQUEST_CODE = "setup-get-apptiers";
	/**
	 * Used both as the collection's parameter name and as its single column.
	 */
	private static final String APPTIER = "apptier-name";

	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{
		SetupParameters params = new SetupParameters(request);

		String environmentName = params.getParameterValue(RequestGuiSetupGetEnvironments.ENVIRONMENT, true);
		String technologyCode = params.getParameterValue(RequestGuiSetupGetTechnologies.TECHNOLOGY, true);
		// Resolved up front because both the empty-list default and the OS and Other comparisons
		// need the TechnologyCode object, not the raw string.
		TechnologyCode technology = RegisteredProducts.getInstance().produceTechnology(technologyCode);
		User user = RequestsCommonData.getUserLoggedIn(request);

		// Get all app tiers under current environment
		DbAppTiers appTiers = getAppTiers(technologyCode, environmentName, user);
		LinkedList<String> list = new LinkedList<String>();
		for (DbAppTier appTier : appTiers)
			{
			list.add(appTier.getName());
			}
		// Sorting makes getFirst() the alphabetical default; for example, tiers "web" and "app"
		// give the default "app".
		Collections.sort(list);

		// Build xml parameter
		ComplexParameter complex = new ComplexParameter(APPTIER, "");
		String[] columns = new String[]
			{ APPTIER };
		for (String name : list)
			{
			complex.addSubParameter(columns, name);
			}

		SetupParameters defaultParameters = new SetupParameters();
		// No default value-we can't allow this to be empty. Get default value for apptier-name according to technology name
		if (list.isEmpty())
			{
			defaultParameters.setParameter(APPTIER, EntryAppTierName.getDefaultApptierName(environmentName, technology));
			}
		else
			{
			defaultParameters.setParameter(APPTIER, list.getFirst());
			}
		boolean enabled = true;
		//In case of OS agent, only one apptier that is selected by default 
		if (RegisteredProductInsight.TECHNOLOGY_OS.equals(technology))
			{
			enabled = false;
			}
		// These checks run after the default has been set, so "NA" replaces whatever name was
		// chosen above.
		if (RegisteredProductInsight.TECHNOLOGY_OTHER.equals(technology))
			{
			enabled = false;
			defaultParameters.setParameter(APPTIER,"NA");
			}
		// Compares the raw request string, because the add-SDK entry is a GUI-only code rather
		// than a registered technology.
		if (technologyCode.equals(RequestGuiSetupGetTechnologies.ADD_SDK_CODE))
			{
			enabled = false;
			defaultParameters.setParameter(APPTIER,"NA");
			}
		response.addContent(complex.toCollectionXmlFormat(defaultParameters, false, columns, enabled));
		}

	/**
	 * Loads the environment by name, then keeps each tier that passes the install-permission check
	 * on its own id and whose technology code equals the requested one.
	 */
	public DbAppTiers getAppTiers(String technologyCode, String environmentName, User user) throws PssInternalException
	{
		DbAppTiers allApptiersForUser = new DbAppTiers();
		DbEnvironment environment = DbEnvironment.loadSystemEnvironmentByName(environmentName, true);
		DbAppTiers appTiers = DbAppTiers.loadByEnvironmentSorted(environment);
		for (DbAppTier dbAppTier : appTiers)
		{
			if(user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeApptier.getInstance().getResourceById(dbAppTier.getId())))
			{
				if(dbAppTier.getTechnology().getCode().equals(technologyCode))
				{
					allApptiersForUser.add(dbAppTier);
				}
			}
		}
		return allApptiersForUser;

	}
	}
