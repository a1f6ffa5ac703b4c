/*
 * Collects the setup settings of one server machine, keyed by its lower-cased name, from the setup
 * process parameters and optionally from the infrastructure database. The constructor normalises
 * the name and writes it back, then update fills every other field. update can be called again
 * with another parameter set; fields with no new value, such as flavor, port and service mode,
 * keep what they held. The getters taking a mandatory flag and verifyExistForInstall turn missing
 * values into InfraException, while validateName and validateSyntax check the name and the port
 * text.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class ServerParameters
{
  /**
   * Per-server keys are built as SERVER_PREFIX + field + SUFFIX + server name, so the port of
   * server "alpha" is read from "server-machine-port-alpha".
   */
  private static final String SERVER_PREFIX        = "server-machine-";
  private static final String SUFFIX               = "-";

  /**
   * Unlike the other keys this one is appended after a server name, giving e.g.
   * "alpha-server-machine-name", which is the key validateName uses for its length check.
   */
  public static final String  NAME                 = SUFFIX + SERVER_PREFIX + "name";
  public static final String  FULL_NAME            = SERVER_PREFIX + "physical-name" + SUFFIX;
  public static final String  PORT                 = SERVER_PREFIX + "port" + SUFFIX;
  public static final String  RELAY                = SERVER_PREFIX + "use-communication-relay" + SUFFIX;
  public static final String  JRE                  = SERVER_PREFIX + "use-jre" + SUFFIX;
  public static final String  FOLDER               = SERVER_PREFIX + "installation-folder" + SUFFIX;
  public static final String  FLAVOR               = SERVER_PREFIX + "flavor" + SUFFIX;

  public static final String  INSTALL_USER               = SERVER_PREFIX + "install-user" + SUFFIX;
  public static final String  INSTALL_ENCRYPTED_PASSWORD = SERVER_PREFIX + "install-encrypted-password" + SUFFIX;
  public static final String  INSTALL_DOMAIN             = SERVER_PREFIX + "install-domain" + SUFFIX;

  public static final String  SERVICE_AUTHENTICATION_MODE               = SERVER_PREFIX + "service-authentication-mode" + SUFFIX;
  public static final String  SERVICE_AUTHENTICATION_USER               = SERVER_PREFIX + "service-authentication-user" + SUFFIX;
  public static final String  SERVICE_AUTHENTICATION_ENCRYPTED_PASSWORD = SERVER_PREFIX + "service-authentication-encrypted-password" + SUFFIX;
  public static final String  SERVICE_AUTHENTICATION_DOMAIN             = SERVER_PREFIX + "service-authentication-domain" + SUFFIX;
  public static final String  SERVICE_UNIQUE_ID                         = SERVER_PREFIX + "service-unique-id" + SUFFIX;

  public static final String  WINDOWS_AUTOMATIC            = SERVER_PREFIX + "windows-automatic" + SUFFIX;

  public static final String  SECURITY_ENCRYPTED_PASSWORD = SERVER_PREFIX + "security-encrypted-password" + SUFFIX;
  public static final String  SECURED_PROTOCOL             = SERVER_PREFIX + "secured-protocol" + SUFFIX;
  public static final String  REMOTE_CRYPT_UPDATE          = SERVER_PREFIX + "remote-crypt-update" + SUFFIX;

  public static final String  SSL                   = SERVER_PREFIX + "ssl" + SUFFIX;
  public static final String  SSL_PORT              = SERVER_PREFIX + "ssl-port" + SUFFIX;
  public static final String  CONSUMER_MODE         = SERVER_PREFIX + "consumer-mode" + SUFFIX;
  public static final String  CONSUME_TARGET        = SERVER_PREFIX + "consume-target" + SUFFIX;
  public static final String  BIND_LISTENER_ADDRESS = SERVER_PREFIX + "bind-listener-address" + SUFFIX;

  /**
   * Owning process; its parameters hold the server name and are also the source of the
   * secured-protocol and remote-crypt flags.
   */
  private SetupProcess        m_process;
  private String m_name;
  private String              m_fullName;

  private Integer m_port;
  private Boolean m_useRelay;
  private Boolean m_useJre;
  private String  m_folder;
  private OsFlavor m_flavor;

  private String  m_installUser;
  private String  m_installEncryptedPassword;
  private String  m_installDomain;

  private ServiceAuthenticationMode m_serviceAuthenticationMode;
  private String  m_serviceAuthenticationUser;
  private String  m_serviceAuthenticationEncryptedPassword;
  private String  m_serviceAuthenticationDomain;
  private String  m_serviceUniqueId;

  private String  m_securityPassword;

  private Boolean m_securedProtocols;

  private Boolean m_remoteCryptUpdate;

  /**
   * These primitive listener fields fall back to false or 0 when their parameter is absent, unlike
   * the nullable Boolean and Integer fields above.
   */
  private boolean m_ssl;
  private int     m_sslPort;
  private boolean m_consumerMode;
  private String  m_consumeTarget;
  private boolean m_bindListenerAddress;

  /**
   * The name parameter is mandatory, so a missing value fails here before any other field is read.
   */
  public ServerParameters(SetupProcess process, String serverNameParameter, boolean checkInfraDb) throws PssInternalException
  {
    m_process = process;

    // get name (mandatory)
    m_name = m_process.getParameters().getParameterValue(serverNameParameter, true);
    // The lower-cased name is stored back so later reads of serverNameParameter see the same text
    // the per-server keys are built from; e.g. "Alpha" becomes "alpha" and the port is then read
    // from "server-machine-port-alpha".
    m_name = EnhancedString.lower(m_name);
    m_process.getParameters().setParameter(serverNameParameter, m_name);

    update(process.getParameters(), checkInfraDb);
  }

  /**
   * Reads each field from parameters under the key for this server name; when checkInfraDb is set,
   * the database record for this name, found through the proxy detected from parameters, supplies
   * the full name and port before the parameter values are applied.
   */
  public void update(SetupParameters parameters, boolean checkInfraDb) throws PssInternalException
  {
    // get full name (optional)
    m_fullName = parameters.getParameterValue(FULL_NAME + m_name, false);

    if (checkInfraDb)
    {

      DbProxy proxy = EntryProxyId.detectProxy(parameters, true);
      // A null result means the server is not recorded in the database, and only the parameter
      // values are used.
      DbServer dbServer = DbServer.loadByProxyAndName(proxy, m_name, true, false);

      // info loaded from infra db always overrides the process parameters
      if (dbServer != null)
      {
        m_fullName = dbServer.getFullName();
        m_port = dbServer.getPort();
      }
    }

    // if no full name provided, use name as official name
    if (m_fullName == null)
    {
      // With no physical name set and no database record, server "alpha" gets the full name
      // "alpha".
      m_fullName = m_name;
    }

    // get port (optional)
    Integer port = parameters.getParameterValueAsInteger(PORT + m_name, false);
    // A port parameter, when present, replaces the port held so far, including one taken from the
    // database; when absent, the earlier value stays.
    if (port != null)
    {
      m_port = port;
    }

    m_useRelay = parameters.getParameterValueAsBoolean(RELAY + m_name, false);

    m_useJre = parameters.getParameterValueAsBoolean(JRE + m_name, false);

    m_folder = parameters.getParameterValue(FOLDER + m_name, false);

    String flavor = parameters.getParameterValue(FLAVOR + m_name, false);
    // Without a flavor parameter the flavor keeps its previous value, which may have come from
    // setOsFlavor or an earlier update.
    if (flavor != null)
      m_flavor = new FactoryOsFlavor().getByDbName(flavor);

    // install credentials
    m_installUser = parameters.getParameterValue(INSTALL_USER + m_name, false);
    // Passwords come back from getPasswordParameterValueAsEncrypted in encrypted form and are kept
    // that way.
    m_installEncryptedPassword = parameters.getPasswordParameterValueAsEncrypted(INSTALL_ENCRYPTED_PASSWORD + m_name, false);

    m_installDomain = parameters.getParameterValue(INSTALL_DOMAIN + m_name, false);

    String serviceAuthenticationMode = parameters.getParameterValue(SERVICE_AUTHENTICATION_MODE + m_name, false);
    if (serviceAuthenticationMode != null)
    {
      // The text is parsed by ServiceAuthenticationMode.getEnumByName, so "user" gives
      // ServiceAuthenticationMode.USER; without the parameter the previous mode is kept.
      m_serviceAuthenticationMode = ServiceAuthenticationMode.getEnumByName(serviceAuthenticationMode);
    }
    // service credentials
    m_serviceAuthenticationUser = parameters.getParameterValue(SERVICE_AUTHENTICATION_USER + m_name, false);
    m_serviceAuthenticationEncryptedPassword = parameters.getPasswordParameterValueAsEncrypted(SERVICE_AUTHENTICATION_ENCRYPTED_PASSWORD + m_name, false);
    m_serviceAuthenticationDomain = parameters.getParameterValue(SERVICE_AUTHENTICATION_DOMAIN + m_name, false);

    m_serviceUniqueId = parameters.getParameterValue(SERVICE_UNIQUE_ID + m_name, false);

    // security
    m_securedProtocols = m_process.getParameters().getParameterValueAsBoolean(SECURED_PROTOCOL + m_name, false);
    // This flag and the remote-crypt flag are read from the process parameters rather than from
    // the parameters argument, and an absent value becomes false, so their getters never return
    // null.
    if (m_securedProtocols == null)
    {
      m_securedProtocols = false;
    }

    m_securityPassword = parameters.getPasswordParameterValueAsEncrypted(SECURITY_ENCRYPTED_PASSWORD + m_name, false);

    m_remoteCryptUpdate = m_process.getParameters().getParameterValueAsBoolean(REMOTE_CRYPT_UPDATE + m_name, false);
    if (m_remoteCryptUpdate == null) m_remoteCryptUpdate = new Boolean(false);

    // listener indications; a missing flag reads as off and a missing SSL port as 0
    m_ssl = parameters.getParameterValueAsBooleanWithDefault(SSL + m_name, false);
    m_sslPort = parameters.getParameterValueAsIntegerWithDefault(SSL_PORT + m_name, 0);
    m_consumerMode = parameters.getParameterValueAsBooleanWithDefault(CONSUMER_MODE + m_name, false);
    m_consumeTarget = parameters.getParameterValue(CONSUME_TARGET + m_name, false);
    m_bindListenerAddress = parameters.getParameterValueAsBooleanWithDefault(BIND_LISTENER_ADDRESS + m_name, false);
  }

  /**
   * Checks the name with validateName, then lets the process parameters validate the value under
   * this server's port key.
   */
  public void validateSyntax() throws PssInternalException
  {
    validateName(m_name);
    m_process.getParameters().validatePort(PORT + m_name, false);
  }

  public static void validateName(String serverName) throws PssInternalException
  {
    // spaces are not allowed in server names
    if (serverName.indexOf(" ") != -1)
    {
      throw new InfraException(null, "invalid server name (" + serverName + ")");
    }

    // The length rule lives in SetupParameters, so the name is placed in a throw-away parameter
    // set under "<name>-server-machine-name" and validated there with a limit of 255.
    SetupParameters temp = new SetupParameters();
    temp.setParameter(serverName + NAME, serverName);
    temp.validateLength(serverName + NAME, true, 255);

    // throw exception if not lower
    if (!EnhancedString.lower(serverName).equals(serverName))
    {
      InfraException e = new InfraException(null, "name must be only lower case");
      e.setErrorNumber(17657);
      e.setParameter("name", serverName);
      throw e;
    }
    
    // Only these two exact strings are rejected; any upper-case variant has already failed the
    // case check above.
    if (serverName.equals("localhost") || serverName.equals("127.0.0.1"))
    {
      InfraException e = new InfraException(null, "server name must not be localhost or 127.0.0.1");
      throw e;
    }
  }

  /**
   * Lower-cases a whole parameter name only when it starts with "server-machine-", e.g.
   * "server-machine-port-Alpha" becomes "server-machine-port-alpha" and so matches keys built from
   * the lower-cased server name; all other names come back unchanged.
   */
  public static String fixServerParameterName(String parameterName)
  {
    if (parameterName.startsWith(SERVER_PREFIX) == false)
    {
      return parameterName;
    }

    return EnhancedString.lower(parameterName);
  }

  public String getName()
  {
    return m_name;
  }

  public String getFullName()
  {
    return m_fullName;
  }

  /**
   * Throws through checkMandatory when the port is null and mandatory is true; with mandatory
   * false, null may be returned.
   */
  public Integer getPort(boolean mandatory) throws PssInternalException
  {
    checkMandatory(PORT, m_port, mandatory);
    return m_port;
  }

  public Boolean getUseRelay(boolean mandatory) throws PssInternalException
  {
    checkMandatory(RELAY, m_useRelay, mandatory);
    return m_useRelay;
  }

  public Boolean getUseJre(boolean mandatory) throws PssInternalException
  {
    checkMandatory(JRE, m_useJre, mandatory);
    return m_useJre;
  }

  public String getInstallationFolder(boolean mandatory) throws PssInternalException
  {
    checkMandatory(FOLDER, m_folder, mandatory);
    return m_folder;
  }

  /**
   * The message names the full key, e.g. "server-machine-port-alpha mandatory parameter is
   * required".
   */
  private void checkMandatory(String parameterName, Object value, boolean mandatory) throws PssInternalException
  {
    if (value == null && mandatory)
    {
      throw new InfraException(null, parameterName + m_name + " mandatory parameter is required");
    }
  }

  /**
   * A later update keeps this flavor unless a flavor parameter is present.
   */
  public void setOsFlavor(OsFlavor flavor)
  {
    m_flavor = flavor;
  }

  public OsFlavor getFlavor(boolean mandatory) throws PssInternalException
  {
    checkMandatory(FLAVOR, m_flavor, mandatory);
    return m_flavor;
  }

  public String getInstallUser()
  {
    return m_installUser;
  }

  public String getInstallEncryptedPassword()
  {
    return m_installEncryptedPassword;
  }

  public String getInstallDomain()
  {
    return m_installDomain;
  }

  public ServiceAuthenticationMode getServiceAuthenticationMode()
  {
    return m_serviceAuthenticationMode;
  }

  public String getServiceAuthenticationUser()
  {
    return m_serviceAuthenticationUser;
  }

  public String getServiceAuthenticationEncryptedPassword()
  {
    return m_serviceAuthenticationEncryptedPassword;
  }

  public String getServiceAuthenticationDomain()
  {
    return m_serviceAuthenticationDomain;
  }

  public String getServiceUniqueId()
  {
    return m_serviceUniqueId;
  }

  public String getSecurityPassword()
  {
    return m_securityPassword;
  }

  public Boolean getSecuredProtocols()
  {
    return m_securedProtocols;
  }

  public Boolean getRemoteCryptUpdate()
  {
    return m_remoteCryptUpdate;
  }

  public boolean getSsl()
  {
    return m_ssl;
  }

  public int getSslPort()
  {
    return m_sslPort;
  }

  public boolean getConsumerMode()
  {
    return m_consumerMode;
  }

  public String getConsumeTarget()
  {
    return m_consumeTarget;
  }

  public boolean getBindListenerAddress()
  {
    return m_bindListenerAddress;
  }
  /**
   * Requires port, flavor, relay, JRE, folder and install user, each failing with a message that
   * names the key and the server. A Windows server also needs a service mode, and in user mode a
   * service user.
   */
  public void verifyExistForInstall() throws PssInternalException
  {
    verifyExistsForInstall(m_port, PORT);
    verifyExistsForInstall(m_flavor, FLAVOR);
    verifyExistsForInstall(m_useRelay, RELAY);
    verifyExistsForInstall(m_useJre, JRE);
    verifyExistsForInstall(m_folder, FOLDER);

    // installer credentials
    verifyExistsForInstall(m_installUser, INSTALL_USER);

    // m_flavor cannot be null here because its check above throws first; the Windows test relies
    // on OsFlavor equality with a new OsFlavorWindows.
    if (m_flavor.equals(new OsFlavorWindows()))
    {
      verifyExistForInstallWindows();
    }
  }

  private void verifyExistForInstallWindows() throws PssInternalException
  {
    // service authentication
    verifyExistsForInstall(m_serviceAuthenticationMode, SERVICE_AUTHENTICATION_MODE);
    // The mode was checked just above, so equals is never reached with a null mode; local-system
    // mode needs no service user.
    if (m_serviceAuthenticationMode.equals(ServiceAuthenticationMode.USER))
    {
      verifyExistsForInstall(m_serviceAuthenticationUser, SERVICE_AUTHENTICATION_USER);
    }
  }

  private void verifyExistsForInstall(Object object, String parameterName) throws PssInternalException
  {
    if (object == null)
    {
      // For example: "parameter server-machine-flavor-alpha must be provided for alpha
      // installation".
      throw new InfraException(null, "parameter " + parameterName + m_name + " must be provided for " + m_name + " installation");
    }
  }
}
