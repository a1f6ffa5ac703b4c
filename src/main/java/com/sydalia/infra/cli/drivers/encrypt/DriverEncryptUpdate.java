/*
 * Re-encrypts every stored password after the encryption type changes. The run first records the
 * chosen handler as a new encryption settings entry. It then walks the main registry and each
 * proxy's registry XML files, re-encrypting the text of any element whose name contains password.
 * Next it rewrites every user's password in the database, updates service passwords, updates the
 * cache and resyncs proxies. With internal use set, authentication and permission checks are off,
 * and registry files are rewritten on disk instead of through QuickRegistry.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerAesBuiltin;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerAesKey;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

public class DriverEncryptUpdate extends DriverRunThroughMainLocally
{
    /**
     * Set through setInternalUse before running; it controls both the security checks and how
     * updateRegistry saves its changes.
     */
    boolean m_internalUse = false;

    public void setInternalUse(boolean internal)
    {
        m_internalUse = internal;
    }

    @Override
    protected boolean isPermissionsCheckRequired()
    {
        return !m_internalUse;
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        // Tied to the permission check, so both are required or neither is.
        return isPermissionsCheckRequired();
    }

    @Override
    public void doWorkOnMainJvm() throws PssInternalException
    {
        CliLogger.infoToScreen("updating encryption configuration");
        // Configuration goes first, so the re-encryption steps below run after the new encryption
        // entry is created.
        updateConfiguration();

        CliLogger.infoToScreen("updating registry");
        updateRegistry("./products/i3fp/registry");
        updateRegistryProxies();

        CliLogger.infoToScreen("updating Infra DB");
        updateInfraDB();

        CliLogger.infoToScreen("updating services authentication.");
        updateServiceAuthentication();
        
        // update cache
        CacheUpdate.updateFocal(RegisteredProductInfrastructure.PRODUCT_CODE);

        updateProxies();

        CliLogger.infoToScreen("i3 FocalPoint update done. Make sure to update all servers.");
        DormantActionItem.createActionItem();
    }

    private void updateServiceAuthentication() throws PssInternalException
    {
        // update passwords 
        ServiceConfiguration.updatePasswords();
    }

    private void updateProxies() throws PssInternalException
    {
        // re-sync to proxies if main is initialized
        if (MainStartup.isMainInitialized())
        {
            // Registry sync and proxy sync run only once main startup has finished initializing;
            // otherwise this step does nothing.
            new RegistrySync().sync();
            SyncProxy.syncToAllProxies(false, false, true);
        }
    }

    private void updateRegistryProxies() throws PssInternalException
    {
        for (DbProxy proxy : DbProxies.loadAll(false))
        {
            // Each proxy has its own registry copy; proxy id 3 maps to
            // ./products/i3fp/main/registry_proxies/proxy3.
            updateRegistry("./products/i3fp/main/registry_proxies/proxy" + proxy.getId());
        }
    }

    @Override
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("type");
        super.addValidArguments();
    }

    public void updateRegistry(String path) throws PssInternalException
    {
        File file = new File(path);
        // Directories are walked recursively, and files whose names are not XML are ignored. An
        // XML file is saved only when updatePasswords reports a change.
        if (file.isDirectory())
        {
            String[] files = file.list();
            for (int currentFileIndex = 0; currentFileIndex < files.length; currentFileIndex++)
            {
                String name = file.getPath() + File.separator + files[currentFileIndex];
                updateRegistry(name);
            }
        }
        else if (new EnhancedFile(file.getName()).isXml())
        {
            try
            {
                Element data = new XmlBuilder(file).getRoot();
                if (updatePasswords(data, file.getPath()))
                {
                    if (m_internalUse)
                    {
                        new XmlPrinter(data).print(file);
                    }
                    else
                    {
                        // Outside internal use, the tree is written through the registry API at
                        // the path derived from the file's location.
                        QuickRegistry.setTree(getRegistryPathFromFile(file), data);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while reading, re-encrypting or writing a file is wrapped with that
                // file's path and stops the whole walk.
                throw new InfraException(e, "error updating file " + file.getPath());
            }
        }
    }

    private String getRegistryPathFromFile(File file)
    {
        String path = file.getPath();
        // Strips the ./products/i3fp prefix and the file name. With separator /, the path
        // ./products/i3fp/registry/a/b.xml gives /registry/a.
        path = path.substring("./products/i3fp".length(), path.lastIndexOf(File.separator));
        return path;
    }

    public void updateInfraDB() throws PssInternalException
    {
        updateRolesPasswords();
    }

    private void updateRolesPasswords() throws PssInternalException
    {
        try
        {
            DbUsers users = DbUsers.loadAll();

            // Every user is rewritten and updated. A failure on any user stops the loop, and users
            // converted before it stay converted.
            for (DbUser dbUser : users.getList())
            {
                String oldPassword = dbUser.getPassword();
                String newPassword = convertToNewEncrypt(oldPassword);
                dbUser.setPassword(newPassword);
                dbUser.update();
            }
        }
        catch (PssInternalException e)
        {
            throw new InfraException(e, "Failed updating the user's password.");
        }
    }

    public boolean updatePasswords(Element current, String path) throws PssInternalException
    {
        // The match is a case-insensitive substring of the element name, such as dbPassword or
        // PASSWORD_FILE. A non-blank match is re-encrypted and returns true without visiting its
        // children, while a blank one falls through to them.
        if (EnhancedString.lower(current.getName()).indexOf("password") != -1)
        {
            String password = current.getText();
            if (password != null && password.trim().length() > 0)
            {
                try
                {
                    String newEncrypt = convertToNewEncrypt(password);
                    current.setText(newEncrypt);
                    return true;
                }
                catch (Exception e)
                {
                    throw new InfraException(e, "failed re-encrypting password in path " + path);
                }
            }
        }

        // All children are visited even after one changes, and the result is true if any
        // descendant was re-encrypted. The path parameter only grows for use in error messages.
        boolean updated = false;
        Iterator<?> keys = current.getChildren().iterator();
        while (keys.hasNext())
        {
            Element child = (Element) keys.next();
            if (updatePasswords(child, path + File.separator + child.getName()))
            {
                updated = true;
            }
        }

        return updated;
    }

    private String convertToNewEncrypt(String oldEncrypt) throws PssInternalException
    {
        // Decrypts to clear text and encrypts again, each through a new I3Encrypt instance; this
        // method logs only a fixed message, not the clear text or the cipher.
        String clear = new I3Encrypt().decrypt(oldEncrypt);
        String newEncrypt = new I3Encrypt().encrypt(clear);
        CliLogger.getLogger().finest("converting password");
        return newEncrypt;
    }

    private void updateConfiguration() throws PssInternalException
    {
        String encryption = getArguments().getArgument("type", true);
        // Each handler is registered under its own getNiceName, so the type argument must match
        // one of those three names.
        ClassesTable<EncryptionHandler> encryptions = new ClassesTable<EncryptionHandler>();
        encryptions.addClassHandler(new EncryptionHandlerI3Internal().getNiceName(), EncryptionHandlerI3Internal.class);
        encryptions.addClassHandler(new EncryptionHandlerAesBuiltin().getNiceName(), EncryptionHandlerAesBuiltin.class);
        encryptions.addClassHandler(new EncryptionHandlerAesKey().getNiceName(), EncryptionHandlerAesKey.class);
        EncryptionHandler handler = encryptions.getClassInstance(encryption, true);
        new EncryptionSettings().createNewEntry(handler);
    }
}
