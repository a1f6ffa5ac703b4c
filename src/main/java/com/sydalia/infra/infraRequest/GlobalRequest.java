/*
 * Splits an incoming request document into its request elements and runs each one through a
 * SingleRequest. When no request class exists for a request, it runs that request through the
 * older InfraRequestHandler instead, and gathers all the answers into one response. In wrapped
 * mode every request's response is appended under a new root; when singleNoWrap is set, only the
 * first request element runs and its response is returned as is. Each run reports, through
 * DelayedUpdate, whether the database changed and any informer to send. After all runs these
 * reports drive a database backup, a proxy sync, a cache clear, the informer sends and a pull-task
 * update. prepare must be called before perform, because perform reads the lists and user that
 * prepare fills.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.sts.core.StsUpdatePullTasks;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

public class GlobalRequest extends AbsRequestBuilder {

    /**
     * Request elements run in wrapped mode, kept in document order and filled by initRequestList.
     */
    private Vector<Element> m_requests = new Vector<Element>();
    /**
     * Built from the root's user child; it stays null when there is none and is passed to every
     * SingleRequest either way.
     */
    private UserRequest m_userRequest;
    /**
     * First request element when singleNoWrap is set; it is the only one perform runs in that
     * mode.
     */
    private Element m_singleElement = null;
    /**
     * Table exposed through getGlobalData; in wrapped mode each SingleRequest is linked to this
     * object through setGlobalRequest.
     */
    private Hashtable<String,LinkedList<String>> m_globalData = new Hashtable<String,LinkedList<String>> ();

    /**
     * Returns the live table rather than a copy, so a caller's changes are seen by every later
     * reader.
     */
    public Hashtable<String, LinkedList<String>> getGlobalData() {
        return m_globalData;
    }

    /**
     * Returns the inherited m_request element, not the m_requests list.
     */
    public Element getAllRequests (){
        return m_request;
    }


    /**
     * The root is stored first, then the user is read, then the request children are sorted into
     * the single slot or the list.
     */
    public void prepare (Element requestElement) throws Exception {
        setRequest(requestElement);
        Element elTmp = requestElement.getChild("user");
        if ( elTmp != null ){
            m_userRequest = new UserRequest(elTmp);
        }

        initRequestList (requestElement);
    }

    private void initRequestList (Element requestRootElement) throws Exception{
        Element currentElement = null;
        logger.finer ("Init infra request list");

        // Only direct children named request are taken; other children, such as user, are skipped.
        ListIterator<?> reqElemListIter = requestRootElement.getChildren("request").listIterator();

        while (reqElemListIter.hasNext()) {
            currentElement = (Element) reqElemListIter.next();
            // With singleNoWrap, the first request element is held apart and any later ones fall
            // into m_requests, which perform reads only in wrapped mode; without it, all of them
            // go to the list.
            if(singleNoWrap && m_singleElement == null)
                m_singleElement = currentElement;
            else
                m_requests.add(currentElement );
        }// Close while loop ...
    }




    /**
     * Runs the prepared requests, then applies the side effects they reported. Failures inside a
     * request become XML error elements in the response rather than exceptions, so in wrapped mode
     * one bad request does not stop the others.
     */
    @Override
    public Element perform() throws PssInternalException{
        Element response = null;
        boolean databaseUpdated=false;
        LinkedList<InformerParameters> informers = new LinkedList<InformerParameters>();
        // Proxy of the first request that names one, directly or through an environment or
        // apptier; it selects the targeted sync and the pull-task update below.
        Integer updatedProxyId = null;

        if (!singleNoWrap){
            response = new Element("root");
            
                prepareResponse (response);
            
            for (Element serviceRequest : m_requests) {
                // A null entry ends the loop after adding an error, so later requests are not run.
                if(serviceRequest == null){
                    response.addContent(DBUtils.getErrorElement("Bad infra request . the request doesn't contain service."));
                    break;
                }
                try
                {
                    SingleRequest singleRequest = new SingleRequest (m_userRequest);
                    singleRequest.setGlobalRequest (this);
                    singleRequest.prepare(serviceRequest);
                    // Only the first non-null proxy id is kept; later requests cannot change the
                    // sync target.
                    if ( updatedProxyId == null )
                        updatedProxyId = getUpdatedProxyId(singleRequest.m_request);
                    
                    response.addContent(singleRequest.perform());
                    
                    // The flag only moves from false to true, so one updating request is enough to
                    // trigger the backup and sync.
                    databaseUpdated = handleDelayedUpdate(singleRequest, databaseUpdated, informers);
                    // Informers for updateTac requests are added only on this path, not for the
                    // fallback handler or in single mode.
                    handleInform(singleRequest.m_request, informers, updatedProxyId);
                }
                catch(ClassNotFoundException cnfEx)
                {
                    // no request class for this service: fall back to the old request handler
                    try
                    {
                        // The old handler gets the whole root, from which it reads user and
                        // requestor data, plus this one service request.
                        InfraRequestHandler requestHandler = new InfraRequestHandler();
                        if ( updatedProxyId == null )
                            updatedProxyId = getUpdatedProxyId(m_request);
                        
                        // removeContent moves the children of the handler's GUI root, its response
                        // elements, into this response, so that root is not nested.
                        response.addContent(requestHandler.performOldRequests(m_request,serviceRequest).removeContent());
                        
                        databaseUpdated = handleDelayedUpdate(requestHandler, databaseUpdated, informers);
                    }
                    catch(Exception oldEx){
                        // A fallback failure is recorded as an error element and the loop goes on
                        // to the next request.
                        response.addContent(ExceptionHandler.logAndReturnXmlError(oldEx, logger));
                    }
                }
                catch (Exception ex)
                {
                    response.addContent(ExceptionHandler.logAndReturnXmlError(ex, logger));
                }
            }
        }
        else{
            if(m_singleElement != null ){
              

                try
                {
                    SingleRequest singleRequest = new SingleRequest (m_userRequest);
                    // In single mode setGlobalRequest is not called, and the proxy id is taken
                    // without the null check because only one request runs.
                    singleRequest.prepare(m_singleElement);
                    updatedProxyId = getUpdatedProxyId(singleRequest.m_request);
                    response = singleRequest.perform();
                    
                    databaseUpdated = handleDelayedUpdate(singleRequest, databaseUpdated, informers);
                }
                catch(ClassNotFoundException cnfEx)
                {
                    try
                    {
                        InfraRequestHandler requestHandler = new InfraRequestHandler();
                        // In single mode the handler's own GUI root becomes the response.
                        response = requestHandler.performOldRequests(m_request,m_singleElement);
                        databaseUpdated = handleDelayedUpdate(requestHandler, databaseUpdated, informers);
                    }
                    catch(Exception oldEx){
                        response = ExceptionHandler.logAndReturnXmlError(oldEx, logger);
                    }
                }
                catch (Exception ex)
                {
                    response = ExceptionHandler.logAndReturnXmlError(ex, logger);
                }
            }
            else{
                // With no request element at all, the response is just an error element.
                response = DBUtils.getErrorElement("Bad infra request . the request doesn't contain service.");
            }
        }

         
        // doing back up + sync + clear Cache + informers updates in the current proxy [ if there is a request for a spesific proxy]
        if (databaseUpdated ||( informers.size() > 0)){
            // The backup runs first, then the sync: to one proxy when a proxy id is known, to all
            // proxies when isFullSyncRequired says so, otherwise to none.
            new BackupService().backupDbMain();
            if ( updatedProxyId != null ){
                SyncProxy.syncToProxyStandard(updatedProxyId);
            }
            else if ( isFullSyncRequired() ){
                SyncProxy.syncToAllProxies(false, true, true);
            }
          
            // The cache is cleared whenever this block runs; updatedProxyId may be null here.
            CacheManager.clearCache(false, false, updatedProxyId);
        }


        if (informers.size() > 0){
            InformerRequestor requestor = new InformerRequestor();
            // Duplicates, as judged by InformerParameters equality, are sent once; sending order
            // is not kept because a HashSet is used.
            for ( InformerParameters parameters : getUniqueInformers(informers) ){
                requestor.addRequest(parameters);
            }
            requestor.send();
        }
        
        // Pull tasks are refreshed only for a known proxy and only when the database changed;
        // informers alone do not trigger this.
        if ( databaseUpdated && updatedProxyId != null ){
            new StsUpdatePullTasks().update(updatedProxyId);
        }
 

        return response;
    }

    /**
     * For requests whose id ends with updateTac, builds an ENVIRONMENT_UPDATE informer. The
     * environments/id text serves both as the id parameter and as the key for loading the
     * environment name. The informer is synchronized and suppresses errors. A PssInternalException
     * is logged as a warning and no informer is added.
     */
    private void handleInform (Element request, LinkedList<InformerParameters> informers, Integer proxyId){
        try {
            Attribute id = request.getAttribute("id");
            if ( id != null && id.getValue().endsWith("updateTac") ){
                InformerParameters informerParameters =
                        new InformerParameters( new ProductCodeInfrastructure().getCode(),
                                                InstallationCode.FOCAL.getCode(),
                                                null, proxyId, "ENVIRONMENT_UPDATE");
                Element subRequest = request.getChild("environments");
                Element envId = subRequest.getChild("id");

                informerParameters.addFreeParameter("id", envId.getText());
                DbEnvironment dbEnvironment = DbEnvironment.loadById(Integer.parseInt(envId.getText()), true);
                informerParameters.addFreeParameter("name", dbEnvironment.getName());

                informerParameters.setSynchronized(true);
                informerParameters.setSuppressError(true);

                informers.add(informerParameters);
            }
        } catch (PssInternalException e) {
            logger.log(Level.WARNING,
                    "1000110",
                    "Failed to execute GUI request.",null,e);
        }
    }
    
    /**
     * Returns false only when the root's first request child has an id equal, ignoring case, to
     * verifyEnvironmentSettings. A null root, a missing request child, or a missing or different
     * id all require a full sync.
     */
    private boolean isFullSyncRequired(){
        if ( m_request == null )
            return true;

        Element request = m_request.getChild("request");

        if ( request == null ){
            return true;
        }

        String id = request.getAttributeValue("id");

        if ( id == null ){
            return true;
        }

        if ( !id.equalsIgnoreCase("verifyEnvironmentSettings") ){
            return true;
        }

        return false;
    }

    /**
     * Collapses duplicates through a HashSet, so equal InformerParameters count once and insertion
     * order is lost.
     */
    private Collection<InformerParameters> getUniqueInformers(LinkedList<InformerParameters> informers) {
        Collection<InformerParameters> informersNoDuplicates = new HashSet<InformerParameters>();

        for (InformerParameters informerParameters : informers) {
            informersNoDuplicates.add(informerParameters);
        }
        return informersNoDuplicates;
    }

    /**
     * Finds the proxy a request targets, in this order. First, an explicit
     * request/environments/proxy-id. Next, an environment id from request/environments/id,
     * request/apptier/apptier_env_id, apptier/apptier_env_id or environments/id, whose
     * environment's proxy is used. Last, an apptier id from request/apptier/id or
     * request/apptier/producer_id, whose environment's proxy is used. If none is found, it returns
     * null.
     */
    private Integer getUpdatedProxyId (Element request) throws PssInternalException
    {
        try {

            if ( request == null )
                return null;

            Integer proxyId = new XmlFlat(request).getElementTextAsInteger("request/environments/proxy-id");

            if ( proxyId != null )
                return proxyId;


            Integer environmentId = new XmlFlat(request).getElementTextAsInteger("request/environments/id");

            if ( environmentId == null )
                environmentId = new XmlFlat(request).getElementTextAsInteger("request/apptier/apptier_env_id");

            if ( environmentId == null )
                environmentId = new XmlFlat(request).getElementTextAsInteger("apptier/apptier_env_id");

            if ( environmentId == null )
                environmentId = new XmlFlat(request).getElementTextAsInteger("environments/id");

            if ( environmentId != null ){
                DbEnvironment dbEnvironment = DbEnvironment.loadById(environmentId, true);
                proxyId = dbEnvironment.getProxy().getId();
                return proxyId;
            }



            Integer apptierId = new XmlFlat(request).getElementTextAsInteger("request/apptier/id");
            
            if ( apptierId == null )
                apptierId = new XmlFlat(request).getElementTextAsInteger("request/apptier/producer_id");


            if ( apptierId == null )
                return null;

            DbEnvironment dbEnvironment = DbAppTier.loadById(apptierId, true).getEnvironment();
            proxyId = dbEnvironment.getProxy().getId();

            return proxyId;


        } catch (Exception e) {
            // Any failure is logged at CONFIG level and treated as no proxy, so perform falls back
            // to the full-sync check rather than failing.
            String error = "Unable to get proxy id from request.";
            logger.log(Level.CONFIG, "1000156",
                        error, new String[]{error} , e );
            return null;
        }
    }


    /**
     * Folds one run's result into the running totals. The flag is ORed: false in with the database
     * updated gives true, and true in stays true. A non-null informer is appended to the caller's
     * list.
     */
    private boolean handleDelayedUpdate (DelayedUpdate delayedUpdate, boolean databaseUpdated, LinkedList<InformerParameters> informers) {

        if (delayedUpdate.isDatabaseUpdated()){
            databaseUpdated = true;
        }

        InformerParameters parameters = delayedUpdate.getInformer();
        if ( parameters != null ){
            informers.add(parameters);
        }

        return databaseUpdated;
    }

}
