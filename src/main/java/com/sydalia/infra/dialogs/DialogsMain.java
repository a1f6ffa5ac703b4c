/*
 * Handles XML dialog requests for definitions and their rules. It answers each request with an XML
 * dialogs response. serverClassFunction resets the query builder, the response root and the
 * logger, then parseExecDialogsRequest checks the root. An init request goes to getGuiConstants;
 * otherwise the method named under queries/meta-data/method is called by reflection with the
 * queries element. The shared handlers (getDefinitionsList, deleteDefinition, setDefinition) queue
 * predefined requests into queriesBuilder, using request names that subclasses put in the PDQ
 * fields. They send all queued requests in one call to the focal server and add an error element
 * or a no-error element to responseElm. After a successful delete or set, the code runs a database
 * backup, syncs to all proxies and sends an informer signal. Subclasses supply validation,
 * translation, saved-definition and informer-mode hooks.
 */
package com.sydalia.infra.dialogs;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.dialogs.sla.AvailabilitySlaDialog;
import com.sydalia.infra.dialogs.utils.DialogTrackChange;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.dialogs.utils.TrackChange;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;

/**
 *<B> This class is the parent class for the whole Dialogs section. </B>
 * It defines a group of functions that handle an incoming dialog requests and return a dialog response.
 * The dialog request will be analyzed and handled accroding to its content with a dedicated func.
 */
public abstract class DialogsMain
{
    /**
     * Name of the predefined request being queued; it is passed as both the request id and the
     * request name to addPreDefinedRequest.
     */
    private String predefQueryName;
    /**
     * Name-to-value map built from the request parameters. It is replaced before each predefined
     * request is queued, so it only holds the values for the request being added.
     */
    private Hashtable<String, String> params = new Hashtable<String, String>();
    /**
     * Only handleException sets this field. The success path of serverClassFunction uses a local
     * variable with the same name instead.
     */
    private Document     responseDoc = null;
    /**
     * Built again by initial for each request. It gathers every predefined request queued by a
     * handler until sendRequestToFocal sends them together.
     */
    protected QueriesBuilder queriesBuilder;
    /**
     * Root of the response, named "dialogs-response". Handlers add the error or no-error element
     * and their results here, and wrap it in a new Document when they return.
     */
    protected Element responseElm;
    /**
     * Loaded by initial, so it is null until serverClassFunction has run initial for the current
     * request.
     */
    private Logger logger;
    /**
     * File of predefined requests passed to every addPreDefinedRequest call in this class.
     */
    protected String     predefinedFileName;
    /**
     * Name given to LogService.loadLogger in initial; it must hold a value before
     * serverClassFunction is called.
     */
    protected String     loggerName;
    /**
     * Connection pool name given to the QueriesBuilder constructor; it defaults to "main".
     */
    protected String connPool = "main";
    /**
     * This field names a set of pre-defined request that will be used in the insert command.
     */
    protected String[] insertDefPDQ;
    /**
     * This field names a set of pre-defined request that will be used in the insert command.
     */
    protected String insertRulePDQ;
    /**
     * This field names a set of pre-defined request that will be used in the delete command.
     */
    protected String[] deleteDefPDQ;
    /**
     * This field names a set of pre-defined request that will be used in the delete command.
     */
    protected String deleteRuleByDefIdPDQ;

    /**
     * Request name that setDefinition queues once for each rule in the "delete" section of the
     * rules difference.
     */
    protected String deleteRuleByRuleIdPDQ;
    /**
     * This field names a set of pre-defined request that will be used in the get defenition command.
     */
    protected String getDefListPDQ;
    /**
     * This field names a set of pre-defined request that will be used in the get rules command.
     */
    protected String getRulesListPDQ;

    /**
     * This field names a set of pre-defined request that will be used in the update rule command.
     */
    protected String updateRulePDQ;
    /**
     * This field names a set of pre-defined request that will be used in the update command.
     */
    protected String[] updateDefPDQ;

    /**
     * Definition id found by setDefinition. It is passed as def_id to every queued rule request
     * and to updateTranslations.
     */
    protected int m_defId = 0;
    /**
     * Lazily filled caches of the definition's new, update and unchanged parameters, read by
     * getDefinitionParameter. After the first non-null value is stored it is kept for the life of
     * the instance.
     */
    private SetupParameters m_definitionNewParameters = null;
    private SetupParameters m_definitionUpdateParameters = null;
    private SetupParameters m_definitionUnchangedParameters = null;
    /**
     * Caches of the rule parameters in the new, update and unchanged sections. Each list is filled
     * on the first call that finds parameters, and each entry gets an "id" parameter copied from
     * its element.
     */
    private List<SetupParameters> m_definitionRulesNewParameters =
        new LinkedList<SetupParameters>();
    private List<SetupParameters> m_definitionRulesUpdateParameters =
        new LinkedList<SetupParameters>();
    private List<SetupParameters> m_definitionRulesUnchangedParameters =
        new LinkedList<SetupParameters>();


    /**
     * This method retrieves the insertDefPDQ field.
     *
     * @return String[]
     */
    public String[] getInsertDefPDQ()
    {
        // setDefinition queues one insert request per name in this array. A null array gives a
        // NullPointerException there, which is reported as an XML reading error.
        return insertDefPDQ;
    }

    /**
     * This method retrieves the insertRulePDQ field.
     *
     * @return String
     */
    public String getInsertRulePDQ()
    {
        return insertRulePDQ;
    }

    /**
     * This method retrieves the deleteDefPDQ field.
     *
     * @return String[]
     */
    public String[] getDeleteDefPDQ()
    {
        // Used by deleteDefinition for each name, and by setDefinition when the definition
        // difference has only a delete section.
        return deleteDefPDQ;
    }

    /**
     * This method retrieves the deleteRuleByRuleIdPDQ field.
     *
     * @return String
     */
    public String getdeleteRuleByRuleIdPDQ()
    {
        return deleteRuleByRuleIdPDQ;
    }

    /**
     * This method retrieves the deleteRuleByDefIdPDQ field.
     *
     * @return String
     */
    public String getdeleteRuleByDefIdPDQ()
    {
        return deleteRuleByDefIdPDQ;
    }

    /**
     * This method retrieves the getDefListPDQ field.
     *
     * @return String
     */
    public String getGetDefListPDQ()
    {
        return getDefListPDQ;
    }

    /**
     * This method retrieves the getRulesListPDQ field.
     *
     * @return String
     */
    public String getGetRulesListPDQ()
    {
        return getRulesListPDQ;
    }

