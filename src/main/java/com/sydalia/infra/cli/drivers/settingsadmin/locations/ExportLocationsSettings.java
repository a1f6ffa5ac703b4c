package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.drivers.settingsadmin.ExportSettings;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import org.jdom.Element;

/**
 * Exports location definitions with their IP ranges. The row child names written in
 * setExportRowAttributesFromDbObject must match the names initDefinition and initSon read.
 */
public class ExportLocationsSettings extends ExportSettings
{
    /**
     * IP start <Key> constant value
     */
    private static final String FROM_IP = "FROM_IP";
    /**
     * IP end <Key> constant value
     */
    private static final String TO_IP = "TO_IP";

    /**
     * Ctor
     */
    public ExportLocationsSettings()
    {
        // These are the root, definition and son element names. ImportLocationsSettings reads
        // "name" on each location and "from"/"to" on each ip element.
        super("locations", "location", "ip");
    }

    /// Query file
    @Override
    protected String getDefinitionsPredefinedQueryFileName()
    {
        return "in_cli2_predefined_queries.xml";
    }

    /// Query name
    @Override
    protected String getDefinitionsPredefinedQueryName()
    {
        return "get-locations-settings";
    }

    /// Get DBMS pool
    @Override
    protected String getDefinitionsDatabasePool() throws PssInternalException
    {
        return I3DbQuery.getPoolName();
    }

    /// Init the location <Son> xml element (the <ip>).
    @Override
    protected Element initSon(String dialogEntitySonName, Element row)
    {
        Element son = new Element(dialogEntitySonName);
        // FROM_IP and TO_IP are the child names written by setExportRowAttributesFromDbObject, so
        // rows built there can be read here.
        son.setAttribute("from", row.getChildText(FROM_IP));
        son.setAttribute("to", row.getChildText(TO_IP));
        return son;
    }

    /// Init the location <Definition> xml element (as a <location>).
    @Override
    protected Element initDefinition(String dialogEntityName, Element row)
    {
        Element definition = new Element(dialogEntityName);
        definition.setAttribute("name", row.getChildText("NAME"));
        exportProxy(definition, row);
        return definition;
    }

    /// Set the location export row xml element attributes (<ip> attributes).
    @Override
    protected void setExportRowAttributesFromDbObject(Element exportRow,
                                                      DbDefinitionRule rule) throws PssInternalException
    {
        /// not common code for locations, so we need to get the definition from location db.
        DbLocationRule locationRule = (DbLocationRule) rule;
        // A rule holds only its definition id, so the location's id, name and proxy come from the
        // loaded definition.
        DbLocationDefinition locationDef = DbLocationDefinition.loadById(locationRule.getDefinitionId(), true);
        exportRow.addContent(new Element("ID").setText(String.valueOf(locationDef.getId())));
        exportRow.addContent(new Element("NAME").setText(locationDef.getName()));
        exportRow.addContent(new Element(FROM_IP).setText(locationRule.getStartIpStr()));
        exportRow.addContent(new Element(TO_IP).setText(locationRule.getEndIpStr()));
        exportProxy(exportRow, locationDef);
    }

}
