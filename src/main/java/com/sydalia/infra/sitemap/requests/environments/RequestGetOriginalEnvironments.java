/*
 * Streams the environment list for the admin screens, and both request type names run the same
 * code. writeStreamingResult requires login-user-id and builds an Environments object for that
 * user. It uses the request's UI language and the ADMINISTRATE_VIEW permission, then prints
 * directly into the output stream. getReturnedStream returns null because all output goes through
 * the PrintStream.
 */
package com.sydalia.infra.sitemap.requests.environments;

import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
* Returns environments for admin GUI
*
*/
public class RequestGetOriginalEnvironments implements InterfaceRequestStreaming
{
  /**
   * Two request type names are served by this one class; nothing in the code tells them apart.
   */
  public static final String REQUEST_TYPE_1       = "get-admin-environments" ;
  public static final String REQUEST_TYPE_2       = "get-admin-environments-filter-list" ;
  
  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#writeStreamingResult(org.jdom.Element, java.io.PrintStream)
  */
  public void writeStreamingResult ( Element request , PrintStream output ) throws Throwable
  {
    String userId = XMLUtility.getChildTextMandatory ( request , "login-user-id" ) ;
    // The remaining flags and the empty string are passed unchanged, and their meaning is defined
    // by Environments.
    Environments environments = new Environments ( userId , new UiLanguage ( request ) , true , UserPermissionsManager.ADMINISTRATE_VIEW , false , "" , true ) ;
    environments.print ( request , output , true , true ) ;
  }

  /**
  * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#getReturnedStream()
  */
  public InputStream getReturnedStream() throws Throwable
  {
    return null ;
  }
}
