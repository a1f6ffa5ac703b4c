/*
 * Gathers the support data for one installation on a server. The product and installation codes
 * are read from the database object once, in the constructor; getRequiredData then asks
 * ConfigProduct and ConfigInstallation for their data with those codes, both modes and the support
 * type, and merges the results.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p>
 * holds all data for a single installation.<br>
 * return the installation data.<br>
 * </p>
 */
public class Installation
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private Server               m_server;
   private ProductCode          m_productCode;
   private InstallationCode          m_installationCode;
   private Mode             m_configurationMode;
   private Mode             m_realMode;
   private SupportType m_supportType;

   // construction ///////////////////////////////////////////////////////////////////////////////
   public Installation( Server p_server , DbInstallation p_installation, Mode p_configurationMode, Mode p_realMode, SupportType p_supportType )
      throws PssInternalException
   {
      m_server                = p_server;
      m_configurationMode     = p_configurationMode;
      m_realMode              = p_realMode;
      m_supportType           = p_supportType;

      //
      // get members from the db
      //
      m_productCode           = p_installation.getProduct().getProductCode();
      // The DbInstallation itself is not kept; only these two codes are, together with the
      // constructor arguments.
      m_installationCode      = p_installation.getType().getInstallationCode();
   }

   // public methods /////////////////////////////////////////////////////////////////////////////

   //------------------------------------------------------------------------------
   public Data getRequiredData()
   throws PssInternalException
   {
      Data allData = new Data();

      //
      // get product
      //
      Data productData = new ConfigProduct( m_server, m_productCode, m_configurationMode, m_realMode, m_supportType ).getRequiredData();
      // Product data is appended before installation data, so the merged Data receives them in
      // that order.
      allData.append( productData );

      //
      // get the installation data
      //
      Data installationData = new ConfigInstallation( m_server, m_productCode, m_installationCode, m_configurationMode, m_realMode, m_supportType ).getRequiredData();
      allData.append( installationData );

      return allData;
   }
}
