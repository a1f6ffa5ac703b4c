package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * RegistryHandler is the class which initializes Registry requests and then
 * executes these requests.
 */

public class RegistryHandler implements ServerClassInterface {
    /**
     * Static members
     */
    private static final String XML_RESULT = "XML_RESULT";
    public final static String SERVICE_ID = "in-registry";
    private ArrayList<RegistryRequest> m_requests;
    public String requestID;
    private String m_proxyId;
    private boolean m_sendToMain;

    /**
     * The main logger of the registry.
     */
    public static final Logger m_logger = RegistryLogger.getLogger();

    private static final String SEPERATOR = ",";
    
    /**
     * DO NOT add new items to this list.
     * Error numbers returned from main that are ignored.
     */
    public static final String IGNORE_ERRORS =SEPERATOR+
                                               11179 +
                                               SEPERATOR +
                                               11182 +
                                               SEPERATOR +
                                               11183 +
                                               SEPERATOR +
                                               11181 +
                                               SEPERATOR;

  	/**
	 * The function checks if this error is an error number that should be ignore (don't return to client)
	 * @param errorCode The error number that we need to check.
	 */
    public static boolean isIgnoredError(int errorCode){
    	// Both the list and the search key wrap each code in separators, so only whole codes
    	// match. 11182 finds ",11182,", while 1118 looks for ",1118," and is not found.
    	return IGNORE_ERRORS.contains(SEPERATOR+errorCode+SEPERATOR);
    }

	/** The constructor of the RegistryHandler class. It initializes an empty request list.
	 */
	public RegistryHandler() {
		m_requests = new ArrayList<RegistryRequest>();
        this.requestID = null;
        m_sendToMain = false;
        
        m_proxyId = null;
	}

	/**
	* The function performs the following operations:
	* 1)Getting the request data xml.
	* 2)Sending the xml data to getRequestList , which will iniailize Reg requests according to the request included in xml data.
	* 3)Executes the Registry requests .
	* Failures are returned to the client as an xml error.
	* @param data includes the registry request writen in xml, data and controle.
	* @throws PssInternalException
	*/
	@Override
	public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException {
		try {
            String version=data.getVersion();
			Document request = data.getXml();
			// Forwarding to main happens inside getRequestList, before local execution, so a
			// request that main rejects is never executed here.
			getRequestList(request);
            try {
                Document doc = executeRequest(request,version);
    			data.putXml(doc);
            }
            catch(InfraException regEx){
                // A failure here is only logged, and no response document is put into data.
                m_logger.log(Level.WARNING, "1000301", null, null, regEx);
             }
		}

        catch(PssInternalException e) {
            // XML_RESULT is set only by sendToMain and holds main's whole answer, which goes back
            // to the client unchanged.
            Element exeptionAnswer = (Element)e.getInternalData(XML_RESULT);
            if (exeptionAnswer != null){
                data.putXml(new Document(exeptionAnswer));
            }
            else {
                data.putXml(new Document(ExceptionHandler.logAndReturnXmlError(e, null)));
            }
        }
        
        catch (Exception e) {
            data.putXml(new Document(ExceptionHandler.logAndReturnXmlError(e, m_logger)));
        }
	}

	/**
	 * The function gets Document regData and checks if is not null, if regData is not null it sends the root element received to the initRequestList function.
	 * @param regData
	 * @throws PssInternalException
	 * Request failed.
	 */
	public synchronized void getRequestList(Document regData) throws PssInternalException {
		Element requestElement = null;
		Document doc = regData;

		if (doc == null) {
			throw new InfraException(null,"Failed to get registry request !! The request that was recieved from the server is null !!existing registry process.");
		}
		requestElement = doc.getRootElement();
		List<?> requestList = requestElement.getChildren();

		// A request whose only children are login-user-id passes this check and yields no
		// requests.
		if (requestList.isEmpty()) {
			throw new InfraException(null,"Request is empty !!! No request to execute.existing registry process.");
		}

		initRequestList(requestElement);

         // initRequestList sets this for every request kind except the two get kinds, so read-only
         // requests are never forwarded.
         if (m_sendToMain)
             sendToMain(regData);
	}

