/*
 * Builds the app-tier choice list that a setup GUI shows for one environment and technology code.
 * getAppTiers loads the environment's tiers in their stored order. It keeps only the tiers whose
 * technology code matches and on which the logged-in user holds install-administration permission.
 * performRequest then sorts those names alphabetically, picks a default value and decides whether
 * the field may be edited. Everything is returned as one collection-format XML element.
 */
package com.sydalia.infra.setup.requests.tea;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestGuiSetupGetTiers extends GuiApi
{
	public static final String REQUEST_CODE = "setup-get-apptiers";
	
	private static final String APPTIER = "apptier-name";
	
	@Override
	public void performRequest(Element request, Element response) throws Throwable
	{
		String environment = XmlUtility.getChildTextMandatory(request, "environment-name");
		String technology = XmlUtility.getChildTextMandatory(request, "technology-code");

		
		// The technology string is resolved here because both the fallback default name and the
		// editability checks below need the resolved code.
		TechnologyCode techCode = RegisteredProducts.getInstance().produceTechnology(technology);
		
		User user = RequestsCommonData.getUserLoggedIn(request);
		
		DbAppTiers apptiers = getAppTiers(technology, environment, user);
		
		// sort by names
		LinkedList<String> names = new LinkedList<String>();
		for(DbAppTier tier : apptiers)
		{
			names.add(tier.getName());
		}
		// Sorting by name means the default set below is the first name alphabetically, not the
		// first tier by environment order; for example, tiers stored as B then A give a default of
		// A.
		Collections.sort(names);
		
		ComplexParameter result = new ComplexParameter(APPTIER, "");
		String[] id = { APPTIER };
		for(String tier : names)
		{
			result.addSubParameter(id, tier);
		}
		
		Parameters values = new Parameters();
		
		// set default values
		if(names.isEmpty())
		{
			// When no tier matches, the default is a name derived from the environment and the
			// technology code.
			values.setParameter(APPTIER, EntryTierName.getDefaultApptierName(environment, techCode));
		}
		else
		{
			values.setParameter(APPTIER, names.getFirst());
		}
		
		boolean isEditable = true;
		if(techCode.isPartOfTemplate())
		{
			isEditable = false;
		}
		
		// These checks run after the default is chosen and override it, so for this technology the
		// value becomes NA even when matching tiers exist.
		if(RegisteredProductInsight.TECHNOLOGY_OTHER.equals(techCode))
		{
			isEditable = false;
			values.setParameter(APPTIER, "NA");
		}
		
		// block apptier when installing ADDSDK
		if(technology.equals("ADDSDK"))
		{
			isEditable = false;
			values.setParameter(APPTIER, "NA");
		}
		
		response.addContent(result.toCollectionXmlFormat(values, false, id, isEditable));
	}
	
	public DbAppTiers getAppTiers(String technology, String environment, User user) throws PssInternalException
	{
		DbAppTiers ret = new DbAppTiers();
		
		DbEnvironment env = DbEnvironment.loadByName(environment, true);
		DbAppTiers eTiers = DbAppTiers.loadByEnvironmentSortedByOrder(env);
		
		for(DbAppTier tier : eTiers)
		{
			// Permission is checked before the technology match, so a resource lookup is made for
			// every tier in the environment.
			if(!user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeApptier.getInstance().getResourceById(tier.getId())))
			{
				// no permission
				continue;
			}
			// Compares with the technology string exactly as it arrived in the request.
			if(!tier.getTechnologyCode().equals(technology))
			{
				// tech code mismatch
				continue;
			}
			
			ret.add(tier);
		}
		
		return ret;
	}

}
