package com.sydalia.infra.harvester.executive;

/**
 * A destination folder with the number of data files it may hold; the folder check stops the
 * harvest into a full folder. Two entries with the same values are equal.
 */
public class MaxFilesInFolder {
    private String m_filePath;
    private int m_maxFiles;
    private String m_dataExtension;
    private String m_stampExtension;

    public MaxFilesInFolder(String filePath, int maxFiles, String dataExtension, String stampExtension) {
        m_filePath = filePath;
        m_maxFiles = maxFiles;
        m_dataExtension = dataExtension;
        m_stampExtension = stampExtension;
    }

    public String getFilePath() {
        return m_filePath;
    }

    public int getMaxFiles() {
        return m_maxFiles;
    }

    public String getDataExtension() {
        return m_dataExtension;
    }

    public String getStampExtension() {
        return m_stampExtension;
    }

    public boolean equals(Object other) {
        if (!(other instanceof MaxFilesInFolder))
            return false;
        return toString().equals(other.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return m_filePath + "|" + m_maxFiles + "|" + m_dataExtension + "|" + m_stampExtension;
    }
}
