/*
 * Extends an app tier with checks and a cascading delete, all built on the tier's instance links.
 * Instances are created from a plain DbAppTier by reusing only its id. getEnvironment likewise
 * returns a fresh EnhancedDbEnvironment, and isPerUser asks that environment. isEmpty and
 * containsInstanceExclusively both load the tier's instance links through DbInstanceAppTiers, and
 * deleteCascade removes those links and the tier's connections before it removes the tier.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

public class EnhancedDbApptier extends DbAppTier {

    
    public EnhancedDbApptier() throws PssInternalException {
        super();
    }

    public EnhancedDbApptier(int id, boolean addMode) throws PssInternalException {
        super(id, addMode);
    }

    public EnhancedDbApptier(HashMap<String, String> rows) throws PssInternalException {
        super(rows);
    }

    public EnhancedDbApptier(DbAppTier downcast, boolean addMode) throws PssInternalException {
        // Only the id of the given tier is carried over; no other state is taken from it.
        super(downcast.getId(), addMode);
    }
    
    
    public boolean isPerUser() throws PssInternalException {
        return getEnvironment().isPerUser();
    }
    
    @Override
    public EnhancedDbEnvironment getEnvironment() throws PssInternalException {
        
        DbEnvironment environment = super.getEnvironment();
        
        // A new object is created on every call with the same id in non-add mode, and the loaded
        // environment is passed to clone with this object as the target.
        EnhancedDbEnvironment enhancedEnvironment = new EnhancedDbEnvironment(environment.getId(), false);
        environment.clone(enhancedEnvironment);
        return enhancedEnvironment;
    }

    public boolean isEmpty() throws PssInternalException {
    
         LinkedList<EnhancedDbInstanceApptier> instances = DbInstanceAppTiers.loadByAppTier(this);
         return instances.isEmpty();
    }
    
    
    public boolean containsInstanceExclusively() throws PssInternalException {
        
        LinkedList<EnhancedDbInstanceApptier> instances = DbInstanceAppTiers.loadByAppTier(this);
        for (EnhancedDbInstanceApptier instanceApptier : instances) {
            
          // An instance linked to exactly one app tier counts as held exclusively, and the first
          // such instance ends the scan with true.
          int appTiersCount = instanceApptier.getInstance().getAppTiers().size(); 
          if (appTiersCount == 1) {
            // the instance belongs to this apptier only, so it's exclusive
              return true;
          }
        }
        return false;
    }
    
    public void deleteCascade() throws PssInternalException {
        
        // Instance links and tier connections are deleted before the tier row itself.
        DbInstanceAppTiers.deleteAllByApptier(this);
        DbApptiersConnections.deleteAllByApptier(this);
        delete();
    }

    
    public static EnhancedDbApptier loadByEnvironmentAndName(DbEnvironment environment, String name, boolean mandatory) throws PssInternalException {
    
        DbAppTier apptier = DbAppTier.loadByEnvironmentAndName(environment, name, mandatory);
        if (apptier == null) {
            return null;
        }
        
        return new EnhancedDbApptier(apptier, false);
    }
    
    
    public static EnhancedDbApptier loadById(int id, boolean mandatory) throws PssInternalException {
    
        DbAppTier downcast = DbAppTier.loadById(id, mandatory);
        if (downcast == null) {
            return null;
        }
        return new EnhancedDbApptier(downcast, false);
    }
    
    public static EnhancedDbApptier loadById(String id, boolean mandatory) throws PssInternalException {
    
        return loadById(Integer.parseInt(id), mandatory);
    }
    
    @Override
    protected String getClassForXml() {
      // Reports the base DbAppTier class name, not the name of this subclass.
      return DbAppTier.class.getName();
    }
    
}
