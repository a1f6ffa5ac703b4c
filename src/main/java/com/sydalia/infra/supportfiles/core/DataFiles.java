/*
 * Turns "fileset" elements from the settings into DataFile patterns, matches them against the file
 * list loaded from a server, and downloads the matches into an output folder. handleCrossServers
 * can first pass sets whose target is another server to that server's handler and drop them here.
 * collect then merges every set's matches into one set and checks each name against the optional
 * filters. It queues a transfer per file in a single HarvesterManager and runs one harvest per
 * server. setFilters must be called before collect for filtering to take effect.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.harvester.core.HarvesterManager;
import com.sydalia.infra.harvester.core.HarvesterTransferDataInterface;
import com.sydalia.infra.harvester.core.HarvesterTransferDataSimple;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Element;

public class DataFiles
{
    /**
     * DataFile defines no equals or hashCode, so this set compares by identity and two sets built
     * from identical elements are both kept.
     */
    private HashSet<DataFile> m_files;
    /**
     * Null means downloadSupportFile copies every matched file without filtering.
     */
    private DataFilters m_filters;

    public DataFiles()
    {
        m_files = new HashSet<DataFile>();
        m_filters = null;
    }

    public void setFilters(DataFilters filters)
    {
        m_filters = filters;
    }

    /**
     * Only the child element named by mode.toString() is read; a null settings element or a
     * missing mode element adds nothing.
     */
    public void append(Element settings, Mode mode, Server server, String instanceName)
            throws PssInternalException
    {
        if (settings == null)
        {
            return;
        }

        Element list = settings.getChild(mode.toString());

        if (list == null)
        {
            return;
        }

        Iterator<?> iter = list.getChildren("fileset").iterator();

        while (iter.hasNext())
        {
            Element currentSet = (Element) iter.next();
            DataFile file = new DataFile(currentSet, server, instanceName);
            m_files.add(file);
        }
    }

    public void append(DataFile file)
    {
        m_files.add(file);
    }

    /**
     * Adds the other object's DataFile instances themselves, so both collections then share them.
     */
    public void append(DataFiles files)
    {
        m_files.addAll(files.m_files);
    }

    private void downloadSupportFile(String fileName, Server server,
            String outputFolder, HarvesterManager manager)
            throws PssInternalException
    {
        // Keeps the name's relative form under the output folder, e.g. "out" and "./logs/a.txt"
        // give "out/./logs/a.txt".
        String toFile = outputFolder + "/" + fileName;
        SupportUtil.createFolderForFile(toFile);
        try
        {
            SupportLogger.finer("handling file (" + fileName + ") on server (" +
                    server.getDbServer().getName() + ")");
            SupportUtil.checkFile(toFile);
            // Filters are only consulted when at least one is configured; a rejected file returns
            // before any transfer is queued.
            if (m_filters != null && m_filters.getFilterSize(false)>0) {
                if (!m_filters.isValidFile(fileName, null, false))
                {
                    SupportLogger.fine("filtered file " + fileName + " on server " + server.getDbServer().getName());
                    return;
                }
            }

            // Only queues the transfer; nothing is copied until harvest runs in
            // downloadSupportFiles.
            HarvesterTransferDataInterface data = new HarvesterTransferDataSimple(
                    fileName, "", // from file

                    toFile, // to file on local machine.
                    "");
            manager.addFileTransfer(data);
            SupportLogger.finer("file (" + fileName + ") on server (" +
                    server.getDbServer().getName() + ") done");
        }
        catch (PssInternalException e)
        {
            // A failure for one file is logged and skipped so the remaining files still download;
            // a failure from createFolderForFile above is outside this try and propagates.
            SupportLogger.fine(e, "cannot copy file (" + fileName +
                    ") from server (" +
                    server.getDbServer().getName() +
                    ") to local server on path (" + toFile + ")");
        }
    }

    private void downloadSupportFiles(HashSet<String> files, Server server, String outputFolder)
		throws PssInternalException
	{
		SupportLogger.fine("gathering files to download from" +
				   server.getDbServer().getName() );

		// One manager per call, named from the server's name and id, carries every queued file for
		// this server.
		HarvesterManager manager = new HarvesterManager("SupportFiles_"+
								server.getDbServer().getName()+"_"+
								server.getDbServer().getId()
								, server.getDbServer() );
		manager.setDeleteFiles(false);
		manager.setZipCompressFaster(QuickRegistry.getValueBoolean("/registry/products/infrastructure/support/settings/harvester-compress-faster"));
		manager.setCheckAllDone(false);

		Iterator<String> filesI = files.iterator();
		while (filesI.hasNext())
		{
			String file = filesI.next();
			downloadSupportFile(file, server, outputFolder, manager);
		}
		// The logged duration is in milliseconds.
		long scriptStartTime = System.currentTimeMillis();
		SupportLogger.fine("start downloading files from " + server.getDbServer().getName() );
		manager.harvest();
		SupportLogger.fine(
				"finish downloading files from " +
				server.getDbServer().getName() + " in " +
				(System.currentTimeMillis() - scriptStartTime));
	}

	/**
	 * A file matched by several filesets lands once in the merged set, so it is transferred only
	 * once.
	 */
	public void collect(String outputFolder,Server server)
		throws PssInternalException
	{
		//ask what files we have in server
		//create hash table of them with required files.
		ServerFiles serverFiles = new ServerFiles(server);
		serverFiles.load();

		HashSet<String> allSupportFiles = new HashSet<String>();
		Iterator<DataFile> fileSets = m_files.iterator();
		while (fileSets.hasNext())
		{
			DataFile fileset = fileSets.next();
			HashSet<String> filesetFiles = fileset.collect(serverFiles.getFiles());
			allSupportFiles.addAll(filesetFiles);
		}

		downloadSupportFiles(allSupportFiles, server, outputFolder);
	}

	/**
	 * if the files are from another server we will move the task there
	 * @param allServers
	 * @param myServer
	 */
	public void handleCrossServers(Collection<ServerHandler>allServers, DbServer myServer)
		throws PssInternalException
	{
		Iterator<DataFile> files = m_files.iterator();
		DataFile file;
		while (files.hasNext())
		{
			file = files.next();
			// Sets handed to another server's handler are removed here so this server does not
			// collect them too.
			if (file.handleCrossServers(allServers, myServer))
			{
				// Removing through the iterator avoids a ConcurrentModificationException while
				// looping over m_files.
				files.remove();
			}
		}
	}
}
