package com.sydalia.shared.util.dbms;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Reads a result set one row at a time as a map of column name to text, the text an answer
 * document would carry. A null result set has no rows.
 */
public class EnhancedResultSet
{
    private ResultSet m_resultSet;

    public EnhancedResultSet(ResultSet resultSet)
    {
        m_resultSet = resultSet;
    }

    /**
     * @return the next row, or null after the last
     */
    public HashMap<String, String> getNext() throws RetrieverException
    {
        if (m_resultSet == null)
            return null;
        try
        {
            if (!m_resultSet.next())
                return null;
            HashMap<String, String> row = new HashMap<String, String>();
            ResultSetMetaData metaData = m_resultSet.getMetaData();
            for (int column = 1; column <= metaData.getColumnCount(); column++)
            {
                row.put(metaData.getColumnLabel(column), QueriesBuilder.getColumnText(m_resultSet, column));
            }
            return row;
        }
        catch (SQLException e)
        {
            throw new RetrieverException("error reading the next row: " + e.getMessage(), e);
        }
    }
}
