/*
 * Models setup.xml. It is built from an existing file (a local path, or through FilesHandler for a
 * DbServer) or from ServerParameters for a new installation, and is turned back into XML by
 * getContent. The XML constructors copy authentication, installation name, crypt, ports, brand and
 * bind from the root. The parameter constructors derive them: authentication defaults to
 * LOCAL_SYSTEM, ports come from the listener_ports.xml template with the IN port replaced, and
 * crypt comes from the security password. The OS flavor decides whether authentication and
 * installation name are written.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

/**
 * Reads and writes the infra/setup.xml file: brand, listener ports,
 * service authentication and installation name (Windows only) and crypt data.
 */
public class SetupFile {
    public static final String SETUP_FILE_NAME = "setup.xml";

    /**
     * A relative path: the local constructor and the static updater resolve it against the working
     * directory, and it is passed to FilesHandler for remote servers.
     */
    public static final String SETUP_FILE_PATH = "infra/setup.xml";

    public static final String ELEMENT_AUTHENTICATION = "authentication";
    public static final String ELEMENT_MODE = "mode";
    public static final String ELEMENT_USER = "user";
    public static final String ELEMENT_ENCRYPTED_PASSWORD = "password";
    public static final String ELEMENT_DOMAIN = "domain";
    public static final String ELEMENT_INSTALLATION_NAME = "installation-name";

    public static final String ELEMENT_CRYPT = "crypt";

    public static final String ELEMENT_PORTS = "listener-ports";
    public static final String ELEMENT_BRAND = "brand";
    public static final String ELEMENT_BIND = "bind";

    /**
     * Set by each constructor from the local OS, the server's flavor or the parameters; it is used
     * only for the Windows check in getContent.
     */
    private OsFlavor m_flavor;

    // Authentication //
    private ServiceAuthenticationMode m_serviceAuthenticationMode;
    /**
     * These stay null when the file has no authentication element or the parameters give no mode.
     */
    private String m_user = null;
    private String m_encryptedPassword = null;
    private String m_domain = null;
    //Installation name
    private String m_installationName;

    /**
     * Kept detached from their source documents so getContent can attach them under a new root.
     */
    private Element m_crypt;
    private Element m_ports;
    private String m_brand;
    // The address the listener binds to; empty or null binds to all addresses.
    private String m_bindListenerAddress;

    public SetupFile() throws PssInternalException {
        this(SetupFile.SETUP_FILE_PATH);
    }

    public SetupFile(String filePath) throws PssInternalException {
        // Flavor //
        m_flavor = new LocalOsDetails().getOsFlavor();
        Element element = new XmlBuilder(filePath).getRoot();
        loadFromXml(element);
    }

    public SetupFile(DbServer server) throws PssInternalException {
        m_flavor = server.getOsFlavor();
        FilesHandler fh = new FilesHandler(server);
        // Read through FilesHandler for that server, not from local disk.
        Element element = new XmlBuilder(fh.getFileInputStream(SetupFile.SETUP_FILE_PATH)).getRoot();
        loadFromXml(element);
    }

    private void loadFromXml(Element element) throws PssInternalException {
        // Authentication //
        loadAuthenticationFromXml(element);

        // Installation //
        m_installationName = element.getChildText(ELEMENT_INSTALLATION_NAME);

        // Crypt //
        m_crypt = element.getChild(ELEMENT_CRYPT);
        // JDOM does not allow adding an element that still has a parent, so crypt and ports are
        // detached here before getContent adds them.
        if (m_crypt != null)
            m_crypt.detach();

        // Ports //
        m_ports = element.getChild(ELEMENT_PORTS);
        // The listener-ports element must exist; without it, detach is called on null and
        // construction fails.
        m_ports.detach();

        //Brand
        m_brand = element.getChildText(ELEMENT_BRAND);

        // Bind //
        m_bindListenerAddress = element.getChildText(ELEMENT_BIND);
    }


    public void setBrand(String brand) throws PssInternalException {
        m_brand = brand;
    }

    public String getBrand() throws PssInternalException {
        return m_brand;
    }

    public SetupFile(ServerParameters parameters) throws PssInternalException {
        // Without a process, no progress message is shown during crypt generation.
        this(parameters, null);
    }

