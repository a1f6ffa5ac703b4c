/*
 * Holds the auto-discovery client settings: the JVM mode and two session timeouts in milliseconds.
 * getADCilenConfig builds one shared instance on its first call and loads adClientConfig.xml. The
 * file comes from the registry when I3Util reports an embedded run and from a relative file system
 * path otherwise. Missing entries, a missing sessions/clientSession block or a failed load leave
 * the constructor defaults: mode "Infra", a 60000 ms request timeout and an 86400000 ms cache
 * timeout. Load failures are logged, not thrown.
 */
package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ADClientConfig
{
	private static ADClientConfig m_adClientConfig = null;
	public static final String CONFIG_FILENAME = "adClientConfig";
	private String      m_JVMMode;
	private long        m_clientSessionRequestTimeout;
	private long		m_clientSessionCacheTimeout;
	
	/**
	 * This is read once when the class loads, so the choice between registry and file system is
	 * fixed for the life of the process.
	 */
	private static boolean m_isI3Embedded = I3Util.isI3Embedded();
	private static final String DEFAULT_JVM = "Infra";
	private static final long DEFAULT_CLIENT_SESSION_REQUEST_TIMEOUT = 60 * 1000;
	private static final long DEFAULT_CLIENT_SESSION_CACHE_TIMEOUT = 24 * 60 * 60 * 1000;
	public static final String ENTRY_SESSSIONS = "sessions";
	public static final String ENTRY_SESSIONS_CLINETSESSION = "clientSession";
	public static final String ENTRY_CLINETSESSION_REQUESTTIMEOUT = "requestTimeout";
	public static final String ENTRY_CLINETSESSION_CACHETIMEOUT = "cacheTimeout";
	public static final String ENTRY_JVM = "JVM";
	private static final String FILESYSTEM_PATH = "products/i3fp/registry/products/auto-discovery/";
	private static final String XML_SUFFIX = ".xml";

	
	public ADClientConfig()
	{ 
		m_JVMMode                 = DEFAULT_JVM;
		m_clientSessionRequestTimeout      = DEFAULT_CLIENT_SESSION_REQUEST_TIMEOUT;
		m_clientSessionCacheTimeout		 = DEFAULT_CLIENT_SESSION_CACHE_TIMEOUT;
	}
	
	/**
	 * Synchronized so that concurrent first callers load the file only once. Later callers get the
	 * same object, and the file is not read again.
	 */
	public static synchronized ADClientConfig getADCilenConfig()
	{
		if(m_adClientConfig == null)
		{
			m_adClientConfig = new ADClientConfig();
			m_adClientConfig.loadConfiguration();
		}
		return m_adClientConfig;
	}
	
    /**
     * The name serves both as the file base name and, in the registry case, as the expected root
     * element name. For example, "adClientConfig" reads
     * "/registry/products/auto-discovery/adClientConfig.xml" when embedded and
     * "products/i3fp/registry/products/auto-discovery/adClientConfig.xml" otherwise. JDOM, I/O and
     * registry errors all become an ADException with REGISTRY_PROBLEM.
     */
    public static Element getConfigXMLRootElement(String rootElementName) throws ADException
    {
    	Element rootElement = null;
    	String fileName = rootElementName + XML_SUFFIX;
    	try
    	{
    		if(m_isI3Embedded)
    		{
        		fileName = "/registry/products/auto-discovery/" + fileName;
        		rootElement = I3Util.loadElementFromRegistry(fileName,rootElementName);
    		}
    		else
    		{
    			fileName = FILESYSTEM_PATH + fileName;
        		rootElement = XMLUtils.loadElementFromFile(fileName);
    		}
    		
    	}
    	catch(JDOMException ex)
    	{
    		throw new ADException("Unable to load configuration for file: " + rootElementName, 
    				               ADException.REGISTRY_PROBLEM,
    				               ex);
    	}
    	catch(IOException ex)
    	{
    		throw new ADException("Unable to load configuration for file: " + rootElementName, 
    				               ADException.REGISTRY_PROBLEM,
    				               ex);
    		
    	} catch (PssInternalException ex) {
    		throw new ADException("Unable to load configuration for file: " + rootElementName, 
    				               ADException.REGISTRY_PROBLEM,
    				               ex);
		}
    	
    	return rootElement;
    }

    private void loadConfiguration()
    {
        Element discoveryRootElement = null;                    
        try
        {
        	discoveryRootElement = getConfigXMLRootElement(CONFIG_FILENAME);
        	 m_JVMMode        = getValue(discoveryRootElement,ENTRY_JVM, DEFAULT_JVM);
            Element sessionsElement =  discoveryRootElement.getChild(ENTRY_SESSSIONS);
            Element sessionClientElement =  sessionsElement == null ? null : sessionsElement.getChild(ENTRY_SESSIONS_CLINETSESSION);
            if(sessionClientElement != null)
            {
                // A non-numeric value makes Long.parseLong throw NumberFormatException, which is
                // not an ADException, so it propagates out of getADCilenConfig.
                m_clientSessionCacheTimeout       = Long.parseLong(getValue(sessionClientElement,ENTRY_CLINETSESSION_CACHETIMEOUT,String.valueOf(DEFAULT_CLIENT_SESSION_CACHE_TIMEOUT)));
                m_clientSessionRequestTimeout       = Long.parseLong(getValue(sessionClientElement,ENTRY_CLINETSESSION_REQUESTTIMEOUT,String.valueOf(DEFAULT_CLIENT_SESSION_REQUEST_TIMEOUT)));
            }
        }
        catch(ADException e)
        {
            ADLogger.focalLogger.log(Level.SEVERE, "1006004", new Object[]{CONFIG_FILENAME}, e);
        }
        // Null here means no root element was loaded, so the defaults set in the constructor stay
        // in place and only this fine-level note records it.
        if(discoveryRootElement == null)
        {
        	ADLogger.sharedlogger.log(Level.FINE,"1005024",new Object[]{"Default Values",""});
        }
    }
    
    /**
     * Only a null result from XMLUtils falls back to the default.
     */
    private static String getValue(Element element,String childName,String defaultVal)
    {
    	String retVal = XMLUtils.getChildTextValue(element, childName);
		if(retVal == null)
		{
			retVal = defaultVal;
		}
		return retVal;
    }
    
    public long getClientSessionRequestTimeout()
    {
		return m_clientSessionRequestTimeout;
    }
    
    public long getClientSessionCacheTimeout()
    {
		return m_clientSessionCacheTimeout;
    }
    
    public boolean isADStandaloneJVM()
    {
    	// Any value other than "standalone" in any letter case, including the default "Infra",
    	// counts as not standalone.
    	if(m_JVMMode.equalsIgnoreCase("standalone"))
    	{
    		return true;
    	}
    	return false;
    }
}
