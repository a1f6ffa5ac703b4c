/*
 * Holds one action item's message and blocking flag, built from values or from a main element.
 * toXml writes it back as a main element holding the message XML and a blocking child.
 */
package com.sydalia.shared.util.actionitem;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class ActionItemData
{
    private static final String BLOCKING = "blocking";

    private UiMessage m_resource;
    private boolean m_isBlocking;

    public ActionItemData(Element main) throws PssInternalException
    {
        // A missing blocking child, or any text other than true ignoring case, gives false.
        m_isBlocking = Boolean.parseBoolean(main.getChildText(BLOCKING));
        m_resource = new UiMessage(main, true, null);
    }

    public ActionItemData(UiMessage resource, boolean isBlocking)
    {
        m_resource = resource;
        m_isBlocking = isBlocking;
    }

    public UiMessage getResource()
    {
        return m_resource;
    }

    public Element toXml() throws PssInternalException
    {
        Element main = new Element("main");
        
        main.addContent(m_resource.toXml());
        main.addContent(new Element(BLOCKING).setText(Boolean.toString(m_isBlocking)));

        return main;
    }

    public boolean isBlocking()
    {
        return m_isBlocking;
    }
}
