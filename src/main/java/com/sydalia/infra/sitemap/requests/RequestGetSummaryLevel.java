/*
 * Answers a summary-level request by picking one of two predefined queries, depending on which id
 * child the request carries. The chosen query is run through a QueriesBuilder with that id as a
 * bind variable. The database answer is checked for errors and its root element is moved into the
 * response. All work happens in doWork; getReturnedStream returns null, so the result travels only
 * through the response element.
 */
package com.sydalia.infra.sitemap.requests;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.InputStream;
import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
* Retrieves the summary level of an environment or an apptier
*/
public class RequestGetSummaryLevel implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE     = "get-summary-level" ;
  public static final String QUERY_FILE       = "ps_pw_predefined_queries.xml" ;
  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
  */
  public void doWork ( Element request , Element response ) throws Throwable
  {
    String queryName ;
    Element id = request.getChild ( "environment-id" ) ;
    LinkedList<BindVariable> bindVariables = new LinkedList<BindVariable>() ;

    // When both ids are present, environment-id wins and apptier-id is never read; with neither
    // present the request fails before any query is built.
    if ( id == null ) {
      id = request.getChild ( "apptier-id" ) ;
      if ( id == null ) {
        throw new PssInternalException ( "Invalid request,environment-id or apptier-id are expected" ) ;
      }
      queryName = "ApptierSummaryLevelQuery" ;
    }
    else {
      queryName = "EnvironmentSummaryLevelQuery" ;
    }

    // The same id text is bound at positions 1 and 2 as an integer, so environment-id 42 binds
    // "42" twice.
    bindVariables.add ( new BindVariable ( 1 , id.getText() , "integer" ) ) ;
    bindVariables.add ( new BindVariable ( 2 , id.getText() , "integer" ) ) ;

    QueriesBuilder queriesBuilder = new QueriesBuilder ( "pw" , true ) ;
    queriesBuilder.addPreDefinedRequest ( queryName , queryName , QUERY_FILE , null , null , bindVariables ) ;
    Document dbResponse = queriesBuilder.runRequestInFocal() ;
    Element responseRoot = dbResponse.getRootElement() ;
    // The answer is checked for errors before anything is added to the response, so a failed query
    // adds nothing.
    XmlAnswer.checkNoErrorAllLevels ( responseRoot ) ;
    // A JDOM element that still has a parent cannot be added elsewhere, so the root is detached
    // from the query document first.
    responseRoot.detach() ;
    response.addContent ( responseRoot ) ;
  }

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
  */
  public InputStream getReturnedStream() throws Throwable
  {
    return null ;
  }
}
