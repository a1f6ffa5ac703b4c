/*
 * The standard edition at level 5 reuses every freemium rule but also allows the storage mapping
 * technology, all add-ons except the point alerts type, storage collector and mapping licenses,
 * and application adds at any time.
 */
package com.sydalia.infra.edition;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.license.core.LicenseFeature;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

import java.util.List;

public class EditionStandard extends EditionFreemium
{
   public EditionStandard() 
   { 
      super( "standard", 5 ); 
   }

   @Override
   public boolean isTechnologyAllowed( TechnologyCode type ) throws PssInternalException
   {
      // Checked before the inherited SQL rule, so the final verifyInstallAllowed in
      // EditionFreemium accepts storage mapping as well as SQL.
      if( type.equals( RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING ) )
         return true;
    
      return super.isTechnologyAllowed( type );
   }  

   @Override
   public boolean isAddonAllowed( ComponentInstallationType type )
   {
      // The constant is on the left of equals, so a null type is allowed.
      if( RegisteredProductAlertsPoint.TYPE_POINT.equals( type ) )
         return false;
      return true;
   }
   
   @Override
   public List<String> getRequiredLimits() throws PssInternalException
   {
      // Appends to the new list from EditionFreemium, giving the SQL code followed by the storage
      // mapping code.
      List<String> list = super.getRequiredLimits();
      list.add( RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.getCode() );
      return list;
   }

   @Override
   public boolean isLicenseRelated(ProductCode product, InstallationCode installation, String feature) throws PssInternalException
   {
      // Both storage installations count only with the COLLECTOR feature; any other combination
      // falls through to the freemium rules.
      if( RegisteredProductStorage.PRODUCT_CODE.equals(product) )
      {
         if( RegisteredProductStorage.INSTALLATION_COLLECTOR.equals( installation ) && 
           LicenseFeature.COLLECTOR.equals( feature ) )
            return true;
         
         if( RegisteredProductStorage.INSTALLATION_MAPPING.equals( installation ) &&
             LicenseFeature.COLLECTOR.equals( feature ) )
            return true;
      }
      
      return super.isLicenseRelated(product, installation, feature);
   }

   /**
    * Overrides the freemium rule, so applications can be added even when database environments
    * already exist.
    */
   @Override
   public void verifyApplicationAddAllowed() throws PssInternalException
   {
      // NA
   }

   @Override
   public int getWelcomeMessage() throws PssInternalException
   {
      return 11327;
   }
}
