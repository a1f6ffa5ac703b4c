/*
 * Writes the five environment free-text columns for the environments listed in the request. It
 * requires an environments element and checks permission on it before any update. The environments
 * are concatenated into one query parameter, and setFreeText runs once per column with that
 * column's update query. After all five calls the environments are marked dirty.
 */
package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
* Set the values of Free Text columns of the Environments
*
*/
public class RequestSetEnvironmentFreeText implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE                 = "set-environment-free-text";
  public static final String ENVIRONMENTS                 = "environments";

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
  */
  public void doWork ( Element request , Element response ) throws Throwable
  {
    Element environments = XMLUtility.getChildMandatory( request , ENVIRONMENTS );
    // Permission is checked against the whole environments element before any update query is
    // prepared.
    FreeTextColumns.verifyPermission( request , ResourceTypeEnvironment.getInstance() , environments );

    Parameters queryParameters = new Parameters();
    // One parameter set holding the concatenated environment values is shared by all five
    // setFreeText calls.
    queryParameters.setParameter( ENVIRONMENTS , FreeTextColumns.getConcatenatedValues( environments ) );
    FreeTextColumns.setFreeText( request , response , queryParameters , "ENVIRONMENT_FREE_TEXT1" , "UpdateEnvironmentFreeText1" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "ENVIRONMENT_FREE_TEXT2" , "UpdateEnvironmentFreeText2" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "ENVIRONMENT_FREE_TEXT3" , "UpdateEnvironmentFreeText3" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "ENVIRONMENT_FREE_TEXT4" , "UpdateEnvironmentFreeText4" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "ENVIRONMENT_FREE_TEXT5" , "UpdateEnvironmentFreeText5" );
    
    // This runs only after all five column updates have returned; an exception from any of them
    // skips it.
    FreeTextColumns.setEnvironmentsDirty( environments ) ;   
  }

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
  */
  public InputStream getReturnedStream() throws Throwable
  {
    return null ;
  }
}
