/*
 * Checks that an SDK installation package descriptor, and each file its "package-files" element
 * lists, exist under the "distribution" directory relative to the working directory. It then hands
 * the descriptor's apptier name and the flagged package file to SdkPlugInCore. The checks must run
 * first because they fill m_sdkApptierName and m_packageToSet, which sendPlugInRequests reads.
 * Install administration permission is required.
 */
package com.sydalia.infra.cli.drivers.sdk;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.sdk.core.SdkPlugInCore;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Element;

public class DriverSdkPlugIn extends DriverRunThroughMainLocally {
   
   public static final String APPTIER_NAME = "apptier-name";
   
   private static final String PARAMETER_INSTALLATION_PACKAGE = "installation-package";
   private static final String PACKAGE_FILES = "package-files";
   private static final String ATTRIBUTE_PACKAGE_TO_SET = "package-to-set";
   
   String m_packageToSet;
   String m_sdkApptierName;
   

   @Override
   protected void doWorkOnMainJvm() throws PssInternalException {
      checkSdkFilesExists();
      sendPlugInRequests();
   }
   
   private void checkSdkFilesExists() throws PssInternalException {        
      SetupParameters parameters = getSetupParameters(getArguments());
      
      String installationPackageXmlFile = parameters.getParameterValue(PARAMETER_INSTALLATION_PACKAGE, true);
      // The descriptor name is resolved relative to "distribution", and a missing file stops the
      // run before anything is plugged in.
      if (!(new File("distribution/" + installationPackageXmlFile).exists())) {
            throw new InfraException(null, "File " + installationPackageXmlFile + " does not exist in " + "distribution");
      }
      Element sdkPackage = new XmlBuilder("distribution/" + installationPackageXmlFile).getRoot();
      checkPackageFilesExit(sdkPackage);
      // JDOM's getChildText gives null when there is no "apptier-name" child, and that null is
      // passed to SdkPlugInCore.
      m_sdkApptierName = sdkPackage.getChildText(APPTIER_NAME);
            
   }        

   private void checkPackageFilesExit(Element sdkPackage) throws PssInternalException {
      for (Object child : sdkPackage.getChild(PACKAGE_FILES).getChildren()) {
         Element packageFile = (Element) child;
         String sdkFile = packageFile.getText();
         if (!(new File("distribution/" + sdkFile).exists())) {
            throw new InfraException(null, "File " + sdkFile + " does not exist in " + "distribution");
         }
         // The attribute is compared ignoring case, so "TRUE" counts. If several files are flagged
         // the last one wins, and if none are, m_packageToSet stays null.
         if (packageFile.getAttribute(ATTRIBUTE_PACKAGE_TO_SET) != null && packageFile.getAttributeValue(ATTRIBUTE_PACKAGE_TO_SET).equalsIgnoreCase("true")) {
            m_packageToSet = sdkFile;
         }
      }
      
   }

   private void sendPlugInRequests() throws PssInternalException {
      SdkPlugInCore plugInCore = new SdkPlugInCore(m_sdkApptierName, m_packageToSet);
      plugInCore.doPlugIn(null);
   }
   
   
   @Override
   protected Permission getRequiredPermission() throws PssInternalException {
            return UserPermissionsManager.ADMINISTRATE_INSTALL;
   }


}
