/*
 * A registry-backed setup parameter whose reads and writes go through a replaceable formatter,
 * with every registry path first converted to a proxy-specific path. Reading stores the
 * formatter's result in m_value. Writing pushes m_value to the primary path, then to each
 * additional path in turn, all with the same override flag. setToParameter publishes whatever
 * m_value holds when it is called into the setup process's parameters.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.formatters.ComplexParameterFormatter;
import com.sydalia.infra.setup.core.registry.formatters.DefaultComplexParamterFormatter;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Reads and writes through a formatter, DefaultComplexParamterFormatter unless setFormatter
 * replaces it.
 */
public class RegistryParameterComplex extends RegistryParameter
{
    private ComplexParameterFormatter m_formatter = new DefaultComplexParamterFormatter();

    public RegistryParameterComplex(String setupParameterName, String registryPath)
    {
        super(setupParameterName, registryPath);
    }

    /**
     * Additional paths are used only when writing; getFromRegistry reads from the primary path
     * alone.
     */
    public RegistryParameterComplex(String setupParameterName, String registryPath, String... additionalRegistryPaths)
    {
    	super(setupParameterName, registryPath, additionalRegistryPaths);
    }
    
    public void setFormatter(ComplexParameterFormatter formatter)
    {
        m_formatter = formatter;
    }

    @Override
    public String getFromRegistry(DbProxy proxy) throws PssInternalException
    {
        
        // The result is kept in m_value, so a later setToRegistry or setToParameter writes back
        // exactly what was read.
        m_value = m_formatter.getFromRegistry(m_parameterName, RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy));
        return m_value;
    }

    @Override	
    public void setToRegistry(DbProxy proxy) throws PssInternalException
    {
    	// Overriding existing registry content is the default.
    	setToRegistry(true, proxy);
    }
    
    public void setToRegistry(boolean override, DbProxy proxy) throws PssInternalException
    {
        // The primary path is written first; if this throws, the exception propagates and none of
        // the additional paths are written.
        m_formatter.setToRegistry(m_parameterName, m_value, RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy), override);
        
        // With no additional paths, only the primary path is written.
        for (String path : m_addtionalRegistryPaths)
        {
            // Extra paths go through the same proxy-specific conversion
            // applied to the primary path.
            m_formatter.setToRegistry(m_parameterName, m_value, RegistryProxySpecificFiles.changeToSpecificPath(path, proxy), override);
        }
    }

    @Override
	public void setToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        // Stored as a ComplexParameter rather than as a plain string value.
        process.getParameters().setParameter(new ComplexParameter(m_parameterName, m_value));
    }
}