    /**
     * This method retrieves the updateDefPDQ field.
     *
     * @return String[]
     */
    public String[] getUpdateDefPDQ()
    {
        return updateDefPDQ;
    }

    /**
     * This method retrieves the updateRulePDQ field.
     *
     * @return String
     */
    public String getUpdateRulePDQ()
    {
        return updateRulePDQ;
    }

    /**
     * This method set all the hard code values of the class
     *
     * @return void
     */
    private void initial()
    {
        // A new builder for each request means only the predefined requests queued by this request
        // are sent.
        queriesBuilder = new QueriesBuilder(connPool, true);
        // The response root is created again here, so content added by an earlier request on the
        // same instance is not carried over.
        responseElm = new Element("dialogs-response");
        // Logger used by every handler; loggerName must be set before this runs.
        logger = LogService.loadLogger(this.loggerName, null, "IN", "FP", null,
                                       null, false, null);
    }

    /**
     * this is the communication method between the calling module
     * and the process.
     *
     * @param  data
     * @return void
     */
    public void serverClassFunction(ServerClassDataInterface data) throws Exception
    {
        // Only InfraException is caught; any other exception from getXml, putXml or the handlers
        // reaches the caller.
        try{
            Document requestDoc = data.getXml();
            // Must run before parsing, because parseExecDialogsRequest and every handler use
            // logger, queriesBuilder and responseElm.
            initial();

            // This local responseDoc hides the field of the same name; the field is only used on
            // the error path below.
            Document responseDoc = parseExecDialogsRequest(requestDoc);
            data.putXml(responseDoc);
        }
        catch (InfraException e){
            // Builds the field responseDoc from responseElm plus an error element; that field is
            // then returned in place of a normal response.
            handleException(e);
            data.putXml(responseDoc);            
        }
    }

    /**
     * Logs the failure and adds the error element from getDialogsError to responseElm. Any content
     * a handler already added stays in place ahead of the error.
     */
    private void handleException(InfraException e) throws PssInternalException{
        logger.log(Level.SEVERE, "1000190", null, null, e);

        DialogsErr dialogsError = getDialogsError(e);
        responseElm.addContent(dialogsError.getErrorElement());
        responseDoc = new Document(responseElm);

        // Logs the finished error response document at CONFIG level.
        logger.log(Level.CONFIG, "1000191", null, new Object[]{"The consumer request is:\n" +
                    DialogsUtils.printXmlDoc(responseDoc, true)});
    }

    /**
     * retrieve the dialogs error from the exception
     * @param e
     * @return
     * @throws PssInternalException
     */
    private DialogsErr getDialogsError(InfraException e) throws PssInternalException{
        // An InfraException with a cause is shown through a UiMessage built from it. One without a
        // cause gets the fixed code 11090 and its generic text. A permission refusal wrapped by a
        // handler's catch (Exception) has a cause, so it takes the UiMessage path.
        Throwable cause = e.getCause();
        if(cause != null){

            return new DialogsErr(new UiMessage(e), "Error");
        }
        else{
            return new DialogsErr(11090, "An error occurred in the server. Look at the exceptions below.",
                          "Error", null);
        }
    }

    /**
     * This method receives a dialogs request and routes the request to the proper
     * sub method.
     *
     * @param  requestDoc - The xml dialogs request
     * @return org.jdom.Document - a dialogs response
     * @exception PssInternalException
     */
    private Document parseExecDialogsRequest(Document requestDoc) throws PssInternalException
    {
        // Read outside the try block, so a missing login-user-id fails here without the wrapping
        // done by the catch clauses below.
        Element rootElm = requestDoc.getRootElement();
        String userId = XMLUtility.getChildTextMandatory(rootElm, "login-user-id");
        Document dialogsResponse = null;
        String methodName = null;
        
        try
        {
            // Reflection only finds public methods whose single parameter is an org.jdom.Element,
            // such as getDefinitionsList, deleteDefinition, setDefinition, or a public method of
            // that shape in the subclass.
            Class[] paramTypes = {Class.forName("org.jdom.Element") } ;

            logger.log(Level.FINE, "The consumer request is:\n" +
                        DialogsUtils.printXmlDoc(requestDoc, false));

            // The root must be named exactly "dialogs-request".
            if (rootElm.getName().compareTo("dialogs-request") != 0)
            {
                // This InfraException has no cause, but the final catch (Exception) below catches
                // it and wraps it again with the generic server message.
                throw new InfraException(null, "Invalid root element: " + rootElm.getName());
            }

            // create dialogs response
            Element initElm = rootElm.getChild("init");
            // Any "init" child selects the constants response, whatever it contains, and the rest
            // of the request is ignored.
            if (initElm != null)
            {
                dialogsResponse = getGuiConstants(userId);
            }
            else
            {
                // A missing "queries" element causes a NullPointerException on the next line,
                // which is reported as an XML validation error.
                Element queries = rootElm.getChild("queries");
                // Copies the user id into queries, because the handlers receive only this element
                // and read login-user-id from it.
                queries.addContent(new Element("login-user-id").setText(userId));

                String language = rootElm.getChildText("language-code");
                
                // The language code is copied only when present and non-empty.
                if (language != null && !language.isEmpty())
                {
                    queries.addContent(new Element("language-code").setText(language));
                }
                
                // find require method name from meta   
                methodName = queries.getChild("meta-data").getChild("method").getText();
                Object[] paramVal = {queries};
                Class requiredClass = getClass();
                Method method = requiredClass.getMethod(methodName, paramTypes);
                // The handler's returned Document becomes the response. Each handler builds it
                // around the shared responseElm.
                dialogsResponse = (org.jdom.Document)method.invoke(this, paramVal);

                logger.log(Level.FINE, "The final response document is:\n" +
                            DialogsUtils.printXmlDoc(dialogsResponse, true));
            }
            return dialogsResponse;
            
        }
        catch (NullPointerException e){
            // A NullPointerException from a missing element, either here or inside the reflection
            // lookup, is reported as an XML validation error.
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (NoSuchMethodException e){
            throw new InfraException(e, "Invalid dialog method: " + methodName);
        }
        catch (InvocationTargetException e){
            // Reflection wraps what the handler threw; the unwrapped exception becomes the cause,
            // and no message is given.
            throw new InfraException(e.getTargetException(),null);
        }
        catch (Exception e){
            throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
        }
    }

    /**
     * this method generates an xml document containing the const gui data of the specific dialog.
     * @return Document
     */
    protected Document getGuiConstants(String userId) throws PssInternalException
    {
        // Default for dialogs that do not override it: every init request then fails with this
        // exception.
        throw new InfraException(null, "An error occurred on dialog initialization.");
    }

    /**
     * This meathod send the query to the focal
     * @return Document
     */
    protected Document sendRequest() throws Exception{
        // Sends everything queued in queriesBuilder so far, for subclasses that build their own
        // requests.
        return queriesBuilder.sendRequestToFocal();
    }

    /**
     * Whether this dialog handles rules in addition to the definition
     */
    protected boolean hasRules() {return true; }
    
    /**
     * Queues a definitions-list request and, when hasRules is true, a rules-list request with the
     * same parameters. Both are sent in one call, and the reply is turned into a hierarchy
     * document under the response root.
     */
    public Document getDefinitionsList(Element queries) throws PssInternalException
    {
        List paramList = new ArrayList();
        Document hierarchyDoc = null, pwResponse = null;
        try
        {
            // add pull definitons spacial predefined request
            Element predefQuery = queries.getChild("predefined-request");
            // Reads queries/predefined-request/parameters/parameter; if any of these levels is
            // missing, the NullPointerException is caught below.
            paramList = predefQuery.getChild("parameters").getChildren("parameter");
            params = DialogsUtils.initPropery(paramList);
            predefQueryName = getGetDefListPDQ();
            queriesBuilder.addPreDefinedRequest(predefQueryName, predefQueryName,
            null, null, predefinedFileName, null, params,null);
            
            // add pull rules spacial predefined request
            if (hasRules())
            {
                // The rules request reuses the same params map as the definitions request.
                predefQueryName = getGetRulesListPDQ();
                queriesBuilder.addPreDefinedRequest(predefQueryName, predefQueryName,
                null, null, predefinedFileName, null, params,null);
            }
            logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" +
                       DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));
            pwResponse = queriesBuilder.sendRequestToFocal();
            logger.log(Level.FINE, "The response from Performance Warehouse is:\n" +
                       DialogsUtils.printXmlDoc(pwResponse, true));
            // Error codes in the reply give error 11051 inside a normal returned response; no
            // exception is thrown.
            if (DialogsUtils.checkErrorCodesExistence(pwResponse))
            {
                logger.warning("-1", "Failed to retrieve definitions list. Error details: " + 
                            DialogsUtils.printXmlDoc(pwResponse, true), null);
                responseElm.addContent(new DialogsErr(11051, "could not get definitions list", "Error", null).getErrorElement());
                return new Document(responseElm);
            }
            DialogsHierarchy hierarchy = new DialogsHierarchy();
            // DialogsHierarchy receives this dialog, the rules flag, the user id and a UiLanguage
            // built from queries to build the tree.
            hierarchyDoc = hierarchy.getHirarchyDoc(pwResponse, this, hasRules(), queries.getChildText("login-user-id"), new UiLanguage(queries));
            // The no-error element goes before the hierarchy content.
            responseElm.addContent(new DialogsErr().getNoError());
            // JDOM allows an element to have only one parent, so the hierarchy root is detached
            // from its document before it is added to responseElm.
            return new Document(responseElm.addContent(hierarchyDoc.getRootElement().detach()));
        }
        catch (NullPointerException e){
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (RetrieverException e){
            throw new InfraException(e, "An error occurred on the Performance Warehouse retrieval module:\n");
        }
        catch (Exception e){
            throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
        }
    }

