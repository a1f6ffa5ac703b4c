/*
 * Holds one site's address, port, local machine name, is-i3fp flag and optional hash, and moves
 * them between fields and XML. The values can be filled from the local i3fp.xml file, from any
 * stream, or from a remote server through an unencrypted "in-get-i3fp-data" request. toXml and
 * save write back the same element names that load reads. createI3fpXml builds the first file from
 * the infrastructure port data and the setup file when no file exists yet. The hash is either read
 * from the XML or derived from the address and port.
 */
package com.sydalia.infra.communication.core.client;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class represents the site configuration data, for connecting I3FP and components 
 *  
 */
public class SiteConfiguration
{
    /**
     * Written by save and checked by createI3fpXml; load() rebuilds the same path on its own.
     */
    public final static String I3FP_FILE = CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml";

    
    private static final String ELEMENT_NAME_I3FP_ADDRESS = "address";
    private static final String ELEMENT_NAME_I3FP_PORT = "port";
    private static final String ELEMENT_NAME_LOCAL_NAME = "local-machine";
    private static final String ELEMENT_NAME_IS_I3FP = "is-i3fp";
    private static final String ELEMENT_NAME_HASH = "hash";
    
    private String m_i3fpAddress;
    private int m_i3fpPort;
    private String m_localMachineName;
    private boolean m_isI3fp = false;
    private String m_i3fpHash;
    

    /**
     * Sends an empty get-i3fp-data document with a 30 second timeout and loads the reply. It
     * returns null only for error number -4; any other failure is rethrown wrapped with the server
     * name and port.
     */
    public static SiteConfiguration getServerSiteConfiguration(final String serverFullName,
                                                               final int port) throws PssInternalException
    {
        final Document sendDoc = new Document(new Element("get-i3fp-data"));
        ClientData data = new ClientData(sendDoc);
        ClientRequestor req = new ClientRequestor("in-get-i3fp-data", serverFullName, port);
        req.setEncrypt(false);
        req.setTimeout(30000);
        try
        {
            data = req.sendAndReceive(data);
            final SiteConfiguration configuration = new SiteConfiguration();
            configuration.load(data.getReturnedInputStream());
            return configuration;
        }
        catch (PssInternalException e)
        {
            if (e.getErrorNumber() == -4) // error number -4 yields no configuration
            {
                return null;
            }
            
            throw new CommunicationException("communication failure in getting server " + serverFullName + " port " + port + " details", e);
        }
    }
    

    /**
     * A hash is generated only when a configuration came back; a hash already present in the reply
     * is kept.
     */
    public static SiteConfiguration getServerSiteConfiguration(final DbServer server,
                                                               final boolean generateHash) throws PssInternalException
    {
        final SiteConfiguration configuration = getServerSiteConfiguration(server.getFullName(), server.getPort());
        if (configuration != null && generateHash)
        {
            configuration.generateHash();
        }
        return configuration;
    }


    public void load(final boolean generateHash) throws PssInternalException
    {
        load();
        if (generateHash)
        {
            generateHash();
        }
    }


    private void generateHash()
    {
        // A hash read from the XML or set earlier is never replaced.
        if (m_i3fpHash == null)
        {
            m_i3fpHash = getHexHash(m_i3fpAddress, m_i3fpPort);
        }
    }


    public String getHexHash(final String fullName, final int port)
    {
        // Hashes the lowercased "name:port", so names that differ only in case give the same
        // value. Masking with MAX_VALUE clears the sign bit, so a hashCode of -1 becomes
        // 0x7fffffff, or "7fffffff", which getI3fpHashAsInteger can parse back.
        return Integer.toHexString(EnhancedString.lower(fullName + ":" + port).hashCode() & Integer.MAX_VALUE);
    }


    public void load() throws CommunicationException
    {
        final String filePath = CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml";
        
        try
        {
            final FileInputStream in = new FileInputStream(filePath);
            load(in);
        }
        catch (Exception e)
        {
            // Any failure, including a missing file, is reported with the file path.
            throw new CommunicationException("error loading configuration file (" + filePath + ")", e);
        }
    }
    

