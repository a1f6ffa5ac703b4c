/*
 * Holds a server's name, retry count and harvest properties in the order they were added. compare
 * detects a change by turning each properties entry into one pipe-joined text and comparing those
 * lists in order, so the same properties added in another order, or added twice, also count as
 * changed.
 */
package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.util.harvester.HarvestProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One server to harvest with all its harvest properties. As a comparator it orders servers by
 * name; compare returns 0 for the same server with the same retries and properties, 2 for the
 * same server with changed ones, -1 or 1 for different servers.
 */
public class ServerPropertiesHierarchic implements Comparator<ServerPropertiesHierarchic> {
    public static final int CHANGED = 2;

    private String m_serverName;
    private int m_retriesNum;
    private List<HarvestProperties> m_propertiesList = new ArrayList<HarvestProperties>();

    public ServerPropertiesHierarchic() {
    }

    public ServerPropertiesHierarchic(String serverName, int retriesNum) {
        m_serverName = serverName;
        m_retriesNum = retriesNum;
    }

    public void addProperty(HarvestProperties properties) {
        m_propertiesList.add(properties);
    }

    /**
     * Returns the held list itself, so entries added or removed through it take part in later
     * compare calls.
     */
    public List<HarvestProperties> getPropertiesList() {
        return m_propertiesList;
    }

    public String getServerName() {
        return m_serverName;
    }

    public int getRetriesNum() {
        return m_retriesNum;
    }

    public void setRetriesNum(int retriesNum) {
        m_retriesNum = retriesNum;
    }

    public int compare(ServerPropertiesHierarchic first, ServerPropertiesHierarchic second) {
        int names = first.m_serverName.compareTo(second.m_serverName);
        // The name difference is reduced to -1 or 1 so it can never equal CHANGED; for example "a"
        // against "d" gives -3 from compareTo and is returned as -1.
        if (names != 0)
            return names < 0 ? -1 : 1;
        // Both the list lengths and each entry's position count here.
        if (first.m_retriesNum != second.m_retriesNum || !describe(first).equals(describe(second)))
            return CHANGED;
        return 0;
    }

    private static List<String> describe(ServerPropertiesHierarchic server) {
        List<String> description = new ArrayList<String>();
        for (HarvestProperties properties : server.m_propertiesList) {
            // Joins the six values with "|"; string concatenation writes a null value as "null",
            // so two nulls still match.
            description.add(properties.getSourcePath() + "|" + properties.getDestinationPath() + "|"
                + properties.getDataPostfix() + "|" + properties.getStampPostfix() + "|"
                + properties.getMaxFilesInFolder() + "|" + properties.getNonUpgradedServerDeleteOnly());
        }
        return description;
    }
}
