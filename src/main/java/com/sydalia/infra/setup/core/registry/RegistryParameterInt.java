/*
 * Reads the stored string as an int, trimming it first, so " 42 " gives 42.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Registry parameter holding a whole number.
 */
public class RegistryParameterInt extends RegistryParameter
{
    public RegistryParameterInt(String setupParameterName, String registryPath)
    {
        super(setupParameterName, registryPath);
    }

    public int getValueInt() throws PssInternalException
    {
        String value = getValue();
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (Exception e)
        {
            // A null value fails on trim and is caught here too. It is reported the same way as
            // text that is not a number.
            throw new InfraException(e, "registry value of " + getPath() + " is not a number: " + value);
        }
    }

    public void setValue(int value)
    {
        setValue(Integer.toString(value));
    }
}
