package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.insight.setup.components.types.TechnologyCodeOther;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;

/**
 * Creates or updates one application tier, identified by environment and name, and removes it
 * again. An add reuses an existing row with the same name instead of inserting a duplicate.
 */
public class EntityAppTier
{
   // the environment db object
   private DbEnvironment      m_dbEnvironment;

   // the technology
   private DbTechnology      m_dbTechnology;

   // the apptier name
   private String            m_appTierName;

   // the order inside the environment
   private int               m_order;

   // the application code 
   private String            m_applicationCode;

   // front end flag
   private boolean           m_frontEnd  = false;

   /**
    * ctor
    * 
    * @param dbAppTier
    * @throws PssInternalException 
    */
   public EntityAppTier(final DbAppTier dbAppTier) throws PssInternalException
   {
      this(dbAppTier.getName(), dbAppTier.getEnvironment(), dbAppTier.getTechnology(), dbAppTier
            .getApplicationCode());
   }

   /**
    * ctor
    * 
    * @param appTierName
    * @param dbEnvironment
    * @param dbTechnology
    */
   public EntityAppTier(final String appTierName, final DbEnvironment dbEnvironment, final DbTechnology dbTechnology)
   {
      this(appTierName, dbEnvironment, dbTechnology, null);
   }

   /**
    * ctor
    * 
    * @param appTierName
    * @param dbEnvironment
    * @param dbTechnology
    * @param applicationCode
    */
   public EntityAppTier(final String appTierName, final DbEnvironment dbEnvironment, final DbTechnology dbTechnology, final String applicationCode)
   {
      m_appTierName = appTierName;
      m_dbEnvironment = dbEnvironment;
      m_dbTechnology = dbTechnology;
      m_applicationCode = applicationCode;
      if(ApplicationCode.OAP.equals(m_applicationCode))
         m_applicationCode = ApplicationCode.WEB.getCode();

   }

   /**
    * sets the value of the front end flag
    * 
    * @param front
    */
   public void setFrontEnd(final boolean front)
   {
      m_frontEnd = front;

   }

   /**
    * add this apptier without setting the users dirty
    * 
    * @return DbAppTier
    * @throws PssInternalException
    */
   public DbAppTier addNotSetDirty() throws PssInternalException
   {
      return add(false);
   }
   
   /**
    * Add this apptier
    * 
    * @throws PssInternalException
    */
   public DbAppTier add() throws PssInternalException
   {
      return add(true);
   }

   /**
    * Add this apptier, optionally setting the users dirty
    * 
    * @throws PssInternalException
    */
   private DbAppTier add(final boolean toSetDirty) throws PssInternalException
   {
      // Checked before any read or write, so no order is reserved and no row is touched when
      // called off the main thread.
      MainThread.verifyMainThread();

      // check the order
      getMyOrder();

      // get the apptier obj (if exists)
      DbAppTier dbAppTier = getDbAppTier(false);
      // Reusing the loaded row makes a repeated add with the same name an update rather than a
      // second tier.
      if(dbAppTier == null)
      {
         // create a new one
         dbAppTier = new DbAppTier();
      }

      // set all values
      dbAppTier.setName(m_appTierName);
      dbAppTier.setEnvironment(m_dbEnvironment);
      dbAppTier.setTechnology(m_dbTechnology);
      dbAppTier.setOrder(m_order);
      dbAppTier.setTechnologyType(m_dbTechnology.getType());
      dbAppTier.setFrontEnd(m_frontEnd);

      // A null code leaves the stored code of an existing tier as it was, instead of clearing it.
      if(m_applicationCode != null)
         dbAppTier.setApplicationCode(m_applicationCode);

      // add to the db
      dbAppTier.addOrUpdate();

      // add the connections
      addAppTiersConnections(dbAppTier);

      // The new or moved tier can shift the sequence, so SPR orders are renumbered for the whole
      // environment.
      new EntityEnvironment(m_dbEnvironment.getId()).setSprOrder();

      // addNotSetDirty passes false here, so the caller takes care of marking the users dirty.
      if(toSetDirty)
         Users.getInstance().setDirty(m_dbEnvironment.getId());

      return dbAppTier;
   }

