/*
 * Loads listener_ports.xml from the configuration folder under the communication root when
 * constructed and keeps its XML tree in memory. getProductPort reads the port number at
 * ports/<product>/port, and updateProductPort changes it and writes the whole tree back to the
 * same file.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

/**
 * 
 * name: ListenerPortsData description: data contain all in products listening
 * ports
 * 
 */

public class ListenerPortsData
{
    // tags
    private static final String ELEMENT_PORTS = "ports";
    private static final String ELEMENT_PORT = "port";

    /**
     * Set once by the constructor. toXml returns this live element, so changes made through it are
     * included the next time updateProductPort saves.
     */
    private Element m_root = null;

    /**
     * name: ListenerPortsData description: constructor
     * 
     * @throws PssInternalException
     */
    public ListenerPortsData() throws PssInternalException
    {
        load();
    }

    /**
     * name: load description: load xml info
     * 
     * @throws PssInternalException
     */
    private void load() throws PssInternalException
    {
        // The path is resolved through CommunicationRootFolder, so it follows setRootFolder or the
        // I3_ROOT_FOLDER property.
        String configFile = CommunicationRootFolder.getFullPath(CommunicationConsts.PATH_RELATIVE_CONFIG + File.separator + "listener_ports.xml");
        XmlBuilder builder = new XmlBuilder(configFile);
        m_root = builder.getRoot();
    }

    /**
     * name: toXml description: xml representation
     */
    public Element toXml()
    {
        return m_root;
    }

    /**
     * name: getProductPort description: for a specific product return its listen port
     */
    public int getProductPort(String product) throws PssInternalException
    {
        String port;
        Element ports;
        Element productElement;

        ports = m_root.getChild(ELEMENT_PORTS);
        if (ports == null)
        {
            throw new PssInternalException("The listener_ports.xml" + "configuration file may be corrupted.");
        }

        productElement = ports.getChild(product);
        if (productElement == null)
        {
            throw new PssInternalException("product " + product + " port is missing in the " + "listener_ports.xml" + "configuration file.");
        }

        // A product with no port child, or a non-numeric port, makes parseInt throw
        // NumberFormatException rather than PssInternalException.
        port = productElement.getChildText(ELEMENT_PORT);
        return Integer.parseInt(port);
    }

    /**
     * name: updateProductPort description: for a specific product set its listen port
     * @param product
     * @param port
     * @throws PssInternalException
     */
    public void updateProductPort(String product, int port) throws PssInternalException
    {
        Element ports;
        Element productElement;

        ports = m_root.getChild(ELEMENT_PORTS);
        if (ports == null)
        {
            throw new PssInternalException("The listener_ports.xml" + "configuration file may be corrupted.");
        }

        productElement = ports.getChild(product);
        if (productElement == null)
        {
            throw new PssInternalException("product " + product + " port is missing in the " + "listener_ports.xml" + "configuration file.");
        }
        // The product element must already have a port child; the port is not added if it is
        // missing.
        productElement.getChild(ELEMENT_PORT).setText(String.valueOf(port));
        
        // The whole in-memory tree is printed over the file, including any other changes made
        // through toXml.
        XmlPrinter printer = new XmlPrinter(m_root);
        String configFile = CommunicationRootFolder.getFullPath(CommunicationConsts.PATH_RELATIVE_CONFIG + File.separator + "listener_ports.xml");
        printer.print(configFile);
        
    }
}
