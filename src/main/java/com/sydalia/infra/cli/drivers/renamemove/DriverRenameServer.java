/*
 * Renames the logical name of the server the CLI runs on, then tells the rest of the system about
 * it. doWork checks the arguments and calls rename to rewrite the site configuration, the main
 * registry host and the setup file. It then restarts the local infra agent, checks the relay
 * setting and sends a "rename-server" request that carries both names. sanityTests is the only
 * check in doWork that runs before rename changes anything. The static rename and verifyProxyRelay
 * take all their inputs as parameters and read no instance state.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

import org.jdom.Element;

/**
 * Rename logical name server
 */
public class DriverRenameServer extends ScriptDriver
{
   /**
    * Registers the four accepted arguments; "keep-old-physical-name" defaults to false when doWork
    * reads it.
    */
   protected void addValidArguments() throws PssInternalException
   {
      getArguments().addValidArgument("proxy-alias");
      getArguments().addValidArgument("old-name");
      getArguments().addValidArgument("new-name");
      getArguments().addValidArgument("keep-old-physical-name");
   } // end addValidArguments

   /**
    * Should permissions be checked.
    * @return false
    */
   protected boolean isPermissionsCheckRequired()
   {
      return false;
   } // end isPermissionsCheckRequired

   /**
    * Should authentication be done.
    * @return false
    */
   protected boolean isAuthenticationRequired()
   {
      return false;
   } // end isAuthenticationRequired

   public void doWork() throws PssInternalException
   {
      String proxyAlias = getArguments().getArgument("proxy-alias", true);
      // Both names are lower-cased here, so the equality checks in sanityTests and in the update
      // methods compare lower-case input.
      String oldName = EnhancedString.lower(getArguments().getArgument("old-name", true));
      String newName = EnhancedString.lower(getArguments().getArgument("new-name", true));
      boolean keepOldFullName = getArguments().getArgumentAsBooleanWithDefault("keep-old-physical-name", false);

      // Runs before any file or registry change, so a rejected call leaves the node untouched.
      sanityTests(oldName, newName);

      UiMessage message = new UiMessage(17930);
      message.setParameter("new-name", newName);
      CliLogger.infoToScreen(message.getText());

      // The configuration, registry and setup file are all rewritten before the agent restart.
      rename(oldName, newName, keepOldFullName);

      LocalInfraAgent infraAgent = new LocalInfraAgent();
      infraAgent.restart(0, true);

      // Passing false picks the rename wording of the error message, without the recopy hint used
      // for a move.
      verifyProxyRelay(false);

      // The root element is named "dummy"; its five children carry the values read above, with
      // keep-full written as "true" or "false".
      Element data = new Element("dummy");
      data.addContent(new Element("keep-full").setText(Boolean.toString(keepOldFullName)));
      data.addContent(new Element("new-name").setText(newName));
      data.addContent(new Element("old-name").setText(oldName));
      data.addContent(new Element("proxy").setText(proxyAlias));
      data.addContent(new Element("user-id").setText(getUserId()));

      Requestor requestor = new Requestor("in-rename-move-simple");
      requestor.addRequest("rename-server", data);
      requestor.sendRequests();
   } // end doWork

   /**
    * Rejects identical names, then requires the local name to match either name; for example,
    * local "srv2" with old "srv1" and new "srv2" still passes.
    */
   private void sanityTests(String oldName, String newName) throws PssInternalException
   {
      if (oldName.equals(newName))
         throw new InfraException(null, "old-name argument value should be different than new-name argument value");

      String localName = new SiteConfigParms().getLocalName();
      if (!localName.equals(oldName) && !localName.equals(newName))
      {
         InfraException e = new InfraException(null, "must run on server itself");
         e.setErrorNumber(17938);
         throw e;
      }
   } // end sanityTests

   /**
    * Order matters: updateI3fpXml rewrites the I3fp address first, and updateMainXml and
    * updateSetupXml act only when that address now equals newName.
    */
   public static void rename(String oldName, String newName, boolean keepOldFullName) throws PssInternalException
   {
      updateI3fpXml(oldName, newName, keepOldFullName);

      updateMainXml(oldName, newName, keepOldFullName);

      updateSetupXml(newName, keepOldFullName);

      // The path is relative to the working directory; File.delete returns false without throwing
      // when the file is absent, and that result is ignored.
      new File("infra/host/hostname.txt").delete();
   } // end rename

