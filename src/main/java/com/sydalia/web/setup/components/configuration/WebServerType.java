/*
 * Describes one kind of web server read from a web-server element: its name, which operating
 * systems it runs on, whether it needs a client-side collector, dialog options, cluster options
 * and the versions it offers. init reads the cluster, os, requires, dialog and versions-list
 * children in turn and then calls handleVersionsListData, which subclasses can override; the
 * default turns each ver child into a WebServerVersion kept in a list and a map by name.
 * Capability queries pick a version through the web-server-version setup parameter and pass the
 * same parameters down to WebServerVersion.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WebServerType implements Configurable
{
    private String  m_name;
    private boolean m_isValidForWindows;
    private boolean m_isValidForUnix;
    private boolean m_requiresClientCollector;
    private boolean m_requiresClientCollectorIfInstrumentationSelected;
    private String m_resourceId;
    private boolean  m_detectedWebSiteEnabled;
    private boolean  m_installDirMandatory;
    private boolean m_configFileEnabled;
    private boolean m_versionsListEnabled;
    private boolean m_isClusterSupport;
    private boolean m_isClusterUniqueIdentifiers;
    private List<WebServerVersion> m_versions = new ArrayList<WebServerVersion>();
    private Map<String, WebServerVersion> m_versionsByName = new HashMap<String, WebServerVersion>();

    @Override
    public void init(Conf configuration) throws Exception
    {
        // Read with getString rather than getAttributeValue, unlike the other settings here.
        m_name = configuration.getString("name");

        Conf clusterConf = configuration.getConf("cluster");
        m_isClusterSupport = Boolean.parseBoolean(clusterConf.getAttributeValue("support"));
        m_isClusterUniqueIdentifiers = Boolean.parseBoolean(clusterConf.getAttributeValue("unique-identifiers"));
        
        Conf osConf = configuration.getConf("os");
        m_isValidForUnix = Boolean.parseBoolean(osConf.getAttributeValue("unix"));
        m_isValidForWindows = Boolean.parseBoolean(osConf.getAttributeValue("windows"));
        
        Conf requiresConf = configuration.getConf("requires");
        m_requiresClientCollector = Boolean.parseBoolean(requiresConf.getAttributeValue("client-side-collector"));
        m_requiresClientCollectorIfInstrumentationSelected = Boolean.parseBoolean(requiresConf.getAttributeValue("client-side-collector-if-instrument-selected"));
        
        Conf dialogConf = configuration.getConf("dialog");
        m_resourceId = dialogConf.getAttributeValue("resourceId");
        
        // The three dialog options are optional elements: config-file and detected-web-site
        // default to false when missing, while install-dir defaults to true, so a server with no
        // install-dir element still demands an install directory.
        m_configFileEnabled = initOptionalDetails(dialogConf, "config-file", false);
        m_detectedWebSiteEnabled = initOptionalDetails(dialogConf, "detected-web-site", false);
        m_installDirMandatory = initOptionalDetails(dialogConf, "install-dir", true);
        
        
        Conf versionsConf = configuration.getConf("versions-list");
        // The enabled flag is stored before handleVersionsListData runs, so an override that
        // ignores the ver children still gets it.
        m_versionsListEnabled = Boolean.parseBoolean(versionsConf.getAttributeValue("enabled"));
        handleVersionsListData(versionsConf);
    }
    
    /**
     * Called once from init with the versions-list element; each ver child must build a
     * WebServerVersion or the cast throws ClassCastException. With duplicate version names the
     * list keeps both and the map the later one.
     */
    protected void handleVersionsListData(Conf versionsConf)
    {
    	Iterator<Conf> iter = versionsConf.getConfs("ver");
        while(iter.hasNext())
        {
            Conf versionConf = iter.next();
            WebServerVersion version = (WebServerVersion)InstanceFactory.newInstance(versionConf);
            m_versions.add(version);
            m_versionsByName.put(version.getName(), version);
        }
    }
    
    /**
     * Returns the enabled attribute of the named child when the child exists; if getConf throws
     * ConfigurationException, defaultValue is returned instead. For example, install-dir absent
     * gives true, while install-dir present with enabled set to no gives false, because only true
     * parses as true.
     */
    private boolean initOptionalDetails(Conf conf, String elementName, boolean defaultValue)
    {
        try{
            Conf innerConf = conf.getConf(elementName);
            return Boolean.parseBoolean(innerConf.getAttributeValue("enabled"));
        }
        catch(ConfigurationException e)
        {
            // element is optional; fall back to the default
        }
        return defaultValue;
    }
    
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Only a Windows OS type selects the Windows flag; any other OS type returned by the server is
     * judged by the Unix flag.
     */
    public boolean isValid(DbServer dbServer) throws PssInternalException
    {
        if (dbServer.getOsType() instanceof OsTypeWindows) {
            return m_isValidForWindows;
        }
        return m_isValidForUnix;
    }
    
    public boolean requiresClientCollector()
    {
        return m_requiresClientCollector;
    }
    
    public boolean requiresClientCollectorIfInstrumentationSelected()
    {
        return m_requiresClientCollectorIfInstrumentationSelected;
    }
    
    public String getDialogResorceId()
    {
        return m_resourceId;
    }
    
    public List<WebServerVersion> getWebServerVersions()
    {
        return m_versions;
    }
    
    public List<String> getWebServerVersionNames()
    {
        // Builds a new list on each call, in file order; changing it does not affect m_versions.
        List<String> webServerVersions = new LinkedList<String>();
        for (WebServerVersion version : m_versions) {
            webServerVersions.add(version.getName());
        }
        return webServerVersions;
    }
    
    public WebServerVersion getWebServerVersion(SetupParameters parameters) throws PssInternalException
    {
        String version = parameters.getParameterValue("web-server-version", true);
        return getWebServerVersion(version);
    }
    
    public WebServerVersion getWebServerVersion(String version) throws PssInternalException
    {
        // Exact, case-sensitive match against the names read in handleVersionsListData; no match
        // throws InfraException instead of returning null.
        WebServerVersion webServerVersion = m_versionsByName.get(version);
        if (webServerVersion == null) {
            throw new InfraException(null, "invalid web server version: " + version);
        }
        return webServerVersion;
    }
    
    public boolean isVersionListEnabled()
    {
        return m_versionsListEnabled;
    }
    
    /**
     * Chain of lookups: web-server-version picks the WebServerVersion, which then resolves the
     * application from the same parameters; any unknown name along the way ends in InfraException.
     */
    public boolean isServerSideEnabled(SetupParameters parameters) throws PssInternalException
    {
        return getWebServerVersion(parameters).isServerSideEnabled(parameters);
    }
    
    public boolean isDynamicInstEnabled(SetupParameters parameters) throws PssInternalException
    {
        return getWebServerVersion(parameters).isDynamicInstEnabled(parameters);
    }
    
    public boolean isStaticInstEnabled(SetupParameters parameters) throws PssInternalException
    {
        return getWebServerVersion(parameters).isStaticInstEnabled(parameters);
    }
    
    public boolean isExtendedEnabled(SetupParameters parameters) throws PssInternalException
    {
        return getWebServerVersion(parameters).isExtendedEnabled(parameters);
    }
    
    public boolean isConfigFileEnabled()
    {
        return m_configFileEnabled;
    }
    
    public boolean isDetectedWebSiteEnabled()
    {
        return m_detectedWebSiteEnabled;
    }
    
    public boolean isInstallDirMandatory()
    {
        return m_installDirMandatory;
    }

    public boolean isClusterSupport()
    {
    	return m_isClusterSupport;
    }
    
    public boolean isClusterUniqueIdentifiers()
    {
    	return m_isClusterUniqueIdentifiers;
    }

    /**
     * True when a version of this web server lists an application of the given application type.
     */
    public boolean isApplicationTypeRelevant(String applicationType)
    {
        // Scans versions in file order and stops at the first one whose application names contain
        // the type; with no versions the result is false.
        for (WebServerVersion version : m_versions)
        {
            if (version.getApplicationNamesList().contains(applicationType))
            {
                return true;
            }
        }
        return false;
    }
}