   /**
    * get the matching DbAppTier obj
    * 
    * @param mandatory
    * @return DbAppTier
    * @throws PssInternalException
    */
   public DbAppTier getDbAppTier(final boolean mandatory) throws PssInternalException
   {
      return DbAppTier.loadByEnvironmentAndName(m_dbEnvironment, m_appTierName, mandatory);
   }

   /**
    * does this app tier already exists
    * 
    * @return boolean
    * @throws PssInternalException
    */
   public boolean exists() throws PssInternalException
   {
      final DbAppTier dbAppTier = getDbAppTier(false);
      if(dbAppTier == null)
         return false;
      else
         return true;
   }

   /**
    * remove the my appTier
    * 
    * @throws PssInternalException
    */
   public void remove() throws PssInternalException
   {
      MainThread.verifyMainThread();
      // Mandatory load, so a missing tier fails here before anything is deleted.
      final DbAppTier dbAppTier = DbAppTier.loadByEnvironmentAndName(m_dbEnvironment, m_appTierName, true);
      dbAppTier.delete();
      // Deleting leaves a gap in the orders. Both sequences are renumbered, e.g. orders 1,2,3 with
      // 2 removed become 1,2.
      new EntityEnvironment(m_dbEnvironment.getId()).setApptiersOrder();
      new EntityEnvironment(m_dbEnvironment.getId()).setSprOrder();
      // The id is read from the object that has just been deleted, so this must not reload the
      // row.
      CacheManager.siteMapApptierDeleted(dbAppTier.getId(), m_dbEnvironment.getId());
   }

   /**
    * add the connections for this appTier with other defaulted
    * 
    * @param dbAppTier
    * @throws PssInternalException 
    */
   private void addAppTiersConnections(final DbAppTier dbAppTier) throws PssInternalException
   {
      final Hashtable<String, String> hash = new Hashtable<String, String>();
      hash.put("id", new Integer(dbAppTier.getId()).toString());
      hash.put("env_id", new Integer(m_dbEnvironment.getId()).toString());
      hash.put("tech_code", m_dbTechnology.getCode());
      I3DbQuery.runAndCheck("ApptierAddDefaultConnections", "in_installer_entities.xml", hash);
   }

   /**
    * Get my apptier order in the environment
    */
   private void getMyOrder() throws PssInternalException
   {
      m_order = getNextAppTierOrder(m_dbEnvironment.getId(), m_dbTechnology.getCode());
   }

   /**
    * validate the apptier name
    * 
    * @param apptierName
    * @throws PssInternalException 
    */
   public static void validateName(final String apptierName, final String instanceName, final TechnologyCode technologyCode) throws PssInternalException
   {
      // validate parameters
      final SetupParameters setupParams = new SetupParameters();
      setupParams.setParameter("apptier-name", apptierName);
      setupParams.validateNotEmpty("apptier-name");
      setupParams.validateLength("apptier-name", true, 50);

      DbField.isValidDbTextField(apptierName, true);
      
      // os apptier must be named as the OS, other apptier as its instance (if given)
      if(technologyCode instanceof TechnologyCodeOs)
      {
         if(!apptierName.equals(technologyCode.getResourceTextSafe()))
         {
            final InfraException ie = new InfraException(null, "os apptier name must be OS");
            ie.setErrorNumber(11129);
            throw ie;
         }
         
      }else if(technologyCode instanceof TechnologyCodeOther)
      {
         // A null instance name accepts any name. Otherwise the name must equal the instance name
         // exactly.
         if(!((instanceName == null) || (apptierName.equals(instanceName))))
         {
            final InfraException ie = new InfraException(null, "other apptier name must similar to instance");
            ie.setErrorNumber(11137);
            throw ie;
         }
      }
   }

