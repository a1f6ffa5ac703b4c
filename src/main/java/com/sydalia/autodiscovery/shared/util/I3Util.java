package com.sydalia.autodiscovery.shared.util;

import com.sydalia.autodiscovery.shared.ConfigurationException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.RegistryElement;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;

public class I3Util
{
	/**
	 * Directory prefix for registry reply files, relative to the working directory.
	 */
	private static final String TMP_REGISTRY_REPLY_FILE = "./logs/";

    private static final int REGISTRY_REQUEST = 7;
	
	
    private static boolean m_isI3Embedded = false;
    private static AtomicBoolean m_isInfraSessionWrapperEnabled = new AtomicBoolean(false);

    /**
     * A missing property means embedded. Any other value than "true", ignoring case, means not
     * embedded, and that includes "". The flag is set only here.
     */
    static 
    {
        //the code is considered embedded in I3 unless the I3Embedded property is set to something other than "true".
        //when not embedded, cfg files are read from the file system and not from the registry.
        String isI3EmbeddedStr = System.getProperty("I3Embedded");
        if (isI3EmbeddedStr != null && !isI3EmbeddedStr.equalsIgnoreCase("true"))
        {
            m_isI3Embedded = false;
        } else {
            m_isI3Embedded = true;
        }

        //system flag in order to enable or disable the infra session wrapper
        String isInfraSessionWrapperEnabled = System.getProperty("enableInfraSessionWrapper");
        // Enabled only by "true", ignoring case. setEnableInfraSessionWrapper can change it later
        // from any thread.
        if (isInfraSessionWrapperEnabled != null && isInfraSessionWrapperEnabled.equalsIgnoreCase("true"))
        {
        	m_isInfraSessionWrapperEnabled.set(true);
        }
        else
        {
        	m_isInfraSessionWrapperEnabled.set(false);
        }
    }

    /**
     * Returns true unless the I3Embedded system property was set to something other than "true".
     */
    public static boolean isI3Embedded()
    {
    	return m_isI3Embedded;
    }

    /**
     * Returns true if infra session wrapper is enabled, false otherwise
     * @return whether the infra session wrapper is enabled
     */
    public static boolean enableInfraSessionWrapper()
    {
    	return m_isInfraSessionWrapperEnabled.get();
    }

    /**
     * Set enableInfraSessionWrapper to isEnabled.
     * @param isEnabled
     */
    public static void setEnableInfraSessionWrapper(boolean isEnabled)
    {
    	m_isInfraSessionWrapperEnabled.set(isEnabled);
    }
    
    /**
     * Only the last path component of rootElement is looked up. I3RegistryFileName must end in
     * ".xml" because its last four characters are cut without a check. So
     * "/registry/products/auto-discovery/foo.xml" gives ".../foo", and the reply goes to
     * "./logs//registry/products/auto-discovery/foo.xml".
     */
    public static Element loadElementFromRegistry(String I3RegistryFileName, String rootElement) throws PssInternalException
    {
            File f = new File(rootElement);
            rootElement = f.getName();

            //remove the ".xml" suffix from the registry file name
            String i3Registry = I3RegistryFileName.substring(0, I3RegistryFileName.length() - "xml".length() -1);

            // location of the reply to the registry request
            RegistryRequestBuilder rrb = new RegistryRequestBuilder(TMP_REGISTRY_REPLY_FILE + i3Registry +".xml");
            
            rrb.addGet(REGISTRY_REQUEST, i3Registry);

            // send the request to the registry
            RegistryResponseHandler rh = rrb.sendRequestToFocal();            

            RegistryElement xmlRootElement = (RegistryElement)rh.getResponse(REGISTRY_REQUEST);
            
            int returnedRequestID;
            try
            {
                // The reply must echo REGISTRY_REQUEST in its "id" attribute. A non-numeric id
                // becomes an InfraException.
                returnedRequestID = xmlRootElement.getAttribute("id").getIntValue();
            }
            catch(DataConversionException ex)
            {
                    throw new InfraException(ex,"Error with xml data.");
            }

            if(REGISTRY_REQUEST != returnedRequestID )
            {
		      throw new InfraException(null,"Returned registry request was sent with id:" + REGISTRY_REQUEST + " and returned with id: "+ returnedRequestID);
            }
            
            //check returned error if exist
            RegistryElement xmlErrorElement = (RegistryElement)xmlRootElement.getChild("error");
            // An error code of 0 counts as success, and any other code throws.
            if(xmlErrorElement != null)
            {
              xmlErrorElement = (RegistryElement)xmlErrorElement.getChild("code");
              int error = Integer.parseInt(xmlErrorElement.getText());
              if (0 != error )
                throw new InfraException(null,"Returned registry request with error id:" + error);
            }

            ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "loaded file from registry. I3 RootElement" + xmlRootElement, null);
            //get root element
            xmlRootElement = (RegistryElement)xmlRootElement.getChild(rootElement);
            ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "loaded file from registry. RootElement(supposed to be " + rootElement + ": " + xmlRootElement, null);
            return xmlRootElement;
    }
        
    private static final String FILESYSTEM_PATH ="products/i3fp/registry/products/auto-discovery/";
    private static final String XML_SUFFIX      =".xml";

    /*
     * loads the parameters XML file either from the I3 registry or from
     * the file system, based on whether the code runs embedded in I3 or not.
     * @param rootElementName – name of expected xml root element  
     * @return org.jdom.Element: the root element of loaded xml 
     * @throws ConfigurationException
     */
    public static Element getConfigXMLRootElement(String rootElementName) throws ConfigurationException
    {
        // For "foo", embedded mode reads "/registry/products/auto-discovery/foo.xml" from the
        // registry. Otherwise it reads "products/i3fp/registry/products/auto-discovery/foo.xml"
        // relative to the working directory. All checked load failures become
        // ConfigurationException.
        Element rootElement = null;
        String fileName = rootElementName + XML_SUFFIX;
        try {
            if (m_isI3Embedded)
            {
                fileName = "/registry/products/auto-discovery/" + fileName;
                rootElement = loadElementFromRegistry(fileName, rootElementName);
            } else {
                fileName = FILESYSTEM_PATH + fileName;
                rootElement = XMLUtils.loadElementFromFile(fileName);
            }
            return rootElement;
        } catch (JDOMException ex)
        {
             throw new ConfigurationException("Unable to load configuration for file: "+rootElementName, ex);
        } catch (IOException ex)
        {
             throw new ConfigurationException("Unable to load configuration for file: "+rootElementName, ex);
        } catch (PssInternalException ex)
        {
             throw new ConfigurationException("Unable to load configuration for file: "+rootElementName, ex);
        }
    }
    
    
    /*
    This method is a delegator to the getMSGTranslation
    of the Focal logger, so that calls to Focal are kept in one place.
     */
    public static String getMessageFromResource(String resourceID, Object[] params)
    {
        return ADLogger.focalLogger.getMSGTranslation(resourceID, null, params);
    }
}
