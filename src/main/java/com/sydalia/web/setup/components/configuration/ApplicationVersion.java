/*
 * Holds one version of an application as read from a ver element: its name, the instrumentation
 * dialog id and five boolean flags, all fixed once init has run. ErpApplication picks one of these
 * by name and forwards its capability queries here.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

public class ApplicationVersion implements Configurable
{
    private String      m_name;
    private boolean     m_isServer;
    private boolean     m_isStaticInst;
    private boolean     m_isDynamicInst;
    private boolean     m_isExtended;
    private boolean     m_isSelected;
    private String      m_instrumentationDialogId;
	
    @Override
    public void init(Conf configuration) throws Exception
    {
        m_name = configuration.getAttributeValue("name");
        // Stored without parsing or checks and returned as is by getInstrumentationDialogId.
        m_instrumentationDialogId = configuration.getAttributeValue("inst-dialog-id");
        // Each flag is true only when its attribute reads true, ignoring case; a missing or
        // misspelled value gives false.
        m_isServer = Boolean.parseBoolean(configuration.getAttributeValue("server"));
        m_isStaticInst = Boolean.parseBoolean(configuration.getAttributeValue("static-inst"));
        m_isDynamicInst = Boolean.parseBoolean(configuration.getAttributeValue("dynamic-inst"));
        m_isExtended = Boolean.parseBoolean(configuration.getAttributeValue("extended"));
        m_isSelected = Boolean.parseBoolean(configuration.getAttributeValue("selected"));
    }
    
	public String getName()
	{
		return m_name;
	}
	
    public boolean isSelected()
    {
        return m_isSelected;
    }
    
    public boolean isServerSideEnabled()
	{
		return m_isServer;
	}
	
	public boolean isDynamicInstEnabled()
	{
		return m_isDynamicInst;
	}
	
	public boolean isExtendedEnabled()
	{
		return m_isExtended;
	}
	
	public boolean isStaticInstEnabled()
	{
		return m_isStaticInst;
	}
	
	public String getInstrumentationDialogId()
	{
		return m_instrumentationDialogId;
	}
}
