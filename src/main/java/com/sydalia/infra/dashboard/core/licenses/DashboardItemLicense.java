/*
 * Wraps one agent license as a dashboard item, keyed by the license's proxy alias and proxy id. An
 * expired or unlicensed license ranks HIGH, one about to expire ranks MEDIUM, and any other ranks
 * LOW. loadProblem runs the same checks, so a HIGH item always reports an expired or not-licensed
 * problem. getParameters adds the server name, the feature text and a "product/installation" agent
 * label to the base parameters.
 */
package com.sydalia.infra.dashboard.core.licenses;

import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.license.core.AgentLicense;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class DashboardItemLicense extends DashboardItemBase
{
	private AgentLicense m_license;
		
	public DashboardItemLicense (UiLanguage language, AgentLicense license) throws PssInternalException
		{
		super (language, license.getProxyAlias(), license.getProxyId(), DashboardDetailType.LICENSE);
		
		m_license = license;
		}
	
	
	public Parameters getParameters (Object configuration) throws PssInternalException
		{
		Parameters parameters = super.getParameters(configuration);
		parameters.setParameter("serverName", m_license.getServerName());
		parameters.setParameter("feature", m_license.getFeatureCode().getResourceText(getLanguage()));
		// The product and installation texts are joined with a slash into one label. For example,
		// product text A and installation text B give "A/B".
		String agentName = m_license.getProductCode().getResourceTextSafe(getLanguage());
		agentName += "/";
		agentName += m_license.getInstallationCode().getResourceTextSafe(getLanguage());	
		parameters.setParameter("agentLong", agentName);
		return parameters;
		}

	protected Criticality loadCriticality () throws PssInternalException
		{
		// Expired and not-licensed are both HIGH, and either one outranks about-to-expire. A
		// license that is expired and also flagged about to expire is therefore HIGH, not MEDIUM.
		if ((m_license.isExpired()) || (m_license.isNotLicensed()))
			return Criticality.HIGH;
		else if (m_license.isAboutToExpire())
			{
			return Criticality.MEDIUM;
			}
		else
			return Criticality.LOW; 
		}
	
	protected DashboardProblem loadProblem () throws PssInternalException
		{
		// Expiry is tested before not-licensed, so a license that is both is reported as
		// LICENSE_EXPIRED.
		if (m_license.isExpired())
			return DashboardProblem.LICENSE_EXPIRED;
		else if (m_license.isNotLicensed())
			return DashboardProblem.LICENSE_NOT_LICENSED;
		else if (m_license.isAboutToExpire())
			return DashboardProblem.LICENSE_ABOUT_TO_EXPIRE;
		else
			return DashboardProblem.COMPONENT_OK; 
		}

	@Override
	protected String loadCategory () throws PssInternalException
		{
		return new UiMessage (17986, "licenses").getText(getLanguage(), false);
		}

	}
