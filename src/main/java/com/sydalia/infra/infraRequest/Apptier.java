/*
 * Handles apptier requests given as XML. perform sends two check commands to dedicated methods and
 * every other command to a query in in_environment.xml, fed with parameters taken from the
 * request's child elements. An add first asks isObjectExistInDB whether the data is free, taken,
 * or held by a deleted row, and answers with a new ID, an error, or a revive through updateInsert.
 * A rename is refused when another apptier in the same environment has the new name, and a
 * successful update is announced through an informer signal. The restart check folds per-instance
 * correlation changes from getCorrelationMessage into one code.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.insight.smartlink.correlation.CorrelationPeopleSoftOrTuxedo;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Finite Message Request Handler Class
 *
 */
public class Apptier extends AbsRequestHolder 
{
	/**
	 * CORRELATION RESPONSE CODE
	 */
    public static final int		RESOURCE_INSTANCE_NO_OPERATION = 0;
    /**
     * Codes returned by getCorrelationMessage for each change between an instance's old and new
     * correlation. TAC_TO_TAC, TAC_TO_NONE and NONE_TO_TAC all share 11107, so callers receive the
     * same value for those three cases.
     */
    private static final int	RESOURCE_INSTANCE_TAC_TO_SMT = 11108;
    private static final int	RESOURCE_INSTANCE_TAC_TO_TAC = 11107;
    private static final int 	RESOURCE_INSTANCE_TAC_TO_NONE = 11107;
    private static final int	RESOURCE_INSTANCE_SMT_TO_TAC = 11109;
    private static final int	RESOURCE_INSTANCE_NONE_TO_TAC = 11107;
    private static final int	RESOURCE_INSTANCE_MULTI_TO_MULTI = 11110;
    
	/**
	 * Query definitions file used by every database call in this class. APPTIER_CONST is appended
	 * to the command to form the query name, so command "add" runs query "addApptier", and its
	 * lower-case form names the response element.
	 */
	private static String QUEY_FILE = "in_environment.xml";
	private static String APPTIER_CONST = "Apptier";

	/**
	 * check Access Permisson to the class
	 */
	 public boolean checkAccess()
	 {
		// Grants access unconditionally.
		return true;  
	 }
	
