package com.sydalia.infra.setup.core.entities;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

/**
 * Adds, soft-removes or deletes one installation, identified by server, product code and
 * installation code.
 */
public class EntityInstallation
{
   private DbServer       m_dbServer;

   private ProductCode    m_productCode;

   private InstallationCode  m_installationCode;
   
   /**
    * must add only in main thread 
    */
   private boolean        m_mainThreadOnly  = true;

   /**
    * ctor
    * 
    * @param dbServer
    * @param productCode
    * @param installationCode
    */
   public EntityInstallation(final DbServer dbServer, final ProductCode productCode, final InstallationCode  installationCode)
   {
      m_dbServer = dbServer;
      m_productCode = productCode;
      m_installationCode = installationCode;
   }
   
   /**
    * ctor
    * 
    * @param dbServer
    * @param type
    */
   public EntityInstallation(final DbServer dbServer, final ComponentInstallationType type)
   {
      this(dbServer, type.getProductCode(), type.getInstallationCode());
   }
   
   /**
    * ctor
    * 
    * @param dbProxy
    * @param serverName
    * @param productCode
    * @param installationCode
    * @throws PssInternalException 
    */
   public EntityInstallation(final DbProxy dbProxy, final String serverName, final ProductCode productCode, final InstallationCode  installationCode) throws PssInternalException
   {
      this(DbServer.loadByProxyAndName(dbProxy, serverName, true, true), productCode, installationCode);
   }
   
   /**
    * ctor
    * 
    * @param dbProxy
    * @param serverName
    * @param type
    * @throws PssInternalException 
    */
   public EntityInstallation(final DbProxy dbProxy, final String serverName, final ComponentInstallationType  type) throws PssInternalException
   {
      this(DbServer.loadByProxyAndName(dbProxy, serverName, true, true), type.getProductCode(), type.getInstallationCode());
   }
   
   /**
    * ctor
    * 
    * @param dbInstallation
    * @throws PssInternalException 
    */
   public EntityInstallation(final DbInstallation dbInstallation) throws PssInternalException
   {
      this(dbInstallation.getServer(), dbInstallation.getProduct().getProductCode(), dbInstallation.getType().getInstallationCode());
   }
   
   /**
    * return the installation matching that object
    * 
    * @param includeUnmonitored - if to return also not monitored installation
    * @param mandatory - whether it is mandatory or not
    * @return DbInstallation
    * @throws PssInternalException
    */
   public DbInstallation getDbInstallation(final boolean includeUnmonitored, final boolean mandatory) throws PssInternalException
   {
      final DbProduct dbProduct = DbProduct.loadByCode(m_productCode, true);
      final DbInstallationType dbInstallationType = DbInstallationType.loadByCode(m_installationCode, true);
      
      final DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(m_dbServer, dbProduct, dbInstallationType, includeUnmonitored, mandatory);
      
      return dbInstallation;
   }
   
   /**
    * add the installation object with the running infrastructure version
    * 
    * @return DbInstallation
    * @throws PssInternalException
    */
   public DbInstallation add() throws PssInternalException
   {
      // The version written is the infrastructure version found in the registry.
      final String version = QuickRegistry.getValue("/registry/products/infrastructure/settings/infra-version");
      return add(version);
   }
   
   /**
    * add the installation object
    * 
    * @param version
    * @return DbInstallation
    * @throws PssInternalException
    */
   public DbInstallation add(final String version) throws PssInternalException
   {
      // The main-thread check applies unless setMainThreadOnly(false) was called, and remove
      // checks the same flag.
      if(m_mainThreadOnly)
         MainThread.verifyMainThread();
      
      // try to load by DB
      DbInstallation dbInstallation = getDbInstallation(true, false);
      if(dbInstallation == null)
      {
         dbInstallation = new DbInstallation();
      }
      
      dbInstallation.setServer(m_dbServer);
      dbInstallation.setProduct(DbProduct.loadByCode(m_productCode, true));
      dbInstallation.setType(DbInstallationType.loadByCode(m_installationCode, true));
      dbInstallation.setVersion(version);
      // Enabled and monitored are both forced to true, which reverses a previous soft remove.
      dbInstallation.setEnabled(true);
      dbInstallation.setMonitored(true);

      // The focal is set before addOrUpdate so it is stored in the same write.
      setFocal(dbInstallation);
      
      dbInstallation.addOrUpdate();
      // This runs after addOrUpdate because it needs the installation id. It does nothing if a
      // translation already exists.
      addTranslatedId(dbInstallation);
      
      return dbInstallation;
   }
   
