package com.sydalia.infra.license.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

/**
 * Represent the Agent product code saved as part of the license feature
 *
 */
public class LicenseFeature extends Code
{
    // Predefined codes
    public final static LicenseFeature UI = new LicenseFeature("LUI");
    /**
     * Each constant also has to be registered in produce, or lookups for its code fail.
     */
    public final static LicenseFeature INSIGHT = new LicenseFeature("LIS");
    public final static LicenseFeature ALERTS = new LicenseFeature("LPU");
    public final static LicenseFeature PW = new LicenseFeature("LPW");
    public final static LicenseFeature COLLECTOR  = new LicenseFeature("LCL"); 
    public final static LicenseFeature SMARTLINK  = new LicenseFeature("LST"); 
    public final static LicenseFeature FORESIGHT = new LicenseFeature("LFS"); 

    /**
     * Built once, on the first produce call.
     */
    private static ObjectsTable<LicenseFeature> m_table = null;

    /**
     * Constructor
     */
    private LicenseFeature(String code)
    {
        super(code);
    }
    
    /**
     * Return the resources prefix
     */
    protected String getResourceTextPrefix()
    {
        // Shares its resource prefix with AgentLicense translations.
        return (AgentLicense.RES_FEATURE_CODE);
    }
    
    /**
     * Get the matching license feature from the cache
     * @param code - feature code
     * @return the relevant code for that feature
     */
    public static LicenseFeature produce(String code) throws PssInternalException
    {
        // The table is filled in a local and assigned only after every code is added.
        if (m_table == null)     
        {
            // Init ObjectTable
            ObjectsTable<LicenseFeature> table = new ObjectsTable<LicenseFeature>();
            table.addType(UI);
            table.addType(INSIGHT);
            table.addType(ALERTS);
            table.addType(PW);
            table.addType(COLLECTOR); 
            table.addType(SMARTLINK); 
            table.addType(FORESIGHT);

            m_table = table;
        }
        return m_table.get(code);
    }
}
