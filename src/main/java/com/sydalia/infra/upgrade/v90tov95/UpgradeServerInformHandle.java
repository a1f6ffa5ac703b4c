/*
 * Handles the in-upgrade-inform service call, which carries no input and answers only with a done
 * report. It reloads the servers' versions and compares each registered server against the main
 * server. Only when no server is behind does it switch the local password encryption from the
 * backward AES type to the key-based type. It then asks every other server to update its
 * encryption too. Servers that cannot be reached are not retried; if any fail, a single action
 * item tells the user to run encrypt-distribute.
 */
package com.sydalia.infra.upgrade.v90tov95;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptDistribute;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServerVersion;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Hashtable;

/**
 * functions:
 *    get the servers versions.
 *    check if all servers are upgraded.
 *    update password encryption.
 *    send to all other servers the encrypt-distribute message to update password encryption.
 */
public class UpgradeServerInformHandle implements ServerClassInterface
{
   /**
    * Identifier under which this handler is registered for incoming service calls.
    */
   public static final String SERVICE_ID = "in-upgrade-inform";

   @Override
   public void serverClassFunction(ServerClassDataInterface serverClassData) throws Exception
   {
      EnhancedInputStream enhancedInputStream = new EnhancedInputStream(serverClassData.getInputStream());
      // The request has no payload, so the stream is read to its end and discarded before any
      // reply is written.
      enhancedInputStream.copyToNull();  // nothing in input

      // Stays true unless some server's version is strictly lower than the main server's.
      boolean allServersUpgraded = true;

      // update servers versions
      ServersVersions serversVersions = UpdatesCache.getServersVersions(true);
      DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
      ServerVersion mainVersion = serversVersions.getServer(mainServer);

      // The main server, if it is in this list, compares equal to itself and does not clear the
      // flag.
      DbServers dbServers = DbServers.loadAll(true, false);
      for (DbServer dbServer : dbServers)
      {
         ServerVersion serverVersion = serversVersions.getServer(dbServer);

         // Example: main at 9.5 and a server at 9.0 clears the flag. A server at 9.5 or higher
         // leaves it set.
         if (serverVersion.getVersion().isLowerThan(mainVersion.getVersion()))
         {
            // server is not up to date
            allServersUpgraded = false;
         }
      }

      // The local encryption switch runs before distribution, so other servers are asked to update
      // only after the main side has changed. If either step throws, the exception propagates and
      // no done report is written.
      if (allServersUpgraded)
      {
         // all servers are up to date.
         // we will make sure that all passwords are according to the new AES key.
         updatePasswordsEncryption();

         // Notify all servers to do update.
         distributePasswordsEncryption(mainServer);
      }

      // Reached both when servers are still behind and when the encryption work completes.
      ScriptOutputHandler.reportDone(serverClassData.getOutputStream());
   }

   /**
    * Sends the encryption update to each server except the main one. A failure on one server does
    * not stop the loop over the rest.
    */
   private void distributePasswordsEncryption(DbServer mainServer) throws PssInternalException
   {
      boolean handlingError = false;
      Hashtable<String, String> handledServers = new Hashtable<String, String>();
      DbServers dbServers = DbServers.loadAll(true, false);
      for (DbServer dbServer : dbServers)
      {
         try
         {
            if (mainServer.equals(dbServer))
            {
               continue;
            }

            handleServerDistribute(dbServer);
         }
         catch (PssInternalException err)
         {
            // Only PssInternalException is caught here, including the one thrown for a server that
            // is down. Any other exception ends the whole distribution.
            handlingError = true;
            // Keyed by server name, so a name collected twice is kept once.
            handledServers.put(dbServer.getName(), "");
         }
      }

      // At most one action item is produced, however many servers failed.
      if (handlingError) 
      {
         produceDistributeActionItems(handledServers);
      }
   }

   /**
    * Builds one update-origin action item on the main installation. Its message (id 11775) carries
    * the encrypt-distribute CLI action so the user can rerun distribution by hand. Calling add()
    * on the item records it.
    */
   private void produceDistributeActionItems(Hashtable<String,String> handledServers) throws PssInternalException
   {
      ActionItems actionItems = new ActionItems();

      UiMessage uiMessage = new UiMessage(11775, "update servers passwords");
      uiMessage.setParameter("cli-action", "encrypt-distribute");
      ActionItem actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.UPDATE, null, uiMessage, null);
      actionItem.add();
      actionItems.add(actionItem);
   }

   private void handleServerDistribute(DbServer dbServer) throws PssInternalException
   {
      // Agent path prefix; the server id is appended to it, for example id 7 gives "/server_id/7".
      final String SERVER_WWW = "/server_id/";

      CommunicationVerifier cv = new CommunicationVerifier();
      // The liveness check runs first, so a down server is reported by name rather than failing
      // inside the send.
      boolean isUp = cv.isAgentUp(SERVER_WWW + dbServer.getId());
      if (!isUp)
      {
         throw new PssInternalException("Server " + dbServer.getName() + " is down.");
      }

      DriverEncryptDistribute.sendUpdateToServer(dbServer, true);
   }

   /**
    * Acts only when the current encryption resolves to the handler named "aes-backward-key"; any
    * other type is left as it is. It runs the encrypt-update driver in internal mode with the
    * arguments "-type aes-key", the same as a command-line call.
    */
   private void updatePasswordsEncryption() throws PssInternalException
   {
      try
      {
         EncryptionSettings encryptionSettings = new EncryptionSettings();
         String currentEnc = encryptionSettings.getCurrentEncryption();

         FactoryEncryptionHandler factory = new FactoryEncryptionHandler();
         EncryptionHandler handler = factory.produceHandler(currentEnc);
         if (handler.getNiceName().equals("aes-backward-key"))
         {
            // The name is AES with fixed key, this is for backward compatibility.
            // Update the DB to use the "aes-key" encryption type through the internal driver.

            DriverEncryptUpdate driverEncryptUpdate = new DriverEncryptUpdate();
            driverEncryptUpdate.setInternalUse(true);
            String[] argsString = new String[2];
            argsString[0] = "-type";
            argsString[1] = "aes-key";
            Arguments arguments = new Arguments(argsString);
            driverEncryptUpdate.setArguments(arguments);
            driverEncryptUpdate.doWork();
         }
      }
      catch (InfraException e)
      {
         // Wraps infrastructure failures so callers only deal with PssInternalException.
         throw new PssInternalException(e, "failed updating encryption settings");
      }
   }
}
