/*
 * Installs updates into the distribution area from an unpacked folder or a zip archive. A zip is
 * first checked against free disk space and extracted to a unique temporary folder. Each top-level
 * subfolder is then installed as one update named after that subfolder. The temporary folder is
 * deleted afterwards, including when loading fails. Installing a folder copies the manifest and
 * resources, writes the manifest-ready marker, and then fetches packages either from the folder or
 * by download.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.setup.core.files.actions.CheckFreeSpace;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManifest;
import com.sydalia.infra.update.core.UpdateResources;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.util.Random;

import org.jdom.Element;

public class UpdateLocalLoader
{
  private GuiApi m_guiApi;

  public UpdateLocalLoader(GuiApi guiApi)
  {
    m_guiApi = guiApi;
  }

  public void loadUpdateFolder(UpdateId updateId, String tempFolder, boolean loadPackagesFromTempFolder) throws PssInternalException
  {
    String targetFolder = DistributionSource.getInstance().getFolderUpdate(updateId);
    new File(targetFolder).mkdirs();

    String manifestPath = tempFolder + "/" + "manifest.xml";
    if (!new File(manifestPath).exists()) {
      // The manifest must exist in the source folder; without it nothing is written to the target
      // except the empty folder created above.
      throw new InfraException(null, "manifest.xml" + " file is missing in folder " + tempFolder);
    }

    Element manifestXml = new XmlBuilder(manifestPath).getRoot();

    // The manifest is parsed before it is copied, so one that the parser rejects is never saved to
    // the target folder.
    UpdateManifest manifest = new UpdateManifest(updateId, manifestXml);
    new XmlPrinter(manifestXml).print(targetFolder + "/" + "manifest.xml");

    KnownUpdates.clearCache();

    UpdateResources resources = new UpdateResources(tempFolder);
    resources.save(targetFolder, updateId);

    // The marker is written after the manifest and resources are saved but before packages are
    // fetched, so the update becomes visible to KnownUpdates while its packages are still
    // arriving; the all-ready marker is not set here.
    Download.markUpdateManifestReady(updateId);

    if (loadPackagesFromTempFolder) {
      manifest.getPackages().loadFromTempFolder(tempFolder);
    } else {
      manifest.getPackages().downloadAll(m_guiApi, true);
    }

    // Clears the DistributionSource cache after packages are in place, so later lookups see the
    // new folder contents.
    DistributionSource.clearCache();
  }

  public UpdatesIds loadUpdatesZip(String zipPath) throws PssInternalException
  {
    checkFreeSpace(zipPath);

    String tempFolder = extractToTempFolder(zipPath);

    try {
      return loadUpdatesZipExtracted(tempFolder);
    } finally {
      new LocalFilesUtility().deleteFileRecursive(tempFolder);
    }
  }

  private void checkFreeSpace(String zipPath) throws PssInternalException
  {
    // Required space is the zip size times a configured factor; for example, a 200 MB zip with
    // factor 3 needs 600 MB free.
    long total = new File(zipPath).length() * SetupRegistrySettings.getInstance().getSettingInt("extract-disk-space-factor");

    new CheckFreeSpace(null, total).invoke();
  }

  private UpdatesIds loadUpdatesZipExtracted(String tempFolder) throws PssInternalException
  {
    UpdatesIds ids = new UpdatesIds();

    // Plain files at the top of the archive are ignored; each folder name becomes an update id and
    // is loaded with packages taken from the extracted copy.
    for (File file : new File(tempFolder).listFiles()) {
      if (!file.isDirectory()) {
        continue;
      }

      UpdateId id = new UpdateId(file.getName());
      loadUpdateFolder(id, file.getPath(), true);
      ids.add(id);
    }

    return ids;
  }

  private String extractToTempFolder(String zipPath) throws PssInternalException
  {
    // The folder is relative to the working directory; the timestamp plus a random long keeps
    // repeated or overlapping extractions from sharing a folder.
    String tempFolder = "./products/i3fp/update/temp/" + new EnhancedTime().getTimeForFileName() + "_" + new Random().nextLong();

    // The flag lets the finally block delete a partly extracted folder only when extractAll
    // throws, and the exception still propagates.
    boolean extracted = false;
    try {
      new EnhancedZipFile(zipPath).extractAll(tempFolder);
      extracted = true;
    } finally {
      if (!extracted) {
        new LocalFilesUtility().deleteFileRecursive(tempFolder);
      }
    }

    // Makes sure the folder exists even if extraction created nothing, so the later listing and
    // deletion work on a real directory.
    new File(tempFolder).mkdirs();

    return tempFolder;
  }

}
