/*
 * Writes the criticality and four free-text columns for the instances listed in the request. It
 * requires an instances element and checks permission on it. It then runs an existence check for
 * each instance id and builds one parameter holding the concatenated instance values. setFreeText
 * runs once per column, the criticality column CODE included. Unlike the environment variant,
 * nothing is marked dirty afterwards.
 */
package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
* Set the values of Free Text columns of the Instances table
*
*/
public class RequestSetInstanceFreeText implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "set-instance-free-text";
  private static final String INSTANCES   = "instances";

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
  */
  public void doWork ( Element request , Element response ) throws Throwable
  {
    Element instances = XMLUtility.getChildMandatory( request , INSTANCES  );
    FreeTextColumns.verifyPermission( request , ResourceTypeInstance.getInstance() , instances );

    // The existence check runs for every id before any update is issued.
    for ( int instanceId : FreeTextColumns.getIds( instances ) ) {
      EntityInstance.verifyInstanceExists( instanceId , true , false );
    }

    Parameters queryParameters = new Parameters();
    queryParameters.setParameter( INSTANCES , FreeTextColumns.getConcatenatedValues( instances ) );
    // Criticality goes through the same setFreeText path as the free-text columns, with its own
    // update query name.
    FreeTextColumns.setFreeText( request , response , queryParameters , "CODE" , "UpdateInstanceCriticality" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "INSTANCE_FREE_TEXT1" , "UpdateInstanceFreeText1" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "INSTANCE_FREE_TEXT2" , "UpdateInstanceFreeText2" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "INSTANCE_FREE_TEXT3" , "UpdateInstanceFreeText3" );
    FreeTextColumns.setFreeText( request , response , queryParameters , "INSTANCE_FREE_TEXT4" , "UpdateInstanceFreeText4" );
  }

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
  */
  public InputStream getReturnedStream() throws Throwable
  {
    return null ;
  }
}