   /**
    * add translated ID to proxy
    * 
    * @param dbInstallation
    * @throws PssInternalException
    */
   private void addTranslatedId(final DbInstallation dbInstallation) throws PssInternalException
   {
      DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbInstallation.getServer().getProxy(), dbInstallation.getId(), DbInstallation.class.getSimpleName(), false);
      if(dbProxyTranslatedId != null)
         return;

      dbProxyTranslatedId = new DbProxyTranslatedId(dbInstallation.getServer().getProxy(), dbInstallation.getId(), DbInstallation.class.getSimpleName(), true);
      
      // The proxy-side id is set to the same value as the main id.
      dbProxyTranslatedId.setIdProxy(dbInstallation.getId());
      dbProxyTranslatedId.add();
   }
   
   /**
    * set the focal of the installation
    * 
    * @param dbInstallation
    * @throws PssInternalException 
    */
   private void setFocal(final DbInstallation dbInstallation) throws PssInternalException
   {
      // focal and infrastructure installations have no focal
      if((dbInstallation.getType().getInstallationCode().equals(InstallationCode.FOCAL)) || 
            (dbInstallation.getType().getInstallationCode().equals(RegisteredProductInfrastructure.INSTALLATION_BA))
      || (dbInstallation.getType().getInstallationCode().equals(RegisteredProductInfrastructure.INSTALLATION_MAIN)))
      {
         // Focal, BA and main installations never get a focal.
         dbInstallation.setFocal(null);
      }else if(dbInstallation.getProduct().getProductCode().equals(RegisteredProductAlertsPoint.PRODUCT_CODE))
      {
         // An alerts point installation uses the alerts focal installed on the same proxy as this
         // server.
         dbInstallation.setFocal(RegisteredProductAlertsFocal.TYPE_FOCAL.getInstalledDbInstallation(m_dbServer.getProxy()));
      }else
      {
         // Any other product uses the focal installation of the same product on this server's
         // proxy.
         final DbInstallation focal = DbInstallation.loadByProductAndType(m_dbServer.getProxy(), dbInstallation.getProduct(), DbInstallationType.loadByCode(InstallationCode.FOCAL, true), false, true);
         dbInstallation.setFocal(focal);   
      }
   }
   
   /**
    * remove the installation
    * 
    * @param realDelete - if to fully remove the installation, including the installation instances (and cannot be revoked)
    * @throws PssInternalException
    */
   public void remove(final boolean realDelete) throws PssInternalException
   {
      if(m_mainThreadOnly)
         MainThread.verifyMainThread();
      
      // A missing installation makes remove a no-op, including for a soft remove.
      final DbInstallation dbInstallation = getDbInstallation(true, false);
      if(dbInstallation == null)
         return;
      
      // A real delete removes the child instances and the proxy translation before the row itself.
      // A soft remove keeps the row and only marks it unmonitored, so a later add can reuse it.
      if(realDelete)
      {
         removeInstallationInstance(dbInstallation);
         removeProxyTranslations(dbInstallation);
         dbInstallation.delete();
      }else
      {
         dbInstallation.setMonitored(false);
         dbInstallation.update();
      }
   }
   
   /**
    * remove all child installation instance
    * 
    * @param dbInstallation
    * @throws PssInternalException 
    */
   private void removeInstallationInstance(final DbInstallation dbInstallation) throws PssInternalException
   {
      for(DbInstanceInstallation dbInstanceInstallation : dbInstallation.getInstallationInstances(true))
      {
         dbInstanceInstallation.delete();
      }
   }
   
   /**
    * remove existing proxy translations
    * 
    * @param dbInstallation
    * @throws PssInternalException 
    */
   private void removeProxyTranslations(final DbInstallation dbInstallation) throws PssInternalException
   {
      final DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.load(dbInstallation.getServer().getProxy(), dbInstallation.getId(), DbInstallation.class.getSimpleName(), false);
      if(dbProxyTranslatedId != null)
         dbProxyTranslatedId.delete();
   }

   /**
    * whether to enable running only in main thread
    * 
    * @param onlyMain
    */
   public void setMainThreadOnly(final boolean onlyMain)
   {
      m_mainThreadOnly= onlyMain;
   }
}
