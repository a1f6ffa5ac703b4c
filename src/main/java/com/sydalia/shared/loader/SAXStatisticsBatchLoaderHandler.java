package com.sydalia.shared.loader;

import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the rows of an XML stream (row elements whose children are named after the columns and
 * hold their values) into a statistics table, in batches, committing every commit interval rows.
 * Duplicate rows and foreign key violations are skipped, and counted as rejected, when asked.
 * A subclass holds the DBMS-specific batching.
 */
public abstract class SAXStatisticsBatchLoaderHandler extends DefaultHandler {
    public static final String rowS = "row";

    protected final Connection m_conn;
    protected final int m_commitInterval;
    protected final int m_batchSize;
    protected final Table m_table;
    protected final boolean m_ignoreDups;
    protected final boolean m_ignoreForeign;
    protected final JobHistory m_jobHistory;
    protected final String m_poolName;

    /** The table the rows are inserted into. */
    protected String tableName;
    /** The columns of the insert, in order; a subclass may add its own. */
    protected Vector<String> m_columnNames = new Vector<String>();
    protected PreparedStatement pstmt = null;
    /** The time of the row being loaded. */
    protected Timestamp currentTime = null;
    /** The instance of the row being loaded. */
    protected LoadInstanceInfo lii = null;
    protected final PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();

    private final Hashtable<Integer, LoadInstanceInfo> m_instances = new Hashtable<Integer, LoadInstanceInfo>();
    private final Hashtable<String, String> m_rowValues = new Hashtable<String, String>();
    private boolean m_inRow = false;
    private String m_currentColumn = null;
    private StringBuffer m_text = new StringBuffer();
    private int m_rowsSinceCommit = 0;
    private int m_rowsInBatch = 0;

    /**
     * @param conn the connection to load with
     * @param commitInterval the rows between commits
     * @param batchSize the rows sent to the database at once
     * @param table the table to load
     * @param ignoreDups true to skip duplicate rows instead of failing
     * @param ignoreForeign true to skip rows violating a foreign key instead of failing
     * @param jh the job history the counts go to
     * @param poolName the connection pool of the connection
     */
    public SAXStatisticsBatchLoaderHandler(Connection conn, int commitInterval, int batchSize, Table table,
            boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName) throws PssInternalException {
        m_conn = conn;
        m_commitInterval = commitInterval;
        m_batchSize = batchSize;
        m_table = table;
        m_ignoreDups = ignoreDups;
        m_ignoreForeign = ignoreForeign;
        m_jobHistory = jh;
        m_poolName = poolName;
        tableName = table.getName();

        for (Column column : table.getColumns()) {
            if (column.shouldLoadToPw())
                m_columnNames.add(column.getName());
        }
        try {
            addDbmsAdditionalColumnsNames();
            pstmt = m_conn.prepareStatement(getInsertText());
            setDriverBatchParameters();
        }
        catch (SQLException e) {
            throw new InfraException(e, "Cannot prepare the load of table " + tableName);
        }
    }

    /** Adds the columns the DBMS needs beyond the table's loaded columns. */
    protected abstract void addDbmsAdditionalColumnsNames() throws SQLException, PssInternalException;

    /** Adds the bound row to the batch. */
    protected abstract void dbmsBatchUpdate() throws SQLException, PssInternalException;

    /** Sends the rows of the batch not sent yet. */
    protected abstract void dbmsExecuteUpdate() throws SQLException;

    /** Sets up the driver's batching on pstmt. */
    protected abstract void setDriverBatchParameters() throws SQLException;