    /**
     * perform the action of the object ( default no perform )
     * return null if no action need to reply 
     * get parameter from our environment 
     * finaly after calling this method , you need to get the response
     * Response is constructed by using the paarmeters in the request and their get accessors 
     * 
     */
	public Element perform() throws PssInternalException
	{
        // Lets the base class mark the database as updated when the command starts with ADD,
        // UPDATE or DELETE in any case; the branches below clear that flag again when they refuse
        // the change.
        super.perform();

		String commandType = m_request.getAttributeValue("command");
		// Both check commands are compared case-sensitively and return their own result element,
		// skipping the generic query path.
		if (commandType.equals("checkRestartInstances")) {
		    return checkRestartInstance();
		} else if (commandType.equals("checkClusterInstances")) {
			return checkClusterInstances();
		}

	 	Element response = new Element(EnhancedString.lower(APPTIER_CONST));
	 	try 
		{
	 		// Every child element of the request becomes a parameter keyed by its upper-cased tag
	 		// name.
	 		Parameters parameters = buildDbVars(m_request, false);
	 		// Rejects a NAME or NEW_NAME that fails the database text-field check before any query
	 		// runs.
	 		checkApptierName(parameters);
		 // check if the request is ADD command and update the id params
		 	if(EnhancedString.upper(commandType).startsWith("ADD"))
		 	{
		 		// A result of 0 means nothing matching exists, 1 means a live apptier does, and
		 		// any other value is the ID of a row marked deleted.
		 		int apptierId = isObjectExistInDB(parameters);
			 	if (apptierId==0) //apptier not exist
			 	{ 
			 		// New apptiers take their ID from the shared sequence counter.
			 		parameters.setParameter("ID",HsqldbSequence.getCounter());
			 	}
			 	else if (apptierId ==1) //error the apptier is already exist
			 	{
                    response.addContent(RowsetConvertorParameters.getErrorElement("11233", "Failed to add apptier ! apptier already exist.").detach());
                    // Clears the flag set by super.perform so a refused add is not treated as a
                    // database change.
                    setDatabaseUpdated(false);
                    return response;
			 	}
				else// update or insert the apptier case
				{  
                    parameters.setParameter("ID",apptierId); 
					// Reuses the deleted row's ID and switches to the updateInsert query; since
					// "UPDATEINSERT" also starts with UPDATE, the informer signal further down is
					// sent in this case too.
					commandType = "updateInsert";
				}
			 	// The chosen ID is echoed back to the caller inside the response.
			 	Element elTmp = new Element("ID");
			 	elTmp.addContent(parameters.getParameterValue("ID", false));
			 	response.addContent(elTmp);
		 	}else if (EnhancedString.upper(commandType).startsWith("UPDATE")) {
		 	    // An UPDATE must carry ID; the stored apptier is loaded to compare the requested
		 	    // name with its current one.
		 	    int apptierId = parameters.getParameterValueAsInteger("ID",true);
		 	    DbAppTier dbAppTier = DbAppTier.loadById(apptierId,true);
		 	    String newName = getAppTierName(parameters);
		 	    // Only a real rename is checked, so resending the current name never conflicts
		 	    // with the apptier itself.
		 	    if (newName != null && !newName.equals(dbAppTier.getName())) {
		 	       // try to load apptier with name equals to new name in the same environment
		 	       DbAppTier tmpApp = DbAppTier.loadByEnvironmentAndName(dbAppTier.getEnvironment(),newName,false);
		 	       if (tmpApp != null) {
                        //not allow to update apptier.
                        response.addContent(RowsetConvertorParameters.getErrorElement("11233", "Failed to add apptier ! apptier already exist.").detach());
                        setDatabaseUpdated(false);
                        return response;
		 	       }
		 	    }
		 	}
		 	// Runs the query named by the possibly rewritten command, for example
		 	// updateInsertApptier after a revived add, and attaches its detached result.
		 	response.addContent((DBUtils.performQuery(parameters, QUEY_FILE, commandType + APPTIER_CONST)).detach());
            logger.log(Level.FINE,"-1","response is",new Object[]{parameters, response});
		 	if ( EnhancedString.upper(commandType).startsWith("UPDATE")){
		 	    //send signal to informer
		 		int apptierId = parameters.getParameterValueAsInteger("ID",true);
		 		
		 	    // Reloaded after the query so the signal carries the stored name; the
		 	    // environment's proxy ID is passed to the informer parameters.
		 	    DbAppTier dbAppTier = DbAppTier.loadById(apptierId,true);
		 	    int proxyId = dbAppTier.getEnvironment().getProxy().getId();
		 	    InformerParameters informerParameters = new InformerParameters(new ProductCodeInfrastructure().getCode(), InstallationCode.FOCAL.getCode(), null, proxyId , "APPTIER_UPDATE");
		 	    // The signal is marked synchronized with errors suppressed and carries the
		 	    // apptier's id and name as free parameters.
		 	    informerParameters.setSynchronized(true);
		 	    informerParameters.setSuppressError(true);
		 	    informerParameters.addFreeParameter("id",Integer.toString(apptierId));
		 	    informerParameters.addFreeParameter("name",dbAppTier.getName());
		 	    setInformer(informerParameters);
		 	}
	 	}
		catch(PssInternalException e)
		{
			// Known errors keep their own number and message in the response; any other exception
			// maps to code 11238, with details only in the log.
			logger.log(Level.WARNING,"1000107", "Can't complete " + commandType + " command for apptier.",new Object[]{commandType},e);
            response.addContent(RowsetConvertorParameters.getErrorElement(Integer.toString(e.getErrorNumber()), e.getMessage())); 
		}
	 	catch(Exception ex)
		{
            logger.log(Level.WARNING,"1000107", "Can't complete " + commandType + " command for apptier.",new Object[]{commandType},ex);
            response.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete " + commandType + " command for apptier. see log files.")); 
		}		
		return response;
	}

