/*
 * Builds Location objects and their IP ranges from the import file's location elements, validates
 * them, and writes them through Location.insertToInfraDb. validateDefinition checks one element on
 * its own. validateNewAddedLocations checks the whole extracted list: unique names, no overlapping
 * ranges within a location, and no overlapping ranges across locations on the same proxy.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportSettings;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.List;

import org.jdom.Element;

public class ImportLocationsSettings extends ImportSettings
{
    /**
     * Creates a DialogEntity from an XML element.
     * @param definition
     */
    @Override
    protected DialogEntity<?> extractDefinition(Element definition) throws PssInternalException
    {
        // The name goes through Location.setName, so a single quote becomes a backtick before it
        // is stored or compared with other names.
        Location location = new Location();
        location.setName(definition.getAttributeValue("name"));
        location.setProxy(getDefinitionProxyId(definition));
        // Ranges are copied as raw strings without parsing. A missing 'to' is present here only if
        // validateIpDefinitions has already filled it in on this same element.
        extractDialogEntityRules(definition, location);
        return location;
    }

    /**
     * Extracts the DialogEntity ranges from the element.
     *
     * @param definition
     * @param dialogEntity
     */
    @Override
    protected void extractDialogEntityRules(Element definition, DialogEntity<?> dialogEntity)
    {
        // Every child is read as a range, whatever its element name. The entity is cast to
        // Location for each child, so only Location instances may be passed in.
        for (Element ip : XMLUtility.getChildren(definition))
        {
            String fromIp = ip.getAttributeValue("from");
            String toIp   = ip.getAttributeValue("to");

            LocationIpRange ipRange = new LocationIpRange();
            ipRange.setLocationIpStart(fromIp);
            ipRange.setLocationIpEnd(toIp);
            Location location = (Location)dialogEntity;
            location.getDialogEntityRules().add(ipRange);
        }
    }

    /**
     * Returns the mode of the agent to inform
     */
    @Override
    protected String getInformerMode()
    {
        return "LOCATIONS_UPDATE";
    }

    /**
     * Insert the DialogEntity to the infra DB
     * @param dialogEntities
     */
    @Override
    protected void insertDialogEntities(List<DialogEntity<?>> dialogEntities) throws PssInternalException
    {
        // Locations are inserted in list order. Each insertion runs its own conflict handling
        // against rules already stored, including rules written by earlier entries of the same
        // list.
        for (DialogEntity<?> dialogEntity : dialogEntities)
        {
            Location location =(Location)dialogEntity;
            location.insertToInfraDb();
        }
    }

    /**
     * Validate locations defenition
     * @param definition - Location element
     * @throws PssInternalException
     */
    @Override
    protected void validateDefinition(Element definition) throws PssInternalException
    {
        super.validateDefinition(definition);

        List<?> ips = definition.getChildren();
        String locationName = definition.getAttributeValue("name");

        // There should be at least one IP range
        if (ips.size() == 0)
            throw new InfraException(null, "Location " + locationName + " must include at least one range of IP addresses.");

        // Any failure inside, including the specific InfraException from the two helpers, is
        // rethrown with one general message. The detailed range text survives only in the attached
        // cause.
        try
        {
            // This call must come first: it writes a missing 'to' back onto the element, and the
            // collision check reads 'to' with no null check.
            validateIpDefinitions(ips, locationName);
            validateIpDefinitionsRanges(ips, locationName);
        }
        catch (Exception x) { throw new InfraException(x, "Unable to validate IPs. Please check the import settings file validity and format."); }
    }

    private void validateIpDefinitions(List<?> ips, String locationName) throws PssInternalException, PssInternalException
    {
        for (int i = 0; i < ips.size(); i++)
        {
            String fromIpStr = ((Element)ips.get(i)).getAttributeValue("from");
            String toIpStr = ((Element)ips.get(i)).getAttributeValue("to");
            // The element itself is updated as well as the local variable, so any later reader of
            // this element sees the filled-in value.
            if ((toIpStr == null) || (toIpStr.equals("")))
            {
                // Fix missing toIp
                toIpStr = fromIpStr;
                ((Element)ips.get(i)).setAttribute("to", fromIpStr);
            }

            IpUtil.validateIp(fromIpStr, locationName);
            IpUtil.validateIp(toIpStr, locationName);

            long fromIp = IpUtil.convertIpToLong(fromIpStr);
            long toIp = IpUtil.convertIpToLong(toIpStr);

            if (fromIp > toIp)
                throw new InfraException(
                        null,
                        "Location " + locationName + " contains invalid IP addresses. \n " +
                                "Invalid range of IP addresses(" + fromIpStr + " - " + toIpStr +
                                "). The 'to' IP address value must be greater than the 'from' IP address value.");
        }
    }

    /**
     * Compares every ordered pair of distinct ranges, so each pair is checked twice with the roles
     * swapped.
     */
    private void validateIpDefinitionsRanges(List<?> ips, String locationName) throws PssInternalException, PssInternalException
    {
        for (int i = 0; i < ips.size(); i++)
        {
            String fromIpStr = ((Element)ips.get(i)).getAttributeValue("from");
            String toIpStr = ((Element)ips.get(i)).getAttributeValue("to");

            long fromIp = IpUtil.convertIpToLong(fromIpStr);
            long toIp = IpUtil.convertIpToLong(toIpStr);

            for (int j = 0; j < ips.size(); j++)
            {
                if (i == j) continue;
                // Check for ranges collision
                String tmpFromIpStr = ((Element)ips.get(j)).getAttributeValue("from");
                String tmpToIpStr = ((Element)ips.get(j)).getAttributeValue("to");

                long tmpFromIp = IpUtil.convertIpToLong(tmpFromIpStr);
                long tmpToIp = IpUtil.convertIpToLong(tmpToIpStr);

                if ((fromIp >= tmpFromIp && fromIp <= tmpToIp) || (toIp >= tmpToIp && toIp <= tmpFromIp))
                    throw new InfraException(null, "Location " + locationName + " contains invalid IP addresses. \n " +
                                                                "There is a range collision with the (" + fromIpStr + " - " + toIpStr + ") and (" +
                                                                tmpFromIpStr + " - " + tmpToIpStr + ") range.");
            }
        }
    }

    // Validations
    protected void validateNewAddedLocations(List<DialogEntity<?>> locations) throws PssInternalException
    {
        // Validate name
        validateLocationName(locations);

        // Validate ip-ranges
        validateLocationIpRanges(locations);
    }

    /**
     * Counts how many entries of the whole list share each name, the entry itself included, so a
     * count of two means a duplicate. For example, names A, B, A throw on reaching the second A.
     * The match is exact and case-sensitive.
     */
    private void validateLocationName(List<DialogEntity<?>> locations) throws PssInternalException
    {
        // Validate name
        for (DialogEntity<?> location : locations)
        {
            int found = 0;
            String locationName = location.getName();

            for (DialogEntity<?> loc : locations)
            {
                if (loc.getName().equals(locationName))
                {
                    found++;
                    if(found > 1)
                    {
                        throw new PssInternalException("Duplicate Location name '" + locationName + "', Location name must be unique.");
                    }
                }
            }
        }
    }

    /**
     * Checks each location's own ranges, then compares it with every other location that has the
     * same proxy. A location whose proxy is -1 is compared with all others. Each unordered pair is
     * visited twice, once in each role.
     */
    private void validateLocationIpRanges(List<DialogEntity<?>> locations) throws PssInternalException
    {
        // Compare ip-ranges on both locations
        for (DialogEntity<?> dialogEntity : locations)
        {
            Location location = (Location)dialogEntity;
            validateLocationInnerRanges(location);

            // Now comparing to all Locations
            for (DialogEntity<?> tmpDialogEntity : locations)
            {
                Location loc = (Location)tmpDialogEntity;
                // Skipping by name is enough because validateLocationName runs first and rejects
                // repeated names.
                if (loc.getName().equals(location.getName())) {
                    continue; // == the same location (already validated)
                }

                // Not same location
                if (loc.getProxy() == location.getProxy() || location.getProxy() == -1)
                {
                    compareIpRangeAllLocations(location, loc);
                }
            }
        }
    }

    private void validateLocationInnerRanges(Location location) throws PssInternalException
    {
        List<LocationIpRange> ips = location.getDialogEntityRules();

        // Comparing internal ranges
        for (int i = 0; i < ips.size(); i++)
        {
            for (int j = i + 1; j < ips.size(); j++)
            {
                LocationIpRange ipRange = ips.get(i);
                LocationIpRange locIpRange = ips.get(j);
                if (isConflictingRange(ipRange, locIpRange))
                {
                    throw new PssInternalException("Location '" + location.getName() + "' contains ip range '" + ipRange.toString() +
                            "' which overlaps with ip range '" + locIpRange.toString() + " in the same Location");
                }
            }
        }
    }

    private void compareIpRangeAllLocations(Location locationA, Location locationB) throws PssInternalException
    {
        for (DialogEntityRule ipRange : locationA.getDialogEntityRules())
        {
            for (DialogEntityRule locIpRange : locationB.getDialogEntityRules())
            {
                if (isConflictingRange(ipRange, locIpRange))
                {
                    throw new PssInternalException(
                            "Location '" + locationA.getName() + "' contains ip range '" + ipRange.toString() +
                                    "' which overlaps with Location '" + locationB.getName());
                }
            }
        }
    }

    /**
     * Flags partial overlaps and identical ranges, ends inclusive, but not strict nesting. For
     * example, 10-20 against 15-30 hits the first branch (10<15, 20>=15, 20<30), while 12-18
     * against 10-20 hits none and returns false. The result always matches
     * LocationIpRange.isConflicting with nestingConflicts false.
     */
    private boolean isConflictingRange(DialogEntityRule ipRangeA, DialogEntityRule ipRangeB) throws PssInternalException
    {
        long startIp = 0;
        long endIp = 0;

        long compStartIp = 0;
        long compEndIp = 0;

        try
        {
            startIp = ((LocationIpRange)ipRangeA).getLocationIpStartLong();
            endIp = ((LocationIpRange)ipRangeA).getLocationIpEndLong();

            compStartIp = ((LocationIpRange)ipRangeB).getLocationIpStartLong();
            compEndIp = ((LocationIpRange)ipRangeB).getLocationIpEndLong();
        }
        catch (PssInternalException e)
        {
            throw new PssInternalException(e);
        }

        // Find the start IP collision
        if ((startIp < compStartIp) && (endIp >= compStartIp) && (endIp < compEndIp))
        {
            return true;
        }
        else if ((startIp > compStartIp) && (startIp <= compEndIp) && (endIp > compEndIp))
        {
            return true;
        }
        else if (startIp == compStartIp && endIp == compEndIp)
        {
            // A range contained in the other with one shared end fails all three tests, so it
            // falls through to false.
            return true;
        }

        // No collision
        return false;
    }
}
