/*
 * Collects a technology's admin entities and writes or removes the four files the admin dialogs
 * read for it: db access, grouping, SLA and English resources. The constructor fixes the paths
 * from the technology code and builds each file's root element. setAdminEntity and
 * setRequiredAgent gather content, and add then merges every entity into the roots and prints all
 * four files. Nothing is written before add is called.
 */
package com.sydalia.infra.dialogs.setup;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class TechnologyAdminEntities
{
  private String m_techCode;

  private Element m_dbAccessDefinitions;
  private Element m_groupingDefinitions;
  private Element m_slaDefinitions;
  private Element m_serverSideRequirement;
  private Element m_uiConstants;
  
  /**
   * Kept unique by id through setAdminEntity, and merged into the root elements only when add
   * runs.
   */
  private List<AdminEntity> m_entities;

  private String m_groupingFilePath;
  private String m_sla_FilePath;
  private String m_dbAccessFilePath;
  
  public TechnologyAdminEntities( String techCode, String connectionPool, String predefinedQueryFile, 
      String focal, TechnologyAdminUIConstants uiConstants )
  {
    m_entities = new LinkedList<AdminEntity>();
    m_techCode = techCode;
    
    // These three paths use the code as passed through EnhancedString.lower, while the resources
    // file name uses the code unchanged.
    m_groupingFilePath = "./products/i3fp/dialogs/etc/grouping/"+EnhancedString.lower( m_techCode )+"_grouping"+".xml";
    m_sla_FilePath = "./products/i3fp/dialogs/etc/sla/service/"+EnhancedString.lower( m_techCode )+"_service_time_sla" +".xml";
    m_dbAccessFilePath = "./products/i3fp/dialogs/etc/db/"+EnhancedString.lower( m_techCode )+"_db_access" +".xml";
    
    initDbDefinitions( connectionPool, predefinedQueryFile, focal );
    
    m_groupingDefinitions = new Element( "TECHNOLOGY" );
    m_groupingDefinitions.setAttribute("type", m_techCode);
    
    m_slaDefinitions = new Element( "TECHNOLOGY" );
    m_slaDefinitions.setAttribute("type", m_techCode);
    
    // Gets one CONNECTED_AGENT child per setRequiredAgent call, and is written out only if it has
    // at least one child.
    m_serverSideRequirement = new Element( "SERVER_SIDE_DATA" );
    
    if(uiConstants!=null)
    {
     m_uiConstants=uiConstants.toXml(); 
    }
  }
  
  public void setRequiredAgent( String product, String agent )
  {
    Element connectedAgent = new Element("CONNECTED_AGENT");
    connectedAgent.setAttribute("product", product);
    connectedAgent.setAttribute("installation", agent);
    m_serverSideRequirement.addContent(connectedAgent);
  }
  
  public void setAdminEntity( AdminEntity newEntity )
  {
    // Any entity with the same id is removed first, so the new one replaces it and takes the last
    // place in the order used for the files.
    for(Iterator<AdminEntity> iterator=m_entities.iterator(); iterator.hasNext(); )
    { 
      AdminEntity existingEntity=iterator.next();
      
      if(existingEntity.getId().equals( newEntity.getId() ))
        iterator.remove();
    }
      
    m_entities.add(newEntity);
  }
  
  /**\
   * Prepare and add all related files
   * @throws PssInternalException
   */
  public void add() throws PssInternalException
  {
    // The entities must be merged into the root elements before printing, or the files would hold
    // only the roots and their fixed children.
    prepareDefinitionFiles();
    addFile( m_dbAccessDefinitions, m_dbAccessFilePath ); 
    addFile( m_groupingDefinitions, m_groupingFilePath );
    addFile( m_slaDefinitions, m_sla_FilePath );
    addFile( m_uiConstants, getResourcesFileName( "en" ) );
  }
  
  private String getResourcesFileName( String lanugauge )
  {
    // Only the English file is handled. For the code XY this gives
    // ./products/gui/website/webapps/i3/Admin/language/en/resSDKXY.xml.
    return "./products/gui/website/webapps/i3/Admin/language/" +lanugauge +"/resSDK" + m_techCode + ".xml";
  }

  private void initDbDefinitions( String connectionPool, String predefinedQueryFile, String focal )
  {
    m_dbAccessDefinitions = new Element( m_techCode );
    
    //connectionPool
    Element connectionPoolElement = new Element( "connection-pool" ).addContent( connectionPool );
    m_dbAccessDefinitions.addContent( connectionPoolElement );
    
    //predefinedFile
    Element predefinedQueryFileElement = new Element( "pq-file" ).addContent( predefinedQueryFile );
    m_dbAccessDefinitions.addContent( predefinedQueryFileElement );
    
    //focalName
    Element focalElement = new Element( "focal" ).addContent( focal );
    m_dbAccessDefinitions.addContent( focalElement );
    
    // Left empty here. prepareDefinitionFiles finds it by name and adds each entity's db access
    // element to it.
    Element entities = new Element( "entities" );
    m_dbAccessDefinitions.addContent( entities );
  }
  
  private void prepareDefinitionFiles() throws PssInternalException
  {
    for(Iterator<AdminEntity> iterator=m_entities.iterator(); iterator.hasNext(); )
    {
      AdminEntity entity = iterator.next();
      
      Element groupingDefinition = entity.getGroupingDefinitions();
      if (groupingDefinition != null)
        m_groupingDefinitions.addContent( groupingDefinition );
      
      //SLA
      Element slaDefinition = entity.getSlaDefinitions();
      // Grouping and SLA entries are optional, but every entity still gets a db access entry
      // below.
      if (slaDefinition != null)
        m_slaDefinitions.addContent( slaDefinition );
      
      //db definitions
      m_dbAccessDefinitions.getChild( "entities" ).addContent( entity.getDbAccessDefinition() );
    }
    
    // server side requirements go to both the SLA and the grouping files
    if(m_serverSideRequirement.getChildren().size()>0)
    {
        m_slaDefinitions.addContent( m_serverSideRequirement );
        // A JDOM element can have only one parent, so the SLA file takes the original and the
        // grouping file gets a clone.
        m_groupingDefinitions.addContent( (Element)m_serverSideRequirement.clone() );
    }
  }
  
  public static void removeAdminEntities( String techCode ) throws PssInternalException
  {
    // Empty settings suffice here, because remove needs only the paths derived from techCode.
    TechnologyAdminEntities entities = new TechnologyAdminEntities( techCode, "", "", "", null  );
    entities.remove();
  }
  
  /**\
   * remove all related files
   * @throws PssInternalException
   */
  private void remove() throws PssInternalException
  {
    removeFile( m_dbAccessFilePath ); 
    removeFile( m_groupingFilePath );
    removeFile( m_sla_FilePath );
    removeFile( getResourcesFileName( "en" ) );
  }
  
  protected void removeFile( String fileName ) throws PssInternalException
  {
    File file = new File(fileName);
    // A missing file is not an error. Only an existing file that cannot be deleted makes this
    // throw.
    if( file.exists() && !file.delete() )
      throw new InfraException(new IOException("could not delete " + fileName), " error removing file " + fileName);
  }

  private void addFile( Element fileContent, String fileName ) throws PssInternalException
  {
    try
    {
        new XmlPrinter(fileContent).print(fileName);
    }
    catch (Exception e)
    {
      // A failure of any exception type while printing is wrapped in an InfraException that names
      // the file.
      throw new InfraException(e, " error creating file " + fileName);
    }
  }
}
