package com.sydalia.infra.license.core;

import com.sydalia.shared.util.collection.EnhancedListFieldInterface;

/**
 * This is the field interface used for the live list of license information
 *
 */
public class LicenseFieldInterface implements EnhancedListFieldInterface
{
    public String getFieldValue(Object listElement, String fieldName)
    {
        // Only AgentLicense elements are accepted; any other type throws ClassCastException.
        AgentLicense license = (AgentLicense)listElement;
        return license.getFieldValue(fieldName);
    }
}
