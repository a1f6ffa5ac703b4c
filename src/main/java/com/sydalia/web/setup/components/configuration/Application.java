/*
 * Abstract base for an application entry under a web server version: init reads the name and
 * selected flag, then hands the app-versions element to the subclass through initAppVersionsData,
 * and only after that reads that element's enabled flag. Subclasses decide how the capability
 * queries are answered, either from per-version entries chosen by setup parameters or from flags
 * fixed at init.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

public abstract class Application implements Configurable
{
    private String      m_name;
    private boolean     m_isSelected;
    /**
     * Read from the enabled attribute of app-versions, not from any version entry.
     */
    private boolean m_isAappVersionsEnabled;
	
    @Override
    public void init(Conf configuration) throws Exception
    {
        m_name = configuration.getAttributeValue("name");
        // Boolean.parseBoolean gives true only for the text true in any case, so any other value,
        // including null, leaves the application unselected.
        m_isSelected = Boolean.parseBoolean(configuration.getAttributeValue("selected"));
        Conf appVersionsConf = configuration.getConf("app-versions");
        initAppVersionsData(appVersionsConf);
        m_isAappVersionsEnabled = Boolean.parseBoolean(appVersionsConf.getAttributeValue("enabled"));
    }
    
    protected abstract void initAppVersionsData(Conf appVersionsConf);
    
	public String getName()
	{
		return m_name;
	}
	
    public boolean isSelected()
    {
        return m_isSelected;
    }
    
    public boolean isVersionListEnabled()
    {
    	return m_isAappVersionsEnabled;
    }
	
	public abstract List<ApplicationVersion> getApplicationVersions();
    
	public abstract List<String> getApplicationVersionNames();
    
	public abstract boolean isServerSideEnabled(SetupParameters parameters) throws PssInternalException;
	
	public abstract boolean isDynamicInstEnabled(SetupParameters parameters) throws PssInternalException;
	
	public abstract boolean isExtendedEnabled(SetupParameters parameters) throws PssInternalException;
	
	public abstract boolean isStaticInstEnabled(SetupParameters parameters) throws PssInternalException;
	
	public abstract String getInstrumentationDialogId(SetupParameters parameters) throws PssInternalException;
}
