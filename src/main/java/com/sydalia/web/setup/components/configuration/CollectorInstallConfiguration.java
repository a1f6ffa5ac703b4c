/*
 * Loads the collector install settings file once and exposes the web server types it declares. The
 * private constructor initialises logging, parses the XML and builds one WebServerType per
 * web-server element, keeping both a list in file order and a map by name. getInstance creates
 * that object on its first call and returns the same one afterwards. Lookups by name, or by the
 * web-type setup parameter, throw InfraException for an unknown name.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectorInstallConfiguration
{
    // singleton pattern

    public static final String     SETTINGS_FILE   = "./products/i3fp/registry/products/indepth-web/collector_install.xml";

    private static CollectorInstallConfiguration m_instance = null;
    private List<WebServerType>                  m_webServerTypes = new ArrayList<WebServerType>();
    private Map<String, WebServerType>           m_webServerTypesByName = new HashMap<String, WebServerType>();
    
    private CollectorInstallConfiguration()
    {
        Logger.init();
        Conf configuration = ConfFactory.createXMLConf(SETTINGS_FILE);
        Iterator<Conf> iter = configuration.getConfs("web-server");
        while(iter.hasNext())
        {
            Conf webServerConfiguration = iter.next();
            WebServerType webServer = (WebServerType)InstanceFactory.newInstance(webServerConfiguration);
            m_webServerTypes.add(webServer);
            // Two entries with the same name both stay in the list, but the map keeps only the
            // later one, so name lookups return it.
            m_webServerTypesByName.put(webServer.getName(), webServer);
        }
    }

    public static CollectorInstallConfiguration getInstance()
    {
        if (m_instance == null) {
            m_instance = new CollectorInstallConfiguration();
        }
        return m_instance;
    }

    public List<WebServerType> getWebServerTypes()
    {
        // Returns the internal list itself, so changes made by a caller are seen by every later
        // user of the instance.
        return m_webServerTypes;
    }
    
    public WebServerType getWebServerType(SetupParameters parameters) throws PssInternalException
    {
        String type  = parameters.getParameterValue("web-type", true);
        return getWebServerType(type);
    }
    
    public WebServerType getWebServerType(String type) throws PssInternalException
    {
        WebServerType webServerType = m_webServerTypesByName.get(type);
        if (webServerType == null) {
            throw new InfraException(null, "invalid web server type: " + type);
        }
        return webServerType;
    }
}
