package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * collection entry with detection of table
 * ** customize the buildTable() script and use addRow()
 */
abstract public class CollectionEntryDetectTable extends CollectionEntryDetectRowset {
    /**
     * Build the table here
     */
    protected abstract void buildTable() throws PssInternalException;

    /**
     * Suffix for display fields
     */
    public static final String DISPLAY_SUFFIX = "-display";


    /**
     * @param setupProcess setup process
     * @throws PssInternalException in case of internal problem
     */
    public CollectionEntryDetectTable(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    // set table data
    private LinkedList<String> m_names;
    /**
     * Both lists are created by setNames, so buildTable must call setNames before addRow, or
     * addRow fails on a null list.
     */
    private LinkedList<LinkedList<String>> m_rows;

    /**
     * @param names table names
     * @throws PssInternalException developer bug
     */
    protected void setNames(String... names) throws PssInternalException {
        // Calling setNames again discards any rows already added.
        m_rows = new LinkedList<LinkedList<String>>();
        m_names = new LinkedList<String>();

        for (String name : names) {
            m_names.add(name);
        }
    }

    /**
     * @param values row values
     * @throws PssInternalException developer bug
     */
    protected void addRow(String... values) throws PssInternalException {
        // Values match names by position. Extra values are ignored; too few cause
        // NoSuchElementException in getRowset, for example names ("host","port") with addRow("a").
        LinkedList<String> row = new LinkedList<String>();
        for (String value : values) {
            row.add(value);
        }
        m_rows.add(row);
    }


    /**
     * Shared by getConnections and getRowset, so buildTable runs once per instance, whichever of
     * them is called first.
     */
    private boolean m_isTableSet = false;

    @Override
    protected final DetectorParametersConnections getConnections() throws PssInternalException {
        // build table
        if (m_isTableSet == false) {
            buildTable();
            m_isTableSet = true;
        }

        // update connections
        DetectorParametersConnections connections = new DetectorParametersConnections();
        for (String name : m_names) {
            connections.addImmediateConnection(name);
        }
        return connections;
    }

    @Override
    protected Element getRowset() throws PssInternalException {
        // build table
        if (m_isTableSet == false) {
            buildTable();
            m_isTableSet = true;
        }

        // create rowset
        Element rowset = new Element("rowset");
        for (LinkedList<String> values : m_rows) {
            // add row
            Element row = new Element("row");
            rowset.addContent(row);

            // add values
            Iterator<String> value = values.iterator();
            for (String name : m_names) {
                // name
                Element field = new Element(name);
                field.setText(value.next());
                row.addContent(field);
            }
        }

        // return rowset
        return rowset;
    }

    protected int size() {
        // Before the table is built, size reports 0 rather than triggering the build.
        if (m_isTableSet == false) {
            return 0;
        }
        return m_rows.size();
    }
}
