/*
 * Upgrade task that rebuilds the infrastructure registry under products/i3fp/registry. It extracts
 * a fixed list of registry files from psin_i3fp_ALL.zip, deletes obsolete files and folders, and
 * removes external SDK XML files whose root element does not match their file name. It then
 * patches task pools, setup, agent and LDAP values, moves install roles under administrate, and
 * handles main details last. All extraction goes through extractFileFullPath, which uses the proxy
 * flag to choose where the zip is read from. handleSetup and handleMain each read values before
 * extracting the files that replace them, and write those values back afterwards.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.registry.MainRegistrySettings;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;

import org.jdom.Element;

public class I3RegistryUpdate extends UpgradeTask
{
    /**
     * In proxy mode the zip is read from the fixed distribution folder instead of the
     * registry-configured source, and CommunicationForI3FP.inI3FP is set.
     */
    private boolean m_isProxyUpgrade;

    public I3RegistryUpdate(boolean isProxyUpgrade)
    {
        m_isProxyUpgrade = isProxyUpgrade;
    }

    @Override
    protected void doWork() throws PssInternalException
    {
        // update also lowers this flag at its end, so the call after update repeats that reset.
        MainThread.setMainThread(true);

        // in proxy upgrade mode communication runs inside i3fp
        if (m_isProxyUpgrade)
        {
            // This static flag is raised only in proxy mode, and nothing in this class lowers it
            // again.
            CommunicationForI3FP.inI3FP = true;
        }

        update();

        MainThread.setMainThread(false);
    }

    private void update() throws PssInternalException
    {
        // set writable files
        new EnhancedFile("./products/i3fp/registry/").makeWritableDefault();

        // 9.0 modules
        extractFullFile("settings.xml");
        extractFullFile("action-item/products/IN.xml");
        extractFullFile("backup/settings.xml");
        extractFullFile("clock/settings.xml");
        extractFullFile("communication/settings.xml");
        extractFullFile("controller/settings.xml");
        extractFullFile("informer/products/IN.xml");
        extractFullFile("inventory/settings.xml");
        extractFullFile("installer/settings.xml");

        // 9.0 loggers.
        extractFullFile("logger/settings/loggers/com.sydalia.infra.sts.statistics.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.setup.history.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.setup.trace.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.update.history.xml");

        // 9.0 cluster console
        extractFullFile("logger/settings/loggers/com.sydalia.infra.cluster.shared.xml");

        // 9.0 logger consts.
        extractFullFile("logger/settings/consts.xml");

        // 9.0 manual schema settings.
        extractFullFile(MANUAL_SCHEMA_SHORT_PATH);

        // roles
        extractFullFile("roles/permissions/definitions/operations/IN.xml");
        extractFullFile("roles/permissions/definitions/types/IN.xml");

        // role sync sitemap
        extractFullFile("roles/sitemap/sync/tables.xml");
        extractFullFile("roles/configuration/ui/IN.xml");

        extractFullFile("scheduler/products/IN.xml");
        extractFullFile("scheduler/products/INBA.xml");

        // setup - 9.0 products.
        extractFullFile("setup/products/JE.xml");
        extractFullFile("setup/products/IS.xml");
        extractFullFile("setup/products/SQ.xml");

        extractFullFile("sts/settings.xml");

        // support registry
        extractFullFile("support/filters.xml");
        extractFullFile("support/products/IN.xml");
        extractFullFile("support/settings.xml");

        // ui
        extractFullFile("ui/settings.xml");
        extractFullFile("update/settings.xml");
        extractFullFile("virtualization/settings.xml");

        // sync properties bean
        extractFullFile("sync/properties.xml");

        // The auto-discovery files lie outside the infrastructure subtree, so they are handled
        // with full paths and not through extractFullFile.
        handleAutoDiscovery();

        // 9.0 remove relevant stuff.
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/install");
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/roles/sitemap/sync/sync-sitemap.xml");

        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/logger/temp/sap.dataloader.statistics.xml");
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/logger/temp/sap.dataloader.xml");
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/logger/temp/sap.focalpoint.retriever.xml");
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/logger/temp/sap.focalpoint.xml");
        // This removes the entire products subfolder of the infrastructure registry, together with
        // everything beneath it.
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/products");


        //external settings clean
        deleteExtrenalSdkCorruptedRegistryFiles();
        
        // handle special cases
        handleTaskPool();
        handleSetup();
        handleAgents();
        handleLdap();

        // move install roles under administrate
        handleRoles();

        // must be lastly updated
        handleMain();

        MainThread.setMainThread(false);
    }



  /**
   * Removes three old auto-discovery files and then extracts the Tuxedo detector file by its full
   * path, which is needed because it is not under the infrastructure folder.
   */
  private void handleAutoDiscovery() throws PssInternalException
  {
    //remove old files
    new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/auto-discovery/ADTConfiguration.xml");
    new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/auto-discovery/testDetectorsConfiguration.xml");
    new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/auto-discovery/detectors/generic/test-ad-detect-sanity_unix.xml");

    //add new files
    String filePath = "./products/i3fp/registry/products/auto-discovery/detectors/generic/ad-detect-tuxedo_all.xml";
    extractFileFullPath(filePath);
  }

  
  
  /**
   * For each subfolder of registry/external, an XML file is deleted when its root element name
   * plus ".xml" differs from its file name. For example, foo.xml with root <bar> gives "bar.xml",
   * which does not match, so the file is deleted, while foo.xml with root <foo> is kept.
   * Non-directory entries and non-XML files are skipped.
   */
  private void deleteExtrenalSdkCorruptedRegistryFiles() throws PssInternalException
  {
      File externalFolder = new File ( "./products/i3fp/registry/external/");
      
      File [] externalFolders = externalFolder.listFiles();
      if (externalFolders == null)
      {
        return;
      }
      
      for (File techFolder : externalFolders)
      {
        if(techFolder.isDirectory())
        {
          File [] sdkFiles = techFolder.listFiles();
          
          for (File sdkFile : sdkFiles)
          {
            if(new EnhancedFile(sdkFile).isXml())
            {
              String fileName = sdkFile.getName();
              String fileRootName = new XmlBuilder(sdkFile).getRoot().getName();

              if(!fileRootName.concat(".xml").equals(fileName))
              {
                sdkFile.delete();
              }
            }
          }  
        }
      }
  }  


    /**
     * All three agent settings are written as strings without checking the current values, so any
     * existing value is overwritten.
     */
    private void handleAgents() throws PssInternalException
    {
        String agentStatusCacheTtlPath = "/registry/products/infrastructure/agents/settings/agent-status-cache-ttl";
        QuickRegistry.setValue(agentStatusCacheTtlPath, "300000");

        String sentryRecoveryCacheTtlPath = "/registry/products/infrastructure/agents/settings/sentry-recovery-cache-ttl";
        QuickRegistry.setValue(sentryRecoveryCacheTtlPath, "900000");

        String sentryRecoveryRetriesBeforeBroken = "/registry/products/infrastructure/agents/settings/sentry-recovery-retries-before-broken";
        QuickRegistry.setValue(sentryRecoveryRetriesBeforeBroken, "3");
    }


    /**
     * Both fragments are parsed into elements and set under the same IN path with different root
     * names. sts-servers-pull gets min 0, max 20 and spare 20 threads, and sts-correlation-pull
     * gets 0, 8 and 8.
     */
    private void handleTaskPool() throws PssInternalException
    {
        String path = "/registry/products/infrastructure/taskpools/products/IN";

        // first task pool
        String data = "<sts-servers-pull><min-threads>0</min-threads><max-threads>20</max-threads><spare-threads>20</spare-threads></sts-servers-pull>";
        QuickRegistry.setTree(path, XmlBuilder.loadString(data).getRoot());

        // second task pool
        data = "<sts-correlation-pull><min-threads>0</min-threads><max-threads>8</max-threads><spare-threads>8</spare-threads></sts-correlation-pull>";
        QuickRegistry.setTree(path, XmlBuilder.loadString(data).getRoot());
    }

    /**
     * Host and port are read before main/settings.xml and main/details.xml are extracted, because
     * extraction replaces those files. They are then written back with main-initialized set to
     * true, and the settings are refreshed so later reads see the new file. The fallback to
     * MainRegistryDetails is used only when host is null. If host is set but port is not, port
     * stays null.
     */
    private void handleMain() throws PssInternalException
    {
        // original main details should be kept (will be updated immediately)
        String host = MainRegistrySettings.getInstance().getSetting("host", false);
        String port = MainRegistrySettings.getInstance().getSetting("port", false);

        // no host in the settings: take the details from the main details file
        if (host == null)
        {
            host = MainRegistryDetails.getInstance().getMainHost();
            port = String.valueOf(MainRegistryDetails.getInstance().getMainPort());
        }

        // extract(create) new files settings (that imports details)
        extractFullFile("main/settings.xml");
        extractFullFile("main/details.xml");

        // update details (numbers) immediately after creation
        QuickRegistry.setValue("/registry/products/infrastructure/main/details/host", host);
        QuickRegistry.setValue("/registry/products/infrastructure/main/details/port", port);
        QuickRegistry.setValue("/registry/products/infrastructure/main/details/main-initialized", true);
        MainRegistrySettings.refresh();
    }

    /**
     * The distribution source is read before setup/settings.xml is replaced, then written back
     * without its last character, so "abc/" becomes "abc". The settings are refreshed after the
     * extraction and again after the location write and the VC file deletion.
     */
    private void handleSetup() throws PssInternalException
    {
        // save folder location (contains default osname)
        String distributionSource = DistributionSource.getFolderRootDirect();

        // extract new settings
        extractFullFile("setup/settings.xml");
        SetupRegistrySettings.refresh();

        // update default osname (from before upgrade)
        distributionSource = distributionSource.substring(0, distributionSource.length() - 1);
        DistributionSource.setLocationInRegistry(distributionSource);

        // remove the VC product setup settings
        new LocalFilesUtility().deleteFileRecursive("./products/i3fp/registry/products/infrastructure/setup/products/VC.xml");

        SetupRegistrySettings.refresh();
    }

    /**
     * Every product except the infrastructure product code has its install child wrapped in a new
     * administrate element. The child is detached, its registry entry is deleted, and the wrapper
     * is set under the product. For example, <JE><install/></JE> ends with administrate holding
     * install. Products without an install child are left untouched.
     */
    private void handleRoles() throws PssInternalException
    {
        Element tree = QuickRegistry.getTree("/registry/products/infrastructure//roles/configuration/ui/");

        for (Element product : XMLUtility.getChildren(tree))
        {
            if (product.getName().equals(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()))
            {
                continue;
            }

            Element child = product.getChild("install");
            if (child != null)
            {
                // wrap the install element in a new administrate element
                Element administrate = new Element("administrate");

                // detach
                child.detach();

                administrate.addContent(child);

                // delete child
                QuickRegistry.delete("/registry/products/infrastructure//roles/configuration/ui/" + product.getName() + "/install");

                // append it at last.
                QuickRegistry.setTree("/registry/products/infrastructure//roles/configuration/ui/" + product.getName(), administrate);
            }
        }
    }

    /**
     * The LDAP cache is cleared after the case-sensitivity flag is set to false.
     */
    private void handleLdap() throws PssInternalException
    {
        QuickRegistry.setValue("/registry/products/infrastructure/login/ldap/use-case-sensitive", "false");
        LDAPServices.clearCache();
    }

    /**
     * Adds the infrastructure registry prefix to a relative name before extraction.
     */
    private void extractFullFile(String fileName) throws PssInternalException
    {
        String filePath = "./products/i3fp/registry/products/infrastructure/" + fileName;
        extractFileFullPath(filePath);
    }

    /**
     * Strips "./" or ".\" so that the path is relative and matches the zip entry name. For
     * example, "./products/i3fp/x.xml" becomes "products/i3fp/x.xml". Its parent folders are
     * created first. The zip is distribution/psin_i3fp_ALL.zip in proxy mode, or the
     * distribution-source-location setting plus "/installer/psin_i3fp_ALL.zip" otherwise.
     * Afterwards the companion ".status" file beside the target is deleted.
     */
    private void extractFileFullPath(String filePath) throws PssInternalException
    {
        // strip the leading relative prefix
        if (filePath.startsWith("./") || filePath.startsWith(".\\"))
        {
            filePath = filePath.substring(2);
        }

        // create the needed folder as the file to extract expects
        new EnhancedFile(filePath).createFoldersForFile();

        String folder = "distribution";
        if (!m_isProxyUpgrade)
        {
            folder = SetupRegistrySettings.getInstance().getSetting("distribution-source-location") + "/installer";
        }

        // get file from zip
        EnhancedZipFile zip = new EnhancedZipFile(folder + "/psin_i3fp_ALL.zip");
        zip.extractFile(filePath, null);

        // delete trash
        new LocalFilesUtility().deleteFileRecursive(filePath + ".status");
    }

    /**
     * Public so the manual-schema settings path can be shared, and extractFullFile resolves it
     * under the infrastructure registry like any other name.
     */
    public static final String MANUAL_SCHEMA_SHORT_PATH = "setup/manual-schema-settings.xml";

    // auto-discovery constants
    private static final String GENERIC_DETECTOR = "detectors/generic/";
}
