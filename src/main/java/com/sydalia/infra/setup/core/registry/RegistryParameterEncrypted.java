/*
 * Password variant of RegistryParameter whose m_value holds text that I3Encrypt can decrypt.
 * Reading from the registry is inherited, so the stored ciphertext goes into m_value unchanged.
 * Each write decrypts the value and encrypts it again: with I3Encrypt for the registry, and with
 * EncryptionMethodI3Internal for the setup parameters, either directly or through LoadPasswords.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class RegistryParameterEncrypted extends RegistryParameter
{
    private boolean m_mustBeFilledEveryTime;

    public RegistryParameterEncrypted(String setupParameterName, String registryPath, boolean mustBeFilledEveryTime)
    {
        super(setupParameterName, registryPath);
        m_mustBeFilledEveryTime = mustBeFilledEveryTime;
    }

    @Override
	protected boolean getMustBeFilledEveryTime()
    {
        return m_mustBeFilledEveryTime;
    }

    @Override
	public String getFromParameters(SetupProcess process) throws PssInternalException
    {
    	// Reads the password as encrypted text and marks it mandatory, unlike the base overload
    	// that takes a mandatory flag.
    	m_value = process.getParameters().getPasswordParameterValueAsEncrypted(m_parameterName, true);
        return m_value;
    }

    public String getValueDecrypted() throws PssInternalException
    {
        return new I3Encrypt().decrypt(getValue());
    }

    @Override
	public void setToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
    	String valueClear = getValueDecrypted();
    	
    	// re-encrypt the clear value with the I3 internal encryption method
    	String valueEncrypted = new EncryptionMethodI3Internal().encrypt(valueClear);
    	
    	// With null loadPasswords, as passed by copyFromRegistryToParameterWithDefault, the value
    	// is set directly. Otherwise LoadPasswords also receives the must-be-filled flag.
    	if (loadPasswords == null)
    	{
            process.getParameters().setParameter(m_parameterName, valueEncrypted);
    	}
        else
        {
            loadPasswords.loadPassword(process.getParameters(), m_parameterName, valueEncrypted, getMustBeFilledEveryTime());
        }
    }
    
    @Override
	protected void setValueToRegistry(String path, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
    	QuickRegistry.setValue(path, new I3Encrypt().encrypt(getValueDecrypted()));
    }

    @Override
    public void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
    {
        // Outside install mode loadPasswords is required. Because the base two-argument copy
        // passes null and dispatches here, calling it in that mode throws InfraException.
        if (installMode == false)
        {
            if (loadPasswords == null)
            {
                throw new InfraException(null, "load password must be specified");
            }
        }
        super.copy(process, installMode, loadPasswords);        
    }
    
}
