/*
 * Gives typed access to the update settings stored under the registry path built below, through
 * one shared cached instance. getInstance creates that instance on its first call. refresh
 * discards it, so the next getInstance builds a fresh one that reads current registry values. Each
 * getter reads one key under the settings node and returns it as a string, boolean or int through
 * the inherited helpers.
 */
package com.sydalia.infra.update.core.registry;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;

/**
 * The class representing the <code>/registry/products/infrastructure/update/settings</code> registry node.
 */
public class UpdateRegistrySettings extends CachedRegistryTree {

	public final static String REGISTRY_PATH_BASE = "/registry/products/infrastructure/update/";
	/**
	 * The base path followed by "settings/", which gives the node the constructor reads.
	 */
	public final static String REGISTRY_PATH = REGISTRY_PATH_BASE + "settings/";

    public final static String SETTING_UPDATE_RESOURCES = "update-resources";
    public final static String SETTING_CHECK_TRANSFER_RATE = "check-transfer-rate";
    public final static String SETTING_REAPPLY_FORCE = "reapply-force";

    // The instance to be used.
    private static volatile UpdateRegistrySettings m_instance;

    /**
     * Private Ctor.
     *
     * @throws PssInternalException
     */
    private UpdateRegistrySettings() throws PssInternalException {
        super(REGISTRY_PATH, "", null);
    }

    /**
     * Obtain the singleton.
     *
     * @return The instance to single object of this class.
     * @throws PssInternalException
     */
    public static synchronized UpdateRegistrySettings getInstance() throws PssInternalException {

        // Both this method and refresh lock on the class, so a refresh cannot run between the null
        // check and the creation here.
        if (m_instance == null) {
            m_instance = new UpdateRegistrySettings();
        }
        return m_instance;
    }

    public static synchronized void refresh() {
        m_instance = null;
    }

    public String getUpdateUrl() throws PssInternalException {
        return getSetting("update-url");
    }

    public boolean getIsI3fpDownload() throws PssInternalException {
        return getSettingBoolean("i3fp-download");
    }

    public boolean getIsGuiDownload() throws PssInternalException {
        return getSettingBoolean("gui-download");
    }

    public boolean getIsBackupCompressFaster() throws PssInternalException {
        return getSettingBoolean("backup-compress-faster");
    }

    public int getInstallersPoolSize() throws PssInternalException {
        return getSettingInt("installers-pool-size");
    }

    /**
     * The value comes back unparsed, exactly as stored under the skip-updates key.
     */
    public String getSkipUpdates() throws PssInternalException {
        return getSetting("skip-updates");
    }
}
