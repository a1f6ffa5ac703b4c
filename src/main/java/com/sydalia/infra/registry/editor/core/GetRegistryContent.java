/*
 * Builds a content element holding the encrypted XML text of one registry entry. toXml fills the
 * element only when the path is not an existing folder under ./products/i3fp, so for folders it
 * stays empty. The entry is fetched with its child index through GetRegistryFiles.getFileContent
 * and stripped of two attributes at every depth. It is then printed to a string, encrypted and
 * wrapped in CDATA.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.CDATA;
import org.jdom.Element;

public class GetRegistryContent
{
    public static final String CONTENT_ELEMENT_NAME = "content";

    private String m_path;
    private int    m_childIndex;

    public GetRegistryContent(String path, int childIndex)
    {
        m_path        = path;
        m_childIndex  = childIndex;
    }

    public Element toXml() throws PssInternalException
    {
        Element content = new Element(CONTENT_ELEMENT_NAME);
        File folder = new File("./products/i3fp" + m_path);
        if(!folder.exists())
            addFileContent(content);
        return content;
    }

    private void addFileContent(Element content) throws PssInternalException
    {
        Element tree = GetRegistryFiles.getFileContent(m_path, m_childIndex);
        // An entry the registry cannot find leaves the content element empty rather than failing.
        if(tree == null)
            return;

        removeAttributes(tree);

        XmlPrinter printer = new XmlPrinter(tree);
        String xmlContent = printer.toString();
        content.addContent(new CDATA(new EncryptionHandlerI3Internal().encrypt(xmlContent)));
    }

    /**
     * Mutates the given tree in place, recursing into every child element.
     */
    private void removeAttributes(Element e)
    {
        e.removeAttribute("real-name");
        e.removeAttribute("registry-file");
        for(Object o : e.getChildren())
        {
            removeAttributes((Element) o);
        }
    }
}