    /**
     * Builds a fresh setup for a new installation. The crypt step decrypts the security password
     * and shows progress only when a process is given. The bind address is set to the server's
     * full name only when the parameters ask for binding; otherwise it stays null and no bind
     * element is written.
     */
    public SetupFile(ServerParameters serverParameters, SetupProcess process) throws PssInternalException {
        // Flavor //
        m_flavor = serverParameters.getFlavor(true);

        // Authentication //
        loadAuthenticationFromParameters(serverParameters);

        // Installation name //
        m_installationName = serverParameters.getServiceUniqueId();

        // Crypt //
        m_crypt = loadCrypt(serverParameters, process);

        // Ports //
        loadPorts(serverParameters);

        // Brand //
        m_brand = loadBrand();

        // Bind //
        if (serverParameters.getBindListenerAddress())
            m_bindListenerAddress = serverParameters.getFullName();
    }

    private void loadPorts(ServerParameters serverParameters) throws PssInternalException {
        // The whole root of the config listener_ports.xml template becomes the listener-ports
        // element.
        m_ports = new XmlBuilder(CommunicationConsts.PATH_CONFIG + File.separator + "listener_ports.xml").getRoot();
        Element portIn = getPortElement();
        // Only the IN port is overwritten, so getPort(true) must return a non-null value.
        portIn.setText(String.valueOf(serverParameters.getPort(true).intValue()));
        // Detached so getContent can attach it under the new setup root.
        m_ports.detach();
    }

    private void loadAuthenticationFromXml(Element element) throws PssInternalException {
        Element authenticationElement = element.getChild(ELEMENT_AUTHENTICATION);

        if (authenticationElement != null) {
            // Once an authentication element exists, mode is mandatory; user, password and domain
            // are optional and may be null.
            m_serviceAuthenticationMode = ServiceAuthenticationMode.getEnumByName(XMLUtility.getChildTextMandatory(authenticationElement, ELEMENT_MODE));
            m_user = authenticationElement.getChildText(ELEMENT_USER);
            m_encryptedPassword = authenticationElement.getChildText(ELEMENT_ENCRYPTED_PASSWORD);
            m_domain = authenticationElement.getChildText(ELEMENT_DOMAIN);
        }
    }

    private void loadAuthenticationFromParameters(ServerParameters serverParameters) throws PssInternalException {
        // Defaults to LOCAL_SYSTEM when the parameters give no mode, and user, password and domain
        // then stay null.
        m_serviceAuthenticationMode = ServiceAuthenticationMode.LOCAL_SYSTEM;
        if (serverParameters.getServiceAuthenticationMode() != null) {
            m_serviceAuthenticationMode = serverParameters.getServiceAuthenticationMode();
            m_user = serverParameters.getServiceAuthenticationUser();
            m_encryptedPassword = serverParameters.getServiceAuthenticationEncryptedPassword();
            m_domain = serverParameters.getServiceAuthenticationDomain();
        }
    }

    protected String loadBrand() throws PssInternalException {
        // The brand comes from the UI constant named BRAND.
        return new UiMessageConstants().getConstant("BRAND");
    }

    protected Element loadCrypt(ServerParameters serverParameters, SetupProcess setupProcess) throws PssInternalException {
        // Decrypt password //
        String password = serverParameters.getSecurityPassword();
        // The password arrives in I3Encrypt form; a null or empty value is passed on unchanged to
        // the crypt encryption.
        if (password != null && !password.equals(""))
            password = new I3Encrypt().decrypt(password);
        ServerCryptFileEncryption cryptFileEncryption = new ServerCryptFileEncryption(serverParameters.getName(), password);

        // The progress message is shown only when a process was given.
        if (setupProcess != null) {
            UiMessage message = new UiMessage(17585);
            GuiApiProgress.updateProgressMessage(setupProcess.getGuiApi(),message);
        }
        return cryptFileEncryption.produceCryptParametersToSetupFile();
    }


