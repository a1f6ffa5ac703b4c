/*
 * Builds, for the logged-in user, a mapping from original environment and apptier ids to the
 * matching ids in that user's own sitemap. performRequest reads login-user-id, then appends an
 * environments element followed by an apptiers element. Each section uses the ids listed in the
 * request when that section is present, and otherwise every environment or apptier loaded from the
 * database. Each entry is one element with an original id attribute and a user id attribute, the
 * latter left empty when the user has no counterpart.
 */
package com.sydalia.infra.sitemap.requests;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
* Retrieve user sitemap entities
*/
public class RequestGetUserSitemapEntitiesIds extends GuiApi
{
  public static final String REQUEST_TYPE       = "get-user-entities" ;
  private static final String ENVIRONMENTS      = "environments" ;
  private static final String ENVIRONMENT       = "environment" ;
  private static final String APPTIERS          = "apptiers" ;
  private static final String APPTIER           = "apptier" ;
  /**
   * Attribute read from each environment or apptier child listed in the request to get its
   * original id.
   */
  private static final String ID                = "id" ;

  /**
  * @see com.sydalia.shared.util.requests.progress.GuiApi#performRequest(org.jdom.Element, org.jdom.Element)
  */
  public void performRequest ( Element request , Element response ) throws Throwable
  {
    String userId = request.getChildText ( "login-user-id" ) ;
    addEnvironments ( request , response , userId ) ;
    addApptiers ( request , response , userId ) ;

  }

  private void addApptiers ( Element request , Element response , String userId ) throws PssInternalException
  {
    Element apptiersIds = request.getChild ( APPTIERS ) ;

    // A missing apptiers element means all apptiers; an apptiers element with no apptier children
    // yields an empty apptiers element in the response.
    if ( apptiersIds == null ) {
      addAllApptiers ( response , userId ) ;
      return ;
    }
    User user = User.loadById ( userId ) ;
    Element userApptiers = new Element ( APPTIERS ) ;

    @SuppressWarnings ( "rawtypes" )
    List ids = apptiersIds.getChildren ( APPTIER ) ;

    for ( Object apptier : ids ) {
      String originalApptierId = ( ( Element ) apptier ).getAttributeValue ( ID ) ;
      // Only getId of this object is used, because addApptier loads the apptier again by that id.
      EnhancedDbApptier dbApptier = EnhancedDbApptier.loadById ( originalApptierId , true ) ;
      addApptier ( dbApptier , userApptiers , user ) ;
    }
    response.addContent ( userApptiers ) ;
  }

  private void addAllApptiers ( Element response , String userId ) throws PssInternalException
  {
    Element userApptiers = new Element ( APPTIERS ) ;
    User user = User.loadById ( userId ) ;
    LinkedList<DbAppTier> apptiers = DbAppTiers.loadAll() ;

    for ( DbAppTier apptier : apptiers ) {
      addApptier ( apptier , userApptiers , user ) ;
    }

    response.addContent ( userApptiers ) ;
  }

  /**
   * Finds the user's apptier by mapping the apptier's environment to the user's sitemap
   * environment, then looking up the apptier with the same name there. Example: apptier 7 sits in
   * environment 3, the user maps 3 to 12, and environment 12 holds an apptier of that name with id
   * 25; the entry gets original-apptier-id 7 and user-apptier-id 25.
   */
  private void addApptier ( DbAppTier apptier , Element userApptiers , User user ) throws PssInternalException
  {
    EnhancedDbApptier dbApptier = EnhancedDbApptier.loadById ( apptier.getId() , true ) ;
    EnhancedDbEnvironment originalEnvironment = dbApptier.getEnvironment() ;
    String userEnvironmentId = user.getSitemapEnvironmentId ( Integer.toString ( originalEnvironment.getId() ) ) ;
    // Stays empty when the user has no sitemap environment for this one, so the attribute is still
    // written, with no value.
    String userApptierId = "" ;
    if ( userEnvironmentId != null ) {
      EnhancedDbEnvironment userEnvironment = EnhancedDbEnvironment.loadById ( userEnvironmentId , true ) ;
      EnhancedDbApptier userApptier = EnhancedDbApptier.loadByEnvironmentAndName ( userEnvironment , dbApptier.getName() , true ) ;
      userApptierId = Integer.toString ( userApptier.getId() ) ;
    }

    addEntity ( userApptiers , APPTIER , Integer.toString ( apptier.getId() ) , userApptierId ) ;
  }

  /**
   * Attribute names are derived from the entity name, so "apptier" gives original-apptier-id and
   * user-apptier-id.
   */
  private void addEntity ( Element entities , String entityName , String originalEntityId , String userEntityId )
  {
    Element entity = new Element ( entityName ) ;
    entity.setAttribute ( "original-" + entityName + "-id" , originalEntityId ) ;
    entity.setAttribute ( "user-" + entityName + "-id" , userEntityId ) ;
    entities.addContent ( entity ) ;
  }

  private void addEnvironments ( Element request , Element response , String userId ) throws PssInternalException
  {
    Element environmentsIds = request.getChild ( ENVIRONMENTS ) ;

    // As with apptiers, a missing environments element means every environment, not none.
    if ( environmentsIds == null ) {
      addAllEnvironments ( response , userId ) ;
      return ;
    }
    User user = User.loadById ( userId ) ;
    Element userEnvironments = new Element ( ENVIRONMENTS ) ;

    @SuppressWarnings ( "rawtypes" )
    List ids = environmentsIds.getChildren ( ENVIRONMENT ) ;

    for ( Object environment : ids ) {
      String originalEnvironmentId = ( ( Element ) environment ).getAttributeValue ( ID ) ;
      addEnvironment ( originalEnvironmentId , userEnvironments , user ) ;
    }
    response.addContent ( userEnvironments ) ;
  }

  private void addAllEnvironments ( Element response , String userId ) throws PssInternalException
  {
    User user = User.loadById ( userId ) ;
    Element userEnvironments = new Element ( ENVIRONMENTS ) ;
    LinkedList<EnhancedDbEnvironment> environmets = DbEnvironments.loadAll().getList() ;

    for ( EnhancedDbEnvironment environment : environmets ) {
      addEnvironment ( Integer.toString ( environment.getId() ) , userEnvironments , user ) ;
    }

    response.addContent ( userEnvironments ) ;
  }

  private void addEnvironment ( String originalEnvironmentId , Element userEnvironments , User user ) throws PssInternalException
  {
    String userEnvironmentId = user.getSitemapEnvironmentId ( originalEnvironmentId ) ;
    // A null mapping becomes an empty string so every entry carries both attributes.
    if ( userEnvironmentId == null ) {
      userEnvironmentId = "" ;
    }
    addEntity ( userEnvironments , ENVIRONMENT , originalEnvironmentId , userEnvironmentId ) ;
  }
}