    /**
     * NAME takes precedence over NEW_NAME; the result is null when neither parameter is present.
     */
    public String getAppTierName(Parameters parameters) throws PssInternalException {
      String name =  parameters.getParameterValue("NAME", false);
      if (name == null) {
          name = parameters.getParameterValue("NEW_NAME", false);
      }
      return name;
    }

    /**
     * check for invalid charecters in apptier name
     * @throws PssInternalException
     */
    private void checkApptierName(Parameters parameters) throws PssInternalException {
        String name = getAppTierName(parameters);
        // A request carrying neither name passes unchecked.
        if (name == null) {
            return;
        }
        DbField.isValidDbTextField(name,true);
    }

    
    
	/**
	 * Runs isApptierExist with the request parameters and reduces the result to one code: 0 when
	 * no row matched, the trimmed ID when DELETED is "T", otherwise 1. Any query failure is
	 * rethrown as PssInternalException. The method is synchronized on this handler.
	 */
	public synchronized int isObjectExistInDB(Parameters hpData)throws Exception
	{
		Element el=null;
		try
		{
			el = DBUtils.performQuery(hpData,QUEY_FILE,"isApptierExist");
            logger.log(Level.FINE,"-1","response is",new Object[]{hpData, el});
		}
		catch(Exception ex)
		{
			throw new PssInternalException(ex, "Can't check " + " is apptier exist." );
		}
		//if there is one more element 
		if((el != null)&&(DBUtils.affectedRows(el) != 0))
		{
            // Only the exact text "T" counts as deleted; any other value is treated as a live
            // duplicate.
            String deletedString = DBUtils.getSubElementText(el, "DELETED");
            if (deletedString.equals("T")) 
				return Integer.parseInt(DBUtils.getSubElementText(el, "ID").trim());
			else
			{
				logger.log(Level.SEVERE,"1000128", "Can't  insert apptier."+"Entity " + DBUtils.getSubElementText(el, "NAME") + " already exist  ",new Object[]{DBUtils.getSubElementText(el, "NAME")});
				// Reported as 1, which perform turns into error 11233.
				return 1;                       
			}
		}
		else
		  return 0;
	}
	
    /**
     * Maps an instance's change from oldCorrelation to newCorrelation to a message code. Apptiers
     * of the two technology codes tested first always get 0. Leaving TAC gives 11107, except TAC
     * to transaction coloring, which gives 11108; coloring to TAC gives 11109; any other old value
     * to TAC gives 11107; everything else, such as "none" to coloring, gives 0.
     */
    public static int getCorrelationMessage( String oldCorrelation, String newCorrelation, String apptierTechnology) {
        if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(apptierTechnology) || RegisteredProductSap.TECHNOLOGY_SAP.equals(apptierTechnology)) {
            return RESOURCE_INSTANCE_NO_OPERATION; 
        }
        
        // Each test compares against the string form of a freshly built correlation object, so
        // inputs must be those strings or the "none" marker set by checkRestartInstance.
        if (oldCorrelation.equals( new CorrelationPeopleSoftOrTuxedo().toString() ) ) {
            if (newCorrelation.equals( new CorrelationPeopleSoftOrTuxedo().toString() ) ) {
                return RESOURCE_INSTANCE_TAC_TO_TAC;
            }
            if (newCorrelation.equals( new CorrelationTransactionColoring().toString() ) ) {
                return RESOURCE_INSTANCE_TAC_TO_SMT;
            }
            
            return RESOURCE_INSTANCE_TAC_TO_NONE;
        }

        if (oldCorrelation.equals( new CorrelationTransactionColoring().toString() ) 
            && newCorrelation.equals( new CorrelationPeopleSoftOrTuxedo().toString() ) ) {
            return RESOURCE_INSTANCE_SMT_TO_TAC;
        }

