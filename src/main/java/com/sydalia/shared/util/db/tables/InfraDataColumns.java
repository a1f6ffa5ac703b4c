/*
 * Maps column names to their integer positions in a row, so a value can be found by name. Equality
 * and hashing both go through toString, which lists only the names, so instances with the same
 * names but different indexes compare equal.
 */
package com.sydalia.shared.util.db.tables;

import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;

public class InfraDataColumns
{
  private Hashtable<String, Integer> m_columns;

  public InfraDataColumns()
  {
    m_columns = new Hashtable<String, Integer>();
  }

  /**
   * Hashtable throws NullPointerException for a null name or index, and a repeated name replaces
   * its earlier index.
   */
  public void setColumn(String columnName, Integer columnIndex)
  {
    m_columns.put(columnName, columnIndex);
  }

  public Integer getColumnIndex(String columnName)
  {
    return m_columns.get(columnName);
  }

  public int size()
  {
    return m_columns.size();
  }

  /**
   * Stops at the first absent name; called with no names it returns true.
   */
  public boolean containsColumns(String... columns)
  {
    for (String columnName : columns)
    {
      if (m_columns.containsKey(columnName) == false)
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equals(Object anotherColumns)
  {
    if ((anotherColumns instanceof InfraDataColumns) == false)
    {
      return false;
    }
    return (toString().equals(anotherColumns.toString()));
  }

  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }

  @Override
  public String toString()
  {
    // For names a and b this first builds "( a,b, )", whose trailing ", )" the replace call
    // targets.
    String columns = "( ";
    for (String column : m_columns.keySet())
    {
      columns = columns + column + ",";
    }
    columns = columns + " )";
    EnhancedString formatted = new EnhancedString(columns);
    return formatted.replaceAll(", )", " )");
  }
}
