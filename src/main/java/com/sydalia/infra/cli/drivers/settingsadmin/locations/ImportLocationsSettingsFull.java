/*
 * Runs a complete location import: back up the current settings, load the file, validate and
 * extract every location, then write them. After writing it removes locations left with no ranges
 * and, when deleteOld returns true, removes locations and ranges absent from the file. It then
 * takes the HSQL backup, syncs all proxies and informs each proxy. Subclasses change only
 * deleteOld.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ImportLocationsSettingsFull extends ImportLocationsSettings
{
    protected boolean deleteOld()
    {
        return true;
    }

    /**
     * Importer's constructor.
     */
    public ImportLocationsSettingsFull()
    {
        super();
    }

    @Override
    public void doImport(String userId) throws PssInternalException
    {
        // The settings file path is set first, ahead of the backup and the load.
        m_settingsFile = m_arguments.getArgument("settingsfile", true);

        backupOriginalSettings();
        Element settings = loadSettings();
        addSettings(settings, userId);
    }

    private void addSettings(Element settings, String userId) throws PssInternalException
    {
        // Add new definitions under the parent
        List<DialogEntity<?>> locations = new ArrayList<>();
        // Each element is validated and then extracted. All elements, and then the list as a
        // whole, are checked before any database write, so a validation error throws before
        // anything is inserted.
        for(Element definition : XMLUtility.getChildren(settings))
        {
            validate(definition);
            locations.add(extractDefinition(definition));
        }

        validateNewAddedLocations(locations);

        // Inserting can delete conflicting rules of other locations. That is why the
        // empty-location cleanup comes after this step.
        insertDialogEntities(locations);

        // Delete locations with no rules
        deleteLocationsWithNoRules();

        // Delete locations in DB and not in settings file
        if (deleteOld())
        {
            // Skipped when deleteOld returns false, as in ImportLocationsSettingsAddition, so
            // existing data outside the file is kept.
            deleteLocationsNotInImport(locations);
        }

        doHsqlBackUp();

        // Sync all proxies
        SyncProxy.syncToAllProxies(false, true, true);

        // Inform proxies
        for (DbProxy dbProxy :  DbProxies.loadAll(true))
        {
            // Every proxy loaded from the database is informed, not only those referenced by the
            // file.
            informProxy(dbProxy.getId());
        }
    }

    private void deleteLocationsNotInImport(List<DialogEntity<?>> locations) throws PssInternalException
    {
        // Keys are the names as stored by Location.setName, the same form insertToInfraDb writes.
        // A later entry with the same name would replace an earlier one, but validation has
        // already rejected duplicates.
        Map<String, DialogEntity<?>> locationsMap = new HashMap<>();
        for (DialogEntity<?> location : locations)
        {
            locationsMap.put(location.getName(), location);
        }

        DbLocationDefinitions dbLocations = DbLocationDefinitions.loadAll();
        for(DbLocationDefinition dbLocation : dbLocations.getList())
        {
            // A stored location missing from the file loses its remaining rules and then its
            // definition. A location found in the file keeps its definition and is pruned rule by
            // rule.
            if (!locationsMap.containsKey(dbLocation.getName()))
            {
                // Location not in imported settings, nuking it's rules
                for(DbDefinitionRule dbLocationRules : dbLocation.getRules(false))
                {
                    if (!dbLocationRules.getDeleted())
                    {
                        dbLocationRules.delete();
                    }
                }
                // Also nuking the location definition.
                if (!dbLocation.getDeleted())
                {
                    dbLocation.delete();
                    String message = "Location '" + dbLocation.getName() + "' was deleted since it was not found in the import file";
                    CliLogger.getLogger().fine("1002200", message, new Object[]{message});
                }
            }
            else
            {
                // Location in imported settings but contains rules not in import settings
                deleteLocationRulesNotInImport(dbLocation, locationsMap);
            }
        }
    }

    private void deleteLocationRulesNotInImport(DbLocationDefinition dbLocation, Map<String, DialogEntity<?>> locationsMap) throws PssInternalException
    {
        /* Check if ip-range exists in new settings. */
        for(DbDefinitionRule dbDefinitionRule : dbLocation.getRules(false))
        {
            DbLocationRule dbLocationRule = (DbLocationRule)dbDefinitionRule;

            /// Look up the file-imported location and check if the ip range exists in it.
            Location location = (Location)locationsMap.get(dbLocation.getName());
            {
                boolean exists = false;
                for (LocationIpRange ipRange : location.getDialogEntityRules())
                {
                    if (ipRange.getLocationIpStartLong() == dbLocationRule.getStartIp().longValue() &&
                        ipRange.getLocationIpEndLong() == dbLocationRule.getEndIp().longValue())
                    {
                        exists = true;
                    }
                }

                if (!exists && !dbLocationRule.getDeleted())
                {
                    dbLocationRule.delete();
                    String message = "Ip range '" + dbLocationRule.getStartIpStr() + "-" + dbLocationRule.getEndIpStr() +
                        "' was deleted from Location '" + dbLocation.getName() + "' since it was not found in the import file";
                    CliLogger.getLogger().fine("1002200", message, new Object[]{message});
                }
            }
        }
    }

    /**
     * Covers locations of any origin, so this also removes a location whose every rule was deleted
     * during insertion for conflicting with an imported range.
     */
    private void deleteLocationsWithNoRules() throws PssInternalException
    {
        DbLocationDefinitions allLocations = DbLocationDefinitions.loadAll();
        for(DbLocationDefinition location : allLocations.getList())
        {
            if ((location.getRules(false).size() == 0) && !location.getDeleted())
            {
                location.delete();
                String message = "Location '" + location.getName() + "' was deleted since it was left out with no ipRanges after the import";
                CliLogger.getLogger().fine("1002200", message, new Object[]{message});
            }
        }
    }
}