    /**
     * Call at most once per instance. m_ports and m_crypt become children of the new root, so a
     * second call adds elements that already have a parent. The output order is brand,
     * listener-ports, then on Windows authentication and installation-name, then bind, then crypt.
     */
    public String getContent() throws PssInternalException {
        Element setup = new Element("setup");
        Element brand = new Element(ELEMENT_BRAND).setText(m_brand);
        setup.addContent(brand);
        // Add Ports //
        setup.addContent(m_ports);

        // Add Installation and credentials, Windows only //
        if (m_flavor.equals(new OsFlavorWindows())) {
            // Windows is detected by equals against a new OsFlavorWindows, so it depends on how
            // OsFlavor defines equality.
            setup.addContent(getAuthentication());
            // fillElement still writes installation-name when the name is null, just with no text.
            Element installationName = fillElement(ELEMENT_INSTALLATION_NAME, m_installationName);
            setup.addContent(installationName);
        }

        // Add Bind //
        if (m_bindListenerAddress != null && m_bindListenerAddress.length() > 0)
            setup.addContent(new Element(ELEMENT_BIND).setText(m_bindListenerAddress));

        // Add Security //
        if (m_crypt != null)
            setup.addContent(m_crypt);

        // The whole tree is returned as text; create writes it to a file.
        return new XmlPrinter(setup).toString();
    }

    private Element getAuthentication() throws PssInternalException {
        Element authenticationElement = new Element(ELEMENT_AUTHENTICATION);
        authenticationElement.addContent(new Element(ELEMENT_MODE).setText(m_serviceAuthenticationMode.toString()));
        // User, password and domain are written only for modes other than LOCAL_SYSTEM.
        if (!m_serviceAuthenticationMode.equals(ServiceAuthenticationMode.LOCAL_SYSTEM)) {
            authenticationElement.addContent(new Element(ELEMENT_USER).setText(m_user));

            // The password is converted from the I3Encrypt form held in memory to
            // EncryptionMethodI3Internal form for the file, so non-local modes need
            // m_encryptedPassword to be present.
            String decryptedPassword = new I3Encrypt().decrypt(m_encryptedPassword);
            String xorBasedPassword = new EncryptionMethodI3Internal().encrypt(decryptedPassword);
            authenticationElement.addContent(new Element(ELEMENT_ENCRYPTED_PASSWORD).setText(xorBasedPassword));

            String domain = m_domain != null ? m_domain : "";
            authenticationElement.addContent(new Element(ELEMENT_DOMAIN).setText(m_domain));
        }
        return authenticationElement;
    }

    /**
     * Always creates the element, and sets text only for a non-null value.
     */
    private Element fillElement(String elementName, String value) {
        Element element = new Element(elementName);
        if (value != null) {
            element.setText(value);
        }
        return element;
    }

    /**
     * Edits the local setup file in place, keeping its other elements. An empty or null address
     * removes the bind, so the listener binds to every address.
     */
    public static void updateBindListenerAddress(String address) throws PssInternalException {
        // Reads the local file, edits its root in place and writes it back over the same path, so
        // other elements are kept.
        Element element = new XmlBuilder(SETUP_FILE_PATH).getRoot();
        // removeChild drops only the first bind child.
        element.removeChild(ELEMENT_BIND);
        if (address != null && address.length() > 0)
            element.addContent(new Element(ELEMENT_BIND).setText(address));
        new XmlPrinter(element).print(SETUP_FILE_PATH);
    }

    public void create(String filePath) throws PssInternalException {
        // Uses getContent, so the once-per-instance rule on getContent also applies to create.
        new EnhancedFile(filePath).createWithData(getContent());
    }

    //Port
    private Element getPortElement() {
        // Walks ports, then IN, then port inside the listener-ports element; if any level is
        // missing, a NullPointerException is thrown.
        return m_ports.getChild("ports").getChild("IN").getChild("port");
    }

    public int getPort() {
        String port = getPortElement().getText();
        // parseInt throws NumberFormatException if the text is not a number.
        return Integer.parseInt(port);
    }

    public void setPort(int port) {
        // Changes the shared ports element, so the next getContent writes the new port.
        getPortElement().setText(Integer.toString(port));
    }

    // Getters //
    public String getInstallationName() {
        return m_installationName;
    }

    public String getBindListenerAddress() {
        return m_bindListenerAddress;
    }

}