        // Reached when old is neither TAC nor coloring-with-TAC-target; for example old "none" and
        // new TAC gives 11107.
        if (newCorrelation.equals( new CorrelationPeopleSoftOrTuxedo().toString() ) ) {
            return RESOURCE_INSTANCE_NONE_TO_TAC;
        }
        
        return RESOURCE_INSTANCE_NO_OPERATION;
    }
	
    /**
     * check instances from 'checkClusterInstances' command 
     * (message is of form <instance-id>x</instance-id> 1 or more)
     * @return result element with a warn flag, or an error element on failure
     */
    private Element checkClusterInstances() {
        // Produces <result><warn>true|false</warn></result>, or the same root holding an error
        // element when anything fails.
        Element result = new Element("result");
        try {
			boolean bWarn = false;
			List<Element> instances = XMLUtility.getChildren(m_request,"instance-id");
			for (Element instanceIdElemant : instances) {
				// Each instance-id text must be an integer; a non-numeric value throws
				// NumberFormatException, handled by the catch below.
				int instanceID = Integer.parseInt(instanceIdElemant.getText());
				DbInstance instance = DbInstance.loadById(instanceID, true);
				InfraException warn = EntityInstanceAppTier.getClusterChangeError(instance,false);
				// The first instance whose cluster change yields an error sets the warning and
				// ends the scan, so later instances are not loaded.
				if (warn != null){
					bWarn = true;
					break;
				}
				
			}
			// warn="true|false"
			 result.addContent(new Element("warn").setText(Boolean.toString(bWarn)));
		}
        
        catch (Exception e) {
            logger.log(Level.WARNING,"1000107", "error in checkClusterInstances",new Object[]{"checkClusterInstances"},e);
            // Converts any exception into a UI message so its code and safe text can fill the
            // error element.
            UiMessage error = PssInternalException.getError(e);
            result.addContent(RowsetConvertorParameters.getErrorElement(Integer.toString(error.getCode()),error.getTextSafe()));
        }
        return result;
    }

    /**
     * check instances from 'checkRestartInstances' command (message is of form <app_id></app_id>)
     * @return result element holding the correlation message code, or an error element on failure
     */
    private Element checkRestartInstance(){
        Element result = new Element("result");
        try {
            // Stays 0 when the query returns no rows.
            int finalMessage = 0;
            String apptierId = m_request.getChildText("app_id");
            DbAppTier dbAppTier = DbAppTier.loadById(Integer.parseInt(apptierId),true);
            DbEnvironment dbEnvironment = dbAppTier.getEnvironment();
            String newCorrelation = dbEnvironment.getCorrelationCode();
            // the dbEnvironment return 'peoplesoft or tuxedo' also for apptier with tac order == 0. SO WE SET 'none' FOR THIS
            if (newCorrelation.equals( new CorrelationPeopleSoftOrTuxedo().toString() ) && dbAppTier.getTacOrder() == 0) {
                // With TAC order 0 the TAC correlation is treated as "none", so
                // getCorrelationMessage sees no TAC on this side; the same rule is applied to each
                // row's old value below.
                newCorrelation = "none";
            }
            // Runs with INSTANCES_ID, APP_ID and ENV_ID from checkInstance; each row supplies an
            // old CORRELATION_CODE and TAC_ORDER.
            I3DbQuery query = new I3DbQuery("checkRestartInstancesApptier",QUEY_FILE, checkInstance(dbAppTier,dbEnvironment));
            while (query.skipToNextRow()) {
                String oldCorrelation =	query.getCurrentRowColumnValue("CORRELATION_CODE");
                String tacOrder = query.getCurrentRowColumnValue("TAC_ORDER");
                if (oldCorrelation.equals(new CorrelationPeopleSoftOrTuxedo().toString()) && tacOrder.equals("0")) {
                    oldCorrelation = "none";
                }
                int messageId = getCorrelationMessage( oldCorrelation, newCorrelation,dbAppTier.getTechnology().getCode());
                // Folds row codes into one: the first non-zero code is kept, and any later
                // different code, including 0, turns it into 11110. For example 11107, 11107 gives
                // 11107; 11107, 11108 gives 11110; 0, 11109 gives 11109.
                if (finalMessage == 0)
                	finalMessage = messageId;
                else if (finalMessage != messageId)
                    finalMessage = RESOURCE_INSTANCE_MULTI_TO_MULTI;
            }
            // The folded code is always wrapped as <error><code>n</code></error>, even when it is
            // 0.
            Element error = new Element("error");
            result.addContent(error);
            error.addContent(new Element("code").setText(Integer.toString(finalMessage)));
        }
        catch (PssInternalException e) {
            logger.log(Level.WARNING,"1000107", "Can't complete checkRestartInstance command for apptier.",new Object[]{"checkRestartInstance"},e);
            result.addContent(RowsetConvertorParameters.getErrorElement(Integer.toString(e.getErrorNumber()), e.getMessage()));
        }

        catch (Exception e) {
            logger.log(Level.WARNING,"1000107", "error in check restart instance for tas",new Object[]{"checkRestartInstance"},e);
            result.addContent(RowsetConvertorParameters.getErrorElement("11238", "Can't complete checkRestartInstance command for apptier. see log files.")); 
        }
        return result;
    }
	
	/**
	 * Get Parameters object which assistance load corolation code from DB
	 * @param dbAppTier the Apptier
	 * @param dbEnvironment the requested DbEnvironment
	 * @return the requested Parameters
	 * @throws Exception with error message
	 */
	private Parameters checkInstance( DbAppTier dbAppTier, DbEnvironment dbEnvironment) throws Exception {
		Parameters htmp = new Parameters();
		StringBuffer IDCHECK = new StringBuffer( );	
		
		List<?> instances =  m_request.getChildren( "instance" );
		for (Object instanceObj : instances) {
			Element instance = (Element)instanceObj; 
			String operation = 	instance.getChild("original_apptier_operation").getText();
		
			// Joins the id of every "instance" child whose original_apptier_operation is "move"
			// into a comma list: ids 5 (move), 7 (other), 9 (move) give "5,9".
			if("move".equals(operation))
			{
				String strTmp = instance.getChild("id").getText();
				// Empty ids are skipped, so no stray commas appear.
				if (strTmp != null && !strTmp.equals("")) {
				 	if (IDCHECK.length() == 0)
				 		IDCHECK.append(strTmp);
				 	else IDCHECK.append(",").append(strTmp);
				}
			}
		}
		// With no moved instances the list becomes "0", so INSTANCES_ID is never empty.
		if (IDCHECK.length() == 0)
			IDCHECK.append("0");
		htmp.setParameter("INSTANCES_ID",IDCHECK.toString() );
		htmp.setParameter("APP_ID",dbAppTier.getId());
		htmp.setParameter("ENV_ID",dbEnvironment.getId() );
		return htmp;
	}

	/**
	 * Get Parameters object contains the information from specifc elment
	 * 
	 * @param elRoot - the specific element
	 * @param isAttribyte - false = element contain element in the child 		 
	 * 
	 * @return Parameters
	 * @throws PssInternalException with error message
	 */
	private Parameters buildDbVars(Element elRoot, boolean isAttribyte) throws PssInternalException{
	      Parameters htmp = new Parameters();
	      // Only the child-element form is built; with isAttribyte true the result is empty.
	      // Children are read from m_request, the element perform passes in.
	      if (!isAttribyte) {
	    		Element elTmp = null;
	    		for (Iterator<?> it = m_request.getChildren().iterator(); it.hasNext();) {
	    			elTmp = ((Element) it.next());
	    			// Tag names are upper-cased and text trimmed, so <name> Foo </name> becomes
	    			// NAME=Foo.
	    			htmp.setParameter( EnhancedString.upper(elTmp.getName()),	elTmp.getText().trim());
	    		}
	      }
	      return htmp;	
	}
}
