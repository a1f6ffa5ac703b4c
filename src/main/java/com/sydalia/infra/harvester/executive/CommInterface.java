package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;

/**
 * How the harvester task reaches a server: lists the files of its source folders and deletes
 * files there.
 */
public interface CommInterface {

    public Document getFilesList(String machineName, List<String> sourceFoldersList, ArrayList<Attribute> rootAttributes) throws PssInternalException;

    public void deleteFile(String[] fileNames, String filesPath, String machineName, boolean isLocalHost) throws PssInternalException;
}
