package com.sydalia.autodiscovery.ivp;

/**
 * An informative IVP message. isProblem marks information that points at a fault (failures
 * recorded, for example).
 */
public class IVPInfoMessage extends IVPMessage
{
    public IVPInfoMessage(String name, String resolution, String description, String objectType, Object value)
    {
        this(name, resolution, description, objectType, value, false);
    }

    public IVPInfoMessage(String name, String resolution, String description, String objectType, Object value, boolean isProblem)
    {
        super(name, resolution, description, objectType, value, isProblem);
    }

    public String getSeverity()
    {
        return "INFO";
    }
}
