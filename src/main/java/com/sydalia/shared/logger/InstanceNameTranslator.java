package com.sydalia.shared.logger;

/**
 * Gives the name under which an instance's logs are kept, for loggers that write per instance.
 */
public interface InstanceNameTranslator
{
    /**
     * @param instanceId the instance id
     * @return the instance name, or null when the id is unknown
     */
    String getInstanceName(int instanceId);
}
