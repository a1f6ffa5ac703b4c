/*
 * Holds one row of text cells at fixed positions, set and read by index, with int values stored as
 * their decimal text. Rows compare equal when their toString forms match.
 */
package com.sydalia.shared.util.db.tables;

import com.sydalia.shared.util.string.EnhancedString;

public class InfraDataRow
{
  private String[] m_data;

  public InfraDataRow(int rowSize)
  {
    // The size is fixed here; indexes outside 0 to rowSize-1 throw ArrayIndexOutOfBoundsException,
    // and unset cells stay null.
    m_data = new String[rowSize];
  }

  public void setData(int index, String value)
  {
    m_data[index] = value;
  }

  public void setData(int index, int value)
  {
    setData(index, Integer.toString(value));
  }

  public String getData(int index)
  {
    return m_data[index];
  }

  @Override
  public boolean equals(Object anotherInfraDataRow)
  {
    if ((anotherInfraDataRow instanceof InfraDataRow) == false)
    {
      return false;
    }
    return (toString().equals(anotherInfraDataRow.toString()));
  }

  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }

  @Override
  public String toString()
  {
    String data = "( ";
    for (String cell : m_data)
    {
      // Concatenation writes a null cell as the text null, so it matches a cell holding "null".
      data = data + cell + ",";
    }
    data = data + " )";
    EnhancedString formatted = new EnhancedString(data);
    return formatted.replaceAll(", )", " )");
  }
}
