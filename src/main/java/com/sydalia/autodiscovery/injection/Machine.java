package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;

/**
 * Folder and archive operations on a remote host, in the form its OS needs.
 */
public interface Machine {
    /**
     * Creates a new working folder for AD on the host and moves into it.
     * @return the folder
     */
    public String createAndLoginADWorkingFolder() throws ADException;

    /**
     * Deletes the AD working folders of the host.
     */
    public void deleteADWorkingFolder() throws ADException;

    /**
     * Extracts the zip files into the target folder of the host.
     */
    public void extractFiles(String[] zipFilesName, String targetDir) throws ADException;

    public void createDir(String directory) throws ADException;

    public void changeDir(String directory) throws ADException;
}