    /**
     * Deletes the definition named by the "id" parameter. The definition delete requests and the
     * delete of its rules by definition id are queued together and sent in one call.
     */
    public Document deleteDefinition(Element queries) throws PssInternalException
    {
        Document pwResponse = null;
        try
        {
            Element predefQuery = queries.getChild("predefined-request");
            List paramList = predefQuery.getChild("parameters").getChildren("parameter");

            params = DialogsUtils.initPropery(paramList);

            // A missing or non-numeric "id" makes parseInt throw, and that exception reaches the
            // generic catch at the end.
            int deletedDefId = Integer.parseInt(params.get("id"));
            // The permission check runs before anything is queued, so a refused user causes no
            // delete request to be sent.
            verifyDeletePermissions(queries.getChildText("login-user-id"), deletedDefId);

            // One delete request is queued for each name in deleteDefPDQ, all with the same
            // params.
            for (int i=0; i< getDeleteDefPDQ().length; i++)
            {
                predefQueryName = getDeleteDefPDQ()[i];
                queriesBuilder.addPreDefinedRequest(predefQueryName, predefQueryName,
                null, null, predefinedFileName, null, params, null);
            }
            // Rules are deleted by definition id after the definition requests, within the same
            // send.
            predefQueryName = getdeleteRuleByDefIdPDQ();
            queriesBuilder.addPreDefinedRequest(predefQueryName, predefQueryName,
                                                null, null, predefinedFileName, null, params, null);
            logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" +
                       DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));
            pwResponse = queriesBuilder.sendRequestToFocal();

            logger.log(Level.FINE, "The response from Performance Warehouse is:\n" +
                       DialogsUtils.printXmlDoc(pwResponse, true));

