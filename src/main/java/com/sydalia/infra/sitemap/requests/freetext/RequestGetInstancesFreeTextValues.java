/*
 * Returns the values of one instance column for the UI. The criticality column CODE is answered by
 * Criticality.printFilter rather than by a query. Every other name is mapped to a predefined query
 * that FreeTextColumns runs with a language-derived parameter set. Either result is appended to
 * the response.
 */
package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
* Returns the values of Free Text columns of the Instances
*
*/
public class RequestGetInstancesFreeTextValues implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE                 = "get-instances-free-text-values";

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
  */
  public void doWork ( Element request , Element response ) throws Throwable
  {
    String columnName = XMLUtility.getChildTextMandatory ( request , "column_name" );
    UiLanguage language = new UiLanguage ( request );

    // CODE is tested first and bypasses the query mapping entirely, so getQueryName never sees it.
    if ( columnName.equals( "CODE" ) ) {
      response.addContent( Criticality.printFilter( language ) ) ;
    }
    else {
      Parameters queryParameters = new Parameters();
      FreeTextColumns.addDoNotChangeParam( language , queryParameters );
      // Same query path as for environments, but only four instance columns have a query.
      Element partialResponse = FreeTextColumns.runAndCheck ( getQueryName ( columnName ) , queryParameters );
      response.addContent( partialResponse );
    }
  }

  private String getQueryName( String columnName )
  {
    // Only INSTANCE_FREE_TEXT1 to INSTANCE_FREE_TEXT4 match; INSTANCE_FREE_TEXT2, for example,
    // gives GetInstancesFreeText2Values, and anything else leaves the empty string.
    String queryName = "";
    if ( columnName.equals( "INSTANCE_FREE_TEXT1" ) ) {
      queryName = "GetInstancesFreeText1Values";
    }
    else if ( columnName.equals( "INSTANCE_FREE_TEXT2" ) ) {
      queryName = "GetInstancesFreeText2Values";
    }
    else if ( columnName.equals( "INSTANCE_FREE_TEXT3" ) ) {
      queryName = "GetInstancesFreeText3Values";
    }
    else if ( columnName.equals( "INSTANCE_FREE_TEXT4" ) ) {
      queryName = "GetInstancesFreeText4Values";
    }

    return queryName;
  }

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
  */
  public InputStream getReturnedStream() throws Throwable
  {
    return null ;
  }
}
