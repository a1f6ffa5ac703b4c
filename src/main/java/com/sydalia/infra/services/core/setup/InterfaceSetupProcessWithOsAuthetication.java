package com.sydalia.infra.services.core.setup;

import com.sydalia.shared.exception.PssInternalException;

/**
 * The SetupProcess given to the OS entries and to the helper must implement this, since they cast
 * it to this type.
 */
public interface InterfaceSetupProcessWithOsAuthetication
{
    /**
     * Parameter names read by the entries and by SetupProcessWithOsAuthetication when updating the
     * service.
     */
    public static final String PARAMETER_OS_USER = "os-user";
    public static final String PARAMETER_OS_DOMAIN = "os-domain";
    public static final String PARAMETER_OS_ENCRYPTED_PASSWORD = "os-encrypted-password";

    /**
     * Returns if Authentication is required
     */
    public boolean isOsAuthenticationRequired() throws PssInternalException;

    /**
     * Returns service name on which authentication need to be configured
     */
    public String getCollectorServiceName() throws PssInternalException;

    /**
     * Returned value is true if any additional scope other then 'detected proxy id' needed for OS entries.
     */
    public boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException;
}
