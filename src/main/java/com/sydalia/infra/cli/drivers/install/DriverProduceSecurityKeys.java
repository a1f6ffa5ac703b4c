/*
 * Produces a security keys file from a clear password given on the command line. It builds crypt
 * parameters for a throwaway server name, wraps them in a "keys" element and writes that element
 * to keys.xml under a fixed folder relative to the working directory. doWork reads the password
 * into a field first, because createKeys needs it.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class DriverProduceSecurityKeys extends ScriptDriver
{
    private static final String SECURITY_KEYS_PATH = "products/i3fp/security/keys";
    private String m_password;
    
    //////////////////////////////////////////////////////////////
    //          Logic
    //////////////////////////////////////////////////////////////

    @Override
    public void doWork() throws PssInternalException
    {
        readArgs();
        createKeys();
    }

    private void createKeys() throws PssInternalException
    {
        // The current time makes the throwaway server name distinct from one run to the next; the
        // folder created for it is deleted at the end.
        String server = "dummy_"+System.currentTimeMillis();
        ServerCryptFileEncryption  cryptFileEncryption = new ServerCryptFileEncryption(server, m_password);
        Element crypt = cryptFileEncryption.produceCryptParametersToSetupFile();
        Element keys = new Element("keys");
        keys.addContent(crypt);
        String folder = SECURITY_KEYS_PATH;
        // If the folder cannot be created, opening the FileWriter fails and the IOException is
        // wrapped below.
        new  File(folder).mkdirs();
        try (FileWriter  fw = new FileWriter(folder + "/keys.xml"))
        {
            new XMLOutputter().output(keys, fw);
        }
        catch(IOException e)
        {
            throw new PssInternalException("Unable to create keys file", e);
        }
        // Remove the temporary server folder created while producing the keys
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/security/servers/" + server);
    }

    private void  readArgs() throws PssInternalException
    {
        // Passing true makes the password mandatory.
        m_password = getArguments ().getArgument("ba-secure-clear-password", true);
    }

    @Override
    protected  void addValidArguments () throws PssInternalException
    {
        getArguments().addValidArgument("ba-secure-clear-password");
        super.addValidArguments();
    }
}
