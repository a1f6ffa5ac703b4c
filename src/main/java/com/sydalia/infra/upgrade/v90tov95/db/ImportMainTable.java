/*
 * Copies every row of one table into its destination table, rebuilding each row as a literal
 * insert statement. Column types are first read from the DBMS catalog: sys tables for SQL Server,
 * otherwise user_tab_columns. Each value is formatted through its column's type object. The
 * destination is then emptied and the source query is walked row by row. Any setters must be
 * called before doWork, which reads them when it runs.
 */
package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.infra.upgrade.v90tov95.UpgradeScriptV95;
import com.sydalia.infra.upgrade.v90tov95.db.column.AbstractColumType;
import com.sydalia.infra.upgrade.v90tov95.db.column.ColumnTypeFactory;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.pw.setup.components.types.dbtype.FactoryDbType;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class ImportMainTable
{
   private static final String COLUMN_NAME = "COLUMN_NAME";

   private static final String COLUMN_TYPE = "COLUMN_TYPE";

   /**
    * Destination table name, after the PS_ to MN_ prefix change.
    */
   private String m_tableName;

   /**
    * Source query. By default it selects from the name as passed in, before the prefix change.
    */
   private String m_selectStmt;

   private DbType m_dbType;

   /**
    * Maps column name to its type handler. Filled from the destination table's catalog entries
    * before any row is inserted.
    */
   private Hashtable<String, AbstractColumType> m_columnsType;

   /**
    * When set, replaces the default delete-all statement used to clear the destination.
    */
   private String m_deleteSql = null;

   public ImportMainTable(String tableName)
   {
      m_tableName = tableName;
      m_selectStmt = "select * from " + m_tableName;
      // Renamed after the select is built, so for "PS_USERS" rows are read from PS_USERS and
      // written into MN_USERS.
      m_tableName = getRealTableName(m_tableName);
   }

   public void setSelectStmt(String selectStmt)
   {
      m_selectStmt = selectStmt;
   }

   private void deleteDestinationContent() throws PssInternalException
   {
      String sql = "delete from " + m_tableName;
      if (m_deleteSql != null)
      {
         sql = m_deleteSql;
      }

      I3DbFreeQuery i3DbFreeQuery = new I3DbFreeQuery(sql);
      i3DbFreeQuery.free();
   }

   public void doWork() throws PssInternalException
   {
      UpgradeScriptV95.log("Importing table " + m_tableName);
      // Must run before any insert, because getValue looks up the column types it loads.
      initDbmsType();
      OldMainResultSetQuery i3MainQuery = new OldMainResultSetQuery(m_selectStmt);
      try
      {
         HashMap<String, String> row;
         boolean first = true;
         String insertStmtPrefix = "";

         // The destination is cleared before the first row is read. If the source returns no rows,
         // the destination is left empty.
         deleteDestinationContent();

         while ((row = i3MainQuery.getNext()) != null)
         {

            if (first)
            {
               // The column list comes from the first row only. Every later row must carry the
               // same columns in the same key order for its values to line up.
               insertStmtPrefix = getInsertStmtPrefix(row);
            }

            first = false;
            insertRow(insertStmtPrefix, row);
         }

      }
      finally
      {
         i3MainQuery.free();
      }
   }

   private void initDbmsType() throws PssInternalException
   {
      String selectDbmsStmt;

      // Any value the factory does not resolve to the SQL Server type takes the Oracle-style
      // catalog query below.
      String dbmsImpl = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/dbms");

      m_dbType = new FactoryDbType().getByName(dbmsImpl);

      if (m_dbType instanceof DbTypeSqlServer)
      {
         // The catalog is queried by the destination name, so the types belong to the MN_ table.
         selectDbmsStmt = "select a.name " + COLUMN_NAME + "," + "c.name " + COLUMN_TYPE + "  from sys.all_columns a," + "sys.all_objects b," + "sys.types c" + "  where a.object_id  = " +
                          "b.object_id and b.name = '" + m_tableName + "' and" + " a.system_type_id = c.user_type_id";
      }
      else
      // Oracle
      {
         selectDbmsStmt = "select COLUMN_NAME " + COLUMN_NAME + ", DATA_TYPE " + COLUMN_TYPE + "  from user_tab_columns where TABLE_NAME='" + m_tableName + "'";
      }

      I3DbFreeQuery i3DbFreeQuery = new I3DbFreeQuery(selectDbmsStmt);

      try
      {
         initColumnsType(i3DbFreeQuery);
      }
      finally
      {
         i3DbFreeQuery.free();
      }
   }

   private void initColumnsType(I3DbFreeQuery i3DbFreeQuery) throws PssInternalException
   {
      HashMap<?, ?> row;

      m_columnsType = new Hashtable<String, AbstractColumType>();
      while ((row = i3DbFreeQuery.getNext()) != null)
      {
         createColumType(row);
      }

   }

   private void createColumType(HashMap<?, ?> row) throws PssInternalException
   {
      String columName = (String)row.get(COLUMN_NAME);
      String columType = (String)row.get(COLUMN_TYPE);

      // A later catalog row with the same column name replaces the earlier type.
      m_columnsType.put(columName, ColumnTypeFactory.getColumnType(columType));
   }

   private String getRealTableName(String tableName)
   {
      if (tableName.startsWith("PS_"))
      {
         // Example: "PS_USERS" becomes "MN_USERS". Names without the PS_ prefix pass through
         // unchanged.
         tableName = "MN_" + tableName.substring(3);
      }
      return tableName;
   }

   /**
    * Example: a row with columns A and B gives "insert into MN_X (A,B) ".
    */
   private String getInsertStmtPrefix(HashMap<String, String> row)
   {
      Iterator<String> iterator;
      boolean first = true;

      String insertStmt = "insert into " + m_tableName + " (";

      iterator = row.keySet().iterator();
      while (iterator.hasNext())
      {
         String columnName = iterator.next();
         if (!first)
         {
            insertStmt += ",";
         }
         insertStmt += columnName;
         first = false;
      }

      insertStmt += ") ";
      return insertStmt;
   }

   /**
    * Joins each value, formatted by its column type, and runs the insert at once. The result is
    * "insert into MN_X (A,B)  values (v1,v2)".
    */
   private void insertRow(String insertStmtPrefix, HashMap<String, String> row) throws PssInternalException
   {
      Iterator<String> iterator;
      boolean first = true;
      String columnName;
      String columnValue;

      String insertStmt = insertStmtPrefix + " values (";

      iterator = row.keySet().iterator();
      while (iterator.hasNext())
      {
         columnName = iterator.next();
         if (!first)
         {
            insertStmt += ",";
         }
         columnValue = row.get(columnName);
         insertStmt += getValue(columnName, columnValue);
         first = false;
      }

      insertStmt += ")";
      I3DbFreeQuery i3DbFreeQuery = new I3DbFreeQuery(insertStmt);
      i3DbFreeQuery.free();

   }

   private String getValue(String columnName, String columnValue) throws PssInternalException
   {
      AbstractColumType type = m_columnsType.get(columnName);
      if (type == null)
      {
         // A column in the source that is missing from the destination catalog stops the import
         // with this error.
         throw new InfraException(null, "type not found for column " + columnName);
      }

      return type.getValue(columnValue);
   }

   public void setDeleteStatement(String string)
   {
      m_deleteSql = string;
   }

}
