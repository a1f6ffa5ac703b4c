package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.StsUnitStream;
import com.sydalia.infra.sts.requests.RequestAddToDataQueue;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.Arrays;
import java.util.Hashtable;

import org.jdom.Element;

/**
 * Collects rows into {@link StsUnit}s, marshals each unit into a single stream and sends it to
 * the local collector<br>
 * or backups it to the backup folder once the system was unable to send it.<br>
 *
 * @see StsUnitStream
 */
public class StsDataInjector
{
	private String m_tableName;

	// collector details cached.
	private String m_localServer = null;

	/**
	 * A value of 0 or null means not resolved yet. initServerAndPort fills these on the first send
	 * and keeps them for later sends.
	 */
	private int m_localListenerport = 0;

	private String m_verificationString = null;

	// table columns
	private String[] m_columns;

	// the units per entry properties
	private Hashtable<StsEntryProperties, StsUnit> m_stsUnitsHash;

	private boolean m_immediateLoad = false;

	/**
	 * Set once in the constructor. If the log level is raised later, this instance still skips its
	 * FINE and FINER output.
	 */
	private boolean m_isLoggerEnabled = false;

	// The last used unit, reused for single table additions to save the creation of a new key
	// object and the hash lookup.
	private StsUnit m_lastUnit;

	/**
	 * ctor
	 *
	 * @param tableName
	 * @param columns
	 */
	public StsDataInjector(String tableName, String[] columns)
	{
		m_tableName = tableName;
		m_columns = columns;
		m_stsUnitsHash = new Hashtable<StsEntryProperties, StsUnit>();

		if (StsLogger.getCollector().isLoggerLevelEnabled(Level.FINE)
		        || StsLogger.getCollector().isLoggerLevelEnabled(Level.FINER))
		{
			m_isLoggerEnabled = true;
		}
	}

	/**
	 * set the 'immediate load' flag. <br>
	 * if this flag is not set, {@link DataQueue#addToQueue} adds the unit to non
	 * immediate load queue file
	 *
	 * @param immediate
	 *            - true if the unit should be sent to immediate load queue.
	 */
	public void setImmediateLoad(boolean immediate)
	{
		m_immediateLoad = immediate;
	}

	/**
	 * return the folder where the data unit should be backed up, derived classes of the injector
	 * can overide this method and indicate a different backup folder.
	 */
	protected String getBackupFolder() throws PssInternalException
	{
		return "./infra/sts/backup/general";
	}

	/**
	 * return the folder where a data unit that was not imported to collector should be written.
	 */
	protected String getFailuresFolder() throws PssInternalException
	{
		return "./infra/sts/failures/general";
	}

	/**
	 * return true if the injected data is of smartune. <br>
	 * it is override.
	 */
	protected boolean getIsSmartune()
	{
		return false;
	}

	/**
	 * return true if the injected data is of correlation unit. <br>
	 * it is override.
	 */
	protected boolean getIsCorrelation()
	{
		return false;
	}

	/**
	 * Add a row to a relevant {@link StsUnit}<br>
	 *
	 * @param entityId
	 *            - entity id
	 * @param timeSlice
	 * @param values
	 *            - values of the given row, enumerated in the order of the columns.
	 * @param type
	 *            - the entry properties type
	 * @param smartLinkFileName
	 *            - the smartlink file name, or null
	 */
	public void addRecord(int entityId, long timeSlice, String[] values, StsEntryPropertiesType type,
	        String smartLinkFileName) throws PssInternalException
	{
		// Always does a full lookup. The single-table shortcut applies only when a caller passes
		// isSingleTable as true.
		addRecordWorker(entityId, timeSlice, values, type, smartLinkFileName, false);
	}

