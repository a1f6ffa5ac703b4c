/*
 * Collects SdkRecord objects into rotating XML data files for one product/SDK pair. report opens a
 * file on demand after retry-window, disk-space and file-count checks, appends the record, then
 * closes the file once it is old enough or full. Closing writes the rowset end tag and an empty
 * .pok file beside the .prf data file. Error state, the open stream and the record count are
 * shared between these steps, and report and dumpData are synchronized on the instance so records
 * and rotation do not interleave.
 */
package com.sydalia.shared.util.sdk;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.ListenerPortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

public abstract class SdkHandler
	{

		/**
		 * Initialized before any subclass constructor body runs, so getProductCode and getSdkCode
		 * are called on a partly built subclass whose own fields are still unset.
		 */
		private SdkConfiguration m_configuration = new SdkConfiguration(getProductCode(), getSdkCode());

		private boolean m_fileErrorOccured;

		/**
		 * Start of the current retry window; only meaningful while m_fileErrorOccured is true.
		 */
		private long m_lastFileErrorTime;

		/**
		 * Start of the period measured by dumpDataIfRequired; it is reset each time a dump
		 * happens, not when a file is opened.
		 */
		private long m_lastDumpTime;

		private PrintStream m_file = null;

		private FileOutputStream m_fileHandler;

		private String m_currentFileName;

		private Random m_random;

		private int m_fileRecordsAmount;

		protected abstract String getProductCode();

		protected abstract String getSdkCode();

		protected abstract String getInstanceName() throws PssInternalException;

		public SdkHandler()
			{
				m_fileErrorOccured = false;
				m_lastDumpTime = System.currentTimeMillis();
				m_random = new Random();
			}

		public String getId()
			{
				return getProductCode() + "_" + getSdkCode();
			}

		public boolean use()
			{
				return m_configuration.isEnabled();
			}

		public synchronized void report(SdkRecord record)
			{
				// If no file is open and creation is refused or fails, the record is dropped
				// without logging.
				if ( !handleFile() )
					{
						return;
					}
				record.dump(m_file);
				m_fileRecordsAmount++;
				dumpDataIfRequired();
			}

		private boolean timePassedSinceError()
			{
				// E.g. with a retry period of 60000 ms and an error at 1000, a call at 30000 gives
				// 29000, which is below 60000, so creation is refused until 61000.
				if ( m_fileErrorOccured && (System.currentTimeMillis() - m_lastFileErrorTime) < m_configuration.getFileErrorRetryPeriod() )
					{
						return false;
					}
				return true;
			}

		private boolean enoughFreeSpace()
			{
				String folder = getDataFolder();
				// Creating the folder here matters to filesAmountOk, which runs after this and
				// calls listFiles; that returns null on a missing folder.
				new File(folder).mkdirs();
				long free;
				try
					{
						free = (new FilesHandler(SiteConfigParms.getLocalBindAddress(), new ListenerPortsData()
								.getProductPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()))).freeSpaceKilobytes(folder);
					}
				catch (PssInternalException e)
					{
						SdkLogger.getLogger().warning("1002102", "failed creating data file", null, e);
						return false;
					}
				long required = m_configuration.getRequireDiskSpaceKb();
				if ( free < required )
					{
						SdkLogger.getLogger().warning("1002104", "not enough space", new Object[]
							{ folder, new Long(required), new Long(free) });
						return false;
					}
				return true;
			}

		private boolean filesAmountOk()
			{
				String folderName = getDataFolder();
				File folder = new File(folderName);
				// Counts every entry in the folder, including .pok and any other files, not just
				// data files.
				int amount = folder.listFiles().length;
				int allowed = m_configuration.getMaxFilesAllowed();
				// Strictly greater: with 10 allowed, 10 files still pass and 11 fail.
				if ( amount > allowed )
					{
						SdkLogger.getLogger().warning("1002105", "not enough space", new Object[]
							{ folderName, new Integer(amount), new Integer(allowed) });
						return false;
					}
				return true;
			}

		private boolean allowedToCreateFile()
			{
				// Refusing inside the window records no new error, so the window is not extended.
				if ( !timePassedSinceError() )
					{
						return false;
					}
				if ( !enoughFreeSpace() )
					{
						// Space and count failures restart the retry window, so these checks are
						// not repeated on every report.
						reportFileError();
						return false;
					}
				if ( !filesAmountOk() )
					{
						reportFileError();
						return false;
					}
				return true;
			}

		private boolean handleFile()
			{
				if ( m_file != null )
					{
						return true;
					}
				if ( !allowedToCreateFile() )
					{
						return false;
					}
				try
					{
						createFile();
						// A successful open clears the error flag, so the next failure starts a
						// fresh window.
						m_fileErrorOccured = false;
						return true;
					}
				catch (Exception e)
					{
						SdkLogger.getLogger().warning("1002102", "failed creating data file", null, e);
						reportFileError();
						return false;
					}
			}

		private void reportFileError()
			{
				m_fileErrorOccured = true;
				m_lastFileErrorTime = System.currentTimeMillis();
			}

		public String getDataFolder()
			{
				if ( m_configuration.getFilesFolder() == null )
					{
						return CommunicationRootFolder.getFullPath("./products" + File.separator + "sdk" + File.separator + getSdkCode() + File.separator);
					}
				// Used as given; createFile appends the file name directly, so a configured folder
				// needs a trailing separator for the files to land inside it.
				return m_configuration.getFilesFolder();
			}

		private void createFile() throws Exception
			{
				String folderName = getDataFolder();
				File folder = new File(folderName);
				folder.mkdirs();
				String serverName = new SiteConfigParms().getLocalName();
				// E.g. folder "/d/", SDK "S", server "srv", instance "i1" and product "P" give
				// "/d/S_srv_i1_P_<millis>_<random>"; the random suffix separates files started in
				// the same millisecond.
				m_currentFileName = folderName + getSdkCode() + "_" + serverName + "_" + getInstanceName() + "_" + getProductCode() + "_"
						+ System.currentTimeMillis() + "_" + Math.abs(m_random.nextLong());
				m_fileHandler = new FileOutputStream(m_currentFileName + ".prf");
				m_file = new EnhancedOutputStream(m_fileHandler).getUtf8PrintStream();
				m_file.println("<rowset savvy='" + getSdkCode() + "' instance='" + getInstanceName() + "' server='" + serverName + "' >");
				// The count restarts with each new file, so the per-file record limit applies to
				// this file alone.
				m_fileRecordsAmount = 0;
			}

		public void dumpDataIfRequired()
			{
				// Either trigger rotates: with a 60000 ms period and 1000 records per file, the
				// file closes at the 1000th record even if only 5 seconds have passed.
				if ( System.currentTimeMillis() - m_lastDumpTime >= m_configuration.getFileCreatePeriod()
						|| m_fileRecordsAmount >= m_configuration.getMaxRecordsPerFile() )
					{
						dumpData();
						// The timer is reset even when no file was open, so the next period starts
						// now.
						m_lastDumpTime = System.currentTimeMillis();
					}
			}

		public synchronized void dumpData()
			{
				if ( m_file == null )
					{
						return;
					}
				m_file.println("</rowset>");
				m_file.flush();
				m_file.close();
				// Cleared before the remaining closes, so the next report opens a new file even if
				// those closes fail.
				m_file = null;
				try
					{
						// If this close throws, no .pok file is created for this data file.
						m_fileHandler.close();
						// empty companion file written once the data file is closed
						FileOutputStream signature = new FileOutputStream(m_currentFileName + ".pok");
						signature.close();
					}
				catch (IOException e)
					{
						SdkLogger.getLogger().warning("1002102", "failed creating data file", null, e);
					}
			}

	}
