/*
 * Loads the supported Tuxedo versions once from the product settings tree and caches them by code
 * in a static map shared by all instances. The constructor walks the apptiers tree of the Insight
 * product down to the Tuxedo technology element and its supported-tuxedo-versions list, and the
 * getters then read only the cached map.
 */
package com.sydalia.insight.setup.components.types.versions;

import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.TechnologyCodeTuxedo;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Factory for versions
 *
 */
public class FactoryTuxedoVersion
{
    private static volatile HashMap <String, TuxedoVersion> m_allVersions = null; // key = code

    public FactoryTuxedoVersion() throws PssInternalException
    {
        if (m_allVersions != null)
        {
            return; // already initialized
        }

        // Filled as a local map and assigned to the volatile field only when complete, so the
        // field holds either null or the full set.
        HashMap <String, TuxedoVersion> allVersions = new HashMap <String, TuxedoVersion> ();

        // get the Tuxedo technology element from the product tree
        Element technologyElement = SetupRegistrySettings.getInstance().getProductTree(RegisteredProductInsight.PRODUCT_CODE, "apptiers").
            getChild(new TechnologyCodeTuxedo().getCode());

        // get all supported Tuxedo versions
        Element supportedTuxedoVersions = technologyElement.getChild("supported-tuxedo-versions");

        Iterator it = supportedTuxedoVersions.getChildren("tuxedo-version").iterator();
        while (it.hasNext())
        {
            Element version = (Element) it.next();
            String code = version.getChildText("code");

            // A repeated code replaces the earlier entry, so two tuxedo-version elements with the
            // same code yield one version.
            allVersions.put(code, new TuxedoVersion (code));
        }
        m_allVersions = allVersions;
    }

    /**
     * Returns all Tuxedo versions, sorted
     */
    public LinkedList <TuxedoVersion> getAllVersions ()
    {
        LinkedList <TuxedoVersion> versions = new LinkedList <TuxedoVersion> ();
        versions.addAll(m_allVersions.values());
        Collections.sort(versions);
        return versions;
    }

    /**
     * Returns all Tuxedo versions codes
     */
    public LinkedList <String> getAllVersionsCodes ()
    {
        LinkedList <String> allCodes = new LinkedList <String> ();
        // Unlike getAllVersions, these codes come out in HashMap iteration order, which is
        // unspecified, not sorted.
        for (TuxedoVersion version : m_allVersions.values())
        {
            allCodes.add (version.getCode());
        }
        return allCodes;
    }

    public TuxedoVersion getVersion (String versionCode) throws PssInternalException
    {
        // Returns null for a code that is not in the supported list.
        return m_allVersions.get (versionCode);
    }

}
