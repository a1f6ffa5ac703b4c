package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.insight.smartlink.correlation.CorrelationPeopleSoftOrTuxedo;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.roles.core.Users;

/**
 * Wraps an environment by name. Every constructor validates the name first, so an instance never
 * holds an invalid name.
 */
public class EntityEnvironment
{
   // for getting the default environment
   public static final String DEFAULT                  = "Default";

   // the entity environment name
   private String             m_environmentName;

   // the environment correlation code
   private String             m_correlationCode;

   /**
    * default correlation code for new environments
    */
   public static final String DEFAULT_CORRELATION_CODE = "NUL";

   /**
    * ctor
    * 
    * @param environmentName
    * @throws PssInternalException 
    */
   public EntityEnvironment(final String environmentName) throws PssInternalException
   {
      // validate the name
      validateName(environmentName);

      m_environmentName = environmentName;
      // New instances always start with the default correlation code, and add applies it only when
      // the environment is created.
      m_correlationCode = DEFAULT_CORRELATION_CODE;
   }

   /**
    * ctor
    * 
    * @param environmentId
    * @throws PssInternalException 
    */
   public EntityEnvironment(final int environmentId) throws PssInternalException
   {
      // The loaded name is validated again through the other constructor, so a stored name
      // containing '.' makes this throw.
      this(DbEnvironment.loadById(environmentId, true).getName());
   }

   /**
    * add this environment if it doesn't exist yet
    * 
    * @throws PssInternalException
    */
   public DbEnvironment add(final DbProxy dbProxy) throws PssInternalException
   {
      MainThread.verifyMainThread();

      // get my matching environment
      DbEnvironment dbEnvironemnt = getDbEnvironment(false);

      // An existing environment is returned as it is, and the correlation code and proxy are not
      // applied to it.
      if(dbEnvironemnt == null)
         dbEnvironemnt = validateAndAddToDb(m_environmentName, m_correlationCode, dbProxy);

      // Users are marked dirty even when the environment already existed.
      Users.getInstance().setDirty(dbEnvironemnt.getId());

      return dbEnvironemnt;
   }

   /**
    * do validations on the environment name and then add (throw) on validation error
    * 
    * @param environmentName
    * @param correlationCode 
    * @param dbProxy
    * @throws PssInternalException
    */
   public static DbEnvironment validateAndAddToDb(final String environmentName, final String correlationCode, final DbProxy dbProxy) throws PssInternalException
   {
      // validate the name (otherwise exception will be thrown)
      validateName(environmentName);

      // create the new environment obj and add it
      final DbEnvironment dbEnvironemnt = new EnhancedDbEnvironment();

      dbEnvironemnt.setName(environmentName);
      dbEnvironemnt.setCorrelationCode(correlationCode);
      dbEnvironemnt.setProxy(dbProxy);

      dbEnvironemnt.add();

      return dbEnvironemnt;
   }

   /**
    * remove the my environment
    * 
    * @throws PssInternalException
    */
   public void remove() throws PssInternalException
   {
      MainThread.verifyMainThread();
      // The cache is notified by name before the row is loaded and deleted.
      CacheManager.siteMapEnvironmentDeleted(m_environmentName);
      final DbEnvironment dbEnvironemnt = DbEnvironment.loadSystemEnvironmentByName(m_environmentName, true);
      // Connections are removed before the environment row is deleted.
      CorrelationPeopleSoftOrTuxedo.removeEnvironmentConnections(dbEnvironemnt, true, true, true);
      dbEnvironemnt.delete();
  }

   /**
    * sorting the spr order for all the apptires in my environment
    */
   public void setSprOrder() throws PssInternalException
   {
      // Only tiers whose technology supports SPR are numbered. For example, sorted tiers A(SPR),
      // B(no SPR), C(SPR) give A=1 and C=2, and B is left untouched.
      int spr_order = 1;
      final DbEnvironment dbEnvironemnt = DbEnvironment.loadSystemEnvironmentByName(m_environmentName, true);
      for(DbAppTier dbAppTier : dbEnvironemnt.getAppTiersSorted())
      {
         if(dbAppTier.getTechnology().getSprSupport())
         {
            dbAppTier.setSprOrder(spr_order);
            dbAppTier.update();
            spr_order++;
         }
      }
   }

   /**
    * get my environment db object
    * @param mandatory
    * 
    * @return DbEnvironment
    * @throws PssInternalException
    */
   public DbEnvironment getDbEnvironment(final boolean mandatory) throws PssInternalException
   {
      return DbEnvironment.loadSystemEnvironmentByName(m_environmentName, mandatory);
   }
   


   /**
    * sorting the apptires order for all the apptires in my environment
    */
   public void setApptiersOrder() throws PssInternalException
   {
      // Every tier is renumbered from 1 in its current sorted order, e.g. 1,3,4 becomes 1,2,3.
      // This costs one update per tier.
      int order = 1;
      final DbEnvironment dbEnvironemnt = DbEnvironment.loadSystemEnvironmentByName(m_environmentName, true);
      for(DbAppTier dbAppTier : dbEnvironemnt.getAppTiersSorted())
      {
         dbAppTier.setOrder(order);
         dbAppTier.update();
         order++;
      }
   }
   
   /**
    * validate the environment name
    * 
    * @param envName
    * @throws PssInternalException 
    */
   public static void validateName(final String envName) throws PssInternalException
   {
      // validate parameters
      final SetupParameters setupParams = new SetupParameters();
      setupParams.setParameter("environment-name", envName);
      setupParams.validateNotEmpty("environment-name");
      setupParams.validateLength("environment-name", true, 50);

      DbField.isValidDbTextField(envName, true);

      // This rejects names containing '.' with error 11143, and the name is attached as a
      // parameter.
      if(!isValidUpgradedEnvironmentName(envName))
      {
         final InfraException ie = new InfraException(null, "'.' is not allowed in environment name");
         ie.setErrorNumber(11143);
         ie.setParameter("environment-name", envName);
         throw ie;
      }
   }

   /**
    * check that the environment name contains no '.'
    * 
    * @param envName
    * @return boolean
    */
   public static boolean isValidUpgradedEnvironmentName(String envName)
   {
      return(envName.indexOf(".") == -1);
   }

   /**
    * verify the environment still exists, if not closing GUI with suitable message. Otherwise, returning the enhanced db obj.
    *  
    * @param environmentId
    * @return EnhancedDbEnvironment
    * @throws PssInternalException
    */
   public static EnhancedDbEnvironment verifyEnvironmentExists(final int environmentId) throws PssInternalException
   {
      final EnhancedDbEnvironment dbEnvironment = EnhancedDbEnvironment.loadById(environmentId, false);
      if(dbEnvironment == null)
      {
         final InfraException ie = new InfraException(null, "environment removed");
         ie.setErrorNumber(17543);
         // A missing environment ends the GUI session instead of failing only the current action.
         ie.setCloseGui(true);

         ie.setParameter("id", environmentId);

         throw ie;
      }
      return dbEnvironment;
   }
}
