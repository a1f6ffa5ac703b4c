/*
 * Turns one registry request document into typed request objects, runs them, and returns a single
 * response document. getRequestList fills the instance fields (request list, request id, proxy id,
 * forward flag), and executeRequest reads them, so the first must run before the second. When any
 * write request is present and this thread is not marked as main, the whole document is first sent
 * to main, and only an error number outside IGNORE_ERRORS stops local execution. Each request's
 * own failure becomes an error element inside the response, while failures during parsing or
 * forwarding replace the whole answer.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class RegistryHandler implements ServerClassInterface {

    /**
     * Key under which sendToMain stores main's detached answer in the thrown exception, so that
     * serverClassFunction can return that answer unchanged.
     */
    private static final String XML_RESULT = "XML_RESULT";

    public static final String SERVICE_ID = "in-registry";
    
    private ArrayList<RegistryRequest> registryRequestList = new ArrayList<RegistryRequest>();
	
	public String requestID = null;

    /**
     * Comes from the request root's proxyId attribute and may be null; executeRequest hands it to
     * every request before it runs.
     */
    private String m_proxyId = null;

    /**
     * Set to true by every write-type element (set, set-password-old-encryption, create-dir,
     * set-partial-branch, set-branch, delete); get elements leave it unchanged.
     */
    private boolean m_sendToMain = false;
    
    // Logger.
	public static final Logger logger = RegistryLogger.getLogger();
	
	public static final String SEPERATOR = ",";
	
	/**
	 * Each number is wrapped in commas so that a lookup matches whole numbers only. For example,
	 * 11182 searches for ",11182," and is found, while 1118 searches for ",1118," and is not.
	 */
	public static final String IGNORE_ERRORS = ",11179,11182,11183,11181,";


    /**
     * If executeRequest throws an InfraException, that exception is only logged, and no XML is put
     * into regData from this path.
     */
    public void serverClassFunction(ServerClassDataInterface regData) throws PssInternalException {
    	
    	// Execute registry request.
    	try {
		    Document req = regData.getXml();
		    getRequestList(req);
            try {
                Document doc = executeRequest(req);
                regData.putXml(doc);
            }
            catch(InfraException regEx) {
                logger.log(Level.WARNING, "1000301", null, null, regEx);
            }
		}
		catch(InfraException e) {
			// Non-null only when sendToMain rejected main's answer; otherwise a fresh error
			// element is built from the exception.
			Element exeptionAnswer = (Element)e.getInternalData(XML_RESULT);
			if(exeptionAnswer != null)
			{
				//if main returned an error, return the error to the user, 
				//because he can't return the result
				regData.putXml(new Document(exeptionAnswer));
			}
			else
			{
				//i am responsible for returning a xml with the error
			    regData.putXml(new Document(ExceptionHandler.logAndReturnXmlError(e, null)));
			}
		}
		//problem before we understood the request
		catch(Exception e)
		{
		    regData.putXml(new Document(ExceptionHandler.logAndReturnXmlError(e, null)));
		}
    }
    
    /**
     * A null document, or a root with no children, throws before any request is built. Requests
     * are appended to registryRequestList, which executeRequest then walks.
     */
    public synchronized void getRequestList(Document regData) throws PssInternalException {
       
        Element requestElement = null;

        // get the Document.
        Document doc = regData;
        if(doc == null) {
        	throw new InfraException(null, "Failed to get registry request !! The request that was recieved from the server is null !!existing registry process.");
        }
        // get the rootElement.
        requestElement = doc.getRootElement();

        // get the registry request level.
        List<?> requestList = requestElement.getChildren();
        if(requestList.isEmpty()) {
            throw new InfraException(null, "Request is empty !!! No request to execute.existing registry process.");
        }

        // Add the requests to registryRequestList.
        initRequestList(requestElement);

        // Forwarding happens after the local request list is built but before anything runs
        // locally, so a rejected answer from main stops every local request, reads included.
        if (m_sendToMain)
        {
            sendToMain(regData);
        }
    }
    
    
    private void sendToMain(Document regData) throws PssInternalException
    {
        // Marked true by initRequestList for proxy-registry paths, so main handles those requests
        // itself and never forwards to itself.
        if (MainThread.isMainThread())
            return;
        
        int proxyId = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getProxy().getId();
        // The receiving handler's initRequestList reads this attribute into its m_proxyId, which
        // tells main which proxy the request came from.
        regData.getRootElement().setAttribute("proxyId", Integer.toString(proxyId));

        ClientData data = new ClientData(regData);
        ClientRequestor requestor = new ClientRequestor(RegistryHandler.SERVICE_ID, "/main");
        logger.finer("Sending registry request from proxy " + proxyId + " to main");
        logger.finer("request is " + new XMLOutputter().outputString((regData)));
        data = requestor.sendAndReceive(data);

        try
        {
            // An error anywhere in main's answer surfaces as an XMLAnswerException, and its number
            // decides whether local execution continues.
            XmlAnswer.checkNoErrorAllLevels(data.getReturnedXml().getRootElement());
        }
        catch (XMLAnswerException e)
        {
            if (IGNORE_ERRORS.indexOf(SEPERATOR + String.valueOf(e.getErrorNumber()) + SEPERATOR) != -1)
            {
                //ignore the listed errors
            }
            else
            {
                InfraException mainException = new InfraException(e, "main returned an error");
                // detach() removes main's root from its returned document, because JDOM will not
                // place an element that still belongs to one document into a new one, as
                // serverClassFunction does.
                mainException.setInternalData(XML_RESULT, data.getReturnedXml().getRootElement().detach());
                
                //sync the proxy in case of error
                syncProxy(proxyId);
                throw mainException;
            }
        }
    }

    private void syncProxy(int proxyId) throws PssInternalException
    {
        RegistrySync.sendSyncRequest(proxyId, false);
    }

    /**
     * Runs the requests in list order against one shared response element, and each
     * prepareResponse appends its own result to it. Catching InfraException per request means one
     * failure adds an error element and the remaining requests still run.
     */
    public synchronized Document executeRequest(Document regData) throws PssInternalException {
    	
    	Element resultBeforePrepare = null;
        Element responseElement = new Element("response");
        Document rootDocument ;
        
        // Set the response id to be the same as the request id.
        if(requestID != null && requestID != "")
            responseElement.setAttribute("id", requestID);
        
        // Get the request list iterator.
        Iterator<RegistryRequest> reqListIterator = registryRequestList.iterator();
		
    	// Execute the request.
		while(reqListIterator.hasNext()) {

		    // Every branch below differs only in its log text and message id: it runs execute,
		    // then prepareResponse, or on InfraException it logs and appends the error XML in
		    // place of a result.
		    RegistryRequest regReq = reqListIterator.next();
		    
		    regReq.setProxyId(m_proxyId);
		    
		    // Go over the registryRequestList and execute the request and prepare the responses.
		    if(regReq instanceof RegSetRequestType) {
		        try {
		            logger.fine("Excuting set request : " + regReq.getPath());
                    resultBeforePrepare = regReq.execute();
                    logger.fine("Preparing set response...");
                    regReq.prepareResponse(resultBeforePrepare,responseElement);
                }
                catch (InfraException regEx) {
                    logger.log(Level.WARNING, "1000304", null, null, regEx);
                    responseElement.addContent(ExceptionHandler.logAndReturnXmlError(regEx, null));
                }
            }
            else if(regReq instanceof RegistrySetPartialBranchRequestType) {
                try
                {
                    logger.fine("Excuting set-partial-branch request:  " + regReq.getPath());
                    resultBeforePrepare = regReq.execute();
                    logger.fine("Preparing set-branch response...");
                    regReq.prepareResponse(resultBeforePrepare,responseElement);
                }
                catch (InfraException regEx) {
                    logger.log(Level.WARNING, "1000305", null, null, regEx);
                    responseElement.addContent(ExceptionHandler.logAndReturnXmlError(regEx, null));
                }
                
            }else if(regReq instanceof RegSetBranchRequestType) {
	            try {
                    logger.fine("Excuting set-branch request:  " + regReq.getPath());
                    resultBeforePrepare = regReq.execute();
                    logger.fine("Preparing set-branch response...");
                    regReq.prepareResponse(resultBeforePrepare,responseElement);
                }
                catch (InfraException regEx) {
                    logger.log(Level.WARNING, "1000305", null, null, regEx);
                    responseElement.addContent(ExceptionHandler.logAndReturnXmlError(regEx, null));
                }
	            
	        }else if(regReq instanceof RegDeleteRequestType) {
	            logger.fine("Excuting delete request : " + regReq.getPath());
	            try {
                    logger.fine("Excuting set-branch request...");
	                resultBeforePrepare = regReq.execute();
	                logger.fine("Preparing delete response...");
	                regReq.prepareResponse(resultBeforePrepare,responseElement);
	            }
	            catch (InfraException regEx) {
                    logger.log(Level.WARNING, "1000306", null, null, regEx);
                    responseElement.addContent(ExceptionHandler.logAndReturnXmlError(regEx, null));
	            }
            }else {
                try {
                    logger.fine("Executing get request : " + regReq.getPath());
                    resultBeforePrepare = regReq.execute();
                    logger.fine("Preparing get response...");
                    regReq.prepareResponse(resultBeforePrepare,responseElement);
                }
                catch(InfraException regEx) {
                    logger.log(Level.WARNING, "1000307", null, null, regEx);
                    responseElement.addContent(ExceptionHandler.logAndReturnXmlError(regEx, null));
                }
            }
        }
		// Making the response document
		rootDocument = new Document(responseElement);
        logger.fine("Sending the response to the client...");
		logger.fine("The Response that was sent to the client is : " + new XmlPrinter(rootDocument).toString());
		logger.fine("Finish sending response to client !!");
		
		return rootDocument;
				
	}
    
    /**
     * A missing id attribute becomes "", and executeRequest then adds no id to the response.
     * Elements named login-user-id carry no request and are skipped.
     */
    private void initRequestList(Element requestElement) throws PssInternalException {
        
        // Get the request ID.
         if(requestElement.getAttributeValue("id") == null)
            requestID = "";
         else
            requestID = requestElement.getAttributeValue("id");

         m_proxyId = requestElement.getAttributeValue("proxyId");

        logger.fine("The main request id is : "+ requestID);
                
        // Get all the children.
        ListIterator<?> reqElemListIter = requestElement.getChildren().listIterator();
        
        // Create requestes.
        while(reqElemListIter.hasNext()) {
            
        	Element currentElement = (Element)reqElemListIter.next();
        	String currentId = currentElement.getAttributeValue("id");
        	String currentPath = currentElement.getAttributeValue("path");
            
        	if(currentElement.getName().equals("login-user-id"))
        		continue;
        	
            initializeOneRequest(currentElement, currentId, currentPath);
            // Marking the thread as main here, before getRequestList calls sendToMain, is what
            // stops requests on proxy-registry paths from being forwarded.
            if (currentPath.startsWith("/main/registry_proxies/proxy"))
            {
                MainThread.setMainThread(true);
            }

        }
    }

    /**
     * Maps the element name to a request type. For set-partial-branch and set-branch, an element
     * with no children becomes a plain set of its value attribute; otherwise only the first child
     * is used as branch data. An unknown name throws, which aborts parsing, and requests added for
     * earlier siblings stay in the list.
     */
    private void initializeOneRequest(Element currentElement, String currentId, String currentPath) throws PssInternalException
    {
        String elementName = currentElement.getName();
        if(elementName.equals("get")) {
    		registryRequestList.add(new RegGetRequestType(currentId, currentPath));
    	}else if(elementName.equals("get-branch-old-encryption")) {
    		registryRequestList.add(new RegGetEncryptedBranchRequestType(currentId, currentPath));
		}
    	else if(elementName.equals("set")) {
	        m_sendToMain = true;
    		registryRequestList.add(new RegSetRequestType(currentId, currentPath, 
    				currentElement.getAttributeValue("value")));
		}
    	else if(elementName.equals("set-password-old-encryption")) {
	        m_sendToMain = true;
    		String password = currentElement.getAttributeValue("value");
    		// The value arrives in the old encrypted form and is re-encrypted before being stored,
    		// so the set request writes the new form.
    		password =  convertOldEncryptionToNew(password);
    		registryRequestList.add(new RegSetRequestType(currentId, currentPath, password));
		}
    	else if(elementName.equals("create-dir")) {
	        m_sendToMain = true;
	        RegSetRequestType regSetRequestType = new RegSetRequestType(currentId, currentPath, 
                    currentElement.getAttributeValue("value"));
	        // The only difference from a plain set is this flag, which allows the request to
	        // create missing directories.
	        regSetRequestType.setCanCreateDirFlag(true);
    		registryRequestList.add(regSetRequestType);
		}
		else if(elementName.equals("set-partial-branch")) {
	        m_sendToMain = true;
			List<?> nodeChildrenList = new ArrayList<Object>();
			Element branchDataElement = null;
			nodeChildrenList = currentElement.getChildren(); 
			if(nodeChildrenList.isEmpty()) {
	    		registryRequestList.add(new RegSetRequestType(currentId, currentPath, 
	    				currentElement.getAttributeValue("value")));				
			}
			else {
				branchDataElement = (Element)nodeChildrenList.get(0);
		    	registryRequestList.add(new RegistrySetPartialBranchRequestType(currentId, currentPath, branchDataElement));				
			}
		}
		else if(elementName.equals("set-branch")) {
	        m_sendToMain = true;
			List<?> nodeChildrenList = new ArrayList<Object>();
			Element branchDataElement = null;
			nodeChildrenList = currentElement.getChildren(); 
			if(nodeChildrenList.isEmpty()) {
	    		registryRequestList.add(new RegSetRequestType(currentId, currentPath, 
	    				currentElement.getAttributeValue("value")));				
			}
			else {
				branchDataElement = (Element)nodeChildrenList.get(0);
		    	registryRequestList.add(new RegSetBranchRequestType(currentId, currentPath, branchDataElement));				
			}
		}
		else if(elementName.equals("delete")) {
            m_sendToMain = true;
	    	registryRequestList.add(new RegDeleteRequestType(currentId, currentPath));
		}
    	else {
			throw new InfraException(null, "Unrecognizable type of request " + elementName);
    	}
    }
	private String convertOldEncryptionToNew(String password) throws PssInternalException {
		String clearPassword = new EncryptionMethodI3Internal().decrypt(password);
		password = new I3Encrypt().encrypt(clearPassword);
		return password;
	}
    
}