   /**
    * get the next available application tier order in specific environment
    * 
    * @param environmentId
    * @param technologyCode technology code
    * @return int
    * @throws PssInternalException
    */
   public static synchronized int getNextAppTierOrder(final int environmentId, final String technologyCode) throws PssInternalException
   {
      // set vars for pointing out the orderId
      int orderId = 0;
      // The method is static synchronized, so callers in this JVM compute orders one at a time.
      int tries = 0;

      // Up to three resorts are tried. Attempts with tries 0, 1 and 2 resort and retry, and a
      // fourth collision throws, so there are at most four lookups.
      while(true)
      {
         // get next available ID in db (by a select query)
         orderId = getNextOrderId(environmentId, technologyCode);

         // then check if the orderId is indeed available
         if(!orderExists(orderId, environmentId))
            return orderId;

         // increase tries and resort the orders
         if(tries >= 3)
            throw new PssInternalException("cannot make available order in apptier table");

         tries++;

         // resort the orders in the DB before trying again
         resortOrders(orderId, environmentId);
      }
   }

   /**
    * get the next available apptier order id, by espected technology
    * 
    * @param environmentId
    * @param techCode
    * @return the next available order in relevant env/tech/type
    * @throws PssInternalException 
    */
   private static int getNextOrderId(final int environmentId, final String techCode) throws PssInternalException
   {
      // The result is 1 when the query returns no row or an empty ID, which happens for the first
      // tier of this type.
      int orderId = 1;

      // construct the query params
      final Hashtable<String, String> hash = new Hashtable<String, String>();
      hash.put("env_id", new Integer(environmentId).toString());
      // The next order is looked up by technology type, not by code. An unknown code fails here
      // because the load is mandatory.
      hash.put("tech_type", DbTechnology.loadByCode(techCode, true).getType().getCode());

      // create the query
      final I3DbQuery dbQuery = new I3DbQuery("AppTierGetNextOrderByTechTypeAndEnv", "in_installer_entities.xml", hash);

      // run the query
      if(!dbQuery.skipToNextRow())
         return orderId;

      // get the id
      final String newOrderIdStr = dbQuery.getCurrentRowColumnValue("ID");

      // check
      if(new EnhancedString(newOrderIdStr).isEmptyOrNull()) // no such application-tiers
         return orderId;

      // A non-numeric ID throws NumberFormatException from the Integer constructor.
      orderId = new Integer(newOrderIdStr);

      return orderId;
   }

   /**
    * check SQL to see if the orderId is indeed available at specific env
    * 
    * @param orderId
    * @param environmentId
    * @return boolean
    * @throws PssInternalException 
    */
   private static boolean orderExists(final int orderId, final int environmentId) throws PssInternalException
   {
      // construct the query params
      final Hashtable<String, String> hash = new Hashtable<String, String>();
      hash.put("order", new Integer(orderId).toString());
      hash.put("env_id", new Integer(environmentId).toString());

      // create the query
      final I3DbQuery dbQuery = new I3DbQuery("AppTierCountByOrder", "in_installer_entities.xml", hash);

      // run the query, first get the resultset
      if(!dbQuery.skipToNextRow())
         return false;

      // get the amount
      final String amount = dbQuery.getCurrentRowColumnValue("EXIST");

      // Any count other than "0" counts as taken. With no row at all, the order is treated as
      // free.
      if(amount.equals("0"))
         return false;

      return true;
   }

   /**
    * resort the order and making sure that there are not duplications in the orders columns
    * 
    * @param orderId
    * @param environmentId
    * @throws PssInternalException 
    */
   private static void resortOrders(final int orderId, final int environmentId) throws PssInternalException
   {
      // construct the query params
      final Hashtable<String, String> hash = new Hashtable<String, String>();
      // The resort query is given the order that collided.
      hash.put("order", new Integer(orderId).toString());
      hash.put("env_id", new Integer(environmentId).toString());

      // run the query
      I3DbQuery.runAndCheck("AppTierUpdateOrders", "in_installer_entities.xml", hash);
   }
}
