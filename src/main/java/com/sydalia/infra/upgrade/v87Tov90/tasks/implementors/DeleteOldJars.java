/*
 * Jar cleanup invoked through its public doWork, for example by HandleJars. It first clears the
 * per-folder jar cache and then removes a fixed set of third-party jars. Any deletion failure is
 * rethrown as an InfraException with its own error number, 17746 for the cache and 17747 for the
 * third-party jars. It keeps no state between calls.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;

import java.io.File;

public class DeleteOldJars
{
    public void doWork() throws PssInternalException
    {
        // The cache cleanup runs first, so if it throws, the third-party jars are not touched at
        // all.
        deleteJarsCache();
        deleteOld3rdPartyJars();
    }

    private void deleteJarsCache() throws PssInternalException
    {
        File javaFolder = new File("java/cache");
        File[] subFolders = javaFolder.listFiles();
        // listFiles returns null when java/cache is missing or is not a directory, and in that
        // case there is nothing to clear.
        if (subFolders == null)
        {
            return;
        }

        for (File subFolder : subFolders)
        {
            if (subFolder.isDirectory())
            {
                // Only subdirectories are removed. Plain files directly in java/cache and the
                // subfolder named common are left as they are.
                if (!subFolder.getName().equals("common"))
                {
                    try
                    {
                        new LocalFilesUtility().deleteFileRecursive(subFolder.getPath(), false);
                    }
                    catch (PssInternalException e)
                    {
                        // The failing folder is recorded as the folder parameter, so the error
                        // points at the exact cache subfolder, and the loop stops at that first
                        // failure.
                        InfraException infraException = new InfraException(e, "error removing jars");
                        infraException.setErrorNumber(17746);
                        infraException.setParameter("folder", subFolder.getPath());
                        throw infraException;
                    }
                }
            }
        }// for
    }

    private void deleteOld3rdPartyJars()   throws PssInternalException
    {
        try
        {
            // All six deletions share one try block, so the first failure skips the remaining
            // jars, and error 17747 carries no parameter naming the jar.
            new LocalFilesUtility().deleteFileRecursive("java/3rd_party/jaxb-api.jar");
            new LocalFilesUtility().deleteFileRecursive("java/3rd_party/jaxb-impl.jar");
            new LocalFilesUtility().deleteFileRecursive("java/3rd_party/jaxb-xjc.jar");
            new LocalFilesUtility().deleteFileRecursive("java/3rd_party/saaj.jar");
            new LocalFilesUtility().deleteFileRecursive("java/3rd_party/jaxp.jar");
            new LocalFilesUtility().deleteFileRecursive("java/3rd_party/JSQLConnect.jar");
        }
        catch (PssInternalException e)
        {
            InfraException infraException = new InfraException(e, "error removing jars");
            infraException.setErrorNumber(17747);
            throw infraException;
        }
    }
}
