package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.File;

/**
 Installer for the details about the I3 Framework installation.
 <p>Type: java</p>
 **/
public class InstallerFrameworkDetails extends InstallerComponent
{
 /** Standard constructor */
 public InstallerFrameworkDetails(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
 {
  super(setupProcess, componentInstallation);
 }
 
 /** No time is needed to store the details */
 @Override
 protected int getTimeEstimationInstall() throws PssInternalException
 {
  return 0;
 }
 
 /** No time is needed in uninstall */
 @Override
 protected int getTimeEstimationUninstall() throws PssInternalException
 {
  return 0;
 }
 
 /** No time is needed in edit */
 @Override
 protected int getTimeEstimationEdit() throws PssInternalException
 {
  return 0;
 }

 /** Desired priority for normal installs */
 @Override
 protected InstallerPriority getPriority() throws PssInternalException
 {
  // Runs with the normal installs.
  return InstallerPriority.INSTALL_NORMAL;
 }

 /** Stores the installation details constants */
 @Override
 protected void doInstall() throws PssInternalException
 {
  // For all languages
  for ( UiLanguage uiLanguage : UiLanguage.getLanguages() )
  {  
   // Modify the two constants used in setup
   UiMessageConstants uiMessageConstants = new UiMessageConstants(uiLanguage);
   
   // Installation time
   String value = new EnhancedTime().getTimeForTextMessage();
   
   // Help source
   String helpSource = "Unknown";
   {
    // This is a relative path. When it is missing, the help source stays "Unknown".
    File helpZip = new File("distribution/psui_help_ALL.zip_extracted");
    if ( helpZip.exists() )
    {
     EnhancedTime enhancedTime = new EnhancedTime(helpZip.lastModified());
     helpSource = enhancedTime.getTimeForTextMessage();
    }
   }
   
   // For example "<install time> Help package Unknown" when no help package is found.
   value += " Help package "+helpSource;
   
   // The constants are written for every language returned by UiLanguage.getLanguages().
   updateConst(uiMessageConstants, "IN_FW_DETAILS_DATE", value);
   
   // CD source
   String cdSource = QuickRegistry.getValue("/registry/products/infrastructure/setup/cd-path/location");
   updateConst(uiMessageConstants, "IN_FW_DETAILS_PATH", cdSource);
  }
 }
 
 /** Modifies the constant value */
 private void updateConst(UiMessageConstants uiMessageConstants, String constCode, String value) throws PssInternalException
 {
  // Check existing value
  String originalValue = uiMessageConstants.getConstant(constCode);
  // A constant is written only while it still reads "Unknown". Once set, later installs and edits
  // leave it unchanged.
  if( !originalValue.equals("Unknown") )
   return; // Already set
  
  // Save the constant
  uiMessageConstants.setConstantOnLocalProxy("IN", constCode, value);
 }
 
 /** When the installation is edited, the details are stored again */
 @Override
 protected void doEdit() throws PssInternalException
 {
  // Has no effect on constants that were already set, because updateConst skips them.
  doInstall();
 }

 /** Doesn't do anything as no deletion is performed */
 @Override
 protected void doUninstall() throws PssInternalException
 {
 }

}
