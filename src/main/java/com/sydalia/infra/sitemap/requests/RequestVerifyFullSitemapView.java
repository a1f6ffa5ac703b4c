/*
 * Checks full sitemap view for the login-user-id user by calling verifyFullSiteMapView with a null
 * second argument. Nothing is written to the response, so the only outcome is whether that call
 * returns or throws.
 */
package com.sydalia.infra.sitemap.requests;

import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.Users;

import org.jdom.Element;

/**
* Throws exception if user doesn't have full SiteMap view
*/
public class RequestVerifyFullSitemapView extends GuiApi
{
  public static final String REQUEST_TYPE = "verify-full-sitemap-view" ;

  /**
  * @see com.sydalia.shared.util.requests.progress.GuiApi#performRequest(org.jdom.Element, org.jdom.Element)
  */
  @Override
  public void performRequest ( Element request , Element response ) throws Throwable
  {
    String userId = request.getChildText ( "login-user-id" ) ;
    Users.getInstance().verifyFullSiteMapView ( userId , null ) ;
  }
}
