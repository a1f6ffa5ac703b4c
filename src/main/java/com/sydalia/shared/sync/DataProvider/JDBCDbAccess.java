package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;

/**
 * JDBC DB Access.<br>
 * provides empty implementation for transacion api (to be implemented in the
 * subclass)<br>
 * it also offer tools for easy accessing the src and dst db via JDBC with data
 *
 */
public abstract class JDBCDbAccess implements DbAccessInterface
{
    /**
     * the string used for separation between elements in lists.
     */
    final static String COMMA = ",";
    /**
     * used for filling place for each bind variable in sql statements
     */
    final static String QUESTION = "?";
    /**
     * Used in where clauses and set lists for non-null values; each one opens a bind slot that
     * bindParams fills in order.
     */
    final static String EQUAL_QUESTION = "=?";
    final static String AND = " and ";

    /**
     * Null values are written into the SQL text as literals rather than bound, so they take no
     * bind slot. bindParams skips nulls for the same reason, which keeps slot numbers aligned with
     * the text.
     */
    final static String NULL = "null";
    final static String EQUAL_NULL = "=null";
    /**
     * In a where clause "=null" never matches, so null keys compare with " is null"; "=null" is
     * kept for set lists, where it assigns null.
     */
    final static String IS_NULL = " is null";

    /**
     * the table we work on (for which we use this DbAccess object)
     */
    TableConfig tc;
    /**
     * the connection manager to be used to get the src and dst connection
     */
    ConnectionManager cm;

    /**
     * constructor<br>
     * save the tableConfig<br>
     * and get the connection manager instance
     *
     * @param _tc
     *            the table config for the src and dst
     * @throws PssInternalException
     *             on errors
     */
    public JDBCDbAccess(TableConfig _tc) throws PssInternalException
    {
        try
        {
            tc = _tc;
            // get the connection manager instance
            cm = ConnectionManager.getInstance();
        }
        catch (PssInternalException e)
        {
            throw new InfraException(e, "sync error");
        }
    }

    /**
     * True only when the pool named by the subclass is defined in the connection manager; no
     * connection is taken.
     */
    public boolean isValid()
    {
        if (cm.isPoolDefined(getConnectionPoolName()))
        {
            return true;
        }
        return false;
    }

    /**
     * get the name of the connection pool that you use
     *
     * @return the name of the connection pool
     */
    protected abstract String getConnectionPoolName();

    public abstract void cleanup() throws PssInternalException;

    // ------------------------------------------------------------------------
    // Data api
    // ------------------------------------------------------------------------

    public abstract void openTransaction() throws PssInternalException;

    public abstract void commitTransaction() throws PssInternalException;

    public abstract void cancelTransaction() throws PssInternalException;

    // ------------------------------------------------------------------------
    // protected methods
    // ------------------------------------------------------------------------
    /**
     * return a string with the items in the list without '[[ ]]' and with ','
     * between the items
     *
     * @param iter
     *            iterator on a collection to get string from it
     * @return a string represent the collection - element1,element2,element3,..
     */
    String printList(Iterator<?> iter)
    {
        // Each element must be a String, otherwise the cast fails. An empty iterator gives an
        // empty string. Example: a, b, c gives "a,b,c".
        StringBuilder ret = new StringBuilder();
        if (iter.hasNext())
        {
            ret.append((String)iter.next());
        }

        while (iter.hasNext())
        {
            ret.append(COMMA).append((String)iter.next());
        }
        return ret.toString();
    }

    /**
     * builds a string list of the elements in the collection ? with ',' between
     * each couple ?,?,?,?
     *
     * @param iter
     *            a collection of objects to concat their names into a list
     * @return a string list for the object collection
     */
    String printQuestionsList(Iterator<?> iter)
    {
        // Only whether each element is null matters here. Example: values 5, null, "x" give
        // "?,null,?", and bindParams then binds 5 to slot 1 and "x" to slot 2.
        StringBuilder ret = new StringBuilder();
        if (iter.hasNext())
        {
            Object obj = iter.next();
            if (obj == null)
            {
                ret.append(NULL);
            }
            else
            {
                ret.append(QUESTION);
            }
        }

        while (iter.hasNext())
        {
            Object obj = iter.next();
            if (obj == null)
            {
                ret.append(COMMA).append(NULL);
            }
            else
            {
                ret.append(COMMA).append(QUESTION);
            }
        }
        return ret.toString();
    }

    /**
     * builds a part of sql where clause from list: <br>
     * first field1=?<br>
     * other fields are - and field2=?...<br>
     * fields with null values get " is null" instead of "=?"
     *
     * @param nameIter
     *            the collection iterator for the names
     * @param valIter
     *            the collection iterator for the values
     * @return the where clause part
     */
    String printWhereListAndQuestion(Iterator<?> nameIter, Iterator<?> valIter)
    {
        // Names and values are paired by position, so valIter must hold at least as many elements
        // as nameIter. Example: names id, ver with values 7, null give "id=? and ver is null".
        StringBuilder ret = new StringBuilder();
        if (nameIter.hasNext())
        {
            Object name = nameIter.next();
            Object val = valIter.next();
            if (val == null)
            {
                ret.append((String)name).append(IS_NULL);
            }
            else
            {
                ret.append((String)name).append(EQUAL_QUESTION);
            }
        }

        while (nameIter.hasNext())
        {
            Object name = nameIter.next();
            Object val = valIter.next();
            if (val == null)
            {
                ret.append(AND).append((String)name).append(IS_NULL);
            }
            else
            {
                ret.append(AND).append((String)name).append(EQUAL_QUESTION);
            }
        }
        return ret.toString();
    }

