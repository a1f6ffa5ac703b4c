/*
 * Links an instance to an app tier and always returns that tier as an EnhancedDbApptier, which
 * isPerUser uses to reach the environment's per-user test.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class EnhancedDbInstanceApptier extends DbInstanceAppTier {

    public EnhancedDbInstanceApptier(String key, boolean addMode) {
        super(key, addMode);
    }
    public EnhancedDbInstanceApptier(DbInstance instance, EnhancedDbApptier apptier, boolean addMode) {
        super(instance, apptier, addMode);
    }

    public EnhancedDbInstanceApptier(HashMap<String, String> rows) throws PssInternalException {
        super(rows);
    }


    public boolean isPerUser() throws PssInternalException {

        EnhancedDbApptier apptier = getAppTier();
        return apptier.isPerUser();       

    }
    
    @Override
    public EnhancedDbApptier getAppTier() throws PssInternalException {
        
        DbAppTier tier = super.getAppTier();
        
        // A tier that is already enhanced is returned as it is; a plain one is wrapped by id in
        // non-add mode.
        if (tier instanceof EnhancedDbApptier)
            return (EnhancedDbApptier) tier;
        else {
            return new EnhancedDbApptier(tier, false);
        }
    }
}
