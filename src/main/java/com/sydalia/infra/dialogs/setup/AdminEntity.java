package com.sydalia.infra.dialogs.setup;

import org.jdom.Element;

/**
 * One entity of a technology's admin dialogs: how its identifiers are read from the database
 * (the entry under "entities" of the db access file) and, when set, its grouping and SLA entries
 * (ENTITY elements of the grouping and SLA files, matched by their "type").
 */
public class AdminEntity
{
  private String m_id;
  private String m_nameColumn;
  private String m_table;
  private String m_queryName;

  private Element m_groupingDefinition = null;
  private Element m_slaDefinition = null;

  public AdminEntity( String id, String nameColumn, String table, String queryName )
  {
    m_id = id;
    m_nameColumn = nameColumn;
    m_table = table;
    m_queryName = queryName;
  }

  public String getId()
  {
    return m_id;
  }

  public void setGroupingDefinition( String titleId, int length )
  {
    m_groupingDefinition = new Element( "ENTITY" );
    m_groupingDefinition.setAttribute( "type", m_id );
    m_groupingDefinition.setAttribute( "title", titleId );
    m_groupingDefinition.setAttribute( "length", Integer.toString( length ) );
  }

  public void setSlaDefinition( String titleId, String activityTitleId, int activityType, String unitsTitleId,
      int threshold, int length )
  {
    m_slaDefinition = new Element( "ENTITY" );
    m_slaDefinition.setAttribute( "type", m_id );
    m_slaDefinition.setAttribute( "title", titleId );
    m_slaDefinition.setAttribute( "activity-title", activityTitleId );
    m_slaDefinition.setAttribute( "activity-type", Integer.toString( activityType ) );
    m_slaDefinition.setAttribute( "units", unitsTitleId );
    m_slaDefinition.setAttribute( "threshold", Integer.toString( threshold ) );
    m_slaDefinition.setAttribute( "length", Integer.toString( length ) );
  }

  /**
   * Null when no grouping was set.
   */
  public Element getGroupingDefinitions()
  {
    return m_groupingDefinition;
  }

  /**
   * Null when no SLA was set.
   */
  public Element getSlaDefinitions()
  {
    return m_slaDefinition;
  }

  /**
   * The entry read by the identifiers dialog: the element named by the entity id, with the name
   * column, the table and, when given, the predefined query name.
   */
  public Element getDbAccessDefinition()
  {
    Element definition = new Element( m_id );
    definition.setAttribute( "name", m_nameColumn );
    definition.setAttribute( "table", m_table );
    if ( m_queryName != null && m_queryName.length() > 0 )
    {
      definition.setAttribute( "pq-name", m_queryName );
    }
    return definition;
  }
}
