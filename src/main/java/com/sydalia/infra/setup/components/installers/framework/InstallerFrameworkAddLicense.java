package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.db.DbLicenses;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.license.core.actions.apply.LicenseApplier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.PsDateFormat;

/**
 Installer for adding a license in Freemium mode.
 <p>Type: java</p>
 **/
public class InstallerFrameworkAddLicense extends InstallerComponent
{
 /** Start time of the license */
 private long m_timeFrom;
 /** Expiration time of the license */
 private long m_timeTo;
 

 /** Standard constructor */
 public InstallerFrameworkAddLicense(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
 {
  super(setupProcess, componentInstallation);
 }
 
 /** No time is needed to add the license */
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

 /** Desired priority after the action items */
 @Override
 protected InstallerPriority getPriority() throws PssInternalException
 {
  // Runs after the action items.
  return InstallerPriority.INSTALL_AFTER_ACTION_ITEMS;
 }

 /** Creates and applies the Freemium license when no license exists */
 @Override
 protected void doInstall() throws PssInternalException
 {
  // Not Freemium, do not add license
  if ( !FactoryEdition.FREEMIUM.equals(FactoryEdition.getEdition()) )
   return;

  // Check existing license
  DbLicenses licenses = DbLicenses.loadAll();
  // Any existing license row prevents this. Repeated installs and edits therefore create at most
  // one license.
  if ( licenses.getList().size()>0 )
   return; // Do not add license
  
  // This is a relative path, resolved against the process working directory. The file is written
  // first and then applied from the same path.
  String licensePath = "./products/i3fp/tmp/first.lic";
  createLicense(licensePath);

  // Load license parameters
  LicenseApplier licenseApplier = new LicenseApplier();
  // The file must exist before this call, so createLicense has to run first.
  licenseApplier.applyLicenseFile(licensePath, false);
 }
 
 /** Creates a license file */
 private void createLicense(String licensePath) throws PssInternalException
 {
  // The license dates
  m_timeFrom = System.currentTimeMillis() - 1000L*3600*24*1;
  // The 1000L makes the arithmetic long. 30 days is 2,592,000,000 ms, which would overflow an int
  // (max 2,147,483,647). The start is 1 day (86,400,000 ms) earlier than now.
  m_timeTo = System.currentTimeMillis() + 1000L*3600*24*30;
  
  // Build the license data
  String data = "<rowset>";
  // getLicenseRow reads m_timeFrom and m_timeTo, so both must be set before these rows are built.
  data += getLicenseRow("LCL", "*", "SQ", "SQCOL");
  data += getLicenseRow("LUI", "*", "SQ", "FP");
  data += getLicenseRow("LUI", "*", "IN", "FP");
  data += "</rowset>";

  data += "<validations edition='"+FactoryEdition.FREEMIUM.getCode()+"'>";
  data += addLicenseLimit("SQ");
  data += "</validations>";
  
  // The rowset and the validations are encrypted together as one string. The wrapper below marks
  // the content as encrypted.
  data = new I3Encrypt().encryptI3Internal(data);
  
  // Save the license file
  String xml = "<rowsets operation='replace' encrypted='true'>" +
                data +
               "</rowsets>";
  EnhancedString enhanced = new EnhancedString(xml);
  
  enhanced.saveToFile(licensePath);
 }
 
 /** Creates a license row */
 private String getLicenseRow(String featureCode, String serverName, String productCode, String installationCode) throws PssInternalException
 {
  // The row shows formatted GMT dates, but the encrypted feature license carries the raw
  // millisecond values.
  String from = PsDateFormat.formatGMT(m_timeFrom);
  String to = PsDateFormat.formatGMT(m_timeTo);

  String featureId = "12";
  String id = "34";
  String mhz="*";
  String nbrCpu="*";
  String nbrMb="*";
  // Fields are joined with ';' in this fixed order. The same id appears in the row and in both
  // encrypted strings.
  String license = id+";"+productCode+";"+installationCode+";"+serverName+";"+mhz+";"+nbrCpu+";"+nbrMb;
  String featureLicense = id+";"+featureCode+";"+m_timeFrom+";"+m_timeTo;

  String xml = "<row>"+
               "<feature-id>"+featureId+"</feature-id>"+
               "<feature-code>"+featureCode+"</feature-code>"+
               "<from-date>"+from+"</from-date>"+
               "<expiration-date>"+to+"</expiration-date>"+
               "<feature-license>"+ new EncryptionMethodI3Internal().encrypt(featureLicense) +"</feature-license>"+
               "<id>"+id+"</id>"+
               "<server>"+serverName+"</server>"+
               "<product>"+productCode+"</product>"+
               "<installation>"+installationCode+"</installation>"+
               "<license>"+ new EncryptionMethodI3Internal().encrypt(license) +"</license>"+
               "</row>";
  
  return xml;
 }

 
 /** Add the license limitation */
 private String addLicenseLimit(String licenseType) throws PssInternalException
 {

  // Built as type, then 1, then the expiry millis, for example "SQ;1;" followed by m_timeTo.
  String licenseLimit = licenseType+";1;"+m_timeTo;
  
  licenseLimit = new EncryptionMethodI3Internal().encrypt(licenseLimit);
  
  String data = "<validation>" +
                licenseLimit +
                "</validation>";

  return data;
 }
 
 /** When the installation is edited, I just re-try to apply the license */
 @Override
 protected void doEdit() throws PssInternalException
 {
  // Only adds a license if the Freemium and no-license conditions hold at edit time.
  doInstall();
 }

 /** Doesn't do anything as no deletion is performed */
 @Override
 protected void doUninstall() throws PssInternalException
 {
 }

}
