/*
 * Gathers the support data for every installation of one server. getRequiredData first builds one
 * Installation per installation that the server's database object returns, sharing the server,
 * both modes and the support type, and then merges the data each of them returns.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;
import java.util.Iterator;

/**
 * <p>
 * holds all data for all installations.<br>
 * return the installations data.<br>
 * </p>
 */
public class Installations
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private Server                                m_server;
   private Mode                              m_configurationMode;
   private Mode                              m_realMode;
   private SupportType                       m_supportType;
   /**
    * Installation defines no equals or hashCode, so every object added stays in the set, even two
    * built from the same installation.
    */
   private HashSet<Installation> m_installations;

   // construction ///////////////////////////////////////////////////////////////////////////////
   public Installations( Server p_server, Mode p_configurationMode, Mode p_realMode, SupportType p_supportType )
   {
      m_installations         = new HashSet<Installation>();
      m_server                = p_server;
      m_configurationMode     = p_configurationMode;
      m_realMode              = p_realMode;
      m_supportType           = p_supportType;
   }

   // public methods /////////////////////////////////////////////////////////////////////////////

   //------------------------------------------------------------------------------
   private void getInstallationsFromDB()
   throws PssInternalException
   {
      // getInstallations(false) is passed through as is; one Installation is built for each entry
      // it returns.
      Iterator<DbInstallation> iter = m_server.getDbServer().getInstallations( false ).iterator();
      while ( iter.hasNext() )
      {
         DbInstallation dbInstallation = iter.next();
         Installation installation = new Installation( m_server,
                                                       dbInstallation,
                                                       m_configurationMode,
                                                       m_realMode,
                                                       m_supportType);
         m_installations.add( installation);
      }
   }

   //------------------------------------------------------------------------------
   private Data getDataFromInstallations()
   throws PssInternalException
   {
      // search for data to transfer from the servers
      Data allData = new Data();
      // HashSet iteration order is unspecified, so data is appended in no fixed installation
      // order.
      Iterator<Installation> iter = m_installations.iterator();
      while ( iter.hasNext() )
      {
         Installation installation =  iter.next();
         allData.append( installation.getRequiredData() );
      }
      return allData;
   }

   //------------------------------------------------------------------------------
   public Data getRequiredData()
   throws PssInternalException
   {
      // The set is filled here and never cleared, so a second call adds another object per
      // installation and appends each one's data again.
      getInstallationsFromDB();
      return getDataFromInstallations();
   }
}
