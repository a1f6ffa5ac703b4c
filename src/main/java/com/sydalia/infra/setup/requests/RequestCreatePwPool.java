/*
 * Handles the create-pw-pool XML request. It reads the DBMS connection settings from the child
 * elements named by the ELEMENT_ constants and passes them in one call to
 * DbmsParameters.createPoolOnLocalJvm. Nothing is added to the response, and no stream is
 * returned.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCreatePwPool implements InterfaceRequestXml
  {

    /**
     * The request type string. The ELEMENT_ constants below are the names of the child elements
     * read from the request.
     */
    public static final String REQUEST_TYPE = "create-pw-pool";
    public static final String ELEMENT_DBMS_TYPE = "dbms-type";
    public static final String ELEMENT_VERSION = "version";
    public static final String ELEMENT_USER = "user";
    public static final String ELEMENT_ENCRYPTED_PASSWORD = "encrypted-password";
    public static final String ELEMENT_DBMS_SERVER = "dbms-server";
    public static final String ELEMENT_DBMS_PORT = "dbms-port";
    public static final String ELEMENT_DATABASE = "database";
    public static final String ELEMENT_INSTANCE = "instance";
    public static final String ELEMENT_SERVICE_NAME = "service-name";
    public static final String ELEMENT_MANUAL_MODE = "manual-mode";
    public static final String ELEMENT_IS_OS_AUTHENTICATION = "is-os-authentication";

    @Override
    // ---------------------------------------------------------
    public void doWork(Element request, Element response) throws Throwable
      // ---------------------------------------------------------
      {
        // Every field is read with a mandatory reader, so instance, database and service-name must
        // all be present for any DBMS type. The port is parsed as an int and the two flags as
        // booleans.
        String dbmsTypeString = XMLUtility.getChildTextMandatory(request, ELEMENT_DBMS_TYPE);
        String version = XMLUtility.getChildTextMandatory(request, ELEMENT_VERSION);
        String user = XMLUtility.getChildTextMandatory(request, ELEMENT_USER);
        // The password arrives already encrypted and is passed on in that form. This handler does
        // no decryption.
        String encryptedPassword = XMLUtility.getChildTextMandatory(request, ELEMENT_ENCRYPTED_PASSWORD);
        String dbmsServer = XMLUtility.getChildTextMandatory(request, ELEMENT_DBMS_SERVER);
        int dbmsPort = XMLUtility.getChildTextMandatoryAsInt(request, ELEMENT_DBMS_PORT);
        String database = XMLUtility.getChildTextMandatory(request, ELEMENT_DATABASE);
        String instance = XMLUtility.getChildTextMandatory(request, ELEMENT_INSTANCE);
        String serviceName = XMLUtility.getChildTextMandatory(request, ELEMENT_SERVICE_NAME);
        boolean manualMode = XMLUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_MANUAL_MODE);
        boolean useOsAuthentication = XMLUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_IS_OS_AUTHENTICATION);

        // Arguments are positional and must follow createPoolOnLocalJvm's parameter order. The
        // empty string fills the slot between the service name and the manual-mode flag, for which
        // the request carries no element.
        DbmsParameters.createPoolOnLocalJvm(
                dbmsTypeString,
                version,
                user,
                encryptedPassword,
                dbmsServer,
                dbmsPort,
                database,
                instance,
                serviceName,
                "",
                manualMode,
                useOsAuthentication);
      }

    // ---------------------------------------------------------
    public InputStream getReturnedStream() throws Throwable
      // ---------------------------------------------------------
      {
        // Returns null because this request produces no stream output.
        return null;
      }
  }
