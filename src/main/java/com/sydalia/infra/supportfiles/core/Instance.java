/*
 * Gathers the support data for one instance together with one of its installations. The product
 * code comes from the installation, the name and technology code from the instance, all read once
 * in the constructor; getRequiredData asks ConfigProduct and then ConfigInstance for their data
 * and merges the results.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p>
 * holds all data for a single instance.<br>
 * return the instance data.<br>
 * </p>
 */
public class Instance
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private Server        m_server;
   private ProductCode   m_productCode;
   private TechnologyCode         m_techCode;
   private String        m_name;
   private Mode          m_configurationMode;
   private Mode          m_realMode;
   private SupportType   m_supportType;

   // construction ///////////////////////////////////////////////////////////////////////////////
   public Instance( Server p_server  ,
                    DbInstallation p_installation,
                    DbInstance p_instance,
                    Mode p_configurationMode,
                    Mode p_realMode,
                    SupportType p_supportType )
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
      m_name                  = p_instance.getName();
      // Neither database object is kept; only the product code, name and technology code are,
      // together with the constructor arguments.
      m_techCode                   = p_instance.getTechnology().getTechnologyCode();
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
      // Product data is appended before instance data; ConfigInstance also receives the product
      // code, so the same instance name can yield different data per product.
      allData.append( productData );

      //
      // get the instance data
      //
      Data instanceData = new ConfigInstance( m_server, m_productCode, m_techCode, m_name, m_configurationMode, m_realMode, m_supportType ).getRequiredData();
      allData.append( instanceData );

      return allData;
   }
}
