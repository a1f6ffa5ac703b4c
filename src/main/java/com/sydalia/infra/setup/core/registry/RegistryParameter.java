/*
 * Binds one setup parameter to a primary registry path and any extra paths, with m_value holding
 * the current value as it passes between the setup parameters and the registry. The getFrom
 * methods fill m_value, and setToRegistry and setToParameter write out whatever the last read left
 * there; the copy methods pair them in that order. Registry paths are mapped for the given proxy
 * through RegistryProxySpecificFiles before reading or writing, while deleteFromRegistry passes
 * the raw paths together with the process.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.LinkedList;

public class RegistryParameter
{
    protected String m_parameterName;
    protected String m_value;
    protected String m_registryPath;
    /**
     * Extra registry paths that receive the same value on setToRegistry, in the order the caller
     * gave them.
     */
    protected LinkedList<String> m_addtionalRegistryPaths = new LinkedList<String>();

    public RegistryParameter(String setupParameterName, String registryPath)
    {
        m_registryPath = registryPath;
        m_parameterName = setupParameterName;
    }

    public RegistryParameter(String setupParameterName, String registryPath, String... additionalRegistryPaths)
    {
        this(setupParameterName, registryPath);
        for (String path : additionalRegistryPaths)
        {
            m_addtionalRegistryPaths.add(path);
        }
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }
    
    /**
     * Used in backward compatibility scenarios, where the value of the
     * parameter may not be readable from the registry.
     * In case of exception we will return null.
     */
    public String getFromRegistryIgnoreNotFound(DbProxy proxy) throws PssInternalException
    {
        // Any Exception, runtime ones included, yields null. A failed read leaves m_value holding
        // its earlier content.
        try{
            return getFromRegistry(proxy);
        }
        catch (Exception e){
            return null;
        }
    }

    public String getFromRegistry(DbProxy proxy) throws PssInternalException
    {
        m_value = QuickRegistry.getValue(RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy));
        return m_value;
    }
    
    /**
     * reads the value from the registry, and in case of error continues with the default value
     */
    public String getFromRegistryWithDefault(DbProxy proxy, String defaultValue) throws PssInternalException
    {
        try
        {
            m_value = QuickRegistry.getValue(RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy));
        }
        catch (Exception e)
        {
            SetupLogger.getLogger().fine("ignoring error", e);
            // The default is also stored in m_value, so a later setToRegistry or setToParameter
            // writes it.
            m_value = defaultValue;
        }
        
        return m_value;
    }

    public String getFromParameters(SetupProcess process) throws PssInternalException
    {
        return getFromParameters(process, true);
    }
    
    public String getFromParameters(SetupProcess process, boolean mandatory) throws PssInternalException
    {
        String value = process.getParameters().getParameterValue(m_parameterName, mandatory);
        
        // A null value never replaces m_value. For an optional parameter the placeholder text is
        // skipped as well, though the caller still receives it as the return value.
        if (value != null && (mandatory || !value.equals("--- this field should be updated by the user ---")))
        {
            m_value = value;
        }
        return value;
    }

    public void setToRegistry(DbProxy proxy) throws PssInternalException
    {
        setValueToRegistry(m_registryPath, proxy);
        
        // Each extra path is mapped for the proxy separately and gets the same m_value as the
        // primary path.
        for (String path : m_addtionalRegistryPaths)
        {
            setValueToRegistry(path, proxy);
        }
    }

    protected void setValueToRegistry(String path, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        
        QuickRegistry.setValue(path, m_value);
    }

    /**
     * Removes the primary and the extra paths from the process proxy's registry; a path already
     * gone is not an error.
     */
    public void deleteFromRegistry(SetupProcess process) throws PssInternalException
    {
        QuickRegistry.delete(m_registryPath, true, process);
        for (String path : m_addtionalRegistryPaths)
        {
            QuickRegistry.delete(path, true, process);
        }
    }

    public void setToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        process.getParameters().setParameter(m_parameterName, m_value);
    }

    /**
     * Base parameters never need re-entry; RegistryParameterEncrypted overrides this with its
     * constructor flag.
     */
    protected boolean getMustBeFilledEveryTime()
    {
        return false;
    }

    // Copy functions
    public void copyFromRegistryToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        getFromRegistry(process.getProxy());
        setToParameter(process, loadPasswords);
    }
    
    /**
     * calls getFromRegistryWithDefault, and in case of error continues with the default value
     */
    public void copyFromRegistryToParameterWithDefault(SetupProcess process, String defaultValue) throws PssInternalException
    {
        getFromRegistryWithDefault(process.getProxy(), defaultValue);
        // Passing null loadPasswords works here because the base setToParameter does not use it.
        setToParameter(process, null);
    }

    public void copyFromParameterToRegistry(SetupProcess process) throws PssInternalException
    {
        getFromParameters(process);
        setToRegistry(process.getProxy());
    }

    public void copy(SetupProcess process, boolean installMode) throws PssInternalException
    {
        copy(process, installMode, null);
    }

    protected void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
    {
    	// Install mode copies from parameters to registry, and otherwise from registry to
    	// parameters. The two-argument copy passes null loadPasswords, which a subclass may reject
    	// outside install mode.
    	if (installMode)
    	{
    		copyFromParameterToRegistry(process);
    	}
    	else
    	{
    		copyFromRegistryToParameter(process, loadPasswords);
    	}
   }

    public String getParameterName()
    {
        return m_parameterName;
    }

    public String getPath()
    {
        return m_registryPath;
    }

    @Override
	public String toString()
    {
        // Returns null until a value has been read or set.
        return getValue();
    }
}
