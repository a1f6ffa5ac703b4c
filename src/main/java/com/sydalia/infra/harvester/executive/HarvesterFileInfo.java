package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.util.harvester.HarvestProperties;

import java.util.Comparator;

/**
 * One file found in a source folder of a server, with the harvest properties it matched. As a
 * comparator it orders files oldest first (by write time, then folder and name), the order they
 * are harvested in.
 */
public class HarvesterFileInfo implements Comparator<HarvesterFileInfo> {
    private String m_fileFolder;
    private String m_fileName;
    private long m_fileSize;
    private long m_fileCreated;
    private HarvestProperties m_harvestProperties;

    public String getFileFolder() {
        return m_fileFolder;
    }

    public void setFileFolder(String fileFolder) {
        m_fileFolder = fileFolder;
    }

    public String getFileName() {
        return m_fileName;
    }

    public void setFileName(String fileName) {
        m_fileName = fileName;
    }

    public long getFileSize() {
        return m_fileSize;
    }

    public void setFileSize(long fileSize) {
        m_fileSize = fileSize;
    }


    public void setFileCreated(long fileCreated) {
        m_fileCreated = fileCreated;
    }

    public HarvestProperties getHarvestProperties() {
        return m_harvestProperties;
    }

    public void setHarvestProp(HarvestProperties harvestProperties) {
        m_harvestProperties = harvestProperties;
    }

    public int compare(HarvesterFileInfo first, HarvesterFileInfo second) {
        int result = Long.compare(first.m_fileCreated, second.m_fileCreated);
        if (result == 0)
            result = String.valueOf(first.m_fileFolder).compareTo(String.valueOf(second.m_fileFolder));
        if (result == 0)
            result = String.valueOf(first.m_fileName).compareTo(String.valueOf(second.m_fileName));
        return result;
    }
}
