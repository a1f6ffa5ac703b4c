/*
 * On a server running the focal product against MS SQL with Windows authentication, switches
 * authentication to the user account stored in the registry's pw connection pool. doWork first
 * runs the checks in isNeedToRun. It then fetches the server's setup file, replaces its
 * authentication element, and sends the whole setup back through the in-crypt-update service.
 * Unless only the setup file is to be updated, it then passes the same credentials to
 * ServicesManager.
 */
package com.sydalia.infra.upgrade.servers;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Replaces OS authentication with user authentication in the server setup file and services on upgrade.
 */
public class OsAuthenticationUpdate {

  private DbServer m_dbServer;

  /**
   * Copied from the registry by updateAuthentication and reused by doWork for the services update;
   * they are null until that step has run.
   */
  private String m_user;
  private String m_password;
  private String m_domain;
  private String m_mode;

  public OsAuthenticationUpdate(DbServer dbServer) {
    m_dbServer = dbServer;
  }

  /**
   * 
   * @param utilities
   * @param updateSetupFileOnly
   * @throws PssInternalException
   */
  public void doWork(InterfaceUpdateClassUtilities utilities, boolean updateSetupFileOnly) throws PssInternalException {
    // A failed check returns before anything is read from or sent to the server.
    if (isNeedToRun(utilities) == false) {
      return;
    }
    Element setup = getSetupFileFromServer();
    updateAuthentication(utilities, setup);
    updateServerSetupFile(setup);
    // The setup file has already been sent at this point; this flag skips only the services
    // update.
    if (updateSetupFileOnly == true) {
      return;
    }
    // Must run after updateAuthentication, because it reads the credential fields that step sets.
    ServicesManager sm = new ServicesManager(m_dbServer);
    sm.update(m_mode, m_user, m_password, m_domain);
  }

  private boolean isUsingOsAuthentication(InterfaceUpdateClassUtilities updateUtilities) throws PssInternalException {
    String dbms = updateUtilities.registryGetValue("/registry/products/pw/focalpoint/database/dbms");
    // Only mssql can use Windows authentication here; any other dbms value ends the check as
    // false.
    if (dbms.equals("mssql") == false) {
      return false;
    }
    Element database = updateUtilities.registryGetTree("/registry/products/pw/focalpoint/database/");
    // An absent use_win_authentication child counts as false.
    return XMLUtility.getChildTextAsBooleanWithDefault(database, "use_win_authentication", false);
  }

  private void updateAuthentication(InterfaceUpdateClassUtilities updateUtilities, Element setup) throws PssInternalException {
    m_user = updateUtilities.registryGetValue("/registry/connection-pools/jdbc/pools/pw/user");
    m_password = updateUtilities.registryGetValue("/registry/connection-pools/jdbc/pools/pw/password");
    m_domain = updateUtilities.registryGetValue("/registry/connection-pools/jdbc/pools/pw/domain");
    // The mode is always user; the user, password and domain are taken as stored in the pool
    // entry.
    m_mode = "user";

    Element authentication = new Element("authentication");
    authentication.addContent(new Element("mode").setText(m_mode));
    authentication.addContent(new Element("user").setText(m_user));
    authentication.addContent(new Element("password").setText(m_password));
    authentication.addContent(new Element("domain").setText(m_domain));
    // JDOM removes only the first child with this name, or nothing if there is none, before the
    // new element is appended.
    setup.removeChild("authentication");
    setup.addContent(authentication);
  }

  public void updateServerSetupFile(Element setup) throws PssInternalException {
    Element request = new Element("root");
    request.addContent(new Element("operation").setText("update-setup-file-crypt"));
    // Detaching is required because JDOM rejects adding an element that already has a parent, as a
    // root parsed from the server's file does.
    setup.detach();
    request.addContent(setup);

    // The request goes to the same host and port as the DbServer passed to the constructor.
    ClientRequestor requestor = new ClientRequestor("in-crypt-update", m_dbServer.getFullName(), m_dbServer.getPort());
    ClientData cd = new ClientData(new Document(request));
    requestor.setTimeout(5 * 60 * 1000); // setting time out to 5 minutes
    cd = requestor.sendAndReceive(cd);

    InputStream in = cd.getReturnedInputStream();
    // The reply is kept as a string so it can be parsed and also quoted in the error message.
    String result = new EnhancedInputStream(in).loadToString();
    XmlBuilder builder = XmlBuilder.loadString(result);
    try {
      // An error at any level of the reply becomes an InfraException naming the server and
      // carrying the raw reply.
      XmlAnswer.checkNoErrorAllLevels(builder.getRoot());
    } catch (XMLAnswerException e) {
      throw new InfraException(e, "error returned from update on server " + m_dbServer.getFullName() + " (" + result + ")");
    }
  }

  private Element getSetupFileFromServer() throws PssInternalException {
    FilesHandler handler = new FilesHandler(m_dbServer);
    // If infra/setup.xml is missing, an empty setup root is used, so the server receives a setup
    // holding only the authentication element.
    Element setup = new Element("setup");
    if (handler.fileExists("infra/setup.xml") == true) {
      setup = new XmlBuilder(handler.getFileInputStream("infra/setup.xml")).getRoot();
    }
    return setup;
  }

  private boolean isNeedToRun(InterfaceUpdateClassUtilities updateUtilities) throws PssInternalException {
    // All three checks must pass: the focal product is installed on the current proxy, this server
    // has at least one focal installation, and the registry shows MS SQL with Windows
    // authentication.
    DbProxy dbProxy = DbProxy.loadById(updateUtilities.getCurrentServerProxyId(), true);
    if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy)) {
      return false;
    }

    DbInstallations dbFocals = DbInstallations.loadByServer(m_dbServer, false).filterByInstallationType(InstallationCode.FOCAL);
    if (dbFocals.size() == 0) {
      return false;
    }

    if (!isUsingOsAuthentication(updateUtilities)) {
      return false;
    }
    return true;
  }
}
