/*
 * The freemium edition at level 1 restricts installs to the SQL Server technology, checks license
 * limits before each new install, rejects every add-on, federation attach and additional servers,
 * and allows adding an application only while no database environments exist. License data is
 * encrypted with I3Encrypt and stored with operation replace and an encrypted flag. Its protected
 * constructor lets EditionStandard reuse these rules under its own code and level, overriding only
 * what differs.
 */
package com.sydalia.infra.edition;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.license.core.LicenseFeature;
import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestIcon;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class EditionFreemium extends AbstractEdition
{
   public EditionFreemium() 
   { 
      this( "freemium", 1 ); 
   }
   
   /**
    * Used by subclasses such as EditionStandard to supply their own code and level while
    * inheriting these rules.
    */
   protected EditionFreemium( String code, int level )
   {
      super( code, level );
   }

   @Override
   public TechnologyCode getDefaultTechnology()
   {
      return RegisteredProductSqlServer.TECHNOLOGY_SQL;
   }
   
   /*---------------------------------------------------
    * Setup
    ---------------------------------------------------*/
   @Override
   public boolean isAllPackages()
   {
      return false;
   }


   /**
    * Final, so every subclass runs the same two-stage check, but isTechnologyAllowed is dispatched
    * dynamically, so EditionStandard's wider technology set applies here; the technology check
    * runs first and the instance count is checked only for allowed technologies.
    */
   @Override
   public final void verifyInstallAllowed( TechnologyCode code ) throws PssInternalException
   {
      // verify technology is allowed
      if( isTechnologyAllowed( code ) == false )
      {
         InfraException e = new InfraException(11311, "not supported for this edition");
         e.setParameter( "technology", code );
         e.setNotifyIcon( NotifyRequestIcon.INFO);
         throw e;
      }
      
      // verify we are allowed additional instance
      verifyInstancesAmount( code );
  }
   
   //-------------------------------------------------------------------------
   private void verifyInstancesAmount( TechnologyCode code ) throws PssInternalException
   {
      LicenseLimits limits = new LicenseLimits();
      limits.checkCorruption( true );
      limits.verifyAllowedNewInstall( code );
   }
  
   
   @Override
   public boolean isTechnologyAllowed( TechnologyCode type ) throws PssInternalException
   {
      // Only the SQL technology passes; type must not be null because equals is called on it.
      if( type.equals( RegisteredProductSqlServer.TECHNOLOGY_SQL ) )
         return true;
      
      return false;
   }
   
   @Override
   public boolean isAddonAllowed( ComponentInstallationType type )
   {
      // Every add-on is rejected, so verifyAddonAllowed always throws for a freemium instance.
      return false;
   }
   
   @Override
   public List<String> getRequiredLimits() throws PssInternalException
   {
      List<String> list = new LinkedList<String>();
      
      // The one required limit is the SQL technology code; the list is new per call, so
      // EditionStandard appends to it.
      list.add( RegisteredProductSqlServer.TECHNOLOGY_SQL.getCode() );
      
      return list;
   }

   @Override
   public void installFwServices() throws PssInternalException
   {
      // NA
   }
   
   @Override
   public void removeFwServices() throws PssInternalException
   {
      // Removal of the Windows services happens here while installFwServices is a no-op;
      // EditionStandard inherits both.
      handleFwServices(false);
   }

   @Override
   public boolean isAgentRequired(ProductCode product, InstallationCode installation)
   {
      // Agents are not required for the five products checked one by one; every other product
      // needs an agent, and the installation code is ignored. product must not be null.
      if( product.equals( RegisteredProductInsight.PRODUCT_CODE ) )
         return false;

      if( product.equals( RegisteredProductAlertsFocal.PRODUCT_CODE ) )
         return false;
      
      if( product.equals( RegisteredProductAlertsPoint.PRODUCT_CODE ) )
         return false;
      
      if( product.equals( RegisteredProductTpm.PRODUCT_CODE ) )
         return false;
      
      if( product.equals( RegisteredProductForesight.PRODUCT_CODE ) )
         return false;

      return true;
   }
   
   @Override
   public void verifyAttachAllowed() throws PssInternalException
   {
      // Always throws InfraException 11313, so attaching is never allowed for this edition or for
      // EditionStandard, which does not override it.
      throw new InfraException( 11313, "federation not supported");
   }
   
   @Override
   public void verifyApplicationAddAllowed() throws PssInternalException
   {
      // adding is allowed only while no database environments exist
      if( DbEnvironments.loadAll().size() == 0 )
         return;
      
      throw new InfraException( 11314, "add not allowed");
   }

   /**
    * Exactly three combinations count: infrastructure FOCAL with UI, SQL Server FOCAL with UI, and
    * the SQL Server collector installation with COLLECTOR; the constants are on the left of
    * equals, so null arguments simply fail to match.
    */
   @Override
   public boolean isLicenseRelated(ProductCode product, InstallationCode installation, String feature) throws PssInternalException
   {
      // infrastructure focal
      if( RegisteredProductInfrastructure.PRODUCT_CODE.equals(product) && 
          InstallationCode.FOCAL.equals( installation ) && 
          LicenseFeature.UI.equals( feature ) )
         return true;
      
      // sqlserver focal
      if( RegisteredProductSqlServer.PRODUCT_CODE.equals( product ) )
      {
         // ui
         if( InstallationCode.FOCAL.equals( installation ) &&
             LicenseFeature.UI.equals( feature ) )
            return true;
      
         // collector
         if( RegisteredProductSqlServer.INSTALLATION_COLLECTOR.equals( installation ) &&
             LicenseFeature.COLLECTOR.equals( feature ) )
            return true;
      }

      return false;
   }
   

   @Override
   public boolean isApplicationTypeAllowed(String appType) throws PssInternalException
   {
      // Only the exact string DB Only is accepted; the comparison is case-sensitive and null gives
      // false.
      if( "DB Only".equals( appType ) )
         return true;
      
      return false;
   }
   
   @Override
   public String getLicenseData( String password ) throws PssInternalException
   {
      // Unlike the enterprise edition, which returns the clear text, the license data is encrypted
      // with encryptI3Internal.
      return new I3Encrypt().encryptI3Internal( password );
   }
   
   @Override
   public String getLicenseOperation() throws PssInternalException
   {
      return "replace";
   }
   
   @Override
   public Hashtable<String, String> getLicenseAttributes() throws PssInternalException
   {
      // Keeps the operation=replace entry from the base class and adds encrypted=true.
      Hashtable<String, String> attributes = super.getLicenseAttributes();
      attributes.put( "encrypted", "true" );
      return attributes;
   }

   @Override
   public List<OsFlavor> getFlavors() throws PssInternalException
   {
      List<OsFlavor> flavors = new LinkedList<OsFlavor>();
      flavors.add( FactoryOsFlavor.WINDOWS );
      return flavors;
   }
   
   @Override
   public boolean isAddServerAllowed() throws PssInternalException
   {
      return false;
   }
   
   @Override
   public int getWelcomeMessage() throws PssInternalException
   {
      // Throws instead of returning a message id; the InfraException is built with a null code.
      throw new InfraException( null, "upgrade to freemium not supported");
   }
}