    private void sendToMain(Document regData) throws PssInternalException {
        // Nothing is forwarded when MainThread.isMainThread() is true. initRequestList sets that
        // flag for paths under /main/registry_proxies/proxy before this runs.
        if (MainThread.isMainThread())
            return;

        int proxyId = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getProxy().getId();
        
        // initRequestList reads a proxyId attribute from the root into m_proxyId, so the forwarded
        // request carries this proxy's id.
        regData.getRootElement().setAttribute("proxyId", Integer.toString(proxyId));
        
        ClientData data = new ClientData(regData);
        ClientRequestor requestor = new ClientRequestor(SERVICE_ID, "/main");
        m_logger.finer("Sending registry request from proxy " + proxyId + " to main");
        m_logger.finer("request is "+new XMLOutputter().outputString(regData));
        
        data = requestor.sendAndReceive(data);
        
        try {
            // An ignored error code counts as success, and local execution goes on.
            XmlAnswer.checkNoErrorAllLevels(data.getReturnedXml().getRootElement());
        } catch(XMLAnswerException e) {
            //if the error is ignored on this level, then ignore it
            if(!isIgnoredError(e.getErrorNumber())){
                InfraException mainException = new InfraException(e, "main returned an error");
                // Detached so it can become the root of a new Document in serverClassFunction.
                mainException.setInternalData(XML_RESULT, data.getReturnedXml().getRootElement().detach());
                // The sync is requested before throwing, so this proxy is resynced even though its
                // request fails.
                syncProxy(proxyId);
                
                throw mainException;
            }
        }
    }

    private void syncProxy(int proxyId) throws PssInternalException {
        RegistrySync.sendSyncRequest(proxyId, false); // no need to send syncAll, say false
    }

    /**
	 * The function executes the Reg requests which was assigned by the getRequestList function and returns the response document.
	 * @throws PssInternalException
	 * Reg request failed.
	 */
	public synchronized Document executeRequest(Document regData, String version) throws PssInternalException {
		Element resultBeforePrepare = null;
        Element responseElement = new Element("response");

        // initRequestList stores "" when the id attribute is absent, and then no id attribute is
        // written.
        if(requestID!=null && !requestID.equals(""))
            responseElement.setAttribute("id",requestID);

		for (RegistryRequest request: m_requests) {
            // Proxy id and version are set on each request just before it runs.
            request.setProxyId(m_proxyId);
            request.setVersion(version);
			try {
                m_logger.fine("Executing "+request.getClass().getSimpleName()+" path "+request.getPath());
                resultBeforePrepare = request.execute();
                m_logger.fine("preparing "+request.getClass().getSimpleName()+" response");
                request.prepareResponse(resultBeforePrepare, responseElement);
			}
			catch (InfraException e) {
				// An InfraException fails only this request, which then adds an error to the
				// response. Other PssInternalExceptions end the whole execution.
				m_logger.warning(request.getErrorLogResource(),"request failed",null,e);
				responseElement.addContent(ExceptionHandler.logAndReturnXmlError(e, null));
			}
		}

		Document responseDoc = new Document(responseElement);

        m_logger.fine("response sent to the client: "+ new XmlPrinter(responseDoc).toString());
        return responseDoc;
	}

    /*
     * The function responsible to get the following request information from the xml data so it could initialize all the types of requests(get,set
     * ,delete,...) and create requests of the same type.
     * An Exception will be thrown if any of the below occured,
     * 1) Unrecognizable type of request.
     * @param requestElement: includes the xml data of the request.
     */
    private void initRequestList(Element requestElement) throws PssInternalException {
		String currentId = null;
		String currentPath = null;
        ListIterator<?> reqElemListIter;
        Element currentElement = null;

        if(requestElement.getAttributeValue("id") == null)
            requestID = "";
        else
            requestID = requestElement.getAttributeValue("id");

        m_proxyId = requestElement.getAttributeValue("proxyId");

        m_logger.fine("The main request id is : "+requestID);

        reqElemListIter = requestElement.getChildren().listIterator();
		while (reqElemListIter.hasNext()) {
                currentElement = (Element) reqElemListIter.next();

                currentId = currentElement.getAttributeValue("id");
                currentPath = currentElement.getAttributeValue("path");

                // login-user-id elements carry no request and are skipped. Any other unknown name
                // aborts the whole list in initializeOneRequest.
                if (currentElement.getName().equals("login-user-id")) {
                    continue;
                }
                
                initializeOneRequest(currentElement, currentId, currentPath);

                // Checked after the request is queued. Setting the flag keeps sendToMain from
                // forwarding this request.
                if (currentPath.startsWith("/main/registry_proxies/proxy") )
                    MainThread.setMainThread(true);
        }
	}

