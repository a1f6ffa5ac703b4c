/*
 * Models one version of a web server from a ver element: its name, selected flag, whether the
 * applications list is enabled and the applications it supports. init turns each app child of the
 * applications element into an Application, kept in file order and by name. Capability queries
 * resolve the application from the web-application-used setup parameter and forward the same
 * parameters. An ErpApplication then picks its own version from them, while a WebApplication
 * answers from fixed flags.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WebServerVersion implements Configurable
{
    private String  m_name;
    private boolean m_isSelected;
    private boolean m_isApplicationsListEnabled;
    private List<Application> m_applications = new LinkedList<Application>();
    private Map<String, Application> m_applicationsByName = new HashMap<String, Application>();
    
    @Override
    public void init(Conf configuration) throws Exception
    {
        m_name = configuration.getAttributeValue("name");
        m_isSelected = Boolean.parseBoolean(configuration.getAttributeValue("selected"));
        
        Conf applicationsConf = configuration.getConf("applications");
        // The app children are read whether or not enabled is true; the flag is only stored for
        // isApplicationsListEnabled.
        m_isApplicationsListEnabled = Boolean.parseBoolean(applicationsConf.getAttributeValue("enabled"));
        Iterator<Conf> iter = applicationsConf.getConfs("app");
        while(iter.hasNext())
        {
            Conf applicationConf = iter.next();
            // Each app element must build an Application subclass, such as ErpApplication or
            // WebApplication, or the cast throws ClassCastException.
            Application application = (Application)InstanceFactory.newInstance(applicationConf);
            m_applications.add(application);
            // Duplicate application names keep both list entries, but only the later one is found
            // by getApplication.
            m_applicationsByName.put(application.getName(), application);
        }
    }
    
    public String getName()
    {
        return m_name;
    }
    
    public boolean isApplicationsListEnabled()
    {
        return m_isApplicationsListEnabled;
    }
    
    public boolean isSelected()
    {
        return m_isSelected;
    }

    public List<Application> getApplicationsList()
    {
        return m_applications;
    }
    
    public List<String> getApplicationNamesList()
    {
        // Names in file order in a new list; WebServerType.isApplicationTypeRelevant searches this
        // list.
        List<String> applications = new LinkedList<String>();
        for (Application application : m_applications) {
            applications.add(application.getName());
        }
        return applications;
    }
    
    public Application getApplication(SetupParameters parameters) throws PssInternalException
    {
        String applicationType = parameters.getParameterValue("web-application-used", true);
        // The parameter value is matched exactly against application names; a missing match throws
        // InfraException naming the value.
        Application application = m_applicationsByName.get(applicationType);
        if (application == null) {
            throw new InfraException(null, "invalid application type: " + applicationType );
        }
        return application;
    }
    
    public boolean isServerSideEnabled(SetupParameters parameters) throws PssInternalException {
        return getApplication(parameters).isServerSideEnabled(parameters);
    }
    
    public boolean isDynamicInstEnabled(SetupParameters parameters) throws PssInternalException {
        return getApplication(parameters).isDynamicInstEnabled(parameters);
    }
    
    public boolean isStaticInstEnabled(SetupParameters parameters) throws PssInternalException {
        return getApplication(parameters).isStaticInstEnabled(parameters);
    }
    
    public boolean isExtendedEnabled(SetupParameters parameters) throws PssInternalException
    {
        return getApplication(parameters).isExtendedEnabled(parameters);
    }
}
