/*
 * Holds one J2EE vendor entry parsed from a registry XML element: its code (kept by the Code base
 * class), its list of version strings and several boolean flags. The constructor reads every value
 * once and the getters only return them. Vendors order by code, which is how FactoryJ2eeVendor
 * sorts its full list.
 */
package com.sydalia.j2ee.setup.components.types.vendors;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * J2ee vendor
 * 
 */
public class J2eeVendor extends Code implements Comparable<J2eeVendor>
{
    public static final String OTHER = "Other";
    /**
     * Versions of the java vendor product
     */
    private LinkedList<String> m_versions = new LinkedList<String>();

    /**
     * True: if the vendor supports clusters.
     */
    private boolean m_isClusterSupport;

    /**
     * True: if the infra will install treatment to handle cluster unique identifier.
     */
    private boolean m_isClusterUniqueIdentifiers;

    /**
     * True:	Should create auto config instance.
     */
    private boolean m_allowAutoConfig;

    private boolean m_allowStartedByNode;

    /**
     * parse infra registry for a vendor details
     */
    public J2eeVendor(Element xml) throws PssInternalException
    {
        // The "code" child's text becomes the vendor's identity and is the key FactoryJ2eeVendor
        // stores it under.
        super(xml.getChildText("code"));

        // Each vendor element needs a "versions" child; the text of each of that child's elements
        // becomes one version, kept in document order.
        for (Object version : xml.getChild("versions").getChildren())
        {
            Element versionXml = (Element) version;
            m_versions.add(versionXml.getText());
        }
        // These two flags are optional and read as false when the element is absent.
        m_allowAutoConfig = XMLUtility.getChildTextAsBooleanWithDefault(xml, "allow-auto-config", false);
        m_allowStartedByNode = XMLUtility.getChildTextAsBooleanWithDefault(xml, "allow-started-by-node", false);
        // "cluster-support" is mandatory; "cluster-unique-identifiers" is read, and required, only
        // when cluster support is true, and otherwise stays false.
        m_isClusterSupport = XMLUtility.getChildTextMandatoryAsBoolean(xml, "cluster-support");
        if (this.m_isClusterSupport)
            m_isClusterUniqueIdentifiers = XMLUtility.getChildTextMandatoryAsBoolean(xml, "cluster-unique-identifiers");

    }

    public LinkedList<String> getVersions()
    {
        // Returns the internal list itself, so a caller that modifies it changes this vendor's
        // versions.
        return m_versions;
    }

    public boolean getAllowAutoConfig()
    {
        return m_allowAutoConfig;
    }
    
    public boolean getAllowStartedByNode()
    {
        return m_allowStartedByNode;
    }

    @Override
    public int compareTo(J2eeVendor other)
    {
        // Plain string comparison of codes, case-sensitive: "Alpha" sorts before "Beta", and every
        // uppercase letter sorts before any lowercase one.
        return getCode().compareTo(other.getCode());
    }

    public boolean isClusterSupport()
    {
        return m_isClusterSupport;
    }

    public boolean isClusterUniqueIdentifiers()
    {
        return m_isClusterUniqueIdentifiers;
    }

}
