package com.sydalia.infra.dialogs.identifiers;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.main.core.dispatch.ClientRequestorParameters;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.ProxyResponseMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class DialogsIdMain implements ServerClassInterface {

  /**
   * Name of a query if there is no query in the XML file defined
   */
  private final static String BASIC_QUERY_NAME = "IN-identifiers-list";

  /**
   * The name of the dialogs service
   */
  public static final String SERVICE_ID = "in-identifiers";

  /**
   * the name of attribute in the query file template that describes a query name
   */
  public static final String ATTRIBUTE_QUERY_NAME = "pq-name";

  /**
   * The command line switch that precedes the request file name
   */
  private static final String FILE_MODE = "-file";

  /**
   * The name of the query which will be used to perform this query type
   */
  private String queryName;

  /**
   * The hash table which holds all parameters
   */
  private Hashtable<String, String> params = new Hashtable<String, String>();

  /**
   * The XML response document which is returned to the consumer
   */
  private Document m_responseDoc = null;

  /**
   * The element that will hold our response info
   */
  private Element responseElm;

  /**
   * logger
   */
  private static Logger logger;

  /**
   * The name of the predefined query file to be used when writing the queries
   */
  private String predefinedFileName;

  /**
   * The name of the logger.
   */
  private String loggerName = "com.sydalia.dialogs";

  /**
   * The name of the connection pool, which is obtained from the initialization file according to the source technology
   */
  private String connPool;

  /**
   * The entity of a query as in the consumer request
   */
  private String entity;

  /**
   * The source of a query as in the consumer request
   */
  private String source;

  /** The filter of a query as in the consumer request */
  private String filter;

  /** The identifier name of the entity, read from the initialization file */
  private String identifier;

  /** The table of the entity, read from the initialization file */
  private String table;

  /**
   * The focal code of a query
   */
  private String focalCode;

  /**
   * The proxy alias as in the consumer request
   */
  private String m_proxyAlias;

  /**
   * Initial the parameters
   */
  private void initial() {
    responseElm = new Element("dialogs-response");
    logger = LogService.loadLogger(loggerName, null, "IN", "FP", null, null, false, null);
  }

  /**
   * This function will be called from the dispatcher
   *
   * @param data
   *          holds the request document and receives the response document
   * @throws Exception
   */
  @Override
  public void serverClassFunction(ServerClassDataInterface data) throws Exception {
    try {
      Document requestDoc = data.getXml();
      initial();
      // Parse and execute the request
      Document responseDoc = parseExecDialogsRequest(requestDoc);
      // Return the response
      data.putXml(responseDoc);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "1000190", null, null, e);
      responseElm.addContent(new DialogsErr(11090, "An error occurred in the server. Look at the exceptions below.", "Error",
          null).getErrorElement());
      m_responseDoc = new Document(responseElm);
      data.putXml(m_responseDoc);
      logger.log(Level.CONFIG, "1000191", null, new Object[] {"The response is : " + DialogsUtils.printXmlDoc(m_responseDoc, true)});
    }
  }

  /**
   * The Main function. Starting the server class process.
   *
   * @param args
   *          String array of args in, the filename of the XML file is needed
   */
  public static void main(String[] args) {

    Document requestDoc = null;
    DialogsIdMain dialogsId = new DialogsIdMain();

    try {
      dialogsId.initial();
      // If there is no xml input, print the correct usage and exit.
      if (args.length == 0) {
        logger.log(Level.INFO, "1000192", null, new Object[] {});
        System.exit(-1);
      }
      // If the right method is used and only if there is a file name
      else if ((args[0].equals(FILE_MODE)) && (args.length > 1)) {
        // Taking the file name and checking if it exists
        File xmlFile = new File(args[1]);
        if (!xmlFile.exists()) {
          throw new InfraException(null, "The following file does not exist: " + xmlFile.getPath());
        }
        // If it does exists then we take the XML as a document.
        // Else we throw an exception (including the original one).
        try {
          requestDoc = new XmlBuilder(args[1]).getDocument();
        } catch (PssInternalException ex) {
          throw new InfraException(ex, "An error occurred while building an XML document from the file: " + xmlFile.getPath());
        }
        System.out.println(new XMLOutputter().outputString(dialogsId.parseExecDialogsRequest(requestDoc)));
      }
    } catch (PssInternalException ex) {
      logger.log(Level.SEVERE, "1000190", null, null, ex);
      // Add a general error to the response
      dialogsId.responseElm.addContent(new DialogsErr(11090, "An error occurred in the server. Look at the exceptions below.",
          "Error", null).getErrorElement());
      System.out.println(new XMLOutputter().outputString(new Document(dialogsId.responseElm)));
    }
  }

  /**
   * This function insures that the XML request is legal and passes the query element to the
   * getIdentifiers function.
   *
   * @param requestDoc
   *          The consumer document
   * @throws PssInternalException
   *           (Legal, Internal)
   */
  private Document parseExecDialogsRequest(Document requestDoc) throws PssInternalException {
    Element rootElm = requestDoc.getRootElement();
    // The variable that will hold the response document
    Document dialogsResponse = null;

    try {
      // Printing request
      logger.log(Level.FINE, "The consumer request is:\n" + DialogsUtils.printXmlDoc(requestDoc, false));

      // Checking the root element validity
      if (rootElm.getName().compareTo("dialogs-request") != 0) {
        throw new InfraException(null, "Invalid root element: " + rootElm.getName());
      }

      // Verifying the validity of the child "query".
      Element queryElm = rootElm.getChild("query");
      source = queryElm.getChild("meta-data").getChildText("source");
      entity = queryElm.getChild("meta-data").getChildText("entity");
      String tmp = queryElm.getChild("meta-data").getChildText("filter");
      m_proxyAlias = queryElm.getChild("meta-data").getChildText("proxy_alias");

      // Checking if proxy parameter exists
      if (m_proxyAlias == null) {
        throw new InfraException(null, "The proxy parameter is missing");
      }
      // Checking the other meta-data values
      else if (source == null || entity == null) {
        throw new InfraException(null, "Invalid XML element: " + "meta-data");
      } else {
        if (tmp != null) {
          filter = tmp;
        }
      }

      dialogsResponse = getIdentifiers(queryElm);
      // Printing the response
      logger.log(Level.FINE, "The final response document is:\n" + DialogsUtils.printXmlDoc(dialogsResponse, true));
      return dialogsResponse;
    } catch (NullPointerException e) {
      throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
    } catch (Exception e) {
      throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
    }

  }

  /**
   * This function reads the settings of the requested source and entity from the initialization files, builds the
   * identifiers query and sends it to the proxies.
   *
   * @param queries
   *          The query element of the consumer request
   * @throws PssInternalException
   *           It can throw any exception, but they should be interpreted in the calling function
   */
  public Document getIdentifiers(Element queries) throws PssInternalException {
    // The filters element parsed from a file
    Element sourcesElm = getFilters();

    // reading information from the filters file
    try {
      // checking if the source from the request exists in the initialization file
      if (sourcesElm.getChild(source) == null) {
        throw new InfraException(null, "The technology does not exist in the dialog initialization file: " + source);
      }
      connPool = sourcesElm.getChild(source).getChildText("connection-pool");
      if (connPool == null) {
        throw new InfraException(null, "The connection pool is missing in the initialization file for "
            + "the technology: " + source);
      } else {
        predefinedFileName = sourcesElm.getChild(source).getChildText("pq-file");
        if (predefinedFileName == null) {
          throw new InfraException(null, "The predefined query file name is missing in the initialization file for "
              + "the technology: " + source);
        }
        // reading the entity from the file
        identifier = sourcesElm.getChild(source).getChild("entities").getChild(entity).getAttributeValue("name");
        if (identifier == null) {
          throw new InfraException(null, "Invalid entity for the technology: " + entity + "/" + source);
        }

        table = sourcesElm.getChild(source).getChild("entities").getChild(entity).getAttributeValue("table");

        // reading the predefined query name
        queryName = sourcesElm.getChild(source).getChild("entities").getChild(entity).getAttributeValue(ATTRIBUTE_QUERY_NAME);
        if (queryName == null) {
          queryName = BASIC_QUERY_NAME;
        }

        // reading the focal code
        focalCode = sourcesElm.getChild(source).getChildText("focal");
        if (focalCode == null) {
          throw new InfraException(null,
              "The focal code is missing in the initialization file for the technology: " + source);
        }
      }
    } catch (NullPointerException e) {
      throw new InfraException(e, "An error occurred while reading the initialization file.");
    }

    // Getting the QueriesBuilder instance
    QueriesBuilder queriesBuilder = new QueriesBuilder(connPool, true);
    List<Element> paramList = new ArrayList<Element>();
    try {
      // identifier parameter
      Element param = new Element("parameter").setAttribute("name", "identifier");
      param.setAttribute("value", identifier);
      paramList.add(param);

      // source parameter
      param = new Element("parameter").setAttribute("name", "source");
      param.setAttribute("value", source);
      paramList.add(param);

      // table parameter, if one exists
      if (table != null) {
        param = new Element("parameter").setAttribute("name", "table");
        param.setAttribute("value", table);
        paramList.add(param);
      }

      // condition parameter (default: 1=1)
      String condition;
      if (filter != null) {
        condition = buildCondition(identifier, filter);
      } else {
        condition = "1=1";
      }
      param = new Element("parameter").setAttribute("name", "condition");
      param.setAttribute("value", condition);
      paramList.add(param);

      params = DialogsUtils.initPropery(paramList);

      // Adding information to the queriesBuilder
      queriesBuilder.addPreDefinedRequest(queryName, queryName, null, null, predefinedFileName, null, params, null);

      logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n"
          + DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

      // Obtaining the answer
      Document responseDoc = sendMessageToProxies(buildProxyRequestMessage(queriesBuilder));

      logger.log(Level.FINE, "The response from Performance Warehouse is:\n" + DialogsUtils.printXmlDoc(responseDoc, true));
      // adding the whole response document to the responseElm
      responseElm.addContent(responseDoc.getRootElement().detach());
    } catch (NullPointerException e) {
      throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
    } catch (Exception e) {
      throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
    }
    return new Document(responseElm);
  }

  /**
   * Builds the messages to send to the proxy nodes.
   *
   * @param requestMessage initial request message prepared.
   * @return A map from proxy ID to that proxy's request message.
   * @throws PssInternalException
   */
  private Map<Integer, ProxyRequestMessage> buildMessageToProxies(ProxyRequestMessage requestMessage)
      throws PssInternalException {
    DbProxies proxies;
    Map<Integer, ProxyRequestMessage> messageMap;
    if ("NT".equals(source)) {
      proxies = DbProxies.loadByProduct(RegisteredProductInsight.PRODUCT_CODE, true);
    } else {
      proxies = DbProxies.loadByTechnology(RegisteredProducts.getInstance().produceTechnologyDynamic(source));
    }
    messageMap = new HashMap<Integer, ProxyRequestMessage>();
    for (DbProxy proxy : proxies) {
      messageMap.put(proxy.getId(), requestMessage);
    }
    return messageMap;
  }

  /**
   * Sends the message to the proxies and handles the results. For proxy where an error occurs we append the error to the
   * response document instead of the normal data.
   *
   * @param requestMessage   The request mesage.
   * @return                 The response XML document
   */
  private Document sendMessageToProxies(ProxyRequestMessage requestMessage) throws PssInternalException {
	Document responseDoc = null;
	ProductCode productCode = requestMessage.getClientRequestorParameters().getProductCode();
	// Check if alias exists
	if (DbProxy.loadByAlias(m_proxyAlias, false) == null ) {
      // Build message to proxies.
      Map<Integer, ProxyRequestMessage> messageMap = buildMessageToProxies(requestMessage);
      // Send messages to proxies and receive response.
      Map<Integer, ProxyResponseMessage> responseMessages = RequestDispatcher.sendAndReceive(messageMap);
      // Add all rows from all returned responses into a single document.
      boolean isProxyFailed = false;

      // NOTE
      // We assume that all proxies will contain valid columns and then simply append all rows to one another.
      for (ProxyResponseMessage message : responseMessages.values()) {

        //Create a new Document from the ProxyResponseMessage to add it to final document of responses
         Document doc;

        //Checking if there is an error in the response from the server
        if (!message.hasError()) {
          if (responseDoc == null) {
        	doc = message.getResponseDocument();
            try {
              XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
              responseDoc = doc;
            } catch (XMLAnswerException e) {
              // The proxy response contain errors but handled successfully
              ExceptionHandler.logAndReturnXmlError(e, logger);
              responseDoc = attachErrorToResponse(responseDoc, null, productCode);
            }
          } else {
            // Every row contains the query rows
            try {
              XmlAnswer.checkNoErrorAllLevels(message.getResponseDocument().getRootElement());
              List procedureContentList = message.getResponseDocument().getRootElement()
                  .getChild("rowset").getChildren("row");
              List<Element> rowsList = new LinkedList<Element>();

              // As we are not supposed to modify the children of the list while we iterate we
              // need
              // to first add all row elements to a temporary list.

              // For each row we add it to the first response
              for (int i=0; i < procedureContentList.size(); i++) {
                Element toCopy = (Element) procedureContentList.get(i);
                rowsList.add(toCopy);
              }
              // now we move all extracted rows to the first document
              for (Element row : rowsList) {
                row.detach();
                responseDoc.getRootElement().getChild("rowset").addContent(row);
              }
            } catch (XMLAnswerException e) {
              // The proxy response contain errors but handled successfully
              ExceptionHandler.logAndReturnXmlError(e, logger);
              responseDoc = attachErrorToResponse(responseDoc, null, productCode);
            }
          }
        } else {
          // Remember the result isn't complete anymore.
          isProxyFailed = true;
        }

      }
      // Situation where no proxy returned a response document
      if (responseDoc == null) {
        if (!isProxyFailed) {
          // Return empty response
          responseDoc = new Document().addContent(new Element("rowsets"));
        } else {
          // Attach an error
          responseDoc = attachErrorToResponse(responseDoc, null, productCode);
        }
      } else {
        // Check if some proxies failed
        if (isProxyFailed) {
          logger.fine("Routing request failed to some nodes, see log for details.");
          boolean showError = Boolean.parseBoolean(QuickRegistry.getValue("/registry/products/infrastructure/dialogs/settings/show-error-when-partial-data"));
          // If should show error attach the error to response.
          if (showError) {
            responseDoc = attachErrorToResponse(responseDoc, null, productCode);
          }
        }

      }
    // The alias provided by user has a recognizable proxy id
    } else {
      // send message to desired node. If it fails add error to responseDoc
      ProxyResponseMessage responseMessage = RequestDispatcher.sendAndReceive(
          DbProxy.loadByAlias(m_proxyAlias, true).getId(), requestMessage);
      if (!responseMessage.hasError()) {
        try {
          XmlAnswer.checkNoErrorAllLevels(responseMessage.getResponseDocument().getRootElement());
            responseDoc = responseMessage.getResponseDocument();
        } catch (XMLAnswerException e) {
          // The proxy response contain errors but handled successfully
          ExceptionHandler.logAndReturnXmlError(e, logger);
          responseDoc = attachErrorToResponse(responseDoc, m_proxyAlias, productCode);
        }
      } else {
        responseDoc = attachErrorToResponse(responseDoc, m_proxyAlias, productCode);
      }
    }
	return responseDoc;
  }

  /**
   * Attaches an error response to the response document. In case the responsedoc is null creates an empty document and adds
   * error to it.
   *
   * @param responseDoc
   *                The response XML
   * @param proxyAlias
   *                The alias of the failed proxy, or null when routing by product
   * @param productCode
   *                The product the request was routed for
   * @return The response document with the error attached
   * @throws PssInternalException
   */
  private Document attachErrorToResponse(Document responseDoc, String proxyAlias, ProductCode productCode) throws PssInternalException {
    // Construct an exception indicating a failed proxy
	InfraException dialogException = new InfraException(null, "routing request to proxy");
	// Set information about which product we tried to route
	String productDesc = productCode.getResourceTextSafe();
	dialogException.setParameter("product", productDesc);
	// Specify which alias failed
	if (proxyAlias != null) {
		dialogException.setErrorNumber(11713);
		dialogException.setParameter("alias", proxyAlias);
	} else {
		dialogException.setErrorNumber(11726);
	}
	Element errorElement = ExceptionHandler.logAndReturnXmlError(dialogException, logger);
    // If none of the proxies executed - create an empty grid.
    if (responseDoc == null) {
      responseDoc = new Document().addContent(new Element("rowsets"));
      responseDoc.getRootElement().addContent(new Element("rowset"));
    }
    responseDoc.getRootElement().getChild("rowset").removeChildren("error");
    responseDoc.getRootElement().getChild("rowset").addContent(errorElement);
    return responseDoc;
  }

  /**
   * Builds the request message to be sent to proxy.
   *
   * @param queriesBuilder The query builder used while building the request.
   * @return               Request message to be sent.
   * @throws PssInternalException
   */
  private ProxyRequestMessage buildProxyRequestMessage(QueriesBuilder queriesBuilder) throws PssInternalException {
    // Getting the product code from the focal code.
    ProductCode productCode = RegisteredProducts.getInstance().produceProduct(focalCode);
    // Getting the installation code for the PW.
    InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallationDynamic("FP");
    // Create sender info instance.
    ClientRequestorParameters requestorParametrs = new ClientRequestorParameters("pw-data-retrieve", productCode,
        installationCode);
    // Create the request message.
    ProxyRequestMessage requestMessage = new ProxyRequestMessage(requestorParametrs, queriesBuilder.toDocument());

    return requestMessage;
  }

  /**
   * This function wraps the user filter with wildcard strings and replaces all user-specified wildcard characters with the
   * WHERE wildcard character.
   *
   * @param entityStr
   *          The entity String is the name of the field the filter is applied to
   * @param filterStr
   *          The filter String
   * @return The Where condition
   * @throws NullPointerException
   */
  private String buildCondition(String entityStr, String filterStr) throws NullPointerException {
    filterStr = wrap(filterStr);
    // replace all user wildcard characters with the WHERE wildcard characters so that they will be preserved
    String useFilter = filterStr.replace('*', '%');
    // Changing any single quote to have 2 quotes, so they will be inserted to the database
    useFilter = DialogsUtils.multipleQuot(useFilter);

    // return String: "entity LIKE 'filter'"
    return new StringBuilder().append(entityStr).append(" ").append("LIKE").append(" ").append("'")
        .append(useFilter).append("'").toString();
  }

  /**
   * This function takes the user's filter and wraps it with wildcards from both sides, if the user didn't do so.
   *
   * @param filterStr
   *          The user's filter
   * @return The wrapped filter
   */
  private String wrap(String filterStr) {
    if (filterStr.indexOf("*") != 0) {
      filterStr = "*" + filterStr;
    }

    if (filterStr.lastIndexOf("*") != filterStr.length() - 1) {
      filterStr += "*";
    }
    return filterStr;
  }

  /**
   * Read initialization files from the db directory
   *
   * @return The "filters" element which contains all initialization files in a list
   * @throws PssInternalException
   */
  private Element getFilters() throws PssInternalException {
    Element filters = new Element("filters");
    List<Element> list = DialogsUtils.getXmlElementsInDirectory("./products/i3fp/dialogs/etc/db/");
    filters.addContent(list);
    return filters;
  }
}
