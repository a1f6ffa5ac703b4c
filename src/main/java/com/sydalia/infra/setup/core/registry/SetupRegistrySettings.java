/*
 * Keeps one cached copy of the setup settings tree, read from the "settings" child under
 * REGISTRY_PATH_BASE, and answers general and per-product settings from it. getInstance builds the
 * cache on first use, and refresh drops it so that the next getInstance reloads from the registry.
 * save writes the cached settings element back under REGISTRY_PATH_BASE.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlFlat;

import org.jdom.Element;

public class SetupRegistrySettings extends CachedRegistryTree
{
    public static final String REGISTRY_PATH_BASE = "/registry/products/infrastructure/setup";
    private static final String SETTINGS = "settings";
    public static final String REGISTRY_PATH_SETTINGS = REGISTRY_PATH_BASE + "/" + SETTINGS;
    /**
     * Ends with a slash, unlike the other path constants, so callers can append a name directly.
     */
    public static final String REGISTRY_PATH_MANUAL_SCHEMA_SETTINGS = REGISTRY_PATH_BASE + "/manual-schema-settings/";

    public static final String SETTING_PARALLEL_CHECK = "parallel-check";
    public static final String SETTING_AUTO_REMOVE_BA = "auto-remove-ba";
    public static final String GENERAL_IGNORE = "general-add-ignore";
    public static final String ENABLE_LOCAL_SERVER_CLI = "enable-local-server-cli";
    public static final String DISABLED_ENTRIES = "disabled-collection";
    public static final String SETTING_EXTRACT_FACTOR = "extract-disk-space-factor";
    public static final String SETTING_CONVERT_LISTENER_REQUEST = "convert-listener-request-timeout";
    public static final String SETTING_CONVERT_LISTENER_SCRIPT = "convert-listener-script-timeout";
    public static final String AUTO_RECOVER_INSTANCE_ID = "auto-recover-instance-id";
    public static final String HANDLE_SERVICES_AUTHENTICATION = "handle-services-authentication";

    
    
    /**
     * Because the field is volatile, the null written by the unsynchronized refresh is visible to
     * getInstance.
     */
    private static volatile SetupRegistrySettings m_instance = null;

    private SetupRegistrySettings() throws PssInternalException
    {
        super(REGISTRY_PATH_BASE, SETTINGS, null);
    }

    public void save() throws PssInternalException
    {

        Element clone = getTree().getChild(SETTINGS);
        // Cloning gives a parentless, independent copy, so whatever setTree does with it leaves
        // the cached tree untouched.
        clone = (Element) clone.clone();

        QuickRegistry.setTree(REGISTRY_PATH_BASE, clone);
    }

    public static synchronized SetupRegistrySettings getInstance() throws PssInternalException
    {
        if (m_instance == null)
            m_instance = new SetupRegistrySettings();

        return m_instance;
    }

    public static void refresh()
    {
        m_instance = null;
    }

    public String getProductSetting(ProductCode productCode, String settingName)
    {
        // The path is relative to the cached tree: for code "abc" and SETTING_PARALLEL_CHECK it
        // reads "products/abc/parallel-check".
        return new XmlFlat(getTree()).getElementText("products/" + productCode.getCode() + "/" + settingName);
    }

    public Element getProductTree(ProductCode productCode, String settingName)
    {
        return new XmlFlat(getTree()).getElement("products/" + productCode.getCode() + "/" + settingName);
    }

    public boolean getSettingGeneralIgnore() throws PssInternalException
    {
        return getSettingBoolean(GENERAL_IGNORE);
    }

    public boolean getProductSettingBoolean(ProductCode productCode, String settingName)
    {
        // Any text other than "true" in any letter case, null included, gives false.
        return new Boolean(getProductSetting(productCode, settingName)).booleanValue();
    }

    public Element getSubTree(String path)
    {
        return new XmlFlat(getTree()).getElement(path);
    }
}
