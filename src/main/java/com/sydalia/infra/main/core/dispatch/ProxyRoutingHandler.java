/*
 * Routes a request to a proxy. It reads the proxy id from a "system" element and the routing alias
 * from "original-message-code", and removes both from the document. The alias is split into
 * product and installation codes. A version check may reject the call. The rest of the document is
 * then sent synchronously through RequestDispatcher, and the proxy's reply document replaces the
 * request data. Any exception becomes a root/response error document that carries the request id
 * when one can be found.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Document;
import org.jdom.Element;

public class ProxyRoutingHandler implements ServerClassInterface
{

    public static final String SERVICE_ID = "in-proxy-routing";

    private static final String ROUTING_ATTRIBUTE_NAME = "routing";
    private static final String ORIGINAL_MESSAGE_CODE_ELEMENT_NAME = "original-message-code";
    private static final String REQUEST_ELEMENT_NAME = "request";
    private static final String SYSTEM_ELEMENT_NAME = "system";

    public void serverClassFunction(ServerClassDataInterface myData) throws Exception
    {
        try
        {
            doWork(myData);
        }
        catch (Exception e)
        {
            Element errorElement = ExceptionHandler.logAndReturnXmlError(e, MainLogger.getLogger());

            // The error reply nests the response element under a "root" element.
            Element root = new Element("root");
            Element response = new Element("response");
            root.addContent(response);

            // doWork may already have detached elements from this document, but the id attributes
            // are left in place.
            Document requestXml = myData.getXml();
            Element requestRoot = requestXml != null ? requestXml.getRootElement() : null;
            // The id is read from the root first, then from a "request" child, matching the two
            // layouts doWork accepts.
            String id = requestRoot != null ? requestRoot.getAttributeValue("id") : null;
            if (id == null && requestRoot != null)
            {
                Element request = requestRoot.getChild(REQUEST_ELEMENT_NAME);
                if (request != null)
                {
                    id = request.getAttributeValue("id");
                }
            }

            if (id != null)
            {
                response.setAttribute("id", id);
            }

            response.addContent(errorElement);
            myData.putXml(new Document(root));
        }
    }

    private void doWork(ServerClassDataInterface myData) throws PssInternalException
    {
        Element inXml = myData.getXml().getRootElement();
        // Two layouts are accepted: "system" directly under the root, or both under a "request"
        // child. In the second case inXml moves to that child, so later lookups search there.
        Element systemElement = inXml.getChild(SYSTEM_ELEMENT_NAME);
        if (systemElement == null)
        {
            inXml = XMLUtility.getChildMandatory(inXml, REQUEST_ELEMENT_NAME);
            systemElement = XMLUtility.getChildMandatory(inXml, SYSTEM_ELEMENT_NAME);
        }
        // Detached so the proxy does not receive the routing metadata; the whole document, minus
        // this element, is what gets sent later.
        systemElement.detach();
        int proxyId = XMLUtility.getAttributeMandatoryAsInt(systemElement, "id");

        // Marks the calling thread as the main thread, which the MainThread.isMainThread() check
        // in ProxyRequestQueueFactory reads.
        MainThread.setMainThread(true);
        DbProxy proxy = DbProxy.loadById(proxyId, true);

        Element originalMessageCodeElement = XMLUtility.getChildMandatory(inXml, ORIGINAL_MESSAGE_CODE_ELEMENT_NAME);
        String originalMessageCode = originalMessageCodeElement.getText();

        String alias = XMLUtility.getAttributeMandatory(originalMessageCodeElement, ROUTING_ATTRIBUTE_NAME);
        originalMessageCodeElement.detach();

        // The alias must look like "product/installation"; "abc/def" gives product "abc" and
        // installation "def". An alias without a slash makes index 1 throw, and that becomes an
        // error reply.
        String[] aliasSplitted = alias.split("/");
        ProductCode productCode = RegisteredProducts.getInstance().produceProduct(aliasSplitted[0]);
        InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallationDynamic(
                aliasSplitted[1]);

        // Checked before sending, so a rejected request never reaches the proxy.
        versionCheck(proxy, originalMessageCode);
        Document result = sendToProxy(proxy, originalMessageCode, productCode, installationCode, myData.getXml());

        myData.putXml(result);
    }

    private Document sendToProxy(DbProxy proxy, String originalMessageCode, ProductCode productCode,
            InstallationCode installationCode, Document inXml) throws PssInternalException
    {
        MainLogger.getLogger().fine(
                "send request to proxy " + proxy.getId() + " product " + productCode + " installation "
                        + installationCode + " message code " + originalMessageCode);
        try
        {
            ProxyRequestMessage proxyMessage = new ProxyRequestMessage(originalMessageCode, productCode,
                    installationCode, inXml);
            // Sent directly and awaited here, without passing through a ProxyRequestQueueThread.
            ProxyResponseMessage proxyResponse = RequestDispatcher.sendAndReceive(proxy.getId(), proxyMessage);
            // Throws the wrapped dispatch failure if the send failed; a non-Document response
            // fails the cast.
            Document responseDoc = proxyResponse.getResponseDocument();
            MainLogger.getLogger().fine(
                    "received response from proxy " + proxy.getId() + "\n" + new XmlPrinter(responseDoc));
            return responseDoc;
        }
        catch (Exception e)
        {
            // Every failure, including one rethrown by getResponse, is rewrapped with error number
            // 11713, the proxy alias and the product text.
            InfraException mainException = new InfraException(e, "routing request to proxy");
            mainException.setErrorNumber(11713);
            mainException.setParameter("alias", proxy.getAlias());
            mainException.setParameter("product", productCode.getResourceTextSafe());
            throw mainException;
        }
    }

    /**
     * pw change password is supported only since 881
     */
    private void versionCheck(DbProxy proxy, String originalMessageCode) throws PssInternalException
    {
        // Only this one message code is version-checked; every other code passes.
        if (!originalMessageCode.equals("pw-gui-change-db-password"))
        {
            return;
        }
        // Reads the version of the TYPE_FOCAL database server installed for the proxy; 8.8.0 is
        // rejected, while 8.8.1 or higher passes.
        DbServer focal = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy);
        UpdateVersion version = new ServersVersions().getServerVersion(focal);
        if (version.isHigherOrEqualThan(new UpdateVersion("8.8.1")))
        {
            return;
        }
        throw new InfraException(11148, "pw change password not supported");
    }
}
