/*
 * Serves the in-infra server call and also runs old-style infra requests for GlobalRequest.
 * serverClassFunction unwraps the XML document from the server data, hands its root to a
 * GlobalRequest, and puts the response back into the same data object. performOldRequests reads
 * user and requestor data from the root into requestMetaDataHolder and queues the given request
 * element. execute then dispatches each queued request by its service's command attribute to
 * InfraDBUtils or RowsetConvertor, wrapping each result in a response element under a GUI root.
 * Successful add, update and delete commands mark the handler as database updated, which
 * GlobalRequest reads afterwards.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles infra requests received from the server and performs
 * old-style infra requests.
 * The result contains a response node for each request performed on the server.
 */


public class InfraRequestHandler extends DelayedUpdate implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-infra";
    private static Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.infra.infraRequest", "IN", "FP", null);
    /**
     * Appended to by getRequestList and initRequestList and not cleared here; GlobalRequest
     * creates a new handler for each fallback, so there the list holds one element.
     */
    private Vector<Element> infraRequestList = new Vector<Element>();
    /**
     * Holds the user id, the requestor name and type, and the current request's id and
     * description; execute sets the id and description for each request before getRequestResponse
     * reads them.
     */
    public RequestMetaDataHolder requestMetaDataHolder;

    /**
     * Creates the metadata holder up front, so later methods can rely on it being non-null.
     */
    public InfraRequestHandler()
    {
        //initialize parameters
         initHandler();
    }

    /**
     * Synchronized, so concurrent server calls on one instance run one at a time. A null data
     * object or document is logged and rethrown as a generic exception; exceptions from prepare or
     * perform are not caught here.
     */
    @Override
    public synchronized void serverClassFunction(ServerClassDataInterface regData) throws Exception{
        Element requestRootElement = null;
        try{
            if(regData ==null)
                throw new Exception("Failed to get infra request. The request that was recieved from the server is null." +
                    "existing infra process.");
            Document doc = regData.getXml();
            if(doc == null)
                throw new Exception("Failed to get infra request." +
                        "The request that was recieved from the server is null.existing infra process.");

            requestRootElement = doc.getRootElement();
        }catch(Exception e){
            logger.log(Level.SEVERE, "1000121", "Failed to get requests list", null, e );
            throw new Exception("Warning: Create list of infra requests failed");
        }

        GlobalRequest GRTmp = new GlobalRequest();
        GRTmp.prepare(requestRootElement);
        // The GlobalRequest response is wrapped in a new document and put back into the same data
        // object.
        regData.putXml(new Document( GRTmp.perform() ));
    }


    /**
     * Returns null when the root has no user child; otherwise loads the user by that child's id
     * attribute.
     */
    private User getLoggedInUser (Element root) throws PssInternalException{
        User loggedInUser = null;

        Element userId = root.getChild("user");

        if ( userId != null ){
            loggedInUser = User.loadById(userId.getAttributeValue("id"));           
        }

        return loggedInUser;
    }

    /**
     * Queues serviseRequest and then runs the queue. A false result from getRequestList is not
     * acted on; with a null root, getLoggedInUser then fails, and that exception is logged and
     * rethrown.
     */
    public Element performOldRequests(Element requestRootElement,Element serviseRequest) throws Exception
    {
        //get child request list from server request
        if(getRequestList(requestRootElement,serviseRequest)){
            logger.finer("Create list of infra requests succeeded !!");
        }


        try{
            return execute(infraRequestList, getLoggedInUser(requestRootElement) );

        }catch(Exception e){
            logger.log(Level.SEVERE, "1000121", "Fail to execute infra request list", null, e );
            throw e;
        }
    }


    /**
     * Records the root's metadata, then queues the given request. Any failure, such as a null
     * root, is logged and returns false without queuing, because the add comes after the metadata
     * step.
     */
    public boolean getRequestList (Element requestRootElement,Element serviseRequest) throws Exception
    {
        try{
            setRequestMetaDataHolder(requestRootElement);
            infraRequestList.add(serviseRequest);
            return true;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "1000122", "Failed to init request list", null, e );
            return false;
        }
    }

    /**
     * Queues every request child of the root. A root with no children of any name is logged and
     * reported as false.
     */
    public boolean getRequestList (Element requestRootElement) throws Exception
    {

        try{
            setRequestMetaDataHolder(requestRootElement);

            List<?> requestList = requestRootElement.getChildren();
            if(requestList.isEmpty()){
                throw new Exception("Request is empty !!! " +
                        "No request to execute." +
                        "existing infra process.");
            }

            initRequestList(requestRootElement);
            return true ;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "1000122", "Failed to init request list", null, e );
            return false;
        }
    }


    /**
     * Appends each direct request child in document order; unlike the version in GlobalRequest, it
     * has no single-element slot.
     */
    public void initRequestList (Element requestRootElement) throws Exception{
        Element currentElement = null;
        logger.finer ("Init infra request list .... ");

        ListIterator<?> reqElemListIter = requestRootElement.getChildren("request").listIterator();

        while (reqElemListIter.hasNext()) {
            currentElement = null;
            currentElement = (Element) reqElemListIter.next();
            infraRequestList.add(currentElement );
        }// Close while loop ...
    }


     /**
      * Runs each queued request in order and gathers its response under an element named root with
      * name GUI; an empty queue returns that root with no children. Some failures return a
      * standalone response element holding only an error, which drops the responses already
      * gathered; others throw.
      */
     private Element execute(Vector<Element> requestList, User loggedInUser) throws Exception{
        Element service = null;
        Document docResult = null;
        Element mainResponse = null;
        String commandType = "";
        
        mainResponse = new Element("root");
        mainResponse.setAttribute("name","GUI");
        if(requestList.size()==0)
            return mainResponse;
        LinkedList<InfraException> updateInstanceApptierExceptions = new LinkedList<InfraException>();
        for (Element requestElement : requestList) {
            if(requestElement == null)
                throw new Exception("Communication get request failed !! no data accepted from the input stream." +
                                    "request element is null ");
            // Each queued element must be named request and must carry its service as its first
            // child.
            if (!requestElement.getName().equals("request"))
                throw new Exception("request name must be: request !! and not " + requestElement.getName());

            // Set for each request so that getRequestResponse tags this response with this
            // request's id and desc.
            requestMetaDataHolder.setRequestID(requestElement.getAttributeValue("id"));
            requestMetaDataHolder.setRequestDescription(requestElement.getAttributeValue("desc"));

            service = requestElement.getChildren().isEmpty() ? null : (Element) requestElement.getChildren().get(0);
            if(service ==null){
                throw new Exception("Bad infra request !! the request doesn't contain service.");
            }
            // The tests below run in order, so getList and getAllEnvList match before the general
            // get prefix. Prefixes match whole families; for example, a command starting with add
            // takes the add branch.
            commandType = service.getAttributeValue("command");

            if (commandType.equals("login")){
                try {
                    InfraDBUtils infraDbUtils = new InfraDBUtils(requestMetaDataHolder);
                    docResult = infraDbUtils.login(service, commandType);
                    mainResponse.addContent(getRequestResponse(docResult).detach());
                } catch (Exception e) {

                    logger.log(Level.SEVERE, "1000123",
                                "Failed to login user to precise i3",
                                null, e);

                    // Any login failure returns only this error response, and earlier results in
                    // mainResponse are dropped.
                    return new Element("response").addContent(RowsetConvertorParameters.getErrorElement("11225" , "Failed to login to i3 ! see log files."));
                }

            }else if (commandType.equals("getList") || commandType.equals("getAllEnvList")){
                try {
                    
                    RowsetConvertor rc = new RowsetConvertor();
                    // getList scopes the rowset to the requesting user's id; getAllEnvList passes
                    // null instead.
                    if (commandType.equals("getList"))
                        docResult = rc.getNestedRowset(service, requestMetaDataHolder.getRequestUserID());
                    else if (commandType.equals("getAllEnvList"))
                        docResult = rc.getNestedRowset(service, null);
                    
                    logger.finest("The sitemap response from i3fp(infra  handler module) is :"+"\n"+" "+
                                   new XmlPrinter(mainResponse).toString());
                    
                    rc = null;
          
                    mainResponse.addContent(getRequestResponse(docResult).detach());
                } catch (InfraException e) {
                    logger.log(Level.SEVERE, "1000124",
                        "Cannot load environments due to insufficient permissions", null, e);

                    // An InfraException is reported with its own error number; any other exception
                    // gets the fixed 11227 code.
                    return new Element("response").addContent(RowsetConvertorParameters.getErrorElement( Integer.toString(e.getErrorNumber()) , "Cannot load environments due to insufficient permissions"));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "1000124",
                                "Failed to get environment for sitemap", null, e);

                    return new Element("response").addContent(RowsetConvertorParameters.getErrorElement("11227" , "Failed to get environments for i3 sitemap. !!"));
                }
            }else if (commandType.startsWith("add")){
                try {
                    InfraDBUtils infraDbUtils = new InfraDBUtils(requestMetaDataHolder);
                    docResult = infraDbUtils.add(service, commandType, loggedInUser);
                    Element requestResponse = getRequestResponse(docResult);
                    mainResponse.addContent(requestResponse.detach());

                    // Set only after the response is added; GlobalRequest reads this flag through
                    // isDatabaseUpdated to trigger the backup and sync.
                    setDatabaseUpdated(true);
                } catch (RetrieverException re) {
                    // Only a RetrieverException becomes an error response here; any other
                    // exception leaves execute.
                    logger.log(Level.SEVERE, "1000115",
                                "Failed to execute add object request " + " :" + commandType + " in i3 database",
                                new Object[] { commandType }, re);

                    return new Element("response").addContent(RowsetConvertorParameters.getErrorElement("11221" , "Failed to add entity to i3 sitemap. !!"));
                }
            }else if (commandType.startsWith("update")){
                try {
                    InfraDBUtils infraDbUtils = new InfraDBUtils(requestMetaDataHolder);
                    docResult = infraDbUtils.update(service, commandType, loggedInUser, this);
                    
                    Element requestResponse = getRequestResponse(docResult);
                    mainResponse.addContent(requestResponse.detach());

                    setDatabaseUpdated(true);
                } catch (RetrieverException re) {
                    logger.log(Level.SEVERE, "1000115",
                                "Failed to execute update object request " + " in i3 database",
                                new Object[] { commandType }, re);

                    return new Element("response").addContent(RowsetConvertorParameters.getErrorElement("11226" , "Failed to update entity in i3 sitemap. !!"));
                } catch (InfraException e) {
                    // collected and reported together after all requests are processed
                    if(commandType.equals("updateInstanceApptier")){
                        updateInstanceApptierExceptions.add(e);
                    } else {
                        // InfraExceptions from other update commands leave execute at once.
                        throw e;
                    }
                }
            }else if (commandType.startsWith("delete")){
                try {
                    InfraDBUtils infraDbUtils = new InfraDBUtils(requestMetaDataHolder);
                    docResult = infraDbUtils.delete(service, commandType, loggedInUser);
                    Element requestResponse = getRequestResponse(docResult);
                    mainResponse.addContent(requestResponse.detach());

                    setDatabaseUpdated(true);
                } catch (RetrieverException re) {
                    logger.log(Level.SEVERE, "1000115",
                                "Failed to execute delete " + commandType + " request in i3fp database" + "",
                                new Object[] { commandType }, re);

                    return new Element("response").addContent(RowsetConvertorParameters.getErrorElement("11207" , "Failed to delete entity in i3 sitemap. !!"));
                }
            }else if (commandType.startsWith("Get") || commandType.startsWith("get")){
                try {
                    InfraDBUtils infraDbUtils = new InfraDBUtils(requestMetaDataHolder);
                    docResult = infraDbUtils.get(service, commandType);
                    mainResponse.addContent(getRequestResponse(docResult).detach());
                } catch (RetrieverException re) {
                    // A get failure is only logged: the request gets no response element and the
                    // loop moves on.
                    logger.log(Level.SEVERE, "1000115",
                                "Failed to execute get " + commandType + " request from  i3fp database" + "",
                                new Object[] { commandType }, re);
                }
            }else{
                // An unknown command aborts the whole list with an exception, so no partial
                // response is returned.
                throw new Exception("Failed in process infra request: The current request is not supported yet by the server ");
            }
        }
        // Deferred updateInstanceApptier failures are settled after all requests have run; the
        // call then throws, and the gathered responses are not returned.
        if (!updateInstanceApptierExceptions.isEmpty()) {
            String apptiers = "";
            for (InfraException e: updateInstanceApptierExceptions) {
                // The first collected exception whose number is not 11124 is thrown as is.
                if (e.getErrorNumber() != 11124) {
                    throw e;
                }
                String environment = e.getUiMessage().getParameters().getParameterValue("environment", false);
                String apptier = e.getUiMessage().getParameters().getParameterValue("apptier", false);
                if (environment != null && apptier != null) {
                    // Each 11124 failure that names both parameters adds environment(apptier) and
                    // a separator; for example, env1 and at1 give "env1(at1), ".
                    apptiers = apptiers + environment + "(" + apptier + "), ";
                }
            }
            // When no failure named both parameters, the first collected exception is thrown.
            // Otherwise the trailing comma and space are cut, so "A(X), B(Y), " becomes "A(X),
            // B(Y)", and one 11138 exception carries the list.
            if (apptiers.equals("")) {
                throw updateInstanceApptierExceptions.getFirst();
            } else {
                apptiers = apptiers.substring(0, apptiers.lastIndexOf(","));
                InfraException e = new InfraException(null, "cannot remove last instance from smartlink environment");
                e.setErrorNumber(11138);
                e.setParameter("apptiers", apptiers);
                throw  e;
            }
        }
        return mainResponse;
    }

    /**
     * Wraps the result's root element in a response element tagged with the current request id and
     * desc; detach lifts the root out of its document so it can be re-parented. A null result
     * gives an empty, tagged response.
     */
    public Element getRequestResponse(Document result) throws Exception{
        Element rowsetsNode = null;
        Element responseNode = new Element ("response");
        if(requestMetaDataHolder.getRequestID()!=null)
            responseNode.setAttribute("id", requestMetaDataHolder.getRequestID());

        if(requestMetaDataHolder.getRequestDescription()!=null)
            responseNode.setAttribute("desc", requestMetaDataHolder.getRequestDescription());

        if(result != null) {
            rowsetsNode = result.getRootElement();
            responseNode.addContent(rowsetsNode.detach());
            return responseNode;
        }else
            return responseNode;
    }

    public Element getRequestResponse(Document result, String errorCode, String errorMessage) throws Exception{
    return null;
    }

    //initialize handler parameters
    private void initHandler(){
        requestMetaDataHolder = new RequestMetaDataHolder();
    }

    /**
     * Only attributes that are present overwrite the holder, so on a reused handler, values from
     * an earlier root stay when the new root lacks them. A null root throws.
     */
    private void setRequestMetaDataHolder (Element requestData) throws Exception{
        if(requestData!=null){
            if(requestData.getChild("user") != null)
                requestMetaDataHolder.setRequestUserID(requestData.getChild("user").getAttributeValue("id"));
            if(requestData.getAttributeValue("name") != null)
                requestMetaDataHolder.setRequestorName(requestData.getAttributeValue("name"));
            if(requestData.getAttributeValue("type") != null )
                requestMetaDataHolder.setRequestorType(requestData.getAttributeValue("type"));
        }
        else{
            throw new Exception("Failed to set request meta data  !! request is null.");
        }
    }
}