   /**
    * Runs the relay check with the main-thread flag cleared and sets the flag back to true in
    * finally, even when the check throws, so the flag ends true whatever it was before.
    */
   public static void verifyProxyRelay(boolean isMove) throws PssInternalException
   {
      MainThread.setMainThread(false);
      try
      {
         checkProxyRelay(isMove);
      }
      finally
      {
         MainThread.setMainThread(true);
      }
   } // end verifyProxyRelay

   private static void checkProxyRelay(boolean isMove) throws PssInternalException
   {
      // Only an I3fp machine whose first proxy record has relay-to-main enabled fails; any other
      // machine returns without error.
      if (!new SiteConfigParms().isI3fpMachine())
         return;

      if (!DbProxy.loadFirst().getRelayToMain())
         return;

      String error = "Cannot move/rename node with Relay to proxy. Configure the node not to use Relay to proxy, ";
      if (isMove)
         error += "recopy the precise installation folder, ";
      error += " and rerun the CLI";
      throw new InfraException(null, error);
   } // end checkProxyRelay

   private static void updateMainXml(String oldName, String newName, boolean keepOldFullName) throws PssInternalException
   {
      SiteConfiguration configuration = new SiteConfiguration();
      configuration.load();
      // Example: address "srv1", old "srv1", new "srv2", keep false; updateI3fpXml already changed
      // the address to "srv2", so this passes, and a registry host of "srv1" becomes "srv2".
      if (!configuration.getI3fpAddress().equals(newName))
         return;

      if (keepOldFullName)
         return;

      // The registry host is changed only when it still holds the old name, so a host that names
      // another machine is left alone.
      if (oldName.equals(getMainHostName()))
         setMainName(newName);
   } // end updateMainXml

   /**
    * Reads the main host registry value with the same flag toggle as verifyProxyRelay.
    */
   private static String getMainHostName() throws PssInternalException
   {
      MainThread.setMainThread(false);
      try
      {
         return QuickRegistry.getValue("/registry/products/infrastructure/main/details/host");
      }
      finally
      {
         MainThread.setMainThread(true);
      }
   } // end getMainHostName

   /**
    * After the registry write, both in-memory copies of main information are cleared and a cache
    * update is pushed.
    */
   private static void setMainName(String newName) throws PssInternalException
   {
      QuickRegistry.setValue("/registry/products/infrastructure/main/details/host", newName);
      MainInformation.clearCache();
      MainRegistryDetails.clearCache();
      new CacheUpdate().update();
   } // end setMainName

   /**
    * Unlike updateMainXml, this runs whether or not the old physical name is kept, and it hands
    * keepOldFullName on to SetupFileI3fp.
    */
   private static void updateSetupXml(String newName, boolean keepOldFullName) throws PssInternalException
   {
      SiteConfiguration configuration = new SiteConfiguration();
      configuration.load();
      if (configuration.getI3fpAddress().equals(newName))
         SetupFileI3fp.updateI3fpName(newName, keepOldFullName);
   } // end updateSetupXml

   /**
    * Example: address "srv1", local name "srv1", old "srv1", new "srv2", keep true leaves the
    * address "srv1" but still sets the local name to "srv2". save runs even when neither field
    * changed.
    */
   public static void updateI3fpXml(String oldName, String newName, boolean keepOldFullName) throws PssInternalException
   {
      SiteConfiguration configuration = new SiteConfiguration();
      configuration.load();
      if (configuration.getI3fpAddress().equals(oldName) && !keepOldFullName)
         configuration.setI3fpAddress(newName);
      if (configuration.getLocalName().equals(oldName))
         configuration.setLocalName(newName);
      configuration.save();
      // The configuration is already saved at this point, so a failing cache update is logged at
      // fine level and swallowed instead of aborting the rename.
      try
      {
         new CacheUpdate().update();
      }
      catch (Exception ex)
      {
         CliLogger.getLogger().fine("ignoring error", ex);
      }
   } // end updateI3fpXml
} // end class DriverRenameServer
