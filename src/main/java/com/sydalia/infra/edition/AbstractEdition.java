/*
 * Defines an edition as a named code plus a numeric level, and declares the checks that decide
 * which technologies, add-ons, application types, agents, licenses and OS flavors an edition
 * permits. Several final overloads unpack an agent, license or installation type and forward to
 * the abstract two- or three-argument forms, so subclasses implement each rule once. On Windows it
 * also installs or removes a fixed set of service executables by running a copy script and then
 * each executable's own install, start or uninstall operation. Upgrades are checked by comparing
 * levels, and license attributes are built from the subclass's license operation.
 */
package com.sydalia.infra.edition;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.license.core.AgentLicense;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;

import java.util.Hashtable;
import java.util.List;

public abstract class AbstractEdition extends Code
{
   /**
    * Rank of the edition, compared only by verifyUpgradeAllowed; the shown subclasses pass 1 for
    * freemium, 5 for standard and 10 for enterprise.
    */
   private int m_level;
 
   
   /*---------------------------------------------------
    * Constructor
    ---------------------------------------------------*/
   public AbstractEdition( String code, int level ) 
   {
      // The code string goes to Code and is what FactoryEdition uses as the lookup key for this
      // edition.
      super( code ); 
      m_level = level; 
   }

   public abstract TechnologyCode getDefaultTechnology();

   /*---------------------------------------------------
    * Verify
    ---------------------------------------------------*/
   public abstract boolean isApplicationTypeAllowed( String appType ) throws PssInternalException;

   
   /*---------------------------------------------------
    * Setup
    ---------------------------------------------------*/

   public abstract boolean isAllPackages();

   public abstract void verifyInstallAllowed( TechnologyCode code ) throws PssInternalException;

   public abstract boolean isAddonAllowed( ComponentInstallationType type );  
      
   public abstract boolean isTechnologyAllowed( TechnologyCode type ) throws PssInternalException;   
   
   //-------------------------------------------------------------------------
   public final boolean isLicenseRelated( AgentLicense license ) throws PssInternalException
   {
      // Unpacks the license into product, installation and the feature's code string and defers to
      // the subclass rule; license must not be null.
      return isLicenseRelated( 
            license.getProductCode(),
            license.getInstallationCode(),
            license.getFeatureCode().getCode());
   }
      
   //-------------------------------------------------------------------------
   public abstract boolean isLicenseRelated( ProductCode product, InstallationCode installation, String feature ) throws PssInternalException;   

   //-------------------------------------------------------------------------
   public void verifyAddonAllowed( ComponentInstallationType addon ) throws PssInternalException
   {
      // Turns the boolean add-on rule into a check that throws InfraException with code 11312 when
      // the subclass rejects the add-on.
      if( isAddonAllowed( addon ) == true )
         return;
      throw new InfraException(11312, "addon not allowed");
   }
   
   //-------------------------------------------------------------------------
   public abstract boolean isAgentRequired( ProductCode product, InstallationCode installation );
   
   //-------------------------------------------------------------------------
   public final boolean isAgentRequired( AgentWithStatus agent )
   {
      // Like the ComponentInstallationType overload below, this only extracts product and
      // installation codes, so every overload answers the same as the abstract two-argument rule.
      return isAgentRequired( 
            agent.getProductCode(), 
            agent.getInstallationCode() );
   }
   
   //-------------------------------------------------------------------------
   public final boolean isAgentRequired( ComponentInstallationType type )
   {
      return isAgentRequired( type.getProductCode(), type.getInstallationCode() );
   }

   //-------------------------------------------------------------------------
   public abstract void verifyAttachAllowed() throws PssInternalException;

   //-------------------------------------------------------------------------
   public abstract void verifyApplicationAddAllowed() throws PssInternalException;

   
   //-------------------------------------------------------------------------
   public abstract List<String> getRequiredLimits() throws PssInternalException;
   
   //-------------------------------------------------------------------------
   public abstract void removeFwServices() throws PssInternalException;
   public abstract void installFwServices() throws PssInternalException;
   
   protected void handleFwServices( boolean install ) throws PssInternalException
   {
      // Service handling applies only on Windows; on any other OS both install and removal return
      // without running anything.
      if( new LocalOsDetails().isWindowsMachine() == false )
         return;
      
      // The five relative paths are handled in this fixed order, each through handleService; an
      // exception from one path propagates and the remaining paths are not handled.
      String path = "products\\tpm\\bin\\pstp_focal";
      handleService(path, install);

      path = "products\\insight\\bin\\psis_focal";
      handleService(path, install);
      
      path = "products\\pulse\\bin\\pspf_focal";
      handleService(path, install);
      
      path = "products\\pulse\\bin\\pspu_point";
      handleService(path, install);
      
      path = "products\\foresight\\bin\\psfs_focal";
      handleService(path, install);
   }
   
   private void handleService( String servicePath, boolean install ) throws PssInternalException
   {
      // Install runs copy, install and start in that order for one service before the next path is
      // handled, while removal runs only the uninstall operation.
      if( install == true )
      {
         copyService(servicePath);
         runServiceOperation(servicePath, "install");
         runServiceOperation(servicePath, "start");
      }
      else
         runServiceOperation(servicePath, "uninstall");
      
   }
   
   private void copyService(String servicePath) throws PssInternalException
   {
      // Runs the copy batch script with the service path as its only argument, e.g.
      // infra\bin\psin_service_copy.bat products\pulse\bin\pspu_point.
      String commandLine = "infra\\bin\\psin_service_copy.bat " + servicePath;
      
      CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
      command.run();
      
      command.getAllResult();
   }
   
   private void runServiceOperation(String servicePath, String opeation) throws PssInternalException
   {
      // Appends .exe to the local copy of the path and builds a command such as
      // products\insight\bin\psis_focal.exe -o start; the caller's string is unchanged because
      // Java strings are immutable.
      servicePath += ".exe";
      String commandLine = servicePath + " -o " + opeation;
      
      CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
      command.run();
      
      command.getAllResult();      
   }
      
   
   /*----------------------------------------
    * Upgrade
    -----------------------------------------*/
   public void verifyUpgradeAllowed( AbstractEdition to ) throws PssInternalException
   {
      // Allows any move to an equal or higher level: standard (5) to enterprise (10) or standard
      // to standard passes, while enterprise (10) to freemium (1) throws InfraException 11319.
      if( m_level <= to.m_level )
         return;
      throw new InfraException( 11319, "downgrade not supported" );
   }

   /*---------------------------------------------------
    * Generate
    ---------------------------------------------------*/
   /**
    * Returns the license data in the form this edition stores it
    */
   public abstract String getLicenseData( String clearText ) throws PssInternalException;
   
   /*---------------------------------------------------
    * Options
    ---------------------------------------------------*/
   public Hashtable<String,String> getLicenseAttributes() throws PssInternalException
   {
      // Builds a fresh table whose operation entry comes from getLicenseOperation; EditionFreemium
      // extends it by calling super and adding to the returned table.
      Hashtable<String,String> attributes = new Hashtable<String, String>();
      attributes.put( "operation", getLicenseOperation() );
      return attributes;
   }
   
   /*---------------------------------------------------
    * Interface
    ---------------------------------------------------*/
   public abstract String getLicenseOperation() throws PssInternalException;
   
   
   //------------------------------------------------------------------------
   public abstract List<OsFlavor> getFlavors() throws PssInternalException;

   //------------------------------------------------------------------------
   public abstract boolean isAddServerAllowed() throws PssInternalException;
   public abstract int getWelcomeMessage() throws PssInternalException;
}