	/**
	 * With isSingleTable true and an existing last unit, the row goes straight to that unit
	 * without building a key. The caller must ensure every parameter matches that unit, or the row
	 * lands in the wrong unit.
	 */
	public void addRecordWorker(int entityId, long timeSlice, String[] values, StsEntryPropertiesType type,
	        String smartLinkFileName, boolean isSingleTable) throws PssInternalException
	{
		if (m_isLoggerEnabled && StsLogger.getCollector().isLoggerLevelEnabled(Level.FINER))
		{
			StsLogger.getCollector().finer(
			        "Adding record for table (" + m_tableName + "), entity (" + entityId + "), type (" + type
			                + ") , timeslice (" + timeSlice + "), values (" + Arrays.toString(values) + ")");
		}

		// If this is not same table but different entity or any other row property
		if (!isSingleTable || null == m_lastUnit)
		{
			StsEntryProperties properties = new StsEntryProperties(m_tableName, entityId, timeSlice, type,
			        smartLinkFileName);
			// Units are keyed by table, entity, time slice, type and smartlink file name. Rows
			// with equal properties accumulate in one unit.
			m_lastUnit = m_stsUnitsHash.get(properties);

			if (null == m_lastUnit)
			{
				m_lastUnit = new StsUnit(properties, m_columns);
				m_stsUnitsHash.put(properties, m_lastUnit);
			}
		}

		m_lastUnit.addRow(values);
	}

	/**
	 * Send the stsUnit data to collector.
	 *
	 * @param stsUnit
	 *            - Data unit.
	 * @return the number of sent bytes
	 * @throws PssInternalException
	 */
	private int sendData(StsUnit stsUnit) throws PssInternalException
	{
		// The stream is created outside the try so that, after a failure, its contents can still
		// be backed up.
		StsUnitStream unitStream = new StsUnitStream(stsUnit.getRows().size());

		try
		{
			return sendDataWorker(stsUnit, unitStream);
		}
		catch (Exception e)
		{
			// log exception
			StsLogger.getCollector().warning("1001322", "Data injection failed.", null, e);
			// Backs up whatever sendDataWorker wrote into the stream before the exception.
			byte[] data = unitStream.getAllData();
			// Backup data
			try
			{
				// A failed clean is only logged, and the backup write below still runs.
				BackupFolderCleaner backupFolderCleaner = new BackupFolderCleaner(getBackupFolder());
				backupFolderCleaner.cleanBackupFolder(data.length, false);
			}
			catch (Exception e1)
			{
				StsLogger.getCollector().warning("1001321", "Backup folder clean failed.", null, e1);
			}

			BackupFolderWriter backup = new BackupFolderWriter(getBackupFolder());
			backup.writeData(data, stsUnit.getUniqueId());
			// Returning 0 marks a unit that went to backup instead of the collector. The exception
			// is not rethrown, so inject still returns true for it.
			return 0;
		}

	}

	/**
	 * worker method for sending and data
	 *
	 * @param stsUnit
	 * @param unitStream
	 * @return the number writen bytes
	 * @throws PssInternalException
	 */
	private int sendDataWorker(StsUnit stsUnit, StsUnitStream unitStream) throws PssInternalException
	{
		// Send immediately
		initServerAndPort();

		// req and marshal
		stsUnit.print(unitStream);

		// prepare requestor object
		Requestor requestor = new Requestor("in-nrt-simple-internal", m_localServer, m_localListenerport);
		requestor.setEncryption(false);

		// prepare request
		Element root = new Element("root");
		// Subclasses set the two flags through getIsSmartune and getIsCorrelation. buffer-size
		// tells the receiver how many stream bytes follow the request.
		root.addContent(new Element("unique-id").setText(stsUnit.getUniqueId()));
		root.addContent(new Element("is-smartlink").setText(Boolean.toString(getIsSmartune())));
		root.addContent(new Element("is-correlation").setText(Boolean.toString(getIsCorrelation())));
		root.addContent(new Element("immediate-load").setText(Boolean.toString(m_immediateLoad)));
		// The size is read after print, so it covers the whole marshalled unit.
		int size = unitStream.getSize();
		root.addContent(new Element("buffer-size").setText(Integer.toString(size)));
		root.addContent(new Element("verification-string").setText(m_verificationString));

		// send request
		requestor.addRequest("data-queue", root);

		requestor.sendRequests(unitStream, size);
		return size;
	}

