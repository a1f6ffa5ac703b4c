package com.sydalia.shared.loader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a load stream: rowsets of rows to load into PW tables. Each rowset names its table and
 * how to load it (truncate or delete the table first, ignore duplicate rows, ignore foreign key
 * violations); each row holds one element per column, named after it, as the statistics batch
 * loaders read it.
 */
public class LoadBuilder {
    public static final String loadS = "load";
    public static final String poolS = "pool";
    public static final String rowsetS = "rowset";
    public static final String tableS = "table";
    public static final String truncateS = "truncate";
    public static final String deleteS = "delete";
    public static final String ignoreDupsS = "ignore-duplicates";
    public static final String ignoreForeignS = "ignore-foreign";

    private final Writer m_out;
    private List<Object> m_columns = null;
    private boolean m_inRowset = false;

    /**
     * A stream loaded through the default pool of the loader.
     */
    public LoadBuilder(OutputStream out) throws IOException {
        this(out, null);
    }

    /**
     * @param out the stream written to
     * @param poolName the connection pool of the database loaded
     */
    public LoadBuilder(OutputStream out, String poolName) throws IOException {
        m_out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        m_out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + loadS);
        if (poolName != null)
            m_out.write(" " + poolS + "=\"" + escape(poolName) + "\"");
        m_out.write(">\n");
    }

    /**
     * Starts the rows of a table; the rows added next give the columns' values in this order.
     */
    public void addRowset(String tableName, List<Object> columns, boolean truncate, boolean delete,
            boolean ignoreDuplicates, boolean ignoreForeign) throws IOException {
        closeRowset();
        m_columns = columns;
        m_out.write("<" + rowsetS + " " + tableS + "=\"" + escape(tableName) + "\" " + truncateS + "=\"" + truncate + "\" "
                + deleteS + "=\"" + delete + "\" " + ignoreDupsS + "=\"" + ignoreDuplicates + "\" " + ignoreForeignS + "=\""
                + ignoreForeign + "\">\n");
        m_inRowset = true;
    }

    /**
     * Adds a row of the current rowset; a null value leaves its column out (loaded as null).
     */
    public void addRowToRowset(List<Object> values) throws IOException {
        if (!m_inRowset)
            throw new IllegalStateException("No rowset started");
        if (values.size() != m_columns.size())
            throw new IllegalArgumentException("The row has " + values.size() + " values for " + m_columns.size() + " columns");
        StringBuffer row = new StringBuffer("<row>");
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null)
                continue;
            String column = String.valueOf(m_columns.get(i));
            row.append('<').append(column).append('>').append(escape(String.valueOf(values.get(i)))).append("</").append(column).append('>');
        }
        m_out.write(row.append("</row>\n").toString());
    }

    /**
     * Ends the stream and writes it out.
     */
    public void flushStream() throws IOException {
        closeRowset();
        m_out.write("</" + loadS + ">\n");
        m_out.flush();
    }

    private void closeRowset() throws IOException {
        if (m_inRowset)
            m_out.write("</" + rowsetS + ">\n");
        m_inRowset = false;
    }

    private static String escape(String text) {
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': escaped.append("&lt;"); break;
            case '>': escaped.append("&gt;"); break;
            case '&': escaped.append("&amp;"); break;
            case '"': escaped.append("&quot;"); break;
            default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