    /**
     * builds a string list of the elements in the collection and af "=?" for
     * each: <code>
     * name1=?,name2=?,..
     * </code>
     *
     * @param nameIter
     *            the collection iterator for the names
     * @param valIter
     *            the collection iterator for the val
     * @return a string list of the elements in the collection
     */
    String printListAndQuestion(Iterator<?> nameIter, Iterator<?> valIter)
    {
        // Same pairing rule as printWhereListAndQuestion, but for set lists. Example: names a, b
        // with values 1, null give "a=?,b=null".
        StringBuilder ret = new StringBuilder();
        if (nameIter.hasNext())
        {
            Object name = nameIter.next();
            Object val = valIter.next();
            if (val == null)
            {
                ret.append((String)name).append(EQUAL_NULL);
            }
            else
            {
                ret.append((String)name).append(EQUAL_QUESTION);
            }
        }

        while (nameIter.hasNext())
        {
            Object name = nameIter.next();
            Object val = valIter.next();
            if (val == null)
            {
                ret.append(COMMA).append((String)name).append(EQUAL_NULL);
            }
            else
            {
                ret.append(COMMA).append((String)name).append(EQUAL_QUESTION);
            }
        }
        return ret.toString();
    }

    /**
     * parameters bind for prepared statement.<br>
     * all the objects in valIter are binded to the prepared statement
     *
     * @param stmt
     *            a prepared statement to bind to
     * @param valIter
     *            a collection of objects to bind to the prepared statement
     * @throws PssInternalException
     *             on any problem
     */
    void bindParams(PreparedStatement stmt, Iterator<?> valIter)
            throws PssInternalException
    {
        try
        {
            // Slots are 1-based, and idx advances only on non-null values, to match the
            // placeholders the print methods emitted for the same values.
            int idx = 1;
            while (valIter.hasNext())
            {
                Object val = valIter.next();
                if (val != null)
                {
                    mySetObject(stmt, val, idx);
                    idx++;
                }
            }// while
        }
        catch (SQLException e)
        {
            throw new InfraException(e, "sync error");
        }
    }// bind

    /**
     * parameters bind for prepared statement.<br>
     * all the objects in valIter are binded to the prepared statement, and then
     * all the values in the pkIter are bindes (the pk values are used in
     * the where clause)
     *
     * @param stmt
     *            a prepared statement to bind to
     * @param valIter
     *            a collection of objects to bind to the prepared statement
     * @throws PssInternalException
     *             on any problem
     */
    void bindParams(PreparedStatement stmt, Iterator<?> valIter,
            Iterator<?> pkIter) throws PssInternalException
    {
        try
        {
            // Values are bound before keys because set-list placeholders come before where-clause
            // placeholders in the statement text. Example: "update t set a=?,b=null where id=?"
            // with values 1, null and key 7 binds 1 to slot 1 and 7 to slot 2.
            int idx = 1;
            while (valIter.hasNext())
            {
                Object val = valIter.next();
                if (val != null)
                {
                    mySetObject(stmt, val, idx);
                    idx++;
                }
            }// while
            while (pkIter.hasNext())
            {
                Object val = pkIter.next();
                if (val != null)
                {
                    mySetObject(stmt, val, idx);
                    idx++;
                }
            }
        }
        catch (SQLException e)
        {
            throw new InfraException(e, "sync error");
        }
    }// bind

    /**
     * sets the value to the statement place with jdbc statement.<br>
     * if the dst node pool is oracle and the value is a timestamp, use DATE
     * to set it.<br>
     * otherwise use setObject
     *
     * @param stmt
     *            the statement to set value to
     * @param val
     *            the value to set to the statement
     * @param idx
     *            the index (place) of the field in the statement
     * @throws SQLException
     *             in case of problems
     */
    private void mySetObject(final PreparedStatement stmt, Object val,
            final int idx) throws SQLException
    {
        boolean isOracle = false;
        // The pool type is looked up on every bind. A null pool name takes the plain setObject
        // path.
        final String pool = tc.getDstNode().getConnectionPool();
        if (pool != null && cm.getPoolType(pool).equals("oracle"))
        {
            isOracle = true;
        }

        // Timestamps bound for an Oracle destination go through the Oracle DATE type. This
        // requires stmt to be an OraclePreparedStatement; otherwise the cast throws
        // ClassCastException.
        if (isOracle && val instanceof Timestamp)
        {
            Timestamp t = (Timestamp)val;
            ((OraclePreparedStatement)stmt).setDATE(idx, new DATE(t));
            final String msg = "bypassing oracle time problem for " + idx
                    + " = " + val;
            SyncLogger.getLogger().finer(msg);
        }
        else
        // use original behavior
        {
            stmt.setObject(idx, val);
        }
    }

    /**
     * close the given statement
     *
     * @param stmt
     */
    static final void closeStmt(Statement stmt)
    {
        // Accepts null and swallows close failures, so it can run in catch and finally blocks
        // without hiding the exception already in flight.
        try
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
        catch (Exception exe)
        {
            // ignore the problem (exception when close)
        }
    }

    /**
     * close the given resultset
     *
     * @param rs
     */
    static final void closeRs(ResultSet rs)
    {
        try
        {
            if (rs != null)
            {
                rs.close();
            }
        }
        catch (Exception exe)
        {
            // ignore the problem (exception when close)
        }
    }

    public boolean setDependencies(TaskParameters taskParameters)
    {
        return false;
    }
}
