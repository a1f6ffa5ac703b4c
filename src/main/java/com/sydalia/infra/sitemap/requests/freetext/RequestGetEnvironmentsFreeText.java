/*
 * Returns the values of one environment free-text column. The column_name child is mapped to a
 * predefined query name. FreeTextColumns runs that query with a parameter set that carries the UI
 * language setting, and the resulting element is appended to the response.
 */
package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
* Returns the values of Free Text columns of the Environments
*
*/
public class RequestGetEnvironmentsFreeText implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE                 = "get-environments-free-text-values";

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
  */
  public void doWork ( Element request , Element response ) throws Throwable
  {
    String columnName = XMLUtility.getChildTextMandatory ( request , "column_name" );
    UiLanguage language = new UiLanguage( request );

    Parameters queryParameters = new Parameters();
    // The language-derived parameter must be added before runAndCheck, which takes only the query
    // name and this parameter set.
    FreeTextColumns.addDoNotChangeParam ( language , queryParameters );
    // ENVIRONMENT_FREE_TEXT3, for example, becomes GetEnvironmentsFreeText3Values before the query
    // runs.
    Element partialResponse = FreeTextColumns.runAndCheck ( getQueryName ( columnName ) , queryParameters );

    response.addContent( partialResponse );
  }

  /**
   * Maps ENVIRONMENT_FREE_TEXT1 through ENVIRONMENT_FREE_TEXT5 to their query names by exact,
   * case-sensitive string comparison.
   */
  private String getQueryName( String columnName )
  {
    // Any other column name leaves this empty string, which is passed to runAndCheck as the query
    // name.
    String queryName = "";
    if ( columnName.equals( "ENVIRONMENT_FREE_TEXT1" ) ) {
      queryName = "GetEnvironmentsFreeText1Values";
    }
    else if (  columnName.equals( "ENVIRONMENT_FREE_TEXT2" ) ) {
      queryName = "GetEnvironmentsFreeText2Values";
    }
    else if (  columnName.equals( "ENVIRONMENT_FREE_TEXT3" ) ) {
      queryName = "GetEnvironmentsFreeText3Values";
    }
    else if (  columnName.equals( "ENVIRONMENT_FREE_TEXT4" ) ) {
      queryName = "GetEnvironmentsFreeText4Values";
    }
    else if (  columnName.equals( "ENVIRONMENT_FREE_TEXT5" ) ) {
      queryName = "GetEnvironmentsFreeText5Values";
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
