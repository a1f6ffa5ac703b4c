/*
 * Handles the get-pw-version request. It reads connection details from the request, asks
 * DbmsParameters.getDbVersionOnLocalJvm for the database version, and returns that version as a
 * version element in the response.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetPwVersion implements InterfaceRequestXml
  {

    public static final String REQUEST_TYPE = "get-pw-version";
    /**
     * Element names read from the request. ELEMENT_VERSION names the element written to the
     * response.
     */
    public static final String ELEMENT_MANADATORY = "mandatory";
    public static final String ELEMENT_USER = "user";
    public static final String ELEMENT_PASSWORD = "password";
    public static final String ELEMENT_URL = "url";
    public static final String ELEMENT_IS_ORACLE = "is-oracle";
    public static final String ELEMENT_IS_WIN_AUTHENTICATION = "is-win-authentication";
    public static final String ELEMENT_DRIVER_KEY = "driver-key";
    public static final String ELEMENT_VERSION = "version";

    @Override
    // ---------------------------------------------------------
    public void doWork(Element request, Element response) throws Throwable
      // ---------------------------------------------------------
      {
        // All seven children are read with mandatory readers. mandatory, is-oracle and
        // is-win-authentication must parse as booleans, and the password is taken as the element
        // text.
        boolean mandatory = XMLUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_MANADATORY);
        String user = XMLUtility.getChildTextMandatory(request, ELEMENT_USER);
        String password = XMLUtility.getChildTextMandatory(request, ELEMENT_PASSWORD);
        String url = XMLUtility.getChildTextMandatory(request, ELEMENT_URL);
        boolean isOracle = XMLUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_IS_ORACLE);
        boolean isWinAuthentication = XMLUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_IS_WIN_AUTHENTICATION);
        String driverKey = XMLUtility.getChildTextMandatory(request, ELEMENT_DRIVER_KEY);

        // Arguments are positional and must stay in this order. The mandatory flag read above is
        // passed through unchanged.
        String version = DbmsParameters.getDbVersionOnLocalJvm(mandatory, user, password, url, isOracle, isWinAuthentication, driverKey);

        // The returned version becomes the text of a single version child added to the response.
        response.addContent(new Element(ELEMENT_VERSION).setText(version));
      }

    // ---------------------------------------------------------
    public InputStream getReturnedStream() throws Throwable
      // ---------------------------------------------------------
      {
        return null;
      }
  }
