package com.sydalia.infra.setup.core.registry;

/**
 * Registry parameter holding "true" or "false".
 */
public class RegistryParameterBoolean extends RegistryParameter
{
    public RegistryParameterBoolean(String setupParameterName, String registryPath)
    {
        super(setupParameterName, registryPath);
    }

    /**
     * Only "true", in any letter case, reads as true; a missing value reads as false.
     */
    public boolean getValueBoolean()
    {
        return Boolean.parseBoolean(getValue());
    }

    public void setValue(boolean value)
    {
        setValue(Boolean.toString(value));
    }
}
