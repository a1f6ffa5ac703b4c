/*
 * The enterprise edition at level 10 permits every technology, add-on, application type, agent and
 * license, with no default technology, no required limits and both UNIX and Windows flavors.
 */
package com.sydalia.infra.edition;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EditionEnterprise extends AbstractEdition
{
   public EditionEnterprise()
   {
      super( "enterprise", 10);
   }

   @Override
   public TechnologyCode getDefaultTechnology()
   {
      // No default technology exists for this edition, so callers of this method must accept null.
      return null;
   }

   /*---------------------------------------------------
    * Setup
    ---------------------------------------------------*/
   @Override
   public boolean isAllPackages()
   {
      return true;
   }

   @Override
   public void verifyInstallAllowed( TechnologyCode code ) 
   {
      // NA
   }

   @Override
   public boolean isAddonAllowed( ComponentInstallationType type )
   {
      return true;
   }
   
   @Override
   public List<String> getRequiredLimits() throws PssInternalException
   {
      // An empty list, new on each call, so callers may add to it.
      List<String> list = new LinkedList<String>();
      return list;
   }

   @Override
   public void installFwServices() throws PssInternalException
   {
      // Only installation of the Windows services is done here; removeFwServices is a no-op for
      // this edition.
      handleFwServices(true);
   }

   @Override
   public void removeFwServices() throws PssInternalException
   {
      // NA
   }

   @Override
   public boolean isAgentRequired(ProductCode product, InstallationCode installation)
   {
      return true;
   }

   @Override
   public void verifyAttachAllowed()
   {
      // NA
   }

   @Override
   public void verifyApplicationAddAllowed() throws PssInternalException
   {
      // NA
   }

   @Override
   public boolean isLicenseRelated(ProductCode product, InstallationCode installation, String feature) throws PssInternalException
   {
      return true;
   }

   @Override
   public boolean isApplicationTypeAllowed(String appType) throws PssInternalException
   {
      return true;
   }

   @Override
   public boolean isTechnologyAllowed(TechnologyCode type) throws PssInternalException
   {
      return true;
   }

   @Override
   public String getLicenseData(String licensePassword) throws PssInternalException
   {
      // The license data is stored exactly as given, unlike EditionFreemium, which encrypts it.
      return licensePassword;
   }

   @Override
   public String getLicenseOperation() throws PssInternalException
   {
      // With no override of getLicenseAttributes, the attributes hold only operation=append and no
      // encrypted flag.
      return "append";
   }
   
   @Override
   public List<OsFlavor> getFlavors() throws PssInternalException
   {
      // A new list per call with UNIX listed before WINDOWS.
      List<OsFlavor> flavors = new LinkedList<OsFlavor>();
      flavors.add( FactoryOsFlavor.UNIX );
      flavors.add( FactoryOsFlavor.WINDOWS );
      return flavors;
   }

   @Override
   public boolean isAddServerAllowed() throws PssInternalException
   {
      return true;
   }

   @Override
   public int getWelcomeMessage() throws PssInternalException
   {
      return 11328;
   }
}
