/*
 * Gathers the support data for every instance of one server. getRequiredData first builds one
 * Instance per pair of an instance and one of its installations, as returned by the server's
 * database object, and then merges the data each of them returns. The server, both modes and the
 * support type are shared by all of them.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;
import java.util.Iterator;

/**
 * <p>
 * holds all data for all instances.<br>
 * return the instances data.<br>
 * </p>
 */
public class Instances
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private Server                      m_server;
   private Mode                    m_configurationMode;
   private Mode                    m_realMode;
   private SupportType             m_supportType;
   /**
    * Instance defines no equals or hashCode, so every pair added stays in the set.
    */
   private HashSet<Instance> m_instances;

   // construction ///////////////////////////////////////////////////////////////////////////////
   public Instances( Server p_server, Mode p_configurationMode, Mode p_realMode, SupportType p_supportType )
   {
      m_instances             = new HashSet<Instance>();
      m_server                = p_server;
      m_configurationMode     = p_configurationMode;
      m_realMode              = p_realMode;
      m_supportType           = p_supportType;
   }

   // public methods /////////////////////////////////////////////////////////////////////////////

   //------------------------------------------------------------------------------
   private void getInstancesFromDB()
   throws PssInternalException
   {
      // search in the db for all instances on this server
      Iterator<DbInstance> iter = m_server.getDbServer().getInstances( false ).iterator();
      while ( iter.hasNext() )
      {
         DbInstance dbInstance = iter.next();
         // An instance linked to two installations yields two Instance objects, one per
         // installation; an instance with none yields nothing.
         Iterator<DbInstallation> iterInstInstallations = dbInstance.getInstanceInstallations(false).getInstallations().iterator();
         while ( iterInstInstallations.hasNext() )
         {
            DbInstallation installation = iterInstInstallations.next();
            Instance instance = new Instance( m_server, installation, dbInstance, m_configurationMode, m_realMode, m_supportType );
            m_instances.add( instance);
         }
      }
   }

   //------------------------------------------------------------------------------
   private Data getDataFromInstances()
   throws PssInternalException
   {
      // search for data to transfer from the servers
      Data allData = new Data();
      // HashSet iteration order is unspecified, so data is appended in no fixed order.
      Iterator<Instance> iter = m_instances.iterator();
      while ( iter.hasNext() )
      {
         Instance instances =  iter.next();
         allData.append( instances.getRequiredData() );
      }
      return allData;
   }

   //------------------------------------------------------------------------------
   public Data getRequiredData()
   throws PssInternalException
   {
      // The set is filled here and never cleared, so a second call adds another object per pair
      // and appends each one's data again.
      getInstancesFromDB();
      return getDataFromInstances();
   }
}
