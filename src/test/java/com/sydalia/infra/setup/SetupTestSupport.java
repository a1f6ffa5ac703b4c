package com.sydalia.infra.setup;

import com.sydalia.infra.communication.CommTestInstall;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.registry.CachedRegistryTree;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Runs the setup framework in a test JVM without the main server around it. The setup settings,
 * which the registry service hands out on the main server, come from an in-memory tree; the
 * products are the local list plus the test's own handler; and parallel-setup notifications stay
 * in this JVM as they do on the main server.
 */
public final class SetupTestSupport
{
    public static final String SETTINGS =
        "<setup><settings>"
        + "<disabled-collection></disabled-collection>"
        + "<parallel-check>false</parallel-check>"
        + "<parallel-ttl-cli>600000</parallel-ttl-cli>"
        + "<parallel-ttl-gui>600000</parallel-ttl-gui>"
        + "<auto-remove-ba>false</auto-remove-ba>"
        + "</settings></setup>";

    private SetupTestSupport()
    {
    }

    public static void start(ProductSetupHandler handler) throws Exception
    {
        CommTestInstall.root();
        installSettings(XmlBuilder.loadString(SETTINGS).getRoot());
        RegisteredProducts.initializeLocal();
        RegisteredProducts.getInstance().getSetupHandlers().addSetupHandler(handler);
        CommunicationForI3FP.inI3FP = true;
    }

    public static void stop()
    {
        CommunicationForI3FP.inI3FP = false;
        RegisteredProducts.clearCache();
        SetupRegistrySettings.refresh();
    }

    private static void installSettings(Element tree) throws Exception
    {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        SetupRegistrySettings settings = (SetupRegistrySettings) unsafe.allocateInstance(SetupRegistrySettings.class);
        set(CachedRegistryTree.class, settings, "m_registryPath", SetupRegistrySettings.REGISTRY_PATH_BASE);
        set(CachedRegistryTree.class, settings, "m_tree", tree);
        set(CachedRegistryTree.class, settings, "m_settingsPrefix", "settings");
        set(CachedRegistryTree.class, settings, "m_cachedSettings", new HashMap<String, String>());
        set(SetupRegistrySettings.class, null, "m_instance", settings);
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
