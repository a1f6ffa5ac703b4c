/*
 * Wraps one license limit as a dashboard item with an empty proxy alias and proxy id -1, so it
 * belongs to no proxy. Criticality is HIGH only when the limit is exceeded. The problem code
 * separates the "CPUs" technology from all others, so CPU limits get their own exceeded and OK
 * problems. getParameters exposes the technology and the current and limit amounts.
 */
package com.sydalia.infra.dashboard.core.limits;

import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.license.core.LicenseLimit;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class DashboardItemLicenseLimit extends DashboardItemBase
{

	/**
	 * This technology value selects the CPU-specific problem codes. It is compared with equals, so
	 * the match is exact and case-sensitive.
	 */
	private static final String CPUS = "CPUs";
	private LicenseLimit m_licenseLimit;
		
	public DashboardItemLicenseLimit (UiLanguage language, LicenseLimit licenseLimit) throws PssInternalException
		{
		super (language, "", -1, DashboardDetailType.LICENSE_LIMIT);
		
		m_licenseLimit = licenseLimit;
		}
	
	public Parameters getParameters (Object configuration) throws PssInternalException
		{
		Parameters parameters = super.getParameters(configuration);
		parameters.setParameter("technology", m_licenseLimit.getTechnology());
		parameters.setParameter("currentAmount", m_licenseLimit.getCurrentAmount());
		parameters.setParameter("limitAmount", m_licenseLimit.getLimitAmount());
		return parameters;
		}

	protected Criticality loadCriticality () throws PssInternalException
		{
		if (m_licenseLimit.isExceeded())
			return Criticality.HIGH;
		else
			return Criticality.LOW; 
		}
	
	protected DashboardProblem loadProblem () throws PssInternalException
		{
		if (m_licenseLimit.isExceeded())
			{
			// equals is called on the returned technology, so a null technology would throw here
			// and again in the not-exceeded branch.
			if (m_licenseLimit.getTechnology().equals(CPUS))
				return DashboardProblem.LICENSE_LIMIT_CPU_EXCEEDED;
			else
				return DashboardProblem.LICENSE_LIMIT_EXCEEDED;
			}
		else 
			{
			if (m_licenseLimit.getTechnology().equals(CPUS))
				return DashboardProblem.LICENSE_LIMIT_CPU_OK;
			else
				return DashboardProblem.LICENSE_LIMIT_OK;
			}
		}

	@Override
	protected String loadCategory () throws PssInternalException
		{
		return new UiMessage (17989, "License Limits").getText(getLanguage(), false);
		}

	}
