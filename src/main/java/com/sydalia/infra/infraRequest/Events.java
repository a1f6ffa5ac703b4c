/*
 * Serves the console's event-viewer requests: reloading events, listing events page by page with
 * filters and sorting, and fetching one event's details. perform reads the request's command
 * attribute and may first run an IsReloadEvent query to learn whether the client should reload its
 * rows. It then runs the command's named query from in_events.xml against the "pw" or "events"
 * source, depending on EventsRefresh.isPWInstalled(). For getEventList, buildDbVars hands off to
 * buildDbVarsForGetEventList, which resets the shared m_htmp map through initFilter and lets each
 * set*Filter helper overwrite one placeholder with an SQL condition. Failures are logged and
 * returned as error elements instead of being thrown.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.eventviewer.EventsRefresh;
import com.sydalia.infra.eventviewer.UploadManager;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.agents.AgentKeyCreator;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Handles the infra requests for: EventList, EventDetails, Filters.
 * <P>
 * <UL>
 * <LI> Fetch events from the DB according to the filters
 * <LI> Return a response to the ui console with the data.
 * </UL>
 * </P>
 */
public class Events extends AbsRequestHolder implements Access {
    
    /**
     * Each key names a condition placeholder in the event queries. initFilter sets every one to "
     * 1 = 1 ", so a filter the request leaves out matches every row.
     */
    private static String SERVER_FILTER = "~server-filter~";
    private static String INSTANCE_FILTER = "~instance-filter~";
    private static String AGENT_FILTER = "~agent-filter~";
    private static String TECHNOLOGY_FILTER = "~technlology-filter~";
    private static String PRODUCT_FILTER = "~product-filter~";
    private static String TEXT_FILTER = "~text-filter~";
    private static String LEVEL_FILTER = "~level-filter~";
    private static String RESOURCE_FILTER = "~resource-filter~";
    private static String FROM_DATE_FILTER = "~from-date-filter~";
    private static String ID_FILTER = "~id-filter~";
    
    /**
     * Key for the ORDER BY text. initFilter gives it a default of DATE_AND_TIME descending, and
     * buildDbVarsForGetEventList may replace that default.
     */
    private static String ORDER_BY = "order-by";
    
    /**
     * Parameter map for getEventList, rebuilt by each initFilter call. The set*Filter helpers
     * write into it, so they must run only after initFilter has created it.
     */
    private Parameters m_htmp = null;
    /**
     * Taken from the sort and sort-direction children. Both must be non-null before the order
     * clause changes, and initFilter does not clear them.
     */
    private String orderBy = null;
    private String orderDirection = null;

