/*
 * Moves event records into PW and keeps the local events store trimmed. update() first runs
 * prepareLoad: when PW is installed and the registry flag is not "1", it dumps database events in
 * batches into numbered load files and purges each batch after writing it. Without PW, makePurge
 * backs up and purges old rows instead, and silentLoad is raised so that pending load files are
 * later sent by makeLoad. Each update ends by walking the data directory and handing every event
 * file, with the server resolved from its path, to ParsEventFile. The counters, flags and caches
 * are static, so every instance shares them.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.infraRequest.DBUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoadBuilder;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.backup.BackupParameters;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class updates events from the events directory
 * 
 */
public class DirectoryUpdater
    {


    /**
     * Name of the predefined request in in_events.xml that makePurge runs.
     */
    public static final String QUERY_PURGE = "purgeEvents";

    /**
     * Resolved against the process working directory; the data and load paths below are built on
     * it.
     */
    public static final String EVT_FILES_RELATIVE_PATH = "./products/i3fp/events";

    /**
     * getServer looks for this directory name when walking up from an event file; the directory
     * directly below it gives the server id.
     */
    private static final String EVT_DATA_PATH_TOKEN = "data";

    public static final String EVT_DATA_FILES_RELATIVE_PATH = EVT_FILES_RELATIVE_PATH + File.separatorChar + EVT_DATA_PATH_TOKEN;

    /**
     * buildLoadFile writes loadN.cmp here and renames it to loadN once it is complete; makeLoad
     * sends the renamed files and checkId reads their numbers.
     */
    public static final String EVT_PWLOAD_RELATIVE_PATH = EVT_FILES_RELATIVE_PATH + File.separatorChar + "load";

    public static final String EVT_FILES_PATH = CommunicationRootFolder.getRootFolder() + EVT_FILES_RELATIVE_PATH;

    /**
     * Maps each SafeFile to itself, so later scans reuse the instance stored on the first scan
     * instead of the newly built one.
     */
    private static Hashtable<SafeFile, SafeFile> curentlyUpdatedFile = new Hashtable<SafeFile, SafeFile>();

    /**
     * Cleared only after the registry settings are read and parsed, so a failed read is tried
     * again on the next purge while the defaults stay in effect.
     */
    private static boolean sendRequestToRegistry = true;

    /**
     * Default ROWS-COUNT for the purge query until the registry value purge-rows-count replaces
     * it.
     */
    private static String rowsCount = "100000";

    /**
     * Age limit in days; makePurge turns it into milliseconds, e.g. 30 days is 30 * 86,400,000 =
     * 2,592,000,000 ms before now.
     */
    private static long createTimeShift = 30;

    /**
     * checkId raises it to the largest existing load file number and buildLoadFile pre-increments
     * it, so after load7 the next file is load8.
     */
    static int loadCounter = 0;
    
    /**
     * Batch size for each GetEventsDump request.
     */
    private final static String NUMBER_ROWS_TO_LOAD = "300";

    /**
     * makeLoad sets it back to false after it completes a pass over the load files.
     */
    public volatile static boolean m_dbDown = false;


    /**
     * Column order of the PW_INED_EVENT_DETAILS_T rowset; getListFromElement must give its 15
     * values in this same order.
     */
    public static final List<Object> listOfColumns = new ArrayList<Object>();
    
    /**
     * True means load files may be waiting; update() then calls makeLoad while PW is installed and
     * clears the flag only when makeLoad finishes its pass.
     */
    static boolean silentLoad = false;

    static
        {
        listOfColumns.add("INED_EVENT_ID");
        listOfColumns.add("INED_TIMESTAMP");
        listOfColumns.add("INED_EVENT_CREATE_TIME_STR");
        listOfColumns.add("INED_LOGGER_NAME");
        listOfColumns.add("INED_I3_CREATE_TIME");
        listOfColumns.add("INED_LEVEL");
        listOfColumns.add("INED_RESOURCE_ID");
        listOfColumns.add("INED_EVENT_TEXT");
        listOfColumns.add("INED_INPR_CODE");
        listOfColumns.add("INED_INTE_CODE");
        listOfColumns.add("INED_INSM_ID");
        listOfColumns.add("INED_INSM_LOCAL_SERVER_ID");
        listOfColumns.add("INED_INIT_CODE");
        listOfColumns.add("INED_INCE_NAME");
        listOfColumns.add("INED_LOG_FILES");
        }
    
    /**
     * Keyed by proxy id and server name, e.g. proxy 4 and server "a1" give "4_a1"; an unknown
     * server is stored as 0, so it isn't looked up again.
     */
    private static volatile Hashtable<String, Integer> m_serverTranslation = new Hashtable<String, Integer>();
    
    private static final String REGISTRY_PATH = "/registry/products/infrastructure/events/settings/";
    
    /**
     * The value "1" marks that the old database events have already been moved to PW.
     */
    private static String ALREADY_LOADED_INDICATION_PATH = REGISTRY_PATH + "already-loaded-to-pw";

    private static SequenceGenerator m_generator = null;
    
    /**
     * Synchronized so that concurrent callers share one lazily created generator and draw values
     * from it one at a time.
     */
    public static synchronized long getNextSequence() throws PssInternalException, SQLException
        {
        if (m_generator == null)
            m_generator = SequenceGenerator.getGenerator("PW_INED_EVENT_DETAILS_T", "pw");

        return m_generator.next();

        }

    /**
     * the main method that runs update from a file system
     * 
     */
    public boolean update() throws PssInternalException
        {
        boolean pwInstalled = prepareLoad();
        
        // Without PW the rows are purged locally, and silentLoad is raised so that pending load
        // files are sent once PW is installed.
        if (!pwInstalled)
            {
            makePurge();
            silentLoad = true;
            }
        else
            {
            // makeLoad returns false when sending stops early, which keeps silentLoad set so the
            // next update tries again.
            if (silentLoad)
                silentLoad = !makeLoad() ;
            }
        return checkFileSystem(new File(EVT_DATA_FILES_RELATIVE_PATH), pwInstalled);
        }


    /**
     * Returns the database id of the named server under the proxy as a string and caches it; "0"
     * is returned when no server matches.
     */
    public static String getServerId(DbProxy dbProxy, String serverName) throws PssInternalException
        {
        String key = dbProxy.getId() + "_" + serverName;
        Integer serverId = m_serverTranslation.get(key);
        if (serverId == null)
            {
            DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, false);
            if (dbServer == null)
                {
                serverId = 0;
                }
            else
                {
                serverId = dbServer.getId();
                }
            m_serverTranslation.put(key, serverId);
            }
        // translate localServer_Id to DB's server id
        return Integer.toString(serverId);
       
        }

    /**
     * Sends each numbered load file to PW in listing order and deletes the file after the attempt.
     * It returns false when sending throws InfraException, or when an error reply has no code or
     * one of the two codes checked; that file and the files after it are kept. Any other failure
     * is logged, and the file is still deleted.
     */
    private boolean makeLoad()
        {
        Element rootErrorEl = null;
        
        File fTmp=new File(EVT_PWLOAD_RELATIVE_PATH);
        File files[]=fTmp.listFiles();
        int count=0;
        for (int i = 0; i < files.length; i++)
            {
            count=0;
            // .cmp files are still being written by buildLoadFile and have not yet been renamed.
            if ((files[i].isDirectory()) || (files[i].getName().endsWith(".cmp")))
                continue;
            try {
                // Names are "load" plus a counter, so "load12" gives 12; a name that doesn't parse
                // leaves count at 0 and is skipped.
                count=Integer.parseInt(files[i].getName().substring(4));
                }
                catch (Exception ex) {}
            if (count==0) continue;
            try (FileInputStream datain = new FileInputStream(files[i]))
                {
                Document returnedDoc = sendLoadToPW(datain);
                rootErrorEl = returnedDoc.getRootElement();
                // An error at any level of the reply throws XMLAnswerException, which is handled
                // below.
                XmlAnswer.checkNoErrorAllLevels(rootErrorEl);
                }
                catch (IOException ex)
                 {
                    EventsLogger.getLogger().config("1000614",
                            "can't load event file.", null, ex);
                 } 
            catch (InfraException ex1) 
                {
                // indecates that pw is downed..
                return false;
                }
            catch (XMLAnswerException ex2)
                {
                
                String strTmp  = null;
                // if failed because of db down, let's try again later
                try {
                    strTmp = DBUtils.getSubElementText(DBUtils.getSubElement(
                            rootErrorEl, "error"), "code");
                } catch (Exception exp) {
                    // swallow
                }
                // Returning here leaves the current file and every later file in place for the
                // next pass; any other code is logged, and the file is deleted.
                if (strTmp == null || strTmp.equals("9200")
                        || strTmp.equals("9100")) {
                    return false;
                }
                EventsLogger
                        .getLogger()
                        .config(
                                "1000613",
                                "can't load events .File will be removed.",
                                null, new Object[] { rootErrorEl, ex2 });
                } 
            catch (Exception ex) 
                {
                    EventsLogger.getLogger().config("1000611",
                            "can't load event .", null, ex);
                 }
            if (!files[i].delete())
                EventsLogger.getLogger().config("1000608",
                        "can not remove file :%s", new Object[] { files[i].getAbsolutePath()});
            }
            
        // The flag is reset only after a full pass; the early returns above leave it unchanged.
        m_dbDown = false;
        return true;
        }

	/**
	 * Sends the stream as one pw-data-load request and returns the XML reply; any failure is
	 * wrapped in InfraException, which makeLoad treats as PW being unreachable.
	 */
	public static Document sendLoadToPW(InputStream pis) throws PssInternalException
		{
		try
			{
			ClientData data = new ClientData(pis);
			ClientRequestor requestor = new ClientRequestor("pw-data-load", "/product_n_code/PW/FP");
			data = requestor.sendAndReceive(data);
			return data.getReturnedXml();
			} 
		    catch (Exception e)
			{
			throw new InfraException(e, "ERROR unable to send request via communication");
			}
		}

    /**
     * Raises loadCounter to the largest numeric suffix in the load directory, so new files don't
     * reuse an existing number. silentLoad is set whenever a name parses.
     */
    private void checkId()
        {
        File fTmp = new File(EVT_PWLOAD_RELATIVE_PATH);
        int count = 0;
        File files[] = fTmp.listFiles();
        for (int i = 0; i < files.length; i++)
            {
            if (!files[i].isDirectory())
                { // counter's file
                try
                    {
                    count = Integer.parseInt(files[i].getName().substring(4));
                    silentLoad = true;
                    }
                
                catch (Exception ex)
                    {
                    }
                }

            if (loadCounter < count)
                {
                loadCounter = count;
                }
            }

        }

    /**
     * Reads the purge settings from the registry until they load once, then backs up the events
     * database and purges rows older than the age limit, capped by rowsCount. Failures are logged
     * and not thrown.
     */
    private static synchronized void makePurge()
    {
        if (sendRequestToRegistry)
            {
                RegistryRequestBuilder registryRequestBuilder = new RegistryRequestBuilder(
                        10);
                registryRequestBuilder
                        .addGet(1, REGISTRY_PATH);
            try
                {
                RegistryResponseHandler registryResponseHandler = registryRequestBuilder
                        .sendRequestToFocal();
                Element elTmp = registryResponseHandler.getResponse(1)
                        .getChild("settings");
                String rowsTmp = elTmp.getChildTextTrim("purge-rows-count");
                // purge-days is parsed before rowsCount is assigned, so a bad value leaves both
                // defaults in place.
                createTimeShift = Integer.parseInt(elTmp
                        .getChildTextTrim("purge-days"));
                rowsCount = rowsTmp;
                sendRequestToRegistry = false;
                } 
            catch (Exception ex)
                {
                EventsLogger
                        .getLogger()
                        .config(
                                "1000615",
                                "load settings from registry filed.Use default settings.",
                                null);
                }
            }
        // With the default of 30 days, rows created more than 2,592,000,000 ms before now are
        // eligible.
        long beginTime = System.currentTimeMillis()
                - createTimeShift * 1000L * 60L * 60L * 24L;
        try
            {
            Parameters ht = new Parameters();
            QueriesBuilder qb = new QueriesBuilder("events", false);
            // The backup runs before the purge request; a failed backup is only logged, and the
            // purge still goes ahead.
            backupEventDB();
            ht.setParameter("ROWS-COUNT", rowsCount);
            ht.setParameter("CREATE-TIME", beginTime);
            qb.addPreDefinedRequest("in", QUERY_PURGE, null, null, "in_events.xml",
                    null, ht.getJre14Parameters(), null);

            // run in DB
            Document doc = qb.runRequestInFocal();
            Element main = doc.getRootElement();
            EventsLogger.getLogger().fine("run purgeEvents", new Object[]
                { main });
            XmlAnswer.checkNoErrorAllLevels(main);
            } 
        catch (Exception e)
            {
            EventsLogger.getLogger().config("1000616",
                    "Purge of events failed.", null, e);
            }
        }

    /**
     * the main method that runs update from a file system
     * 
     */
    public boolean update(String path) throws PssInternalException
        {
        boolean pwInstalled = prepareLoad();
        return checkFileSystem(new File(path), pwInstalled);
        }

    /**
     * Returns whether PW is installed. When it is and the events were not yet moved, it moves them
     * and sets the registry flag to "1" on success or to "0" on any failure, so the move is
     * retried on the next update.
     */
    private boolean prepareLoad() throws PssInternalException {
        boolean pwInstalled = EventsRefresh.isPWInstalled();

        if (pwInstalled) {

            if (!eventsAlreadyLoaded()) {
                // Must run before the batches, so that new load files continue numbering after the
                // existing ones.
                checkId();
                try {
                    loadOldEventsToPW();
                    setAlreadyLoadedIndication(true);
                } catch (Exception e) {
                    setAlreadyLoadedIndication(false);
                }
            }

        }
        return pwInstalled;
    }

    /**
     * A missing entry is created as "0"; any value other than "1", and any registry error, counts
     * as not loaded.
     */
    private boolean eventsAlreadyLoaded() {
        try {

            if (!entryExists(ALREADY_LOADED_INDICATION_PATH)) {
                setAlreadyLoadedIndication(false);
                return false;
            }

            String alreadyLoadedToPW = QuickRegistry.getValue(ALREADY_LOADED_INDICATION_PATH);
            if (!alreadyLoadedToPW.equals("1")) {

                return false;
            }
            return true;

        } catch (PssInternalException e) {
            EventsLogger.getLogger().config("11174",
                    "Error returned from registry.", null, e);
            return false;
        }

    }

    /**
     * The entry exists if reading it doesn't throw.
     */
    private boolean entryExists(String path) {
        try {
            QuickRegistry.getValue(path);
            return true;
        } catch (PssInternalException e) {
            return false;
        }

    }

    private void setAlreadyLoadedIndication(boolean loaded) {
        try {
            // The settings directory is created before the flag is written under it.
            QuickRegistry.createDir(REGISTRY_PATH);
            if (loaded) {
                QuickRegistry.setValue(ALREADY_LOADED_INDICATION_PATH, "1");
            } else {
                QuickRegistry.setValue(ALREADY_LOADED_INDICATION_PATH, "0");
            }
        } catch (PssInternalException e) {
            EventsLogger.getLogger().config("11155",
                    "Error returned from registry.", null, e);
        }

    }

    /**
     * Alternates dump and purge until buildLoadFile returns -1, meaning no rows are left. A 0
     * means the batch wasn't written to a file, so the loop throws before purging and those rows
     * stay in the database.
     */
    private void loadOldEventsToPW() throws Exception {
        int purgeID;
        while (true) {
            purgeID = buildLoadFile();
            if (purgeID < 0)
                break;
            if (purgeID == 0)
                throw new Exception("Events batch could not be written to a load file.");

            purgeLoadedData(purgeID);
        }

    }

    private int buildLoadFile() throws Exception {

        Parameters parameters = new Parameters();
        parameters.setParameter("ROWS-COUNT", NUMBER_ROWS_TO_LOAD);

        QueriesBuilder queriesBuilder = new QueriesBuilder("events", false);
        queriesBuilder.addPreDefinedRequest("in", "GetEventsDump", null, null,
                "in_events.xml", null, parameters.getJre14Parameters(), null);

        // run in DB
        int purgeID = -1;
        try {

            Document doc = queriesBuilder.runRequestInFocal();
            Element main = doc.getRootElement();
            EventsLogger.getLogger().fine("run GetEventsDump", new Object[] { main });
            XmlAnswer.checkNoErrorAllLevels(main);

            // Zero affected rows leaves purgeID at -1, which ends the loop in loadOldEventsToPW.
            if (DBUtils.affectedRows(main) != 0) {

                purgeID = buildLoadFile(main); // result of last action.
                // A load file now exists, so the next update with PW installed sends it.
                silentLoad = true;

            }

        } catch (Exception e) {
            EventsLogger.getLogger().config("1000617",
                    "Load of events to PW failed.Can not load events from database.", null, e);
            // Rethrown so that prepareLoad records the flag as "0".
            throw e;
        }
        return purgeID;
    }

    /**
     * Runs purgeEventsById with the id of the last row written to the load file; failures are
     * logged and rethrown, which stops the batch loop.
     */
    private void purgeLoadedData(int purgeID) throws Exception {

        try {
            Parameters parameters = new Parameters();

            QueriesBuilder queriesBuilder = new QueriesBuilder("events", false);

            parameters.setParameter("EVENT-ID", purgeID);
            queriesBuilder.addPreDefinedRequest("in", "purgeEventsById", null, null,
                    "in_events.xml", null, parameters.getJre14Parameters(), null);

            // run in DB
            Document doc = queriesBuilder.runRequestInFocal();
            Element main = doc.getRootElement();
            EventsLogger.getLogger().fine("run purgeEventsById", new Object[] { main });
            XmlAnswer.checkNoErrorAllLevels(main);
        } catch (Exception e) {
            EventsLogger.getLogger().config("1000616",
                    "Purge of events failed.", null, e);
            throw e;
        }
    }

    /**
     * Writes every row of the dump's rowset into loadN.cmp through LoadBuilder, renames the file
     * to loadN, and returns the last row's INED_EVENT_ID. It returns 0 when writing fails or that
     * id doesn't parse. The counter is consumed either way, so file numbers may skip.
     */
    private int buildLoadFile(Element mainEl) {

        int id = 0;
        // Pre-increment, e.g. with loadCounter at 7 this batch becomes load8.
        int loadcounter = ++loadCounter;
        Element elTmp = null;

        File FileBK = new File(EVT_PWLOAD_RELATIVE_PATH + File.separatorChar + "load"
                + loadcounter + ".cmp");
        FileOutputStream dataout = null;
        try {

            dataout = new FileOutputStream(FileBK);
            LoadBuilder lb = new LoadBuilder(dataout, "pw");
            lb.addRowset("PW_INED_EVENT_DETAILS_T", listOfColumns, false, false, true,
                    false);
            Iterator<?> i = DBUtils.getSubElement(mainEl, "rowset").getChildren("row")
                    .iterator();
            // A row that fails to convert stops the batch; no load file is completed for it.
            while (i.hasNext()) {
                try {

                    elTmp = (Element) i.next();

                    lb.addRowToRowset(getListFromElement(elTmp));

                }

                catch (Exception ex) {
                    throw ex;
                }
            }
            // The data is flushed and the stream closed before the rename, so the renamed file is
            // complete.
            lb.flushStream();
            dataout.close();

            try {
                String strTmp;
                // After the loop elTmp holds the last row, whose id is the one returned.
                if (elTmp != null) {

                    strTmp = DBUtils.getSubElementText(elTmp, "INED_EVENT_ID");
                    id = Integer.parseInt(strTmp);

                }
            } catch (Exception exip) {
            }
            // makeLoad skips .cmp names, so it sees the file only after this rename.
            FileBK.renameTo(new File(EVT_PWLOAD_RELATIVE_PATH + File.separatorChar
                    + "load" + loadcounter));

        }

        catch (Exception ex) {
            EventsLogger.getLogger().config("1000613",
                    "can't load event .File will be deleted.", null, ex);
        }
        finally {
            // Closes the stream when an exception is thrown before the close inside the try.
            if (dataout != null)
                try {
                    dataout.close();
                } catch (IOException e) {
                }
        }
        return id;
    
        }

    /**
     * Builds one row's values in listOfColumns order. The id comes from the sequence, and
     * INED_I3_CREATE_TIME, read as epoch milliseconds, is formatted as a GMT timestamp; the
     * current time is used if it doesn't parse. Returns null when no sequence value can be drawn.
     */
    private List<Object> getListFromElement(Element el) throws Exception
        {
        ArrayList<Object> l = new ArrayList<Object>();
        try {
        // The first value is a new sequence number, not the INED_EVENT_ID read from the dump.
        l.add(Long.toString(getNextSequence()));
        } catch (Exception ex) { 
            EventsLogger.getLogger().config("1000623",
                    "Unable to update sequense.", null, ex);
            return null;
            }
        try
            {
            l.add(EventItem.m_formatterGmt.format(new Date(Long.parseLong(DBUtils.getSubElementText(el,
                    "INED_I3_CREATE_TIME")))));
            }
            catch (Exception ex) { l.add(EventItem.m_formatterGmt.format(new java.util.Date()));}
        // Text values are cut to the given widths, e.g. a 300-character event text keeps its first
        // 254 characters; INED_INCE_NAME is passed through without cutting or character cleanup.
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_EVENT_CREATE_TIME_STR"),30));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_LOGGER_NAME"),50));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_I3_CREATE_TIME"),15));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_LEVEL"),3));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_RESOURCE_ID"),9));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_EVENT_TEXT"),254));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_INPR_CODE"),2));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_INTE_CODE"),2));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_INSM_ID"),9));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_INSM_LOCAL_SERVER_ID"),9));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_INIT_CODE"),5));
        l.add(DBUtils.getSubElementText(el, "INED_INCE_NAME"));
        l.add(prepareString(DBUtils.getSubElementText(el, "INED_LOG_FILES"),254));
        
        return l;
        }
        
    private static void backupEventDB()
        {
        try {
            BackupService bs = new BackupService();
            bs.backupData(
                    BackupParameters.DEFAULT_EVENTS_DB_SOURCE_PATH,
                    BackupParameters.DEFAULT_BACKUP_FOLDER, "events_db");
            } catch (Exception e) {
                EventsLogger.getLogger().fine("Backup failed", e);
                }

        }



    /**
     * Walks the tree depth first and gives each file to ParsEventFile. An error on one file is
     * logged and the scan goes on; the result is true in every case.
     */
    private boolean checkFileSystem(File f, boolean pwInstalled)
        {
        if (f.exists())
            {
            File files[] = f.listFiles();
            for (int i = 0; i < files.length; i++)
                {
                if (files[i].isDirectory())
                    // further deeper ...
                    checkFileSystem(files[i], pwInstalled);
                else
                // a Event file...
                    try
                        {
                        SafeFile sf = new SafeFile(files[i]);
                        // A file seen before is parsed with its first stored SafeFile instance.
                        if (curentlyUpdatedFile.containsKey(sf))
                            {
                            new ParsEventFile(curentlyUpdatedFile.get(sf), 
                                    getServer(sf), pwInstalled).perform();
                            }
                         else
                            {
                            curentlyUpdatedFile.put(sf, sf);
                            new ParsEventFile(sf, getServer(sf),pwInstalled).perform();
                            } 
                        }
                     catch (Exception ex1)
                        {
                            EventsLogger.getLogger().config("1000603",
                                    "loading error", null, ex1);
                        }                    
                }
            }

        return true;
        }
    
    /**
     * Walks up the parents until one is named "data" and loads the server whose id is the name of
     * the directory below it. For example, data/17/sub/x gives id 17. Returns null when there is
     * no "data" ancestor; a non-numeric name throws NumberFormatException.
     */
    private DbServer getServer(File f) throws PssInternalException
        {
        // the directory right below the data directory is named by the server id
        if (null == f)
            {
            return null;
            }
        String current = f.getName();
        String parent = current;
        while ((f = f.getParentFile()) != null)
            {
            parent = f.getName();
            if (parent.equals(EVT_DATA_PATH_TOKEN))
                {
                int id = Integer.parseInt(current);
                
                return DbServer.loadById(id, true);
                }
            current = parent;
            }

        return null;
        }

    /**
     * Null stays null, and any casing of "null" becomes "null". Otherwise the value is cut to
     * limit when limit is positive, e.g. "ERROR" with 3 gives "ERR", and then illegal UTF-8
     * characters are replaced.
     */
    public static String prepareString(String source, int limit)
        {
        if (source == null) return null;
        if (source.equalsIgnoreCase("null")) return "null";
        if (limit>0 && source.length() > limit)
            source = source.substring(0, limit);
        source = new EnhancedString(source).replaceUtf8IllegalChars(); 
        return source;
        }

    }
