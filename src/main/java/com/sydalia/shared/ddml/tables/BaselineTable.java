package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.ddml.views.ViewsFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Element;

/**
 * Baseline Table element
 */
public class BaselineTable
    extends Table {
  public static final String baselineTableNameRegExpS = "^(PW)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_B$";
  protected boolean useInstanceId = true;
  private ArrayList<View> views = null;

  /**
   * C'tor for baseline table
   * @param inputTable the Element reference from the DDML
   * @param originalTableName the original table name for baseline table
   */
  public BaselineTable(Element inputTable, String originalTableName) {
    super(inputTable);
    // The element must carry a type attribute. Only ENVIRONMENT tables drop the instance id from
    // the generated indexes.
    if (inputTable.getAttributeValue("type").equals("ENVIRONMENT")) {
      useInstanceId = false;
    }

    // The element must have a baseline child; both storage clauses are read from it.
    setOracleStorageClause(inputTable.getChild("baseline").getAttributeValue("oracle-storage-clause"));
    setOracleAdditionalClause(inputTable.getChild("baseline").getAttributeValue("oracle-additional-clause"));

    /**
     * Remove all other columns, they are not part of the baseline table.
     */
    removeOtherColumns();

    try {
      addColumnElement(shortcut + "_PWBL_BASELINE_ID", "INTEGER", "9", "FALSE");
      addColumnElement(shortcut + "_DAY", "INTEGER", "9", "FALSE");
      addColumnElement(shortcut + "_DAY_TYPE", "VARCHAR", "1", "FALSE");
    } catch (InvalidColumnTypeException e) {
      DdmlLogger.println("Exception:" + e.toString());
      e.printStackTrace();
    }
    // Only the first DATE-typed column is dropped; this runs after the columns above are added and
    // before indexes and views are built, so neither sees it.
    removeTimestampColumn();

    // Indexes are rebuilt from the final column list, since generateIndexes uses each column's
    // position in the index name.
    indices.clear();
    generateIndexes();

    // Views are built last because each one lists and selects the columns as they stand at this
    // point.
    views = new ArrayList<View>();
    addHourlyView(fixViewName(m_name + "H"));
    addHourlyGroupView(fixViewName(m_name + "G"));
    addDaylyView(fixViewName(m_name + "D"));
    addWeeklyView(fixViewName(m_name + "W"));
    addMonthlyView(fixViewName(m_name + "M"));
    addQuarterlyView(fixViewName(m_name + "Q"));
    // The timeslice view exists only when the original table name ends in T or S.
    if (originalTableName.endsWith("T") || originalTableName.endsWith("S")) {
      addTimesliceView(fixViewName(m_name + "T"));
    }
  }

  /*
   *  Adds the "filterable" attribute to the list of valid attributes for baseline tables.
   */
  protected List<String>getValidAttributesNames() {
    List<String> addValidAttribute = super.getValidAttributesNames();
    addValidAttribute.add("filterable");
    return addValidAttribute;
  }

  /**
   * Removes the timestamp column out of baseline table, if it is present.
   */
  protected void removeTimestampColumn() {
    for (int i = 0; i < m_columns.size(); i++) {
      // Every column must be a StatisticableColumn, or the cast fails.
      StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
      if (c.getType().equals("DATE")) {
        m_columns.remove(i);
        break;
      }
    }
  }

  /**
   * Removes other columns out of baseline table, if they are present.
   */
  protected void removeOtherColumns() {
    for (int i = 0; i < m_columns.size(); i++) {
      StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
      if (c.getType().equals("OTHER")) {
        m_columns.remove(i);
        // Steps back because remove shifts the next element into slot i; without it, two adjacent
        // OTHER columns would leave the second one in place.
        i--;
      }
    }
  }
  
  /**
   * Removes all default values for create table
   */
  protected void removeDefaultValues() {
    for (int i = 0; i < m_columns.size(); i++) {
      Column c = m_columns.get(i);
      // Only TIMESTAMP columns keep their default.
      if(!c.getDataType().equals("TIMESTAMP")){
        c.setDefault(null);
      }
    }
  }  

 /**
  * For xxXB and xxXS - Add view definition
  * @param name String - View name
  */
 protected void addTimesliceView(String name) {
  Element view = new Element("view-definition");
  view.setAttribute("name",name);
  
  StringBuffer view_header = new StringBuffer();
  for(int i=0;i<m_columns.size();i++){
    StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    view_header.append(c.getName()).append(" ");
  }
  view.setAttribute("view-columns",view_header.toString());
  StringBuffer select_header = new StringBuffer().append("SELECT ");
  for(int i=0;i<m_columns.size();i++){
    if(i>0) select_header.append(",\n");
    StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    String type = c.getType();
    String colName = c.getName();
    
    // Each SUM column except the minutes count becomes a rate per 15 minutes, e.g. 600 over 60
    // minutes gives 600/(60/15) = 150. The float cast keeps the divisor from being truncated by
    // integer division.
    if (type.equals("SUM") && !colName.equals(shortcut + "_MINUTES_COUNT_SUM")) {
      select_header.append(colName).append("/ ({pss cast(float,").append(shortcut).append("_MINUTES_COUNT_SUM )}/15)");
    } else {
      select_header.append(colName).append(" ");
    }
  }
  select_header.append(" FROM ").append(m_name).append(" ");
  view.setAttribute("as-query",select_header.toString());
  view.setAttribute("type", "INTERNAL");
  
    addView(view);
 }
  
 /**
  * For xxXB and xxXH - Add view definition
  * @param name String - View name
  */
 protected void addHourlyView(String name) {
  Element view = new Element("view-definition");
  view.setAttribute("name",name);
  
  StringBuffer view_header = new StringBuffer();
  for(int i=0;i<m_columns.size();i++){
    StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    view_header.append(c.getName()).append(" ");
  }
  view.setAttribute("view-columns",view_header.toString());
  StringBuffer select_header = new StringBuffer().append("SELECT ");
  for(int i=0;i<m_columns.size();i++){
    if(i>0) select_header.append(",\n");
    StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    String type = c.getType();
    String colName = c.getName();
    
    if (type.equals("SUM") && !colName.equals(shortcut + "_MINUTES_COUNT_SUM")) {
      // A rate per 60 minutes: 600 over 120 minutes gives 600/(120/60) = 300.
      select_header.append(colName).append("/ ({pss cast(float,").append(shortcut).append("_MINUTES_COUNT_SUM)} /60)");
    } else {
      select_header.append(colName).append(" ");
    }
  }
  select_header.append(" FROM ").append(m_name).append(" ");
  view.setAttribute("as-query",select_header.toString());
  view.setAttribute("type", "INTERNAL");
  
  addView(view);
}
 
 /**
  * For xxXB and xxXG- Add view definition
  * @param name String - View name
  */
protected void addHourlyGroupView(String name) {
  Element view = new Element("view-definition");
  view.setAttribute("name",name);
  
  StringBuffer view_header = new StringBuffer();
  for(int i=0;i<m_columns.size();i++){
    StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    view_header.append(c.getName()).append(" ");
  }
  view.setAttribute("view-columns",view_header.toString());
  
  StringBuffer select_header = new StringBuffer().append("SELECT ");
  for(int i=0;i<m_columns.size();i++){
    if(i>0) select_header.append(",\n");
    StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    String type = c.getType();
    String colName = c.getName();
    
    if (type.equals("SUM") && !colName.equals(shortcut + "_MINUTES_COUNT_SUM")) {
      // A rate per 240 minutes: 600 over 480 minutes gives 600/(480/240) = 300.
      select_header.append(colName).append("/ ({pss cast(float,").append(shortcut).append("_MINUTES_COUNT_SUM)} /240)");
    } else {
      select_header.append(colName).append(" ");
    }
  }
  select_header.append(" FROM ").append(m_name).append(" ");
  view.setAttribute("as-query",select_header.toString());
  view.setAttribute("type", "INTERNAL");
  addView(view);
}
 /**
  * For xxxB - Add view definition
  * @param name String - View name
  */
  protected void addDaylyView(String name) {
    Element view = new Element("view-definition");
    view.setAttribute("name", name);

    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");

    for (int i = 0; i < m_columns.size(); i++) {
      if (i > 0) {
        select_header.append(",\n");
      }
      StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
      view_header.append(c.getName()).append(" ");
      select_header.append(c.getName()).append(" ");
    }
    view.setAttribute("view-columns", view_header.toString());
    select_header.append(" FROM ").append(m_name).append(" ");
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");

    addView(view);
  }

  /**
   *  For xxxB - Add view definition
   * @param name String - View name
   */
  protected void addWeeklyView(String name) {
    Element view = new Element("view-definition");
    view.setAttribute("name", name);

    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    String group_header = " GROUP BY ";
    boolean group_added = false;

    for (int i = 0; i < m_columns.size(); i++) {
      StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
      view_header.append(c.getName()).append(" ");

      if (i > 0) {
        select_header.append(",\n");
      }
      String type = c.getType();
      String colName = c.getName();

      // The minutes count column is typed SUM but is excluded here. It falls to the last branch,
      // so it is selected plainly and becomes a GROUP BY key.
      if (type.equals("SUM") && !colName.equals(shortcut + "_MINUTES_COUNT_SUM")) {
        select_header.append("SUM(").append(colName).append(") ");
      } else if (type.equals("AVG") || type.equals("CONTINUED") || type.equals("NOT_ENDED")) {
        select_header.append("AVG(").append(colName).append(") ");
      } else if (type.equals("MIN")) {
        select_header.append("MIN(").append(colName).append(") ");
      } else if (type.equals("MAX")) {
        select_header.append("MAX(").append(colName).append(") ");
      } else {
        // Every column that is not aggregated must also appear in GROUP BY. This includes the
        // OTHER-typed columns added in the constructor.
        select_header.append(colName).append(" ");
        if (group_added) {
          group_header += ",";
        }
        group_header += colName + " ";
        group_added = true;
      }
    }
    view.setAttribute("view-columns", view_header.toString());

    for (int i = 0; i < m_columns.size(); i++) {
    }
    select_header.append(" FROM ").append(m_name).append(" ").append(group_header);
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");

    addView(view);
  }

  /**
   * Add monthly view definition
   * @param name String - View name
   */
  protected void addMonthlyView(String name) {
    Element view = new Element("view-definition");
    view.setAttribute("name", name);

    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    StringBuffer group_header = new StringBuffer().append(" GROUP BY ");
    StringBuffer where_clause = new StringBuffer().append(" WHERE ");
    boolean group_added = false;

    for (int i = 0; i < m_columns.size(); i++) {
      StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
      view_header.append(c.getName()).append(" ");

      if (i > 0) {
        select_header.append(",\n");
      }
      String type = c.getType();
      String colName = c.getName();

      if (type.equals("SUM") && !colName.equals(shortcut + "_MINUTES_COUNT_SUM")) {
        // Each row is weighted by PWMO_NUMBER from the joined PW_PWMO_MONTHS row whose
        // PWMO_WEEKDAY matches this row's _DAY.
        select_header.append("SUM(").append(colName).append("*PWMO_NUMBER) ");
      } else if (type.equals("AVG") || type.equals("CONTINUED") || type.equals("NOT_ENDED")) {
        // Averaged columns are weighted by PWMO_NUMBER and by the minutes count in hours, e.g.
        // value 5, PWMO_NUMBER 4 and 120 minutes give 5*4*2 = 40.
        select_header.append("SUM(").append(colName).append("*PWMO_NUMBER*").append(shortcut).append("_MINUTES_COUNT_SUM/60) ");
      } else if (type.equals("MIN")) {
        select_header.append("MIN(").append(colName).append(") ");
      } else if (type.equals("MAX")) {
        select_header.append("MAX(").append(colName).append(") ");
      } else {
        select_header.append(colName).append(" ");
        if (group_added) {
          group_header.append(",");
        }
        group_header.append(colName).append(" ");
        group_added = true;
      }
    }

    // This joins each baseline row to every month row with the same weekday value.
    where_clause.append(shortcut).append("_DAY = PWMO_WEEKDAY ");
    // Adds a _TIMESTAMP name so the view column list matches the extra date expression appended to
    // the SELECT below.
    view_header.append(shortcut).append("_TIMESTAMP ");
    select_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char(PWMO_MONTH)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
    // The date expression must repeat in GROUP BY, because it is selected without being
    // aggregated. Month 7 of a year yields the string year-7-01.
    group_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char(PWMO_MONTH)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
    view.setAttribute("view-columns", view_header.toString());

    select_header.append(" FROM ").append(m_name).append(",PW_PWMO_MONTHS ").append(where_clause).append(group_header);
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");

    addView(view);
  }

  /**
   * Add quarterly view definition
   * @param name String - View name
   */
  protected void addQuarterlyView(String name) {
    Element view = new Element("view-definition");
    view.setAttribute("name", name);

    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    StringBuffer group_header = new StringBuffer().append(" GROUP BY ");
    String where_clause = " WHERE ";
    boolean group_added = false;

    for (int i = 0; i < m_columns.size(); i++) {
      StatisticableColumn c = (StatisticableColumn) m_columns.get(i);
      view_header.append(c.getName()).append(" ");

      if (i > 0) {
        select_header.append(",\n");
      }
      String type = c.getType();
      String colName = c.getName();

      if (type.equals("SUM") && !colName.equals(shortcut + "_MINUTES_COUNT_SUM")) {
        select_header.append("SUM(").append(colName).append("*PWMO_NUMBER) ");
      } else if (type.equals("AVG") || type.equals("CONTINUED") || type.equals("NOT_ENDED")) {
        select_header.append("SUM(").append(colName).append("*PWMO_NUMBER*").append(shortcut).append("_MINUTES_COUNT_SUM/60").append(") ");
      } else if (type.equals("MIN")) {
        select_header.append("MIN(").append(colName).append(") ");
      } else if (type.equals("MAX")) {
        select_header.append("MAX(").append(colName).append(") ");
      } else {
        select_header.append(colName).append(" ");
        if (group_added) {
          group_header.append(",");
        }
        group_header.append(colName).append(" ");
        group_added = true;
      }
    }

    where_clause += shortcut + "_DAY = PWMO_WEEKDAY ";
    view_header.append(shortcut).append("_TIMESTAMP ");
    // The month slot holds the quarter number, trunc((month-1)/3)+1. For example, month 7 gives
    // trunc(6/3)+1 = 3, so the string is year-3-01.
    select_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char({pss trunc((PWMO_MONTH-1)/3,0)}+1)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
    group_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char({pss trunc((PWMO_MONTH-1)/3,0)}+1)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");

    view.setAttribute("view-columns", view_header.toString());

    select_header.append(" FROM ").append(m_name).append(",PW_PWMO_MONTHS ").append(where_clause).append(group_header);
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");

    addView(view);
  }


  protected void addView(Element view) {
    View v = ViewsFactory.createView(view);
    // A missing or invalid view marks the whole table invalid, even when the view is not kept.
    if (v == null || !v.isValid()) {
      valid = false;
    }
    // Only views that pass the DBMS-specific type check are kept for the DDL.
    if (v != null && v.validateDmbsSpesificViewType()) {
      views.add(v);
    }
  }

  protected String fixViewName(String name) {
    // Removes exactly one character, the one at index 28, so a 31-character name becomes 30. The
    // trailing suffix letter is kept.
    if (name.length() > 30) {
      String prefix = name.substring(0, 28);
      String postfix = name.substring(29);
      return prefix + postfix;
    }
    return name;
  }

  /**
   * Generate the default indexes for this table.
   */
  protected void generateIndexes() {
    String indexName = "";
    String colsIndex = "";
    // create IS for the identifier columns in table
    int i;
    for (i = 0; i < m_columns.size(); i++) {
      int indexDataLength = 0;

      Column cTemp = m_columns.get(i);
      if (cTemp.getDataLength() != null) {
        // The estimated index key size is the column's data length plus 11. For example, a length
        // of 889 gives 900, which reaches the MS SQL limit checked below.
        indexDataLength = 11 + cTemp.getDataLength().intValue();
      }
      StatisticableColumn c = (StatisticableColumn) cTemp;
      String type = c.getType();
      String num = "" + i;
      String name = c.getName();

      // Columns ending in PWHG_ID or INSTANCE_ID get no index of their own, because they are
      // already part of every composite index below. They are also not marked nullable.
      if (name.endsWith("PWHG_ID") || name.endsWith("INSTANCE_ID")) {
        continue;
      }

      // Pads the column position to two digits, e.g. 3 becomes "03".
      while (num.length() < 2) {
        num = "0" + num;
      }

      // Identifier columns are made nullable before the size check, so this happens even when
      // their index is skipped.
      if (type.equals("IDENTIFIER")){
        c.setNullable(true);
      }
      if (DdmlFileReader.dbms.equals("mssql") && indexDataLength >= 900) {
        DdmlLogger.println("Info: The index is not created on " + m_name + "(" + name + ")" + " because its size exceeded 900 bytes.");
      } else if (type.equals("IDENTIFIER")) {

        colsIndex = shortcut + "_PWII_INSTANCE_ID ASC " +
          name + " ASC " +
          shortcut + "_PWHG_ID ASC " +
          shortcut + "_DAY ASC " +
          shortcut + "_DAY_TYPE ASC ";

        // ENVIRONMENT tables carry no instance id, so it is left out of the key.
        if (!useInstanceId) {
          colsIndex = name + " ASC " +
            shortcut + "_PWHG_ID ASC " +
            shortcut + "_DAY ASC " +
            shortcut + "_DAY_TYPE ASC ";
        }

        // The name holds at most 25 characters from the column, so "IS_" + 25 + two digits totals
        // 30 for positions below 100.
        indexName = "IS_" + name.substring(0, Math.min(25, name.length())) + num;
        addIndex(indexName, colsIndex);
      }
    }

    // add index on instance_id for all baseline table
    colsIndex = shortcut + "_PWII_INSTANCE_ID ASC " +
      shortcut + "_PWHG_ID ASC " +
      shortcut + "_DAY ASC " +
      shortcut + "_DAY_TYPE ASC ";

    if (!useInstanceId) {
      colsIndex = shortcut + "_PWHG_ID ASC " +
        shortcut + "_DAY ASC " +
        shortcut + "_DAY_TYPE ASC ";
    }

    // After the loop, i equals the column count. For example, shortcut ABCD with 12 columns gives
    // IS_ABCD_INSTANCE12_B.
    addIndex("IS_" + shortcut + "_INSTANCE" + i + "_B", colsIndex);
  }

  protected void addIndex(String indName, String columnOrder) {
    Element index = new Element("index-definition");
    index.setAttribute("name", indName);
    index.setAttribute("unique", "FALSE");
    index.setAttribute("primary", "FALSE");
    index.setAttribute("columns-order", columnOrder);
    // Falls back to the "pw" tablespace when the table has none.
    if (tablespace != null) {
      index.setAttribute("tablespace", tablespace);
    } else {
      index.setAttribute("tablespace", "pw");
    }
    Index ind = IndicesFactory.createIndex(index, this);
    indices.add(ind);
    if (!ind.isValid()) {
      valid = false;
    }
  }

  protected void addColumnElement(String colName, String dataType, String dataLength, String isNull) throws InvalidColumnTypeException {
    Element colElement = new Element("column-definition");
    colElement.setAttribute("name", colName);
    colElement.setAttribute("data-type", dataType);
    colElement.setAttribute("data-length", dataLength);
    colElement.setAttribute("null", isNull);
    // Added columns are typed OTHER, which is what the view builders and removeOtherColumns test
    // for.
    colElement.setAttribute("type", "OTHER");
    Column col = ColumnsFactory.createColumn(colElement, this);
    // A column the factory cannot create is skipped without marking the table invalid.
    if (col != null) {
      m_columns.add(col);
      if (!col.isValid()) {
        valid = false;
      }
    }
  }

  protected void setName(String inputName) {
    // Assigned before delegating, so super.setName runs with the baseline pattern in place.
    tableNameRegExpS = baselineTableNameRegExpS;
    super.setName(inputName);
  }

  /**
   * Returns the type of this table.
   */
  public String getTableType() {
    return "BASELINE";
  }

  /**
   * Partition this baseline table.
   * There is no implementation by default.
   * @param dbms string representing the DBMS for which the DDL is being
   * created. Possible values: oracle, mssql.
   * @param version string representing the DBMS version for which the
   * DDL is being created.
   * @param usePartition boolean indicating if partitions should be used.
   * @return partitioning statement
   */
  public String getDBMSSpecificPartitioning(String dbms, String version, boolean usePartition) {
    return "";
  }

  public Properties getColumnsType() {
    Properties cols = new Properties();
    for (int colCounter = 0; colCounter < m_columns.size(); colCounter++) {
      // Maps column name to statistic type; with a repeated name the later column wins.
      cols.setProperty(m_columns.get(colCounter).getName(), ((StatisticableColumn) m_columns.get(colCounter)).getType());
    }
    return cols;
  }

  /**
   * Returns the DLL necessary to create the given table for the given DBMS.
   * @param dbms string representing the DBMS for which the DDL is being
   * created. Possible values: oracle, mssql.
   * @param version string representing the DBMS version for which the
   * DDL is being created.
   * @param usePartition boolean indicating if partitions should be used.
   * @param delimiter The statement delimiter.
   * @param indentation The indentation characters.
   * @param inScript If the differences result should be generated to be
   * included in a script.
   * @param externalTable string representing the name of the external table
   * to be used for Archive/Retrieve
   * @param installationType installation type
   * @return DDL statements to create this table objects.
   */
  public String getDBMSSpecificDDL(String dbms, String version, boolean usePartition,
                                   String delimiter, String indentation, boolean inScript,
                                   String tableName, boolean externalTable, String installationType) {
    StringBuffer createTablesStrBuf = new StringBuffer();

    /* create table */
    createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition,
        delimiter, indentation, inScript, tableName, externalTable, installationType));

    /* create view */
    for (int i = 0; i < views.size(); i++) {
      if (views.get(i) != null) {
        // The delimiter precedes each view so that it follows the table statement as a separate
        // statement.
        createTablesStrBuf.append(delimiter);
        createTablesStrBuf.append(views.get(i).getDBMSSpecificDDL(dbms, version, usePartition,
            delimiter, indentation, inScript,
            installationType));
      }
    }

    return createTablesStrBuf.toString();
  }

  /**
   * Returns the DLL necessary to drop the given table for the given DBMS.
   * @param dbms string representing the DBMS for which the DDL is being
   * created. Possible values: oracle, mssql.
   * @param version string representing the DBMS version for which the
   * DDL is being created.
   * @param delimiter The statement delimiter.
   * @param indentation The indentation characters.
   * @param inScript If the differences result should be generated to be
   * included in a script.
   * @param installationType installation type
   * @return DDL statements to drop this table.
   */
  public String getDBMSSpecificDropDDL(String dbms, String version,
                                       String delimiter, String indentation,
                                       boolean inScript, String installationType) {

    StringBuffer dropTable = new StringBuffer();
    dropTable.append(super.getDBMSSpecificDropDDL(dbms, version,
        delimiter, indentation,
        inScript, installationType));

    for (int i = 0; i < views.size(); i++) {
      if (views.get(i) != null) {
        dropTable.append(delimiter);
        dropTable.append(views.get(i).getDBMSSpecificDropDDL(dbms, version,
            delimiter, indentation,
            inScript, installationType));
      }
    }

    return dropTable.toString();
  }
  
  protected String getTableTypeElementName(){
    return "baseline-fg-name";
  }  

  /**
   * Returns the DLL necessary to modify the given table for the given DBMS.
   * @param dbms string representing the DBMS for which the DDL is being
   * created. Possible values: oracle, mssql.
   * @param version string representing the DBMS version for which the
   * DDL is being created.
   * @param usePartition boolean indicating if partitions should be used.
   * @param delimiter The statement delimiter.
   * @param indentation The indentation characters.
   * @param inScript If the differences result should be generated to be
   * included in a script.
   * @param installationType installation type
   * @param externalTable boolean to flag external release.
   * @param oldTable An object of the same type corresponding to the previous
   * state of the object.
   * @param upgradeStatisticsObjects
   * @return DDL statements to modify this table object from the provided
   * previous state.
   */
  public String getDBMSSpecificUpgradeDDL(String dbms, String version,
                                          boolean usePartition,
                                          String delimiter, String indentation,
                                          boolean inScript, String installationType,
                                          boolean externalTable, Table oldTable,
                                          boolean upgradeStatisticsObjects, Vector<Index> indices) {
    // For MS SQL, a statistics-objects upgrade produces no DDL at all.
    if (dbms.equals("mssql") && upgradeStatisticsObjects) {
      /* create statistics are not generated for MS SQL */
      return "";
    }

    StringBuffer upgradeTablesStrBuf = new StringBuffer();

    /* drop index */
    upgradeTablesStrBuf.append(getDropBaselineIndexesString(dbms));
    
    // In script mode, the drop block needs its own end-of-statement marker before the ALTER
    // statements follow.
    if(inScript){
      upgradeTablesStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)).append(delimiter);
    }    
    /* alter table */
    upgradeTablesStrBuf.append(super.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter, indentation,
        inScript, installationType, externalTable, oldTable, upgradeStatisticsObjects, indices));

    /* alter view */
    for (int i = 0; i < views.size(); i++) {
      if (views.get(i) != null) {
        View currentView = views.get(i);
        View oldView = null;
        // Any oldTable that is not a BaselineTable, including null, leaves oldView null.
        if (oldTable instanceof BaselineTable) { //oldTable == null for a new table
          oldView = ((BaselineTable)oldTable).getSameView(currentView);
        }
        upgradeTablesStrBuf.append(currentView.getDBMSSpecificUpgradeDDL(dbms, version, usePartition,
            delimiter, indentation, inScript, installationType, oldView));
      }
    }


    /* create index */
    Vector<Index> baselineTableIndexesVec = getTableIndexes();
    int size = indices.size();
    for (int i = 0; i < size; i++) {
      // The parameter shadows the field here. Its indexes whose mother table matches this table's
      // name, ignoring case, are added to the table's own list.
      if(indices.get(i).getMotherTableName().equalsIgnoreCase(m_name)){
        baselineTableIndexesVec.add(indices.get(i));
      }
  }
    for (Index inx : baselineTableIndexesVec) {
      upgradeTablesStrBuf.append(inx.getDBMSSpecificDDL(dbms, version, delimiter, indentation,
          inScript, null, externalTable, installationType,
          getTablespaceSize(), true));
    }

    return upgradeTablesStrBuf.toString();
  }

  //Utility methods
  public View getSameView(View likeView) {
    for (View view : views) {
      // A view matches on name and on the same DBMS, or it matches when it has no DBMS set; this
      // table must also pass the version check against the given view.
      if (view.getName().equals(likeView.getName())
        && ((view.getDbms() != null && view.getDbms().equals(likeView.getDbms())) || view.getDbms() == null)
        && this.isSameDBEntityVersion(likeView)) {
        return view;
      }
    }
    return null;
  }

  public String getDropBaselineIndexesString(String dbms) {
    String str = "";
    if (dbms.equalsIgnoreCase("mssql")) {
      str = "begin tran\n" +
        "declare @l_SQL VarChar(1000)\n" +
        "declare objects_cs cursor for\n" +
        "select distinct 'DROP INDEX ' + t.name + '.' + i.name as alter_statement\n" +
        "from sys.tables t, sys.indexes i\n" +
        "where t.name like '" + m_name + "'\n" +
        "and i.name like '%IS_" + shortcut + "_%'\n" +
        "and t.object_id = i.object_id\n" +
        "\n" +
        "open objects_cs\n" +
        "fetch objects_cs into @l_SQL\n" +
        "while (@@FETCH_STATUS = 0) begin\n" +
        "exec (@l_SQL)\n" +
        "fetch objects_cs into @l_SQL\n" +
        "end\n" +
        "close objects_cs\n" +
        "deallocate objects_cs\n" +
        "commit\n";
    }else{
      str =
    "BEGIN \n" +
    "FOR ind IN \n" +
    "(SELECT index_name FROM user_indexes WHERE table_name = '"+m_name+"')\n" +
    "LOOP \n" +
    " execute immediate 'DROP INDEX ' || ind.index_name; \n" +
    "END LOOP; \n" +
    "END;";
    }
    return str;
  }

}