    /* (non-Javadoc)
     * @see com.sydalia.infra.infraRequest.Access#checkAccess()
     */
    @Override
    public boolean checkAccess() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.sydalia.infra.infraRequest.AbsRequestHolder#perform()
     */
    @Override
    public Element perform() throws PssInternalException {
        super.perform();
        String commandType = m_request.getAttributeValue("command");
        Element response = new Element("rowsets");
        Element tmpResponse = null;
        
        // Stays "0" unless a getEventList request carries a non-blank latest-date and
        // IsReloadEvent returns a row. The value is later added to rowset-info as reload-rows.
        String isReload = "0";
        
        try {
            // functions that not using parameters
            if (commandType.equalsIgnoreCase("reloadEventViewer")) {
                // The reload result becomes the response, and it comes back unchanged because this
                // command matches none of the later branches.
                response = reload();
            }
        	
            if (commandType.equals("getEventList")) {
                // Only a non-blank latest-date starts the reload check. The trimmed date is the
                // only parameter passed to IsReloadEvent.
                if (m_request.getChild("latest-date") != null && m_request.getChild("latest-date").getTextTrim().length() > 0)
                {
                    Parameters htmp = new Parameters();            
                    
                	htmp.setParameter("latest-date", m_request.getChild("latest-date").getText().trim());

                	if (EventsRefresh.isPWInstalled()) {
                    	tmpResponse = DBUtils.performQuery(htmp, "in_events.xml", "IsReloadEvent","pw");
                    }
                    else {
                    	tmpResponse = DBUtils.performQuery(htmp, "in_events.xml", "IsReloadEvent","events");
                    }
                    tmpResponse.detach();
                    // RELOAD is read only when the query returned at least one row, otherwise
                    // isReload keeps "0". Any exception here lands in the catch below.
                    if (tmpResponse.getChild("rowset") != null && tmpResponse.getChild("rowset").getChild("row") != null)
                        isReload = tmpResponse.getChild("rowset").getChild("row").getChild("RELOAD").getTextTrim();
                }
            }
        }
        catch (Exception ex) {
            // A failure in this first phase is logged, and error 11238 is returned wrapped inside
            // the rowsets element.
            logger.log(Level.WARNING, "1000109",
                "Can't complete " + commandType + "  command for events",
                new Object[] { commandType }, ex);

            response.addContent(RowsetConvertorParameters.getErrorElement(
                    "11238", "Can't complete  " + commandType
                            + "  command  for events. see log files."));
            return response;
        }
        
        try
        {
	        // The "empty" command answers with a bare element named empty and runs no query.
	        if (commandType.equals("empty")) {
	        	response = new Element("empty");
	        }
	        else if (commandType.equals("getEventList") || commandType.equals("getEventDetails") || commandType.equals("getMoreEventDetails")) 
	        {
	            
	            // For the details commands, every child of the request becomes a parameter.
	            // getEventList takes the filter path in buildDbVars instead.
	            Parameters ht = buildDbVars(m_request, false);
	            //  call db according to request from client to the requested procidure
	            if (EventsRefresh.isPWInstalled()) {
	                response = DBUtils.performQuery(ht, "in_events.xml", commandType,"pw");
	            }
	            else
	            {
	                response = DBUtils.performQuery(ht, "in_events.xml", commandType,"events");	                
	            }
	            response.detach();

	            // The query result must contain rowset/rowset-info. If either is missing, the
	            // exception is caught below and error 11575 is returned.
	            Element rowsetInfoChild = response.getChild("rowset").getChild("rowset-info");
	            
	            Element reloadElement = new Element("reload-rows");
	            reloadElement.setText(isReload);
	            rowsetInfoChild.addContent(reloadElement);
	            
	            // Only getEventDetails gets the agent lookup, and getMoreEventDetails does not.
	            if (commandType.equals("getEventDetails")) {
	                handleDetails(commandType, response);
	            }
	            
	            logger.log(Level.FINE,"-1","response is",new Object[]{response, ht});
	        }
	        // A command matched by no branch returns the initial empty rowsets element.
	        // reloadEventViewer returns the element built by reload.
	        return response;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "1000109",
                    "Can't complete " + commandType + "command for events",
                    new Object[] { commandType }, ex);
            // Unlike the first phase, this error element is returned on its own, not wrapped in
            // rowsets.
            return RowsetConvertorParameters.getErrorElement(
                    "11575", "Can't complete " + commandType
                            + "  command for events. see log files.");
        }
    }


    /**
     * Handle event details - get the agent key and add to the event parameters 
     * @param commandType
     * @param response
     */
    private void handleDetails(String commandType, Element response) {
        // The key is looked up before any missing rowset or row is created. Those elements are
        // created only so the agent-found flag always has a row to go into.
        String agentKey = getAgentKey(response);

        Element rowset = response.getChild("rowset");
        if(rowset == null){
            rowset = new Element("rowset");
            response.addContent(rowset);
        }

        Element row = rowset.getChild("row");
        if(row == null){
            row = new Element("row");
            rowset.addContent(row);
        }

        // With no key, only agent-found=false is added. With a key, AGENT_KEY is added and then
        // agent-found=true.
        if(agentKey == null){
            row.addContent(new Element("agent-found").setText("false"));
        }
        else{
            row.addContent(new Element("AGENT_KEY").setText(agentKey));
            row.addContent(new Element("agent-found").setText("true"));
        }
    }


    /**
     * Get the agent key of the agent of the event. Only works for event-details command. Validate the agent exists. 
     * @param response
     * @return
     */
    private String getAgentKey(Element response) {
        XmlFlat responseXmlFlat = new XmlFlat(response);
        // Reads the row at the rowset/row path of the query result. With no row or no
        // INSTALLATION_ID the method returns null without touching the database.
        Element row = responseXmlFlat.getElement("rowset/row");
        if (row == null)
            return null;

        String installationId = row.getChildText("INSTALLATION_ID");
        if (installationId == null)
            return null;

        try {
            String instanceId = null;
            // The instance name comes from the request, not from the event row. Instance
            // resolution happens only when a name is given and the installation type is
            // per-instance; otherwise instanceId stays null.
            String instanceName = m_request.getChildText("instance");
            if (instanceName != null && instanceName.length() > 0) {
                DbInstallation dbInstallation = DbInstallation
                        .loadById(Integer.parseInt(installationId), true);
                if (AgentBase.isPerInstance(dbInstallation.getType())) {
                    DbInstanceInstallations installations = dbInstallation
                            .getInstallationInstances(false);
                    // The installation's instances are matched by exact name, and the loop stops
                    // at the first match.
                    for (DbInstanceInstallation dbIi : installations) {
                        DbInstance dbInstance = dbIi.getInstance();
                        if (dbInstance.getName().equals(instanceName)) {
                            instanceId = Integer.toString(dbInstance.getId());
                            break;
                        }
                    }
                    // A name with no matching instance throws. The catch below logs that at FINE
                    // level and the method returns null.
                    if (instanceId == null)
                        throw new PssInternalException("instance ("
                                + instanceName + ") not found for installation id " + installationId);
                }
            }

            // The agent key is built from the installation id, plus the instance id when one was
            // resolved.
            String key = AgentKeyCreator.getKeyCreator(installationId,
                    instanceId).getAgentKey();

            // All agents are loaded so that getAgent can check the key. Any exception from this
            // lookup goes to the catch, and the method then returns null instead of the key.
            Agents agents = new Agents();
            agents.loadAll();
            agents.getAgent(key, true);
            return key;
        }
        catch (Exception e) {
            logger.log(Level.FINE, "-1", "Cannot get agent for the event.",
                    null, e);
        }

        return null;
    }


    
    /**
     * Description: Take Parameters lists of parmeters and load to stored procidure only intersting packet
     * 
     */
    private Parameters buildDbVarsForGetEventList() throws Exception {
        Element elTmp = null;
        // The counts default to 0 when their tags are absent. A non-numeric value throws
        // NumberFormatException, which perform turns into error 11575.
        int fetchRows = 0;
        int pages = 0;
        int rowNum = 0;

        // init variables to variables
        initFilter();
        
        // boolean to set hint on from date
        boolean isFilterOn = false;

        //Load paramters to transparent htmp list
        for (Iterator<?> it = m_request.getChildren().iterator(); it.hasNext();) {
            elTmp = (Element) it.next();

            if (elTmp.getName().equalsIgnoreCase("to-event-date")) {
                m_htmp.setParameter("to-event-date", elTmp.getText().trim());
            }
            if (elTmp.getName().equalsIgnoreCase("number-of-records")) {
                m_htmp.setParameter("number-of-records", elTmp.getText().trim());
                fetchRows = Integer.parseInt(elTmp.getText().trim());
            }
            if (elTmp.getName().equalsIgnoreCase("page-number")) {
                m_htmp.setParameter("page-number", elTmp.getText().trim());
                pages = Integer.parseInt(elTmp.getText().trim());
            }
            // Every child is offered to every helper, and a helper acts only on its own element
            // name with a non-empty value. isFilterOn becomes true if any of the eight filters
            // (level, server, instance, agent, technology, text, product, id) was set. A repeated
            // tag overwrites the earlier value.
            isFilterOn |= setLevelFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |=setServerFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |=setInstanceFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |=setAgentFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |=setTechnologyFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |=setTextFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |=setProductFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |=setIdFilter(elTmp.getName(), elTmp.getText().trim());

            // from-event-date, sort and sort-direction do not count as filters, so they never turn
            // off the registry hint.
            setFromDateFilter(elTmp.getName(), elTmp.getText().trim());
            setOrder(elTmp.getName(),elTmp.getText().trim());
            setOrderDirection(elTmp.getName(),elTmp.getText().trim());
        }
     
        // rownum parameter to link as numbers
        rowNum = (pages + 1) * fetchRows;

        // The row limit covers every page up to the requested one. For example, page-number 2 with
        // number-of-records 50 gives (2 + 1) * 50 = 150.
        m_htmp.setParameter("~rownum~", String.valueOf(rowNum));

        // A missing to-event-date only prints a message, and the parameters are still returned.
        if(m_htmp.getParameterValue("to-event-date",false) ==null)
        {
            System.out.println("Error in request  - there's no to-event-date tag");
        }
        
        // ~hint~ is set only inside this block. If sort or sort-direction is missing, ORDER_BY
        // keeps its initFilter value.
        if(orderBy != null && orderDirection != null)
        {
            if(! orderBy.equalsIgnoreCase("DATE_AND_TIME"))
            {
                // The chosen column sorts first, with DATE_AND_TIME descending as the tie-breaker.
                // For example, sort INED_LEVEL with direction asc gives "INED_LEVEL asc
                // ,DATE_AND_TIME desc".
                m_htmp.setParameter(ORDER_BY, orderBy +" "+orderDirection + " ,DATE_AND_TIME desc   " );
                m_htmp.setParameter("~hint~", "/* none */");
            }
            else
            {
                // add a hint from the registry that is good in most cases for sort, if there's no filter
                if(!isFilterOn)
                {
                    String hint =  "/* none */";
                    {
                        hint = QuickRegistry.getValue("/registry/products/infrastructure/events/settings/"
                                                                    + "events-oracle-query-hint");
                    }
                    
                    m_htmp.setParameter("~hint~",hint);
                }
                else
                    m_htmp.setParameter("~hint~", "/* none */");
            }
        }
        
        return m_htmp;
    }
    
    /**
     * Description: Take Parameters lists of parmeters and load to stored procidure 
     * 
     */
    private Parameters buildDbVars(Element elRoot, boolean isAttribyte)
            throws Exception {
                
        // The command is read from m_request, so getEventList always takes the filter path
        // whatever element is passed in.
        if (m_request.getAttributeValue("command").equalsIgnoreCase("getEventList"))
            return buildDbVarsForGetEventList();
        
        Parameters htmp = new Parameters();
        
        // Called with true, the method returns an empty Parameters. perform always passes false.
        if (isAttribyte == false) {
            // if it's an attribute, and we got here - we have in
            // req.xml one element with tag <parameters> that should be ignored
            // down below. when function called the first time parameters of the 
            // tag <attribute> are set.
            for (Iterator<?> it = m_request.getChildren().iterator(); it.hasNext();) {
                Element elTmp = (Element) it.next();
                // Each child's name is upper-cased with EnhancedString.upper and used as the key,
                // with the trimmed text as the value.
                htmp.setParameter(EnhancedString.upper(elTmp.getName()), elTmp.getText().trim());
            }
        }
        return htmp;
    }
    
    /**
     * Reload the events through the upload manager.
     * @return Error element with code 0 on success. In catch phase return error element with the error details.
     */
    private Element reload() {
        // The error element is returned both on success (code 0) and on failure. Only
        // PssInternalException is caught here; anything else reaches perform's first catch and
        // becomes error 11238.
        Element errorElement = new Element("error");
        Element errorCodeElement = new Element("code");
        
        try {
        	UploadManager uploadManager = new UploadManager();
        	
        	uploadManager.loadAll();
        	errorCodeElement.setText("0");
            errorElement.addContent(errorCodeElement);
        	
        } catch(PssInternalException e) {
	        logger.log(Level.WARNING, "1000109",
	                "Can't complete reload command for events",
	                new Object[] { "reload" }, e);
	        
			// set error code
            errorCodeElement.setText("11591");
            // On failure the element holds, in order, code 11591, a description with the exception
            // message, and a parameters list. In that list connectproduct=server is given a value
            // and connectinstallation is not.
            errorElement.addContent(errorCodeElement);
            
            // set parameters
            Element parameters = new Element("parameters");
            Element parameter = new Element("parameter");

            // set parameter
            parameter.setAttribute("name", "connectproduct");
            parameter.setAttribute("value", "server");
            parameters.addContent(parameter);
            
            // set parameter
            parameter = new Element("parameter");
            parameter.setAttribute("name", "connectinstallation");
            parameters.addContent(parameter);
            
            // set error message
            errorCodeElement = new Element("description");
            errorCodeElement.addContent(e.getMessage());
            errorElement.addContent(errorCodeElement);

            // add parameters
            errorElement.addContent(parameters);
        }
        
        return errorElement;
    }

	
    private void initFilter() throws PssInternalException
    {
        // A new map on every call, so filters left over from an earlier request are dropped.
        m_htmp = new Parameters();
        
        m_htmp.setParameter(LEVEL_FILTER, " 1 = 1 ");
        m_htmp.setParameter(SERVER_FILTER, " 1 = 1 ");
        m_htmp.setParameter(INSTANCE_FILTER, " 1 = 1 ");
        m_htmp.setParameter(AGENT_FILTER, " 1 = 1 ");
        m_htmp.setParameter(TECHNOLOGY_FILTER, " 1 = 1 ");
        m_htmp.setParameter(TEXT_FILTER, " 1 = 1 ");
        m_htmp.setParameter(PRODUCT_FILTER, " 1 = 1 ");
        m_htmp.setParameter(FROM_DATE_FILTER, " 1 = 1 ");
        m_htmp.setParameter(RESOURCE_FILTER, " 1 = 1 ");
        m_htmp.setParameter(ID_FILTER, " 1 = 1 ");
        
        m_htmp.setParameter(ORDER_BY, "  DATE_AND_TIME  desc  " );
        
    }

    /**
     * An empty value is ignored, so whatever value was set earlier stays.
     */
    private void setOrder(String element , String value){
        if(element.equalsIgnoreCase("sort")&& value.length() > 0)
            orderBy=	value;
    }
    private void setOrderDirection(String element,String value){
        if(element.equalsIgnoreCase("sort-direction")&& value.length() > 0)
            orderDirection = value;
    }
    
    private boolean setLevelFilter(String element , String value) throws PssInternalException{
        // The value is placed inside an IN list as given. For example, "1,2" gives "INED_LEVEL
        // in(1,2)".
        if(element.equalsIgnoreCase("level")&& value.length() > 0)
        {
                m_htmp.setParameter(LEVEL_FILTER, "INED_LEVEL in("
                            +value+")");
            return true;
        }
        return false;
    }
    
    private boolean setServerFilter(String element , String value) throws PssInternalException{
        if(element.equalsIgnoreCase("server")&& value.length() > 0)
        {
            // Single quotes are doubled so the value stays one string literal. For example, a'b
            // becomes 'a''b'.
            m_htmp.setParameter(SERVER_FILTER,"REPORTSERVER.INSM_NAME = '"+value.replace("'", "''")+"'");
            return true;
        }
        return false;
    }
    private boolean setInstanceFilter(String element, String value) throws PssInternalException{
        if(element.equalsIgnoreCase("instance")&& value.length() > 0)
        {
            m_htmp.setParameter(INSTANCE_FILTER,"INED_INCE_NAME = '"+value.replace("'", "''")+"'");
            return true;
        }
        return false;
    }
    private boolean setAgentFilter(String element, String value) throws PssInternalException{
        if(element.equalsIgnoreCase("agent")&& value.length() > 0)
        {
            m_htmp.setParameter(AGENT_FILTER,"INED_INIT_CODE = '"+value.replace("'", "''")+"'");
            return true;
        }
        return false;
    }
    
    private boolean setIdFilter(String element, String value) throws PssInternalException{
        if(element.equalsIgnoreCase("id")&& value.length() > 0)
        {
            // The value is compared as a number, without quotes. For example, 42 gives
            // "INED_RESOURCE_ID = 42".
            m_htmp.setParameter(ID_FILTER,"INED_RESOURCE_ID = "+value+"");
            return true;
        }
        return false;
    }
    private boolean setTechnologyFilter(String element ,String value) throws PssInternalException{
        if(element.equalsIgnoreCase("technology")&& value.length() > 0)
        {
            m_htmp.setParameter(TECHNOLOGY_FILTER,"INED_INTE_CODE = '"+value.replace("'", "''")+"'");
            return true;
        }
        return false;
    }
    
    private boolean setTextFilter(String element , String value) throws PssInternalException{
        if(element.equalsIgnoreCase("event-text")&& value.length() > 0)
        {
            // Matches the text anywhere in the value through LIKE with % on both sides. Quotes are
            // doubled as in the other string filters.
            m_htmp.setParameter(TEXT_FILTER,"INET_STRING_VALUE like '%"+value.replace("'", "''")+"%'");
            return true;
        }
        return false;
    }		
    
    private boolean setProductFilter(String element, String value) throws PssInternalException{
        if(element.equalsIgnoreCase("product")&& value.length() > 0)
        {
            m_htmp.setParameter(PRODUCT_FILTER,"INED_INPR_CODE = '"+value.replace("'", "''")+"'");
            return true;
        }
        return false;
    }
    private void setFromDateFilter(String element ,String value) throws PssInternalException
    {
        if(element.equalsIgnoreCase("from-event-date")&& value.length() > 0)
        {
            // The date text is appended as given. This condition does not affect isFilterOn.
            m_htmp.setParameter(FROM_DATE_FILTER, "INED_I3_CREATE_TIME  >=  "+value);
        }
    }
}