    public void load(final InputStream in) throws PssInternalException
    {
        Element root;
        String data = null;
        try
        {
            // The whole stream is read into a string first so that the raw text can go into the
            // error message.
            data = new EnhancedInputStream(in).loadToString();
            root = XmlBuilder.loadString(data).getRoot();
            // Rejects replies that carry an error at any level; the exception is then wrapped
            // together with the data.
            XmlAnswer.checkNoErrorAllLevels(root);
        }
        catch (Exception e)
        {
            String error = "reading site configuration.";
            if (data != null)
            {
                error += "data is:\n" + data;
            }
            throw new CommunicationException(error,  e);
        }
        
        // Address, port and local-machine are required, and getElement throws when one is missing.
        // The port text must be a decimal integer. is-i3fp defaults to false, and the hash stays
        // null when absent.
        m_i3fpAddress = getElement(root, ELEMENT_NAME_I3FP_ADDRESS);

        m_i3fpPort = new Integer(getElement(root, ELEMENT_NAME_I3FP_PORT));

        m_localMachineName = getElement(root, ELEMENT_NAME_LOCAL_NAME);
        
        m_isI3fp = XMLUtility.getChildTextAsBooleanWithDefault(root, ELEMENT_NAME_IS_I3FP, false);
        m_i3fpHash = root.getChildText(ELEMENT_NAME_HASH);
    }

    
    private String getElement(final Element root, final String name) throws CommunicationException
    {
        String value = root.getChildText(name);
        if (value == null)
        {
            throw new CommunicationException("element " + name + " not found in site configuration");
        }
        return value;
    }

    
    public String getI3fpAddress()
    {
        return m_i3fpAddress;
    }

    
    public int getI3fpPort()
    {
        return m_i3fpPort;
    }

    
    public String getLocalName()
    {
        return m_localMachineName;
    }
    

    public void setI3fpAddress(final String address)
    {
        m_i3fpAddress = address;
    }

    
    public void setI3fpPort(final int port)
    {
        m_i3fpPort = port;
    }
    
    
    public void setIsI3fp(final boolean isI3fp)
    {
        m_isI3fp = isI3fp;
    }

    
    public void setLocalName(final String name)
    {
        m_localMachineName = name;
    }
    
    
    public boolean getIsI3fp()
    {
        return m_isI3fp;
    }


    public String getI3fpHash()
    {
        return m_i3fpHash;
    }


    public void setI3fpHash(final String hash)
    {
        m_i3fpHash = hash;
    }


    public int getI3fpHashAsInteger()
    {
        // Reads the hash as hexadecimal; a null hash or one that is not hex throws
        // NumberFormatException.
        return Integer.parseInt(m_i3fpHash, 16);
    }
        
    

    /**
     * Uses the element names that load reads; the hash element is left out when null, so loading
     * the output gives back a null hash.
     */
    public Element toXml()
    {
        final Element root = new Element("i3fp");
        
        root.addContent(new Element(ELEMENT_NAME_I3FP_ADDRESS).setText(m_i3fpAddress));
        root.addContent(new Element(ELEMENT_NAME_LOCAL_NAME).setText(m_localMachineName));
        root.addContent(new Element(ELEMENT_NAME_I3FP_PORT).setText(Integer.toString(m_i3fpPort)));
        root.addContent(new Element(ELEMENT_NAME_IS_I3FP).setText(Boolean.toString(m_isI3fp)));
        if (m_i3fpHash != null)
        {
            root.addContent(new Element(ELEMENT_NAME_HASH).setText(m_i3fpHash));
        }
        
        return root;
    }


    /**
     * Creates the i3fp.xml file if it does not exist yet; does nothing when it already exists.
     */
    public static void createI3fpXml() throws PssInternalException
    {
        // An existing file is never overwritten.
        if (new File(I3FP_FILE).exists())
        {
            return;
        }
        
        final SiteConfiguration configuration = new SiteConfiguration();
        configuration.loadI3fpStartup();
        configuration.save();
    }


    private void loadI3fpStartup() throws PssInternalException 
    {
        // i3fp port
        m_i3fpPort = new PortsData(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).getPorts().getFirst();
        
        // i3fp address and name
        final SetupFileI3fp setupFile = new SetupFileI3fp(true);
        m_i3fpAddress = EnhancedString.lower(setupFile.getI3fpFullName());
        m_localMachineName = EnhancedString.lower(setupFile.getI3fpName());
        
        // A freshly created file always describes this machine as the i3fp itself, with the
        // address and name in lower case.
        m_isI3fp = true;
    }


    public void save() throws PssInternalException 
    {
        // Replaces the file's content with the current toXml output.
        new XmlPrinter(toXml()).print(I3FP_FILE);
    }
}
