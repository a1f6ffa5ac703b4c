/*
 * Gathers the filter settings for one server by delegating to ConfigFilters with the configuration
 * and real modes given at construction.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.PssInternalException;

/**
 * <p>
 * collects the required filters data for a server
 * </p>
 */
public class Filters
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private Server        m_server;
   private Mode      m_configurationMode;
   private Mode     m_realMode;

   // construction ///////////////////////////////////////////////////////////////////////////////
   public Filters( Server p_server, Mode p_configurationMode, Mode p_realMode )
   {
      m_server              = p_server;
      m_configurationMode   = p_configurationMode;
      m_realMode            = p_realMode;
   }

   // public methods /////////////////////////////////////////////////////////////////////////////

   //------------------------------------------------------------------------------
   public Data getRequiredData()
   throws PssInternalException
   {
      Data allData = new Data();
      // The result goes into a fresh Data, so each call builds a new object from a new
      // ConfigFilters.
      allData.append( new ConfigFilters( m_server, m_configurationMode, m_realMode ).getRequiredData() );
      return allData;
   }
}
