/*
 * Runs the server readiness check on a proxy by sending it a check-server request and reading back
 * the outcome. isOkForInstallation builds the request from host, port and installation-stage flag.
 * It sends the request through Requestor to the proxy's path and stores the returned error and
 * down flag for getLastError and isDetectedDown. checkOnProxyJvm is the counterpart that runs
 * ServerCheck locally and writes the result, the down flag and an optional error element. The
 * shared element name constants keep both sides in step.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

//class is general way to access verification function on proxies
public class ServerCheckOnProxy
{
    private static final String SERVER = "server";
    private static final String PORT = "port";
    private static final String BEFORE_BA_INSTALLED = "before-ba-installed";
    private static final String RESULT = "result";
    private static final String LAST_ERROR = "last-error";
    private static final String IS_DOWN = "is-down";

    private DbProxy m_proxy;
    private String m_serverFullName;
    private int m_port;
    private UiMessage m_lastError;
    private boolean m_serverDown;

    public ServerCheckOnProxy(DbProxy dbProxy,String serverFullName,int port) throws PssInternalException
    {
        m_proxy = dbProxy;
        m_serverFullName = serverFullName;
        m_port = port;
    }

    //Parameters:
    //SERVER - input, the server name
    //PORT - input, the server port
    //BEFORE_BA_INSTALLED - input, Boolean
    //RESULT - output, boolean
    //IS_DOWN - output, boolean
    //LAST_ERROR - output, UiMessage, only present when an error was found
    public boolean isOkForInstallation(boolean isBeforeBaInstalled) throws PssInternalException
    {
        // The target path is /proxy/ followed by the proxy's database id.
        Requestor requestor = new Requestor("in-setup-simple","/proxy/"+m_proxy.getId());
        Parameters parameters = new Parameters();
        parameters.setParameter(SERVER,m_serverFullName);
        parameters.setParameter(PORT,m_port);
        parameters.setParameter(BEFORE_BA_INSTALLED,isBeforeBaInstalled);
        requestor.addRequest("check-server",ParametersXml.toXml(parameters));
        requestor.sendRequests();

        Element result = requestor.getFirstResponse();
        // LAST_ERROR is optional in the response, so its absence clears any error stored by an
        // earlier call.
        Element lastError = result.getChild(LAST_ERROR);
        if (lastError != null)
            m_lastError = UiMessageXml.getUiMessage(lastError,true,LAST_ERROR);
        else
            m_lastError = null;

        // Stored so isDetectedDown reports what the ServerCheck on the proxy found.
        m_serverDown = XmlUtility.getChildTextMandatoryAsBoolean(result,IS_DOWN);

        return XmlUtility.getChildTextMandatoryAsBoolean(result,RESULT);
    }

    public UiMessage getLastError()
    {
        return m_lastError;
    }

    /**
     * Rebuilds the parameters from the request and runs ServerCheck.isOkForInstallation with them.
     * It always adds RESULT and IS_DOWN, and adds LAST_ERROR only when the check recorded an
     * error, which is the shape isOkForInstallation reads.
     */
    public static void checkOnProxyJvm(Element request,Element response) throws PssInternalException
    {
        Parameters parameters = ParametersXml.produce(request);

        ServerCheck check = new ServerCheck(parameters.getParameterValue(SERVER,true),parameters.getParameterValueAsInteger(PORT,true));
        boolean result = check.isOkForInstallation(parameters.getParameterValueAsBoolean(BEFORE_BA_INSTALLED,true));
        response.addContent(new Element(RESULT).setText(Boolean.toString(result)));
        response.addContent(new Element(IS_DOWN).setText(Boolean.toString(check.isDetectedDown())));
        if (check.getLastError() != null)
            response.addContent(UiMessageXml.toXml(check.getLastError(),LAST_ERROR));
    }

    public boolean isDetectedDown()
    {
        return m_serverDown;
    }
}
