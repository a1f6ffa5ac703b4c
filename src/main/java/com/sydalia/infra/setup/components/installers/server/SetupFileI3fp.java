/*
 * Adds i3fp data to setup.xml: the tomcat port, the tomcat shutdown port, the host name and the
 * full host name. The reading constructors parse only these four fields themselves. They
 * implicitly call SetupFile(), which parses the local infra/setup.xml, so the base fields always
 * come from the local file, even when the i3fp fields come from a string or FilesHandler.
 * getContent reparses the base output and appends the four elements.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class SetupFileI3fp extends SetupFile {
    private static final String I3FP_NAME = "host-name";
    private static final String I3FP_FULL_NAME = "full-host-name";
    private static final String GUI_PORT = "tomcat-port";
    private static final String GUI_SHUTDOWN_PORT = "tomcat-shutdown-port";
    private int m_guiPort;
    private int m_guiControlPort;
    private String m_i3fpName;
    private String m_i3fpFullName;

    /**
     * True reads infra/setup.xml from disk; false reads it through a FilesHandler with no server
     * given.
     */
    public SetupFileI3fp(boolean localFile) throws PssInternalException {
    	Element element;
        if (localFile) {
        	element = new XmlBuilder(SetupFile.SETUP_FILE_PATH).getRoot(); 
        } else {
         	String xml = new FilesHandler().getFileContent(SetupFile.SETUP_FILE_PATH);
        	element = XmlBuilder.loadString(xml).getRoot();
        }
        loadData(element);
    }

    public SetupFileI3fp(String xml) throws PssInternalException {
    	Element element;
        element = XmlBuilder.loadString(xml).getRoot();
        loadData(element);
    }
    
    private void loadData(Element element) throws PssInternalException{
        // Both port elements are required; if one is missing, parseInt(null) throws
        // NumberFormatException.
        m_guiPort = Integer.parseInt(element.getChildText(GUI_PORT));
        m_guiControlPort = Integer.parseInt(element.getChildText(GUI_SHUTDOWN_PORT));
        m_i3fpName = element.getChildText(I3FP_NAME);
        m_i3fpFullName = element.getChildText(I3FP_FULL_NAME);
        // When full-host-name is absent, the full name falls back to the short host name.
        if(m_i3fpFullName == null)
        	m_i3fpFullName = m_i3fpName;
 	
    }

    public SetupFileI3fp(SetupProcess setupProcess, ServerParameters parameters, int guiPort, int guiControlPort, String i3fpName) throws PssInternalException {
        // The base is built from parameters without a process, so no crypt progress message is
        // shown.
        super(parameters);
        m_guiPort = guiPort;
        m_guiControlPort = guiControlPort;
        m_i3fpName = i3fpName;
        // The full name starts out equal to the short name.
        m_i3fpFullName = i3fpName;
    }

    //Getters and setters

    public int getGuiPort() {
        return m_guiPort;
    }

    public int getGuiControlPort() {
        return m_guiControlPort;
    }

    public void setGuiPort(int port) {
        m_guiPort = port;
    }

    public void setGuiControlPort(int port) {
        m_guiControlPort = port;
    }

    public String getI3fpName() {
        return m_i3fpName;
    }
    
    public String getI3fpFullName(){
    	return m_i3fpFullName;
    }
    
    /**
     * Edits the local file in place, and host-name must exist. full-host-name is updated only when
     * shortNameOnly is false and the element already exists; it is never added.
     */
    public static void updateI3fpName(String i3fpName, boolean shortNameOnly) throws PssInternalException{
        Element element = new XmlBuilder(SetupFile.SETUP_FILE_PATH).getRoot();
        Element node = element.getChild(I3FP_NAME);
        node.setText(i3fpName);
        if(!shortNameOnly){
        	node= element.getChild(I3FP_FULL_NAME);
        	if(node != null)
        		node.setText(i3fpName);
        }
        new XmlPrinter(element).print(SetupFile.SETUP_FILE_PATH);
    }

    @Override
    public String getContent() throws PssInternalException {
        // The base XML is reparsed to get a root that can be edited, so the i3fp elements come
        // after all base elements. The base once-only rule on getContent still applies.
        Element element = XmlBuilderTraced.loadString(super.getContent()).getRoot();

        element.addContent(new Element(GUI_PORT).setText(Integer.toString(m_guiPort)));
        element.addContent(new Element(GUI_SHUTDOWN_PORT).setText(Integer.toString(m_guiControlPort)));
        element.addContent(new Element(I3FP_NAME).setText(m_i3fpName));
        element.addContent(new Element(I3FP_FULL_NAME).setText(m_i3fpFullName));

        return new XmlPrinter(element).toString();
    }
}
