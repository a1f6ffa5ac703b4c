/*
 * Tracks the set of package file names that belong to one update, and moves those names between
 * XML manifests, the update's distribution folder and the database deletion marks. Names come in
 * from a manifest's packages element or from addPackage. toXml writes them back, optionally
 * resolved to distribution paths. downloadAll fetches every package from the main database server,
 * and loadFromTempFolder moves already-downloaded packages and their .rsa signatures into place
 * instead. Both record the update as all-ready through Download: downloadAll after the transfer
 * returns, loadFromTempFolder only when every package was found. isRelevant and
 * getDiskSpaceStandard pick the packages that suit a server's OS and estimate the space needed to
 * extract them.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.HashSet;

import org.jdom.Element;

public class UpdatePackages
{
    private static final String ELEMENT_PACKAGES = "packages";

    public static final String ELEMENT_PACKAGE = "package";
    /**
     * The update whose folder, ready mark and deletion marks the package operations use.
     */
    private UpdateId m_updateId;

    // package file names
    private HashSet<String> m_packages = new HashSet<String>();

    public UpdatePackages(UpdateId updateId)
    {
        m_updateId = updateId;
    }

    // xml
    public UpdatePackages(Element manifest, UpdateId updateId)
    {
        m_updateId = updateId;

        // A manifest without a packages element leaves the set empty instead of failing.
        Element packagesXml = manifest.getChild(ELEMENT_PACKAGES);
        if (packagesXml == null)
        {
            return;
        }

        // The text of each package child is one file name. A name listed twice is kept once,
        // because the set drops duplicates.
        for (Object object : packagesXml.getChildren(ELEMENT_PACKAGE))
        {
            Element packageXml = (Element) object;

            String name = packageXml.getText();
            m_packages.add(name);
        }
    }

    public void addPackage(String name) throws PssInternalException
    {
        m_packages.add(name);
    }

    public Element toXml() throws PssInternalException
    {
        // Writes bare file names with no lookup, so no database proxy is needed.
        return toXml(false , null, false, false);
    }

    public Element toXml(boolean fullPath, DbProxy dbProxy, boolean getFromCd, boolean localDistribution) throws PssInternalException
    {
        Element packagesXml = new Element(ELEMENT_PACKAGES);

        // Output follows HashSet iteration order, so it need not match the order in which names
        // were added.
        for (String fileName : m_packages)
        {
            String path = fileName;
            
            // localDistribution takes precedence over fullPath. With both set, the path is
            // 'distribution/' plus the name and no DistributionSource lookup is made.
            if (localDistribution)
            {
                path = "distribution/" + fileName;
            }
            else if (fullPath)
            {
                path = getFilePath(m_updateId, getFromCd, fileName, dbProxy);
            }

            Element packageXml = new Element(ELEMENT_PACKAGE).setText(path);
            packagesXml.addContent(packageXml);
        }

        return packagesXml;
    }

    /**
     * Resolves a package name to the standardized path of the file that DistributionSource locates
     * for it.
     */
    public static String getFilePath(UpdateId updateId, boolean getFromCd, String fileName, DbProxy dbProxy) throws PssInternalException
    {
        // With getFromCd the update id is dropped, so the file is looked up without any update id.
        if (getFromCd)
        {
            updateId = null;
        }

        File file = DistributionSource.getInstance().getFile(dbProxy, fileName, updateId, true);
        String path = file.getPath();

        path = new EnhancedFile(path).getStandardName(false, false);

        return path;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller change this object's
     * packages.
     */
    public HashSet<String> getPackages()
    {
        return m_packages;
    }

    public void downloadAll(GuiApi guiApi, boolean overrideFiles) throws PssInternalException
    {
        UpdateLogger.finer("loading packages for " + m_updateId);

        try
        {
            // Any Throwable, including unchecked errors, is rethrown as an InfraException tagged
            // with the update id.
            downloadAllWorker(guiApi, overrideFiles);
        }
        catch (Throwable throwable)
        {
            throw new InfraException(throwable, "error loading packages for " + m_updateId);
        }
    }

    private void downloadAllWorker(GuiApi guiApi, boolean overrideFiles) throws PssInternalException
    {
        // Without override, an update that Download already marks all-ready needs no transfer.
        if (!overrideFiles)
        {
            // do we already have files locally ?
            if (Download.isUpdateAllReady(m_updateId))
            {
                return;
            }
        }

        // Packages are fetched from the main product's installed database server, whatever server
        // they will later be applied to.
        DbServer mainDb = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();

        TransferredFiles transferredFiles = new TransferredFiles();

        for (String fileName : m_packages)
        {
            // Overriding deletes the local copy and its .rsa signature first. deleteFile throws if
            // either file still exists after two attempts, which stops the whole download.
            if (overrideFiles)
            {
                // delete the existing file and its signature
                deleteFile(fileName);
                deleteFile(fileName + ".rsa");
            }

            // Each file is queued unextracted and tagged with this update's id, and the whole
            // batch is then transferred in one call.
            TransferredFile file = new TransferredFile(mainDb, null, fileName);
            file.setExtract(false);
            file.setUpdateId(m_updateId);

            transferredFiles.addFile(file);
        }

        // If the transfer throws, the next line is skipped and the update stays unmarked.
        transferredFiles.prepareAndTransfer(guiApi, 0, FileExtractEventType.UPDATE, mainDb.getProxy());

        Download.markUpdateAllReady(m_updateId);
    }

    /**
     * A file that is already absent counts as deleted. The path is the folder string followed
     * directly by the file name.
     */
    private void deleteFile(String fileName) throws PssInternalException
    {
        String folder = DistributionSource.getInstance().getFolderUpdate(m_updateId);

        String fullPath = folder + fileName;

        File file = new File(fullPath);
        file.delete();

        if (!file.exists())
        {
            // delete was successfull
            return;
        }

        // retry once
        file.delete();

        if (!file.exists())
        {
            // delete was successfull
            return;
        }

        // The file is still present after the second delete attempt.
        throw new InfraException(null, "unable to remove file " + fullPath);
    }

    /**
     * Marks each package as deleted on behalf of removingUpdateId, not this object's own update
     * id.
     */
    public void markDeleted(DbProxy dbProxy, UpdateId removingUpdateId) throws PssInternalException
    {
        for (String packageName : m_packages)
        {
            DistributionSource.getInstance().markPackageDeleted(dbProxy.getId(), removingUpdateId, packageName, true);
        }
    }

    /**
     * Clears the deletion mark of each package under this object's own update id.
     */
    public void removeMarkDeleted(DbProxy dbProxy) throws PssInternalException
    {
        for (String packageName : m_packages)
        {
            DistributionSource.getInstance().removePackageDeletedMark(dbProxy.getId(), m_updateId, packageName);
        }
    }

    /**
     * Sums file size times the 'extract-disk-space-factor' setting over the packages relevant to
     * dbServer. For example, relevant packages of 100 and 50 bytes with a factor of 3 give 450. A
     * missing file has length 0 and adds nothing.
     */
    public long getDiskSpaceStandard(DbServer dbServer) throws PssInternalException
    {
        long required = 0;

        for (String packageName : m_packages)
        {
            if (!isRelevant(dbServer, packageName))
            {
                continue;
            }

            File packageFile = new File(DistributionSource.getInstance().getFolderUpdate(m_updateId) + "/" + packageName);
            required += packageFile.length() * SetupRegistrySettings.getInstance().getSettingInt("extract-disk-space-factor");
        }

        return required;
    }

    // ********* static functions *******************
    public static boolean isRelevant(DbServer server, String packageName) throws PssInternalException
    {
        // Matching ignores case: the package name and the server's OS package names are both
        // lower-cased.
        packageName = EnhancedString.lower(packageName);

        // Strips a .zip extension and then a numeric suffix after the last underscore. For
        // example, 'Tools_Linux_12.zip' becomes 'tools_linux_12' and then 'tools_linux', which is
        // then matched by suffix.
        if (packageName.endsWith(".zip"))
        {
            packageName = packageName.substring(0, packageName.length() - 4);
        }

        int index = packageName.lastIndexOf("_");

        if (index != -1)
        {
            String end = packageName.substring(index + 1);

            // A last part that is not all digits, as in 'tools_linux', is kept.
            if (end.matches("\\d+"))
            {
                packageName = packageName.substring(0, index);
            }
        }

        // A name ending in 'all' suits every server. Otherwise the name must end in the server's
        // OS flavor or OS type package name.
        if (packageName.endsWith("all"))
        {
            return true;
        }

        if (packageName.endsWith(EnhancedString.lower(server.getOsFlavor().getPackageName())))
        {
            return true;
        }

        if (packageName.endsWith(EnhancedString.lower(server.getOsType().getPackageName())))
        {
            return true;
        }

        return false;
    }

    // ********* loading from another source *******************
    public void loadFromTempFolder(String tempDownloadFolder) throws PssInternalException
    {
        // The update's folder is created if needed before each package and its .rsa signature are
        // moved there from the temp folder.
        String destinationFolder = DistributionSource.getInstance().getFolderUpdate(m_updateId);

        // make sure folder exists
        new File(destinationFolder).mkdirs();

        boolean allFound = true;

        for (String packageName : m_packages)
        {
            String sourceName = tempDownloadFolder + "/" + packageName;
            String destinationName = destinationFolder + "/" + packageName;

            String sourceRemName = sourceName + ".rsa";
            String destinationRemName = destinationName + ".rsa";

            File sourceFile = new File(sourceName);
            File sourceRemFile = new File(sourceRemName);

            // A package counts as found only when both files exist. If neither exists, the package
            // is left unmarked. If exactly one exists, an exception is thrown, and any packages
            // already moved stay moved.
            boolean found = sourceFile.exists() && sourceRemFile.exists();

            if (sourceFile.exists() && !sourceRemFile.exists() || !sourceFile.exists() && sourceRemFile.exists())
            {
                throw new InfraException(null, "update " + m_updateId + " packages are missing RSA for package" + packageName);
            }

            if (found)
            {
                new LocalFilesUtility().moveFile(sourceName, destinationName);
                new LocalFilesUtility().moveFile(sourceRemName, destinationRemName);
            }
            else
            {
                allFound = false;
            }
        }

        // Marks the update all-ready only when every package was found. An empty set is marked at
        // once.
        if (allFound)
        {
            Download.markUpdateAllReady(m_updateId);
        }
    }
}