	/**
	 * Initialization of deployment parms that are required for nrt and backup of units
	 *
	 * @throws PssInternalException
	 */
	private void initServerAndPort() throws PssInternalException
	{
		SiteConfigParms siteConfigParms = new SiteConfigParms();

		// Each value is resolved once per injector and then cached. The verification string
		// depends on both server and port, so it is resolved last.
		if (null == m_localServer)
		{
			m_localServer = siteConfigParms.getLocalName();
		}

		if (m_localListenerport == 0)
		{
			m_localListenerport = PortsData.getConfiguredPort(RegisteredProductInfrastructure.PRODUCT_CODE
			        .getCode());
		}

		if (null == m_verificationString)
		{
			m_verificationString = RequestAddToDataQueue.getVerificationString(m_localServer,
			        m_localListenerport);
		}
	}

	/**
	 * Send collected data to collector. Called in the end of data collection from device for this
	 * table entry. If the send to collector process failed then the unit's data is backed up
	 *
	 * @return true if injection to collector succeeded
	 */
	public boolean inject() throws PssInternalException
	{
		try
		{
			injectWorker();
			return true;
		}
		catch (Exception e)
		{
			// On failure the units are not cleared. A later inject sends them all again, including
			// any that were already sent this time.
			StsLogger.getCollector().warning("1001322", "Data injection failed.", null, e);
			return false;
		}

	}

	/**
	 * worker method, sends all collected units to the collector and clears them
	 *
	 * @throws PssInternalException
	 */
	private void injectWorker() throws PssInternalException
	{
		long startAll = System.currentTimeMillis();

		// init
		long totalBytes = 0;
		// sliceMin starts at the current slice and drops to the oldest unit's slice. It is only
		// updated while FINE logging is on.
		long currentTimeSliceAll = StsUnit.getCurrentTimeSlice();
		long sliceMin = currentTimeSliceAll;

		for (StsUnit stsUnit : m_stsUnitsHash.values())
		{
			int size = sendData(stsUnit);

			if (m_isLoggerEnabled && StsLogger.getCollector().isLoggerLevelEnabled(Level.FINE))
			{
				// Backed-up units add 0, so when every unit went to backup totalBytes stays 0 and
				// nothing is logged.
				totalBytes += size;

				if (sliceMin > stsUnit.getTimeslice())
				{
					sliceMin = stsUnit.getTimeslice();
				}
			}
		}

		long endAll = System.currentTimeMillis();

		// debug log
		if (m_isLoggerEnabled && StsLogger.getCollector().isLoggerLevelEnabled(Level.FINE) && totalBytes != 0)
		{
			// LOG
			StsLogger.getCollector().fine(
			        "Injecting unit (ALL UNITS, bytes=" + totalBytes + ") data for table (" + m_tableName + ") timeslice ("
			                + sliceMin + ") current timeslice (" + currentTimeSliceAll + " ["
			                + (currentTimeSliceAll - sliceMin) + "]) time in slice (" + (I3Time.getTime() - currentTimeSliceAll)
			                + ") entity (ALL) finished, elapsed time - " + (endAll - startAll) + " millis");
		}
		// clear the units container - we have send the units and now waiting for more units to add
		clearWithoutSend();
	}

	/**
	 * clears the units container without send
	 */
	public void clearWithoutSend()
	{
		// m_lastUnit is cleared too, so the next single-table add cannot write into a unit that is
		// no longer in the hash.
		m_stsUnitsHash.clear();
		m_lastUnit = null;
	}

	public String getTableName()
	{
		return m_tableName;
	}
}
