/*
 * Represents one imported location and writes it to the infra database. Writing finds or adds the
 * definition by name and sets its proxy. Then, for each range, it deletes conflicting stored rules
 * and inserts the range unless an identical rule already belongs to this location. It finally
 * refreshes the definition's translations.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.dialogs.sla.AvailabilitySlaDialog;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;

public class Location extends DialogEntity<LocationIpRange>
{
    /**
     * Overrides the super class 'setName' method to replace any occurrence of un-supported character
     */
    @Override
    public void setName(String name)
    {
        // Example: O'Hare is stored as O`Hare. Every later name lookup and comparison uses the
        // replaced form.
        if (name.indexOf("'") != -1)
        {
            name = StringUtil.findAndReplace(name, "'", "`");
        }
        super.setName(name);
    }

    /**
     * Insert the DialogEntity to the infra DB
     */
    public void insertToInfraDb() throws PssInternalException
    {
        // Matching is by name only. An existing definition keeps its id and gets this location's
        // proxy, and its current rules are not cleared here.
        DbLocationDefinition dbLocation = DbLocationDefinition.loadByName(getName(), false);
        if (dbLocation == null)
        {
            // Adding a new location
            dbLocation = new DbLocationDefinition();
            dbLocation.setName(getName());
            dbLocation.setProxyId(getProxy());
            dbLocation.add();

            String message = "Location '" + dbLocation.getName() + " was added";
            CliLogger.getLogger().fine("1002200", message, new Object[]{message});
        }
        else
        {
            // Location already exists, updating the proxy
            dbLocation.setProxyId(getProxy());
            dbLocation.update();
        }

        // Ranges are handled in list order. Each call queries the stored rules afresh, so it also
        // sees rules inserted for earlier ranges of this location.
        for (DialogEntityRule dialogEntityRule : getDialogEntityRules())
        {
            LocationIpRange ipRange = (LocationIpRange)dialogEntityRule;

            // Locations validations
            handleLocationRulesInsertion(dbLocation, ipRange);
        }

        // update translation
        updateTranslations(dbLocation.getId());
    }

    /**
     * Updates the translations of the location definition.
     */
    private void updateTranslations(int defId) throws PssInternalException
    {
        // discard SLA case
        if (getClass().equals(AvailabilitySlaDialog.class)) return;

        // The definition is reloaded by id after all rule changes, so the translations reflect the
        // rules just written.
        DbDefinition definition = DbLocationDefinition.loadById(defId, true);
        definition.updateTranslations();
    }

    /**
     * Handles the insertion of location RULES and makes all the necessary conflicts validations.
     * Makes the necessary updates and deletions in location DB tables.
     *
     * @param dbLocation - Location to be added.
     * @param ipRange - Range of ips belonging to the location.
     * @throws PssInternalException
     */
    private void handleLocationRulesInsertion(DbLocationDefinition dbLocation, LocationIpRange ipRange)
        throws PssInternalException
    {
        boolean rangeAlreadyExists = false;
        // The query is keyed by the definition's proxy, so only rules stored under that same proxy
        // are considered.
        DbLocationRules invalidLocationRules = DbLocationRules.getConflictingLocationRules(
                dbLocation.getProxyId(), ipRange.getLocationIpStartLong(), ipRange.getLocationIpEndLong());

        for (DbLocationRule locationRule : invalidLocationRules.getList())
        {
            boolean shouldDelete = false;

            // Checking if the location rules are conflicting.
            // Delete if belongs to different location.
            if (!locationRule.getDefinitionId().equals(dbLocation.getId()))
            {
                // A rule of another location is always deleted, so the imported range wins the
                // conflict.
                shouldDelete = true;
            }
            else if (locationRule.getStartIp().longValue() == ipRange.getLocationIpStartLong() &&
                    locationRule.getEndIp().longValue() == ipRange.getLocationIpEndLong())
            {
                // An identical rule of this same location is kept, and the range is not inserted a
                // second time.
                rangeAlreadyExists = true;
            }
            else
            {
                // A different range of this same location that conflicts is replaced by the
                // imported one.
                shouldDelete = true;
            }

            if (shouldDelete)
            {
                locationRule.delete();
                // The owning definition is loaded only to name it in the log message.
                int locationId = locationRule.getDefinitionId().intValue();
                DbLocationDefinition tmpDbLocation = DbLocationDefinition.loadById(locationId, true);

                String message = "Ip range '" + locationRule.getStartIpStr() + " - " + locationRule.getEndIpStr() +
                        "' of Location '" + tmpDbLocation.getName() + "' was deleted due to conflict with imported locations";
                CliLogger.getLogger().fine("1002200", message, new Object[]{message});
            }
        }

        if (!rangeAlreadyExists)
        {
            insertLocationRule(dbLocation, ipRange);
        }
    }

    private void insertLocationRule(DbLocationDefinition dbLocation, LocationIpRange ipRange) throws PssInternalException
    {
        DbLocationRule dbLocationRule = new DbLocationRule();
        dbLocationRule.setDefinitionId(dbLocation.getId());
        dbLocationRule.setStartIpStr(ipRange.getLocationIpStart());
        dbLocationRule.setEndIpStr(ipRange.getLocationIpEnd());
        // Both forms are stored: the original strings for display, and the parsed numbers, written
        // as decimal strings, for range comparison.
        dbLocationRule.setStartIp(String.valueOf(ipRange.getLocationIpStartLong()));
        dbLocationRule.setEndIp(String.valueOf(ipRange.getLocationIpEndLong()));
        dbLocationRule.add();

        String message = "IP range '" + ipRange.toString() + "' was added to Location '" + dbLocation.getName() + "'";
        CliLogger.getLogger().fine("1002200", message, new Object[]{message});
    }
}