    private void initializeOneRequest(Element currentElement, String currentId,
            String currentPath) throws PssInternalException {
        String elementName;
        elementName = currentElement.getName();

        if (elementName.equals("get")) {
            m_requests.add(new RegGetRequestType(currentId,
                                                 currentPath));
        }
        //get of a branch will return an encrypted branch for password encryption
        else if (elementName.equals("get-branch-old-encryption")) {
			m_requests.add(new RegGetEncryptedBranchRequestType(currentId,
                                                 currentPath));
		}
        else if (elementName.equals("set")) {
            m_sendToMain = true;
            m_requests.add(new RegSetRequestType(currentId, currentPath, currentElement
                                                 .getAttributeValue("value")));
        }
        //here the password is in the old encryption, so we convert it to the new encryption
        else if (elementName.equals("set-password-old-encryption")) {
            m_sendToMain = true;
            String pass = currentElement.getAttributeValue("value");
            
            // Converted before queuing, so the set request only ever holds the converted value.
            pass=convertOldEncryptionToNew(pass);
            
            m_requests.add(new RegSetRequestType(currentId, currentPath, pass));
        }
        else if (elementName.equals("create-dir")){
            m_sendToMain = true;
            RegSetRequestType regSetRequestType=new RegSetRequestType(currentId, currentPath, currentElement
            .getAttributeValue("value"));
            regSetRequestType.setCanCreateDirFlag(true);
            m_requests.add(regSetRequestType);
        }
        else if (elementName.equals("set-partial-branch")) {
            m_sendToMain = true;
            List<?> nodeChildrenList = new ArrayList<Object>();
            Element branchDataElement = null;

            nodeChildrenList = currentElement.getChildren();
            // With no children this becomes a plain set of the value attribute. Otherwise only the
            // first child is used as branch data.
            if (nodeChildrenList.isEmpty()) {
                m_requests.add(new RegSetRequestType(currentId, currentPath, currentElement
                                                     .getAttributeValue("value")));
            }
            else {
                branchDataElement = (Element) nodeChildrenList.get(0);
                m_requests.add(new RegistrySetPartialBranchRequestType(currentId,
                                                            currentPath,
                                                            branchDataElement));
            }
        }
        else if (elementName.equals("set-branch")) {
            m_sendToMain = true;
            List<?> nodeChildrenList = new ArrayList<Object>();
            Element branchDataElement = null;

            nodeChildrenList = currentElement.getChildren();
            // Same fallback as set-partial-branch: no children means a plain set, otherwise only
            // the first child is used.
            if (nodeChildrenList.isEmpty()) {
                m_requests.add(new RegSetRequestType(currentId, currentPath, currentElement
                                                     .getAttributeValue("value")));
            }
            else {
                branchDataElement = (Element) nodeChildrenList.get(0);
                m_requests.add(new RegSetBranchRequestType(currentId,
                                                            currentPath,
                                                            branchDataElement));
            }
        }
        else if (elementName.equals("delete")) {
            m_sendToMain = true;
            m_requests.add(new RegDeleteRequestType(currentId,currentPath));
        }
        else {
            throw new InfraException(null,"Unrecognizable type of request " + elementName);
        }
    }

    /**
     * encrypt is applied to the output of encryptI3Internal, and only that second result is
     * returned.
     */
    private String convertOldEncryptionToNew(String pass) throws PssInternalException{
      //first decrypt the old one
      pass = new I3Encrypt().encryptI3Internal(pass);

      //convert to the new
      pass = new I3Encrypt().encrypt(pass);
      return pass;
    }
}
