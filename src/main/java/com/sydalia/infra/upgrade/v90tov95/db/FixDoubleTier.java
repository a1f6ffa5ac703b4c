/*
 * Makes tier names unique within each environment. Two tiers clash when they share both technology
 * code and name. The first tier seen with a given key keeps its name. Each later clash is renamed
 * with the first free numeric suffix and saved to the database right away.
 */
package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;

/**
 * There can be tiers with the same name in the same technology in the same environment.
 * The DB is changed automatically to have unique names.
 */
public class FixDoubleTier
{
   public FixDoubleTier()
   {
   }

   public void doWork() throws PssInternalException
   {
      DbEnvironments dbEnvironments = DbEnvironments.loadAll();
      for (DbEnvironment dbEnvironment : dbEnvironments)
      {
         fixDoubleTier(dbEnvironment);
      }
   }

   private void fixDoubleTier(DbEnvironment dbEnvironment) throws PssInternalException
   {
      // Holds the keys seen so far for one environment only, so the same name in different
      // environments is never renamed.
      HashSet<String> keys = new HashSet<String>();
      for (DbAppTier dbAppTier : dbEnvironment.getAppTiers())
      {
         String key = getKey(dbAppTier);
         if (!keys.contains(key))
         {
            keys.add(key);
         }
         else
         {
            // double, rename
            key = renameTier(dbAppTier);
            // The new key is recorded too, so a later tier whose original name equals the renamed
            // value is itself treated as a clash.
            keys.add(key);
         }
      }
   }

   private String getKey(DbAppTier dbAppTier) throws PssInternalException
   {
      // Example: technology "J2EE" and name "web" give "J2EE +++ web".
      return dbAppTier.getTechnologyCode() + " +++ " + dbAppTier.getName();
   }

   /**
    * Tries suffixes 1, 2, 3 and so on until no tier with that name exists in the database for the
    * same environment and technology. Example: "web" when "web_1" exists becomes "web_2".
    */
   private String renameTier(DbAppTier dbAppTier) throws PssInternalException
   {
      String baseName = dbAppTier.getName();
      String newName;
      DbEnvironment dbEnvironment = dbAppTier.getEnvironment();
      int idx = 0;
      while (true)
      {
         idx++;
         newName = baseName + "_" + idx;
         DbAppTier existingDbAppTier = DbAppTier.loadByEnvironmentTechnologyAndName(dbEnvironment,
                                                                                    dbAppTier.getTechnologyCode(),
                                                                                    newName,
                                                                                    false);
         if (existingDbAppTier == null)
         {
            break;
         }
      }

      // The rename is saved immediately, so later lookups in this loop see the new name as taken.
      dbAppTier.setName(newName);
      dbAppTier.update();

      return getKey(dbAppTier);
   }

}
