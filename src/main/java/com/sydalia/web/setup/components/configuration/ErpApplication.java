/*
 * Application whose capabilities depend on the version in use: each ver child of app-versions
 * becomes an ApplicationVersion, stored in file order and by name. Every capability query reads
 * the web-application-used-version setup parameter, looks that version up by name and returns the
 * version's flag or dialog id. An unknown or unlisted version therefore fails with InfraException
 * rather than returning false.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ErpApplication extends Application
{
    /**
     * Filled only by initAppVersionsData, which Application.init calls once; the map mirrors the
     * list, keyed by name.
     */
    private List<ApplicationVersion>       m_versions = new ArrayList<ApplicationVersion>();
    private Map<String, ApplicationVersion>       m_versionsByName = new HashMap<String, ApplicationVersion>();

	@Override
	protected void initAppVersionsData(Conf appVersionsConf)
	{
		Iterator<Conf> iter = appVersionsConf.getConfs("ver");
        while(iter.hasNext())
        {
            Conf versionConf = iter.next();
            // A ver element that does not build an ApplicationVersion fails the cast with
            // ClassCastException and stops init.
            ApplicationVersion version = (ApplicationVersion)InstanceFactory.newInstance(versionConf);
            m_versions.add(version);
            // With duplicate names the list keeps both entries while the map points at the last
            // one.
            m_versionsByName.put(version.getName(), version);
        }
	}
	
	@Override
	public List<ApplicationVersion> getApplicationVersions()
	{
		return m_versions;
	}

	@Override
	public List<String> getApplicationVersionNames()
	{
		// A new list on each call, in file order, so callers can change it without touching
		// m_versions.
		List<String> applicationVersions = new LinkedList<String>();
        for (ApplicationVersion version : m_versions) {
        	applicationVersions.add(version.getName());
        }
        return applicationVersions;
	}
	
	public ApplicationVersion getApplicationVersion(SetupParameters parameters) throws PssInternalException
    {
        // The lookup is an exact String match: a name that differs only in case from every
        // configured version is rejected.
        String version = parameters.getParameterValue("web-application-used-version", true);
        ApplicationVersion applicationVersion = m_versionsByName.get(version);
        if (applicationVersion == null)
        {
            throw new InfraException(null, "invalid application version: " + version);
        }
        return applicationVersion;
    }
    
	@Override
	public boolean isServerSideEnabled(SetupParameters parameters) throws PssInternalException
	{
		return getApplicationVersion(parameters).isServerSideEnabled();
	}
	
	@Override
	public boolean isDynamicInstEnabled(SetupParameters parameters) throws PssInternalException
	{
		return getApplicationVersion(parameters).isDynamicInstEnabled();
	}
	
	@Override
	public boolean isExtendedEnabled(SetupParameters parameters) throws PssInternalException
	{
		return getApplicationVersion(parameters).isExtendedEnabled();
	}
	
	@Override
	public boolean isStaticInstEnabled(SetupParameters parameters) throws PssInternalException
	{
		return getApplicationVersion(parameters).isStaticInstEnabled();
	}
	
	@Override
	public String getInstrumentationDialogId(SetupParameters parameters) throws PssInternalException
	{
		return getApplicationVersion(parameters).getInstrumentationDialogId();
	}
}
