/*
 * Extends an environment with defaults for new records, a per-user test, emptiness and exclusivity
 * checks, and a cascading delete through its app tiers. New objects, whether built with no
 * arguments or in add mode, get no owner and point their original id at themselves. Rows loaded
 * from the database keep their stored values. The static loaders wrap a plain DbEnvironment by id
 * and return null when the base loader does.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

public class EnhancedDbEnvironment extends DbEnvironment {

    public EnhancedDbEnvironment() throws PssInternalException {
        super();
        
        setDefaults();
    }

    public EnhancedDbEnvironment(int key, boolean addMode) throws PssInternalException {
        super(key, addMode);
        
        if(addMode) {
            setDefaults();
        }
        
    }
    
    public EnhancedDbEnvironment(DbEnvironment dbEnvironment, boolean addMode) throws PssInternalException {
        super(dbEnvironment.getId(), addMode);
        
        if(addMode) {
            setDefaults();
        }
    }

    public EnhancedDbEnvironment(HashMap<String,String> queryResults) throws PssInternalException {
    	// NOTE: not using setDefaults on loaded objects from the db
        super(queryResults);
    }
    

    private void setDefaults() throws PssInternalException
    {
    	// a new environment has no owner and is its own original (not per user)
        setOwnerId(-1);
        // setOriginalId uses the key already assigned by the superclass constructor, so this step
        // must run after that constructor.
        setOriginalId(getId());
        setDirty(false);
    }
    

    public boolean isEmpty() throws PssInternalException {
        
        LinkedList<EnhancedDbApptier> apptiers = DbAppTiers.loadByEnvironmentSorted(this).getListNotSafe();
        
        // environment is not empty if it contains at least one apptier that's not empty
        for (EnhancedDbApptier apptier : apptiers) {
            // The tier list comes from DbAppTiers sorted by environment; with no tiers at all the
            // loop is skipped and the environment counts as empty.
            if (!apptier.isEmpty()) {
                return false;
            }
        }
        
        return true;
    }
    

    public boolean isPerUser() throws PssInternalException {
        this.load();
        // An environment is per user when it points to a different original: id 15 with original
        // 12 gives true, while id 12 with original 12 gives false.
        return (getOriginalId() != this.getId());
    }
    
    public void deleteCascade() throws PssInternalException {
        
        LinkedList<EnhancedDbApptier> apptiers = getAppTiersSorted().getListNotSafe();
        // Each tier first removes its own instance links and connections, and only then is the
        // environment row deleted.
        for (EnhancedDbApptier apptier : apptiers) {
            apptier.deleteCascade();
        }
        
        this.delete();            
    }

    
    
    public static EnhancedDbEnvironment loadByName(String environmentName, boolean mandatory) throws PssInternalException {
    
        // Looks the name up among system environments only.
        DbEnvironment downCasted = DbEnvironment.loadSystemEnvironmentByName(environmentName, mandatory);
        if (downCasted == null) {
            return null;
        }
        
        return new EnhancedDbEnvironment(downCasted, false);
    }

    @Override
    public EnhancedDbEnvironment getOriginalEnvironment() throws PssInternalException {
    
        return EnhancedDbEnvironment.loadById(getOriginalId(), true);
    }
    

    public static EnhancedDbEnvironment loadById(int id, boolean mandatory) throws PssInternalException {

        DbEnvironment downCasted = DbEnvironment.loadById(id, mandatory);
        if (downCasted == null) {
            return null;
        }
        return new EnhancedDbEnvironment(downCasted, false);
    }
    

    public static EnhancedDbEnvironment loadById(String id, boolean mandatory) throws PssInternalException {
        
        return loadById(Integer.parseInt(id), mandatory);
    }

    public boolean containsInstanceExclusively() throws PssInternalException {
        
        LinkedList<EnhancedDbApptier> apptiers = getAppTiersSorted().getListNotSafe();
        for (EnhancedDbApptier apptier : apptiers) {
            
            // Returns true as soon as any tier holds an instance that no other tier shares.
            if (apptier.containsInstanceExclusively()) {
                return true;
            }
        }
        
        return false;
    }
    
}