            // Both an error code and a reply where checkIfActionDone is false give error 11053.
            // Translations, backup, sync and proxy signals then do not run.
            if (DialogsUtils.checkErrorCodesExistence(pwResponse)){
                logger.warning("-1",
                    "Failed to delete definition. Error details: " +
                    DialogsUtils.printXmlDoc(pwResponse, true), null);
                responseElm.addContent(new DialogsErr(11053, "could not delete definition", "Error", null).getErrorElement());
            }
            else if (!DialogsUtils.checkIfActionDone(pwResponse)){
                responseElm.addContent(new DialogsErr(11053, "could not delete definition", "Error", null).getErrorElement());
            }
            else{
                // Translations are removed only after the database reports the delete as done.
                deleteTranslations(deletedDefId);
                responseElm.addContent(new DialogsErr().getNoError());

                // Backup failures are only logged, so the no-error element already added stays in
                // the response.
                doHsqlBackUp();
                SyncProxy.syncToAllProxies(false, true, true);
                // Every proxy returned by DbProxies.loadAll(true) is signalled. Unlike
                // setDefinition, no single proxy is picked by alias.
                for (DbProxy dbProxy : DbProxies.loadAll(true)) {
                    informProxy(dbProxy.getId());
                }
            }
        }
        catch (NullPointerException e){
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (RetrieverException e){
            throw new InfraException(e, "An error occurred on the Performance Warehouse retrieval module:\n");
        }
        catch (Exception e){
            throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
        }
        return new Document(responseElm);
    }

    /**
     * Checks, as setDefinition does for the definition it saves, that the user may administrate
     * the technology of the saved definition that a delete names
     */
    protected void verifyDeletePermissions(String userId, int defId) throws PssInternalException
    {
        // Builds a small queries element shaped like a setDefinition request:
        // queries/login-user-id and definition/new/parameters. This lets verifyPermissions check
        // the stored definition's technology.
        Element parameters = new Element("parameters");
        String technology = getSavedDefinitionTechnology(defId);
        // When the technology is null, no parameter is added, so verifyPermissions checks the
        // TECHNOLOGY resource with a null name. The parameters element has no "id" attribute, so
        // the SLA branch there is skipped.
        if (technology != null)
            parameters.addContent(new Element("parameter").setAttribute("name", "technology").setAttribute("value", technology));
        verifyPermissions(new Element("queries").addContent(new Element("login-user-id").setText(userId))
            .addContent(new Element("definition").addContent(new Element("new").addContent(parameters))));
    }

    /**
     * The technology of a saved definition, or null where the dialog's definitions have none
     */
    protected String getSavedDefinitionTechnology(int defId) throws PssInternalException
    {
        // Default for dialogs whose definitions carry no technology.
        return null;
    }

    /**
     * Retrieves user and checks that permission is OK
     * @throws PssInternalException if the user has no permission
     */
    protected void verifyPermissions(Element xml) throws PssInternalException
    {
        // The user is loaded from login-user-id. The permission is checked either on the SLA's
        // instance or on the technology named in definition/new/parameters.
        final String userId = xml.getChildText("login-user-id");
        User user = User.loadById(userId);

        Element parameters = xml.getChild("definition").getChild("new")
                                                       .getChild("parameters");

        // The only permission checked is ADMINISTRATE with the EXECUTE operation, for both the
        // instance and the technology paths.
        Permission permission = PermissionsFactory
            .produce(PermissionTypes.ADMINISTRATE.toString(),
                     PermissionOperations.EXECUTE.toString());

        // The "id" attribute of the new parameters is treated as an SLA availability record id; a
        // non-numeric value makes parseInt throw.
        String slaInstance = parameters.getAttributeValue("id");
        if (slaInstance != null) {
            DbInstanceSlaAvailability dbInstanceSlaAvailability = DbInstanceSlaAvailability
                .loadById(Integer.parseInt(slaInstance), false);
            // When the record exists, only its instance is checked. When an id is given but no
            // record is loaded, the check falls through to the technology path.
            if (dbInstanceSlaAvailability != null) { //SLA exists?
                final String instanceId = 
                    String.valueOf(dbInstanceSlaAvailability.getInstance().getId());
                if (!user.checkPermission(ResourcesFactory.produce("INSTANCE", instanceId), 
                                          true, permission)) {
                    throw new PssInternalException(17859, "No permissions");
                }
                return; // SLA and its permission were both checked
            }
        }

        // Otherwise check permission by the technology or source parameter
        String technology = null;
        // The first parameter named "technology" or "source" gives the resource name; later ones
        // are ignored.
        for (Object parameter : parameters.getChildren()) {
            Element parameterXml = (Element) parameter;
            String name = parameterXml.getAttributeValue("name");
            // A parameter with no name attribute makes equals throw a NullPointerException here.
            if (name.equals("technology") || name.equals("source")) {
                technology = parameterXml.getAttributeValue("value");
                break;
            }
        }
        // If neither parameter is present, technology stays null and the TECHNOLOGY check is made
        // with a null name.
        if (!user.checkPermission(ResourcesFactory.produce("TECHNOLOGY", 
                                                           technology), true, permission)) {
            throw new PssInternalException(17859, "No permissions");
        }
    }


    /**
     * Reconstructs the new parameters for a given rule
     * @param definition
     * @return
     * @throws PssInternalException
     */
    private List<SetupParameters> getDefinitionRulesNewParameters(
             Element definition) throws PssInternalException {
        // The list is filled only while empty. A definition with no new rules leaves it empty, so
        // each later call reads the element again.
        if (m_definitionRulesNewParameters.size() == 0) {
            // The definition must have a "new" child, or a NullPointerException is thrown.
            final List newRulesParameters = definition.getChild("new")
                .getChildren("parameters");
            if (newRulesParameters.size() > 0) {
                for (Object ruleParameters : newRulesParameters) {
                    final SetupParameters parameters =
                        new SetupParameters((Element)ruleParameters);
                    m_definitionRulesNewParameters.add(parameters);
                    // The parameters element's own "id" attribute becomes an "id" parameter. It is
                    // null when the element has no such attribute.
                    parameters.setParameter("id",
                            ((Element)ruleParameters).getAttributeValue("id"));
                }
            }
        }

        return m_definitionRulesNewParameters;
    }


    private List<SetupParameters> getDefinitionRulesUpdateParameters(
            Element definition) throws PssInternalException
    {
        // Same caching rule as the new rules, using the "update" section, which must exist.
        if (m_definitionRulesUpdateParameters.size() == 0) {
            final List updateRulesParameters = definition.getChild("update")
                .getChildren("parameters");
            if (updateRulesParameters.size() > 0) {
                for (Object ruleParameters : updateRulesParameters) {
                    final SetupParameters parameters =
                        new SetupParameters((Element)ruleParameters);
                    m_definitionRulesUpdateParameters.add(parameters);
                    parameters.setParameter("id", 
                           ((Element)ruleParameters).getAttributeValue("id"));
                }
            }
        }

        return m_definitionRulesUpdateParameters;
    }

    private List<SetupParameters> getDefinitionRulesUnchangedParameters(
            final Element definition) throws PssInternalException
    {
        // Same caching rule, using the "unchanged" section, which must exist.
        if (m_definitionRulesUnchangedParameters.size() == 0) {
            final List updateRulesParameters = definition.getChild("unchanged")
                .getChildren("parameters");
            if (updateRulesParameters.size() > 0) {
                for (Object ruleParameters : updateRulesParameters) {
                    final SetupParameters parameters =
                        new SetupParameters((Element)ruleParameters);
                    m_definitionRulesUnchangedParameters.add(parameters);
                    parameters.setParameter("id",
                            ((Element)ruleParameters).getAttributeValue("id"));
                }
            }
        }

        return m_definitionRulesUnchangedParameters;
    }

    protected List<SetupParameters> getDefinitionRulesParameters(
            Element definition) throws PssInternalException
    {
        // Returns a new list each call, joining new, update and unchanged rules in that order;
        // deleted rules are not included. The inner lists are the shared caches, so they reflect
        // the first definition that filled them.
        List<SetupParameters> definitionRulesParameters =
                new LinkedList<SetupParameters>();

        definitionRulesParameters.addAll(getDefinitionRulesNewParameters(
                definition));
        definitionRulesParameters.addAll(getDefinitionRulesUpdateParameters(
                definition));
        definitionRulesParameters.addAll(getDefinitionRulesUnchangedParameters(
                definition));

        return definitionRulesParameters;
    }
    
    private SetupParameters getDefinitionNewParameters(
            Element definition) throws PssInternalException
    {
        // Once a value is cached, later calls return it even when given a different definition
        // element.
        if (m_definitionNewParameters == null) {
            // The definition must have a "new" child; an absent "parameters" element leaves the
            // cache null so the next call tries again.
            Element newParameters =
                definition.getChild("new").getChild("parameters");

            if (newParameters != null) {
                m_definitionNewParameters = new SetupParameters(newParameters);
            }
        }

        return m_definitionNewParameters;
    }
    
    private SetupParameters getDefinitionUpdateParameters(
            Element definition) throws PssInternalException
    {
        if (m_definitionUpdateParameters == null) {
            Element updateParameters =
                definition.getChild("update").getChild("parameters");

            if (updateParameters != null) {
                m_definitionUpdateParameters =
                        new SetupParameters(updateParameters);
            }
        }

        return m_definitionUpdateParameters;
    }
    
    private SetupParameters getDefinitionUnchangedParameters(
            Element definition) throws PssInternalException
    {
        if (m_definitionUnchangedParameters == null) {
            Element unchangedParameters =
                definition.getChild("unchanged").getChild("parameters");

            if (unchangedParameters != null) {
                m_definitionUnchangedParameters =
                        new SetupParameters(unchangedParameters);
            }
        }

        return m_definitionUnchangedParameters;
    }
    
    protected String getDefinitionId(Element definition) {
        // The default is "-1" when neither the update nor the unchanged section has parameters.
        // New definitions therefore give "-1", because the "new" section is not read.
        String definitionId = "-1";
        // The "update" child must exist, and "unchanged" must too when update has no parameters;
        // otherwise a NullPointerException is thrown. Parameters without an "id" attribute give
        // null.
        Element parameters = definition.getChild("update").getChild("parameters");

        if (parameters == null) {
            parameters = definition.getChild("unchanged").getChild("parameters");
        }
        if (parameters != null) {
            definitionId = parameters.getAttributeValue("id");
        }

        return definitionId;
    }

    protected String getDefinitionParameter(Element definition, 
                                            String parameterName) throws PssInternalException
    {
        // Sections are tried in the order new, update, unchanged, and the first with parameters
        // supplies the value. The method returns null only when none of the three has parameters.
        String definitionName = null;
        SetupParameters parameters = getDefinitionNewParameters(definition);

        if (parameters == null) {
            parameters = getDefinitionUpdateParameters(definition);
        }
        if (parameters == null) {
            parameters = getDefinitionUnchangedParameters(definition);
        }
        if (parameters != null) {
            definitionName = parameters.getParameter(parameterName, true).getValue();
        }

        return definitionName;
    }

    protected String getDefinitionName(Element definition) throws PssInternalException
    {
        // The definition's "name" parameter, found with the same section order.
        return getDefinitionParameter(definition, "name");
    }

    protected String getDefinitionProxyAlias(Element definition) throws PssInternalException
    {
        // Alias read by handleInformer to choose which proxy to signal after a save.
        return getDefinitionParameter(definition, "proxy_alias");
    }

    /**
     * Called by setDefinition with the root of the definition difference, after the definition
     * requests are queued and before anything is sent. Throwing here stops the save before the
     * send.
     */
    protected abstract void validateDefinition(Element definition) throws PssInternalException;

    /**
     * Checks that a definition rule parameter are consistence with the definition
     * @param definition
     * @param setDefinitionRuleElm
     * @throws PssInternalException
     */
    protected abstract void validateDefinitionRule(Element definition,
                                                   Element setDefinitionRuleElm)
                                            throws PssInternalException;

    /**
     * Mode sent with every informer signal from informProxy.
     */
    protected abstract String getInformerMode() throws PssInternalException;

    /**
     * Called by deleteDefinition only after the database confirms the delete.
     */
    protected abstract void deleteTranslations(int defId) throws PssInternalException;

    /**
     * This method set all the parameters of a spesific pull definition.
     *
     * @param  queries
     * @return org.jdom.Document
     */
    public Document setDefinition(Element queries) throws PssInternalException
    {
        // Saves a definition by comparing the request's old and new copies. It queues the insert,
        // update or delete requests for the definition and then for its rules, validates, sends
        // everything in one call, and then updates translations, backs up, syncs and signals
        // proxies.
        logger.log(Level.FINE, DialogsUtils.printXmlDoc(queries.getDocument(), false));
        // One tracker computes both the definition difference and the rules difference.
        TrackChange tracker = new DialogTrackChange();
        
        try {
            // Permission is checked before any difference is computed or any request is queued.
            verifyPermissions(queries);
            
            Element oldElmDef  = queries.getChild("definition").getChild("old");
            Element newElmDef  = queries.getChild("definition").getChild("new");
            String updateDate = queries.getChild("meta-data").getChildText("last_updated");
            // The difference root has new, update, delete and unchanged sections, each holding
            // "parameters" elements; the branches below read them in that order.
            Document updateDoc = tracker.calcDifference(oldElmDef, newElmDef);
            logger.log(Level.FINE, DialogsUtils.printXmlDoc(updateDoc, true));

            Element difListElm = updateDoc.getRootElement();
            // Stays 0 unless the new branch takes a sequence value.
            int id = 0;

            // Only the first non-empty section is handled: new, then update, then delete, then
            // unchanged. For example, a difference with both new and update parameters queues only
            // the insert requests.
            if(difListElm.getChild("new").getChildren("parameters").size()>0)
            {
                // Values of name, value1 and value2 are checked before the sequence is advanced or
                // any request is queued.
                validateParameters(difListElm.getChild("new").getChildren("parameters"));

                // get the next sequence id for the new definition
                id = HsqldbSequence.getCounter();
                for (int i=0; i< getInsertDefPDQ().length; i++)
                {
                    // get def id
                    m_defId = updateDef(difListElm.getChild("new").getChildren("parameters"),
                                        getInsertDefPDQ()[i],updateDate,
                                        "new", id);
                }
            }
            else if (difListElm.getChild("update").getChildren("parameters").size()>0)
            {
                validateParameters(difListElm.getChild("update").getChildren("parameters"));
                // For updates, the id comes from each parameters element, and m_defId keeps the id
                // from the last call.
                for (int i=0; i< getUpdateDefPDQ().length; i++)
                {
                    m_defId = updateDef(difListElm.getChild("update").getChildren("parameters"),
                                        getUpdateDefPDQ()[i],updateDate,"update", id);
                }
            }
            else if (difListElm.getChild("delete").getChildren("parameters").size()>0)
            {
                // The delete section uses the delete request names but passes action "update", so
                // updateDef reads the id attribute of each element.
                for (int i=0; i< getDeleteDefPDQ().length; i++)
                {
                    m_defId = updateDef(difListElm.getChild("delete").getChildren("parameters"),
                                        getDeleteDefPDQ()[i],updateDate,"update", id);
                }
            }
            else if (difListElm.getChild("unchanged").getChildren("parameters").size()>0) {
                // With nothing changed, no definition request is queued; the id is read from the
                // "id" attribute, and a non-integer value throws DataConversionException.
                m_defId = difListElm.getChild("unchanged").getChild("parameters").
                          getAttribute("id").getIntValue();
            }
            else
            {
                // Reached when all four sections are empty.
                throw new PssInternalException("Unhandled condition");
            }
            
            // validate definition paramters
            validateDefinition(updateDoc.getRootElement());

            logger.log(Level.FINE, new XmlPrinter(difListElm).toString());

            Element rulesListElm = null;
            
            if (hasRules())
            {
                // When hasRules is true, the request must contain rules/old and rules/new.
                Element oldElmRule  = queries.getChild("rules").getChild("old");
                Element newElmRule  = queries.getChild("rules").getChild("new");
   
                Document rulesUpdateDoc = tracker.calcDifference(oldElmRule, newElmRule);
    
                logger.log(Level.FINE, DialogsUtils.printXmlDoc(rulesUpdateDoc, true));
    
                rulesListElm = rulesUpdateDoc.getRootElement();
                
                // New rules each get their own sequence id and use m_defId as their def_id.
                if(rulesListElm.getChild("new").getChildren("parameters").size()>0){
                    updateRule(rulesListElm.getChild("new").getChildren("parameters"),
                            getInsertRulePDQ(),updateDate,"new", m_defId);
                }
                if(rulesListElm.getChild("update").getChildren("parameters").size()>0){
                    updateRule(rulesListElm.getChild("update").getChildren("parameters"),
                            getUpdateRulePDQ(),updateDate,"update", m_defId);
                }
                // Deleted rules also have their translations removed while updateRule queues them,
                // before the send.
                if(rulesListElm.getChild("delete").getChildren("parameters").size()>0){
                    updateRule(rulesListElm.getChild("delete").getChildren("parameters"),
                            getdeleteRuleByRuleIdPDQ(),updateDate,"delete", m_defId);
                }
                
                logger.log(Level.FINE, new XmlPrinter(difListElm).toString());
    
                // validate definition
                Element updateRuleNewList = rulesUpdateDoc.getRootElement().getChild("new");
                // Only the new rules' name, value1 and value2 are checked, and this happens after
                // their requests are queued but before the send.
                validateParameters(updateRuleNewList.getChildren("parameters"));
                validateDefinitionRule(updateDoc.getRootElement(), rulesUpdateDoc.getRootElement());
            }

            // Sends every definition and rule request queued above in one call.
            Document pwResponse = queriesBuilder.sendRequestToFocal();

            logger.log(Level.FINE, "The response from Performance Warehouse is:\n" +
                       DialogsUtils.printXmlDoc(pwResponse, true));

            // Both an error code and a reply where checkIfActionDone is false give error 11054
            // inside a normal response.
            if (DialogsUtils.checkErrorCodesExistence(pwResponse)){
                logger.warning("-1", "Failed to set definition. Error details: " +
                            DialogsUtils.printXmlDoc(pwResponse, true), null);
                responseElm.addContent(new DialogsErr(11054, "could not set the definition",
                              "Error", null).getErrorElement());
                return new Document(responseElm);
            }
            if (!DialogsUtils.checkIfActionDone(pwResponse)){
                responseElm.addContent(new DialogsErr(11054, "could not set the definition",
                              "Error", null).getErrorElement());
                return new Document(responseElm);
            }
            else 
            {
                // A clone is passed because prepareSetResponse removes the parameters from the
                // element it is given; rulesListElm is passed as it is.
                responseElm.addContent(prepareSetResponse((Element)difListElm.clone(), rulesListElm));
                responseElm.addContent(new DialogsErr().getNoError());

                // Translations, backup, sync and the informer signal run only after a confirmed
                // save.
                updateTranslations(m_defId);
                doHsqlBackUp();

                SyncProxy.syncToAllProxies(false, true, true);
                handleInformer(updateDoc.getRootElement());
            }
        }
        catch (InfraException e){
            // Rethrown unchanged so that the generic catch below does not wrap it again.
            throw e;
        }
        catch (NullPointerException e){
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (RetrieverException e){
            throw new InfraException(e, "An error occurred on the Performance Warehouse retrieval module:\n");
        }
        catch (Exception e){
            throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
        }
        
        return new Document(responseElm);
    }

    /**
     * Reading the list of proxies, sending signal by informer to proxies
     */
    private void handleInformer(Element definition) throws PssInternalException {
        DbProxy proxy = null;
        // The alias comes from the definition difference through getDefinitionParameter, which
        // uses the cache filled earlier in setDefinition.
        String proxyAlias = getDefinitionProxyAlias(definition);
        if ( proxyAlias != null ) {
            proxy = DbProxy.loadByAlias(proxyAlias, false);
        }
        // With no alias, or no proxy loaded for it, every proxy from DbProxies.loadAll(true) is
        // signalled in place of one.
        if(proxy != null)
            {
                int proxyId = proxy.getId();
                informProxy(proxyId);
            }
        else {
                for(DbProxy dbProxy : DbProxies.loadAll(true))
                    informProxy(dbProxy.getId());
        }
    }

    /**
     * Builds one informer request for the focal installation, naming the product code, the target
     * proxy id and this dialog's informer mode, and sends it by itself.
     */
    private void informProxy(int proxyId) throws PssInternalException {
        // Send signal
        InformerParameters parameters = new InformerParameters(
               RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
               InstallationCode.FOCAL.getCode(),
               null, proxyId, getInformerMode());
        //Do not retry
        parameters.setSynchronized(false);
        // Error suppression is set on the parameters before the request is added and sent.
        parameters.setSuppressError(true);

        // Send request
        InformerRequestor requestor = new InformerRequestor();
        // Each call uses a new requestor with one request, so a loop over proxies gives one send
        // per proxy.
        requestor.addRequest(parameters);
        requestor.send();
    }

    private void updateTranslations(int defId) throws PssInternalException{
        // Instances whose class is exactly AvailabilitySlaDialog skip the saved-definition lookup
        // and translation update.
        if(this.getClass().equals(AvailabilitySlaDialog.class))
            return;

        // The saved definition is read from the database after the save, using the id found by
        // setDefinition.
        DbDefinition definitions = getSavedDefinition(defId);

        definitions.updateTranslations();
    }

    protected abstract DbDefinition getSavedDefinition(int defId) throws PssInternalException;
    protected abstract void deleteOldDefinition(String title) throws PssInternalException;
    protected abstract void deleteRuleTranslation(int ruleId) throws PssInternalException;

    private void validateParameters(List parametersList) throws PssInternalException
    {

        // Each list entry is a "parameters" element, and each one is checked in turn.
        for (Object parameters : parametersList) {
            Element parametersElement = (Element)parameters;
            validateParameters(parametersElement);
        }
    }
    
    private void validateParameters(Element parametersElement) throws PssInternalException{
        for (Object parameter : parametersElement.getChildren("parameter")) {
            Element parameterElement = (Element)parameter;
            String parameterName = parameterElement.getAttributeValue("name");
            // Only parameters named name, value1 or value2 are checked against DbField's text rule
            // using the dialog's valid characters; all others pass unchecked.
            if (parameterName != null && (parameterName.equals("name") || 
                                          parameterName.equals("value1") ||
                                          parameterName.equals("value2")) )
            {
                String parameterValue = parameterElement.getAttributeValue("value");
                try {
                    DbField.isValidDbTextField(parameterValue, true, DialogsConsts.getValidChars());                    
                }
                catch (PssInternalException e) {
                    // Converted to InfraException with the same message, which setDefinition's
                    // catch (InfraException) rethrows without wrapping.
                    throw new InfraException(e, e.getMessage());
                }
            }
        }
        
    }
    
    /**
     * This method updates changes of a spesific pull definition
     *
     * @param parametersList The simple attributes to change
     * @param queryName The predefined query name to insert the new defenition
     * @param updateDate The last access date of the user
     * @return int
     * @exception PssInternalException when Exception has been throw
     */
    private int updateDef(List parametersList, String queryName,
                String updateDate, String action, int id)
    throws PssInternalException
    {

        // Queues one predefined request per "parameters" element. Each request uses a copy of the
        // element's parameters, with quoted values and an "id" parameter added.
        ListIterator paramIterator = parametersList.listIterator();

        List<Element> paramList = null;
        Element param;
        int DefId = 0;
        try {
            while (paramIterator.hasNext())
            {
                Element parametersElm = (Element)paramIterator.next();
                if(action.compareTo("new") == 0)
                {
                    // New definitions use the id given by the caller; other actions read the
                    // element's "id" attribute, and a missing attribute causes a
                    // NullPointerException.
                    DefId = id;
                }
                else
                {
                    DefId = parametersElm.getAttribute("id").getIntValue();
                }
                // The changes are made on a copy, so the request XML held by the caller keeps its
                // original values.
                Element clonedElm = (Element)parametersElm.clone();
                paramList = XMLUtility.getList(clonedElm.getChildren("parameter"));

                // add supplied parameters

                for (int i=0; i<paramList.size(); i++)
                {
                    Element paramTmpElm = paramList.get(i);
                    // Every value is passed through DialogsUtils.multipleQuot before it goes into
                    // the query parameters.
                    paramTmpElm.setAttribute("value", DialogsUtils.multipleQuot( paramTmpElm.getAttributeValue("value")));
                }
                // The id is appended as a parameter named "id" after the supplied parameters.
                param = new Element("parameter").setAttribute("name","id");
                param.setAttribute("value",String.valueOf(DefId));
                paramList.add(param);
                // params is rebuilt for this element, so each queued request carries only its own
                // values.
                params = DialogsUtils.initPropery(paramList);

                queriesBuilder.addPreDefinedRequest(queryName, queryName,
                null, null, predefinedFileName, null, params, null);
                logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" +
                DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

                // add only unsupplied queries from the xml file
                paramList = XMLUtility.getList(parametersElm.getChildren("parameter"));
                param = new Element("parameter").setAttribute("name","id");
                param.setAttribute("value",String.valueOf(DefId));
                paramList.add(param);
            }
        }
        catch (NullPointerException e){
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (DataConversionException e){
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (Exception e){
            throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
        }

        // Returns the id used for the last element; an empty list returns 0.
        return DefId;
    }

    /**
     * This method updates changes of a spesific pull rule
     *
     * @param parametersList The simple attributes to change
     * @param queryName The predefined query name to insert the new defenition
     * @param updateDate The last access date of the user
     * @exception PssInternalException when Exception has been throw
     */
    private void updateRule(List parametersList, String queryName,
                String updateDate, String action, int defId)
    throws PssInternalException
    {
        
        // Queues one predefined request per rule "parameters" element, adding an "id" and a
        // "def_id" parameter.
        ListIterator paramIterator = parametersList.listIterator();

        List<Element> paramList = null;
        Element param;

        try {
            while (paramIterator.hasNext())
            {
                Element parametersElm = (Element)paramIterator.next();
                int id;
                // Each new rule takes its own sequence value; other actions read the element's
                // "id" attribute.
                if(action.compareTo("new") == 0) id = HsqldbSequence.getCounter();
                else
                {
                    id = parametersElm.getAttribute("id").getIntValue();
                }

                if (action.equals("delete"))
                {
                    // The rule's translation is removed here, while the request is only being
                    // queued and before it is sent.
                    deleteRuleTranslation(id);
                }
                // The copy keeps the caller's rule XML unchanged by the replacement and quoting
                // below.
                Element clonedElm = (Element)parametersElm.clone();
                paramList = XMLUtility.getList(clonedElm.getChildren("parameter"));

                // add supplied parameters
                for (int i=0; i<paramList.size(); i++)
                {
                    Element paramTmpElm = paramList.get(i);
                    String tmpStr = paramTmpElm.getAttributeValue("value");
                    // Every '*' becomes '%', so a value "web*" is stored as "web%" before quoting.
                    // A parameter with no value attribute causes a NullPointerException here.
                    tmpStr = tmpStr.replace('*', '%');
                    paramTmpElm.setAttribute("value", DialogsUtils.multipleQuot(tmpStr));
                }
                param = new Element("parameter").setAttribute("name","id");
                param.setAttribute("value",String.valueOf(id));
                paramList.add(param);
                // def_id links the rule to the definition id found by setDefinition.
                param = new Element("parameter").setAttribute("name","def_id");
                param.setAttribute("value",String.valueOf(defId));
                paramList.add(param);
                params = DialogsUtils.initPropery(paramList);

                queriesBuilder.addPreDefinedRequest(queryName, queryName,
                null, null, predefinedFileName, null, params, null);
                logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" +
                DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

                // add only unsupplied queries from the xml file
                paramList = XMLUtility.getList(parametersElm.getChildren("parameter"));
                param = new Element("parameter").setAttribute("name","id");
                param.setAttribute("value",String.valueOf(id));
                paramList.add(param);
            }
        }
        catch (NullPointerException e){
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (DataConversionException e){
            throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (Exception e){
            throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
        }
    }
    
    /**
     * This method builds the definition response element from the changed definition
     * parameters and, when rules are used, the sorted rules.
     *
     * @param difListElm The element of the difference between the old and new xml documents.
     * @param rulesListElm The element of the difference between the old and new rules.
     * @return The definition element
     */

    private Element prepareSetResponse(Element difListElm, Element rulesListElm)
    {
        // Builds the response "definition" element. When hasRules is false it is returned with no
        // attributes or content.
        Element defenition = new Element("definition");

        // This call removes the "parameters" children from difListElm, which is why setDefinition
        // passes a clone.
        ArrayList<Element> parametersList = prepareOneList(difListElm);

        if (hasRules())
        {
            // Only the first parameters element (new, else update, else unchanged) becomes
            // attributes of the definition element; an empty list makes get(0) throw.
            createDefRuleElement(parametersList.get(0), defenition);
        
            // Rules come from the new, update and unchanged sections, so deleted rules are not
            // shown in the response.
            parametersList = prepareOneList(rulesListElm);

            ListIterator<Element> parametersIterator = parametersList.listIterator();
            Element rules = new Element("rules");
            List<Element> ruleSortList = new ArrayList<Element>();
            while (parametersIterator.hasNext())
            {
                Element rule = new Element("rule");
                createDefRuleElement(parametersIterator.next(), rule);
                ruleSortList.add(rule);
            }
            // Rules are ordered by DialogsValuesComperator before being set as the content of
            // "rules".
            Collections.sort(ruleSortList, new DialogsValuesComperator());
            rules = rules.setContent(ruleSortList);

            defenition.addContent(rules);
        }
        return defenition;
    }

    /**
     * insert all the changes of the parameters t a single list of parameters
     * @param element An xml defenition root element
     * @return - A single list of parameters
     */
    private ArrayList<Element> prepareOneList(Element element) 
    {
        // Order is new, update, unchanged; the delete section is left out.
        ArrayList<Element> parametersList = new ArrayList<Element>();
        addElemetsToList(parametersList, element, "new");
        addElemetsToList(parametersList, element, "update");
        addElemetsToList(parametersList, element, "unchanged");
        return parametersList;
    }

    /**
     * This metod add the parameters from the dialog requested into a general list.
     * @param parametersList The general list
     * @param element An xml defenition root element
     * @param dialogType can be one of: new, update or unchenges
     */
    private void addElemetsToList(ArrayList<Element> parametersList, Element element, String dialogType)
    {
        // getChildren returns JDOM's live list, so the elements are collected first and removed
        // afterwards; removing them during the loop would break the iteration.
        for (Object child : element.getChild(dialogType).getChildren("parameters")) {
            Element parameter = (Element)child;
            parametersList.add(parameter);
        }
        // After removal the collected elements have no parent and can be added to other elements.
        element.getChild(dialogType).removeChildren("parameters");
    }

    /***
     * This method turns the parameters of the rules to atributes
     * @param parameters The rule parameters
     * @param retElm
     */
    private void createDefRuleElement(Element parameters, Element retElm)
    {
        Element parameterElm;
        String attName;
        // Each parameter becomes an attribute on retElm. For example, name="a" value="x" inside
        // parameters with id="7" gives a="x" and id="7".
        ListIterator attrIterator = parameters.getChildren("parameter").listIterator();
        boolean hasID = false;

        while (attrIterator.hasNext())
        {
            parameterElm = (Element)attrIterator.next();
            attName = parameterElm.getAttributeValue("name");
            // A parameter with no name attribute causes a NullPointerException on this compareTo.
            if (attName.compareTo("id") == 0)
            {
                hasID = true;
            }
            // the definition id is not copied to the response element
            if (attName.compareTo("def_id") != 0)
            {
                retElm.setAttribute(attName, parameterElm.getAttributeValue("value"));
            }
        }
        // When there is no "id" parameter, the parameters element's own "id" attribute is used.
        if (!hasID)
        {
            retElm.setAttribute("id", parameters.getAttributeValue("id"));
        }
    }
    
    /**
     * This method add regular expression attribute to all the rules
     * @param queries The rules to modify
     */
    protected void handleRulesRegExp(Element queries) throws PssInternalException
    {
        try {

            // Runs DialogsUtils.addRegExpModParameter on every child of rules/old and rules/new;
            // subclasses call this.
            ListIterator oldParamIterator =
                queries.getChild("rules").getChild("old").getChildren().listIterator();
            ListIterator newParamIterator =
                queries.getChild("rules").getChild("new").getChildren().listIterator();

            while (oldParamIterator.hasNext())
            {
                DialogsUtils.addRegExpModParameter((Element)oldParamIterator.next());
            }
            while (newParamIterator.hasNext())
            {
                DialogsUtils.addRegExpModParameter((Element)newParamIterator.next());
            }
        }
        catch (NullPointerException e){
            // Thrown without a cause, so getDialogsError would give the generic 11090 error if
            // this reached serverClassFunction unwrapped.
            throw new InfraException(null, "An error occurred while reading the XML request. Check the XML validation.");
        }
    }

    /**
     * Backs up the database after a save or delete; any exception is logged at SEVERE level and
     * not passed on, so the request still succeeds.
     */
    private void doHsqlBackUp(){
        try {
            BackupService backUpServ = new BackupService();
            backUpServ.backupDb();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "1000193", null, null , e);
        }
    }

}   // end of DialogsMain class declaration