    protected String getInsertText() {
        StringBuffer columns = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < m_columnNames.size(); i++) {
            if (i > 0) {
                columns.append(",");
                marks.append(",");
            }
            columns.append(m_columnNames.elementAt(i));
            marks.append("?");
        }
        return "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + marks + ")";
    }

    /**
     * Loads the XML stream; on failure the uncommitted rows are rolled back and the job is marked
     * failed.
     */
    public void load(InputStream in) throws PssInternalException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, this);
            m_jobHistory.succeeded();
        }
        catch (Exception e) {
            m_jobHistory.failed(e.getMessage());
            try {
                m_conn.rollback();
            }
            catch (SQLException e1) {
                // the load error below is the one to report
            }
            throw new InfraException(e, "Failed loading table " + tableName);
        }
        finally {
            try {
                pstmt.close();
            }
            catch (SQLException e) {
                // nothing left to release
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals(rowS)) {
            m_inRow = true;
            m_rowValues.clear();
        }
        else if (m_inRow) {
            m_currentColumn = qName;
            m_text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (m_currentColumn != null)
            m_text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals(rowS)) {
            m_inRow = false;
            try {
                loadRow();
            }
            catch (Exception e) {
                throw new SAXException(e);
            }
        }
        else if (qName.equals(m_currentColumn)) {
            m_rowValues.put(m_currentColumn, m_text.toString());
            m_currentColumn = null;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            commit();
        }
        catch (SQLException e) {
            throw new SAXException(e);
        }
    }

    private void loadRow() throws SQLException, PssInternalException {
        String shortcut = m_table.getShortcut();
        String time = m_rowValues.get(shortcut + "_TIMESTAMP");
        currentTime = (time == null) ? null : Timestamp.valueOf(time.trim());
        String instance = m_rowValues.get(shortcut + StatisticsTable.instanceIdS);
        Integer instanceID = Integer.valueOf((instance == null) ? 0 : Integer.parseInt(instance.trim()));
        lii = m_instances.get(instanceID);
        if (lii == null) {
            lii = new LoadInstanceInfo(instanceID.intValue());
            m_instances.put(instanceID, lii);
        }
        lii.update(currentTime);

        for (int i = 0; i < m_columnNames.size(); i++) {
            String name = m_columnNames.elementAt(i);
            setParameter(i + 1, m_table.getColumn(name), m_rowValues.get(name));
        }
        try {
            dbmsBatchUpdate();
            m_rowsInBatch++;
        }
        catch (SQLException e) {
            if (!isIgnored(e))
                throw e;
            m_jobHistory.addRowsRejected(1);
        }
        m_rowsSinceCommit++;
        if (m_rowsSinceCommit >= m_commitInterval)
            commit();
    }

    private void commit() throws SQLException {
        try {
            dbmsExecuteUpdate();
        }
        catch (SQLException e) {
            if (!isIgnored(e))
                throw e;
            int loaded = 0;
            if (e instanceof BatchUpdateException) {
                for (int count : ((BatchUpdateException) e).getUpdateCounts()) {
                    if (count != Statement.EXECUTE_FAILED)
                        loaded++;
                }
            }
            m_jobHistory.addRowsRejected(m_rowsInBatch - loaded);
            m_rowsInBatch = loaded;
        }
        m_conn.commit();
        m_jobHistory.addRowsLoaded(m_rowsInBatch);
        m_rowsInBatch = 0;
        m_rowsSinceCommit = 0;
    }

    /**
     * Binds a value by the column's data type; a missing value, or a column the table does not
     * have (an additional one), binds its text or null.
     */
    protected void setParameter(int index, Column column, String value) throws SQLException {
        String type = (column == null) ? Column.varcharS : column.getDataType();
        boolean integer = type.equals(Column.integerS) || type.equals(Column.numberS) || type.equals(Column.uniqueIntegerS)
                || type.equals(Column.identityS) || type.equals(Column.decimalS);
        if (value == null) {
            pstmt.setNull(index, integer ? Types.NUMERIC : type.equals(Column.floatS) ? Types.DOUBLE
                    : type.equals(Column.timestampS) ? Types.TIMESTAMP : Types.VARCHAR);
        }
        else if (integer) {
            pstmt.setBigDecimal(index, new BigDecimal(value.trim()));
        }
        else if (type.equals(Column.floatS)) {
            pstmt.setDouble(index, Double.parseDouble(value.trim()));
        }
        else if (type.equals(Column.timestampS)) {
            pstmt.setTimestamp(index, Timestamp.valueOf(value.trim()));
        }
        else {
            pstmt.setString(index, value);
        }
    }

    /**
     * @return true for a duplicate key the loader ignores duplicates of, or a foreign key
     *         violation it ignores (Oracle, MSSQL and SQL standard codes)
     */
    protected boolean isIgnored(SQLException e) {
        int code = e.getErrorCode();
        String state = e.getSQLState();
        boolean duplicate = code == 1 || code == 2627 || code == 2601 || "23505".equals(state);
        boolean foreign = code == 2291 || code == 547 || "23503".equals(state);
        return (duplicate && m_ignoreDups) || (foreign && m_ignoreForeign);
    }
}
