/*
 * Buffers units in memory keyed by unique id, in three lazily created singletons (general,
 * smartlink, correlation), each with its own backup and failures folder. addToQueue stores a cell,
 * and when the next unit would reach queue-max-size it first spills the whole queue to the backup
 * folder. sendQueue writes a header and then the queued cells to a puller's stream. Cells stay
 * queued until removeFromQueue drops them or they use up their retries and go to the failures
 * folder. maintainQueue later reloads backup files while pulls are recent and the queue has room,
 * deleting instead any backup whose id was already asked to be removed.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.collector.statistics.StsQueueStatisticsReporter;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsThread;
import com.sydalia.infra.sts.core.i3fp.InsightFocalServerPullTask;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class DataQueue
{
	private static DataQueue m_singletonDataQueue = null;
	private static DataQueue m_singletonSmartlinkDataQueue= null;
	private static DataQueue m_singletonCorrelationDataQueue= null;
	/**
	 * Hashtable keeps no order, so send and backup order follow its key iteration, not arrival
	 * order.
	 */
	private Hashtable<String,DataCell> m_dataQueue = new Hashtable<String,DataCell>();
	/**
	 * Ids that removeFromQueue was asked for but the queue did not hold, for example a unit
	 * already spilled to backup; addBackUpToQueue deletes backup files with these ids instead of
	 * restoring them. The set gives fast lookup and the list keeps insertion order for trimming.
	 */
	private HashSet<String> m_notFoundForRemove = new HashSet<String>();
	private LinkedList<String> m_notFoundForRemoveOrdered = new LinkedList<String>();

	/**
	 * Sum of the data lengths of the cells in m_dataQueue; it grows in addToQueue and shrinks on
	 * removal and backup.
	 */
	protected long m_queueTotalSize = 0;
	/**
	 * Time of the last sendQueue in ms; addBackUpToQueue restores backups only while this is
	 * recent.
	 */
	private long m_lastPullTime = 0;
	protected String m_backUpFolder = null;
	protected String m_failuresFolder = null;
	protected long m_queueMaxSize = 0;
	protected DataQueueType m_dataQueueType=null;

	public static final String GENERAL_BACKUP_FOLDER = "./infra/sts/backup/general";
	public static final String SMARTLINK_BACKUP_FOLDER = "./infra/sts/backup/smartlink";
	public static final String CORRELATION_BACKUP_FOLDER = "./infra/sts/backup/correlation";

	public static final String GENERAL_FAILURES_FOLDER = "./infra/sts/failures/general";
	public static final String SMARTLINK_FAILURES_FOLDER = "./infra/sts/failures/smartlink";
	public static final String CORRELATION_FAILURES_FOLDER = "./infra/sts/failures/correlation";

	/**
	 * Each instance creates its own thread, but the static flag lets only the first instance to
	 * receive data start its thread.
	 */
	private StsStatisticsThread m_stsStatisticsThread= new StsStatisticsThread(true);
	private static boolean m_isStatisticsThreadStarted=false;
	/**
	 * The general and smartlink factories set folders and type after construction; this
	 * constructor only reads the size cap.
	 */
	protected DataQueue() throws PssInternalException {
		m_queueMaxSize = StsRegistrySettings.getInstance().getSettingLong("queue-max-size");
	}

	public static synchronized DataQueue getGeneralInstance() throws PssInternalException
	{
		if (m_singletonDataQueue == null)
		{
			m_singletonDataQueue = new DataQueue();
			m_singletonDataQueue.m_backUpFolder = GENERAL_BACKUP_FOLDER; 
			m_singletonDataQueue.m_failuresFolder = GENERAL_FAILURES_FOLDER;
			m_singletonDataQueue.m_dataQueueType = DataQueueType.GENERAL;

		}
		return m_singletonDataQueue;
	}
	
	public static synchronized DataQueue getSmartlinkInstance() throws PssInternalException
	{
		if (m_singletonSmartlinkDataQueue == null)
		{
			
			m_singletonSmartlinkDataQueue = new DataQueue();
			m_singletonSmartlinkDataQueue.m_backUpFolder = SMARTLINK_BACKUP_FOLDER; 
			m_singletonSmartlinkDataQueue.m_failuresFolder = SMARTLINK_FAILURES_FOLDER;
			m_singletonSmartlinkDataQueue.m_dataQueueType=DataQueueType.SMARTLINK;
			
		}
		return m_singletonSmartlinkDataQueue;
	}
	public static synchronized DataQueue getCorrelationInstance() throws PssInternalException
	{
		if (m_singletonCorrelationDataQueue == null)
		{
			
			m_singletonCorrelationDataQueue = new DataQueueCorrelation();
			
		}
		return m_singletonCorrelationDataQueue;
	}


	/**
	 * Label for log messages; any type other than GENERAL or CORRELATION is reported as Smartlink.
	 */
	private  String queueType() {
		
		if (m_dataQueueType.equals(DataQueueType.GENERAL)) {
			return "General";
		}
		if (m_dataQueueType.equals(DataQueueType.CORRELATION)) {
			return "Correlation";
		}
		return "Smartlink";
		
		
	}

	public synchronized void addToQueue(String uniqueId, byte[] data,boolean isImmediateLoad) throws PssInternalException
	{
		//start thread on first data arrived. 
		synchronized (DataQueue.class) {
			// The flag is static and checked under the class lock, so across all three queues a
			// statistics thread is started once.
			if (!m_isStatisticsThreadStarted) {
				m_stsStatisticsThread.start();
				m_isStatisticsThreadStarted=true;
			}
		}
		
		// Full means the new unit would reach the cap. With max 1000, total 900 and 100 new bytes
		// the sum is 1000, which is not below 1000, so the existing cells are spilled to disk and
		// the new cell starts an emptied queue.
		if(queueIsFull(data.length))
		{
			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
				StsLogger.getQueue().finer (queueType() + " queue is full, performing backup.");
			}
			backup();
		}

		DataCell dataCell = new DataCell(data);
		m_dataQueue.put(uniqueId, dataCell);
		m_queueTotalSize += data.length;
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
			StsLogger.getQueue().finer (data.length + " bytes were added to " + queueType() + " queue.");
		}
		StsQueueStatisticsReporter.addToStatistics(data.length,m_dataQueueType);

		//if the data is for immediate load
		if(isImmediateLoad)
		{
			// Restored backups pass false here, so only fresh immediate-load units trigger the
			// pull task's notification.
			InsightFocalServerPullTask.sendNewDataNotification();
		}
	
	}

	public synchronized void removeFromQueue( String uniqueId) throws PssInternalException
	{
		
		internalRemoveFromQueue(uniqueId);
	}
	/**
	 * Unsynchronized helper; its callers removeFromQueue and sendQueue already hold this queue's
	 * lock.
	 */
	private void internalRemoveFromQueue( String uniqueId)
	{
		DataCell dataCell =  m_dataQueue.get(uniqueId);
		if(dataCell != null)
		{
			m_queueTotalSize -= dataCell.getData().length;
			m_dataQueue.remove(uniqueId);
			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
				StsLogger.getQueue().finer (dataCell.getData().length + " bytes were removed from " + queueType() + " queue.");
			}
		}
		else {
			
			// Past 10000 entries the oldest half is dropped before adding: 10001 entries shrink to
			// 5001, and the new id makes 5002.
			if (m_notFoundForRemoveOrdered.size() > 10000) {
				cleanNotFound();
					
			}
			m_notFoundForRemoveOrdered.addLast(uniqueId);
			m_notFoundForRemove.add(uniqueId);
			int size = m_notFoundForRemoveOrdered.size();
			// Warns each time the list length crosses a multiple of 1000. At size 1000, 999/1000
			// is 0 and 1000/1000 is 1, so a warning with factor 1 is logged; at 1001 both are 1
			// and nothing is logged.
			int previous1000factor = (size-1)/1000;
			int current1000factor = size/1000;

			if (previous1000factor < current1000factor) {
				String queueName=queueType();

				StsLogger.getQueue().warning("1001344",queueName + " queue backup rate of STS data is too high (" + current1000factor + ")",
						new Object[]{queueName,Integer.valueOf(current1000factor)});
			}
		}
		
		
	}
	//drops the oldest half of the ids that were not found for removal.
	private void cleanNotFound() {
		int removeUnits = m_notFoundForRemoveOrdered.size()/2;
		while (removeUnits>0){
			// Set and list are trimmed together, so the set checked in addBackUpToQueue matches
			// the ordered list.
			m_notFoundForRemove.remove(m_notFoundForRemoveOrdered.getFirst());
			m_notFoundForRemoveOrdered.removeFirst();
			removeUnits--;

		}
		
	}

	private boolean queueIsFull(int dataLength) throws PssInternalException
	{
		if (m_queueTotalSize + dataLength <  m_queueMaxSize)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public int getCurrentCapacityPercentSimulateAdd(int dataLength) throws PssInternalException
	{
		// Percent of the cap the queue would reach after the add, truncated: total 600, adding
		// 150, cap 1000 gives 75.
		return (int) (((double)(m_queueTotalSize + dataLength)/m_queueMaxSize)*100);
	}

	private void sendHeader(OutputStream out) throws PssInternalException {

		// Written before any cell, so every pull response starts with this marker, encoded as
		// UTF-8.
		String header = "UNITS$LF$\n";

		try
		{
			out.write(header.getBytes("UTF-8"));
		} catch (Exception e)
		{
			throw new InfraException(e, "error writing header to stream");
		}
	}
	private void flush(OutputStream out) throws PssInternalException
	{
		try
		{
			out.flush();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed flushing stream");
		}
	}
	public synchronized void sendQueue(OutputStream out) throws PssInternalException
	{

		String uniqueId;
		DataCell dataCell;
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
			StsLogger.getQueue().finer ("Sending " + queueType() + " queue.");
		}
		// Recorded at the start of every pull, even one that then fails, so backup recovery stays
		// active while pulls keep arriving.
		m_lastPullTime = System.currentTimeMillis();

		sendHeader(out);

		LinkedList<String> toRemove = new LinkedList<String>();
		long sentBytes = 0L;
		int debugCout = 0;
		String units="";
		// Sent cells are not removed here. They stay queued and are sent again on later pulls
		// until removeFromQueue drops them or their sent count reaches the retry limit.
		for(String key: m_dataQueue.keySet() )
		{
			uniqueId = key;
			dataCell = m_dataQueue.get(uniqueId);

			// Stops before the unit that would bring this pull to the per-interval byte cap; the
			// units left over stay queued. The first unit always goes, so a unit over the cap is
			// sent alone and still uses up its retries.
			if (sentBytes > 0 && sentBytes + dataCell.getData().length >= StsRegistrySettings.getInstance().getSettingLong("pull-max-bytes-per-interval")){
				  StsLogger.getQueue().info("1001334","queue has exceeded it's max size",null);

  				break;
			
			}
			// sendCell returns 0 for a cell moved to failures, so such cells do not count toward
			// the byte cap.
			sentBytes += sendCell(uniqueId,dataCell,out, toRemove);
			debugCout++;
			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
				units += uniqueId + "\n";
			}
			
		}
		flush(out);

		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
			StsLogger.getQueue().finer ("timeslice ["+StsUnit.getCurrentTimeSlice()+"]: units sent ("+debugCout+"), units to be internally removed ("+toRemove.size()+") current queue units number ("+m_dataQueue.size()+")");
		}
		
		String internallyRemovedUnits ="";
		for (String fileId : toRemove) {
			// Goes through internalRemoveFromQueue so the total size shrinks along with the map.
			internalRemoveFromQueue(fileId);
			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
				internallyRemovedUnits += fileId + "\n";
			}
		}
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
			String currentUnits ="";
			for(String key: m_dataQueue.keySet() ) {
				currentUnits += key + "\n";
			}
			StsLogger.getQueue().fine ("\n" + "Queue type: " +queueType() + "\n" +"Units before send: \n"+units + "\n" +"Units internally removed:\n"+internallyRemovedUnits + "\n" +"Units after send\n"+currentUnits);
		}
		
	}

	private long sendCell(String uniqueId, DataCell dataCell, OutputStream out, LinkedList<String> toRemove) throws PssInternalException
	{

		// Checked before incrementing: with max-send-data-retries 3, a cell is written on three
		// pulls and moved to the failures folder on the fourth.
		if (dataCell.getSentCount() >= StsRegistrySettings.getInstance().getSettingInt("max-send-data-retries"))
		{
			FailureFolderWriter failureFolderWriter = new FailureFolderWriter(m_failuresFolder);
			failureFolderWriter.writeData(dataCell.getData(), uniqueId);
			//removed by the caller after iteration, not while iterating
			toRemove.add(uniqueId);
			return 0;
		}

		// Counted before the write, so a failed write still uses up one retry.
		dataCell.incrementSentCount();

		try
		{
			out.write(dataCell.getData());
		} catch (Exception e)
		{
			// The exception ends the whole pull: the stream is not flushed and the cells collected
			// for removal stay queued.
			throw new InfraException(e, "error writing cell to stream");
		}
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
				StsLogger.getQueue().finer("Sending " + dataCell.getData().length + " bytes from " + queueType() + " queue.");
			
		}

		return dataCell.getData().length;
	}

	public synchronized void backup()
	{
		try
		{
			BackupFolderCleaner backupFolderCleaner = new BackupFolderCleaner(m_backUpFolder);
			// A forced clean skips the wait between disk checks and asks the cleaner to make room
			// for the whole queue's size before writing.
			backupFolderCleaner.cleanBackupFolder(m_queueTotalSize, true);
			BackupFolderWriter backup = new BackupFolderWriter(m_backUpFolder);

			Iterator<String> cellsIds = m_dataQueue.keySet().iterator();
			String units="";
			while(cellsIds.hasNext())
			{
				String key = cellsIds.next();
				DataCell dataCell =  m_dataQueue.get(key);
				// Each cell becomes a file named by its unique id, which addBackUpToQueue later
				// uses as the id when restoring.
				backup.writeData(dataCell.getData(), key);
				// Removing through the iterator keeps the key-set iteration valid while the map
				// shrinks.
				cellsIds.remove();
				m_queueTotalSize -= dataCell.getData().length;
				if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
					StsLogger.getQueue().finer ("backup " + dataCell.getData().length + " bytes from " + queueType() + " queue.");
				}
				if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
					units += key + "\n";
				}

				
			}
			m_dataQueue.clear();
			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
				StsLogger.getQueue().fine ("\n" + "backup " + queueType() + " units:\n" + units);
			}
		}
		catch(PssInternalException e)
		{
			// Cells already written stay out of the queue and the rest stay in memory; the error
			// is logged, not thrown, so addToQueue still adds its new cell.
			StsLogger.getQueue().warning("1001320","Unable to backup queue.",null,e);
		}
	}

	protected long getLastPullTime()
	{
		return m_lastPullTime;
	}

	/**
	 * Restores backups first, then runs an unforced clean that asks for no extra space and runs
	 * only once the wait between disk checks has passed.
	 */
	public void maintainQueue() throws Exception
	{
		addBackUpToQueue();
		BackupFolderCleaner backupFolderCleaner = new BackupFolderCleaner(m_backUpFolder);
		backupFolderCleaner.cleanBackupFolder(0, false);
	}

	
	private void addBackUpToQueue() throws Exception
	{

		// With m_lastPullTime still 0 before the first pull, this returns once the configured time
		// has passed since the epoch, so nothing is restored until pulls begin.
		if (System.currentTimeMillis() - getLastPullTime() > (StsRegistrySettings.getInstance().getSettingLong("time-from-last-pull-to-pause-backup-recovery")))
		{
			return;
		}
		int queueMaxCapacityPercentForBackup=StsRegistrySettings.getInstance().getSettingInt("queue-max-capacity-percent-for-backup");
		// Files are taken in the order listFilesByDate returns, and the first one that does not
		// fit ends the whole pass.
		for (File file : new LocalFilesUtility().listFilesByDate(m_backUpFolder))
		{
			byte[] bytes;
			FileInputStream in = null;
			try
			{
				in = new FileInputStream(file);
				EnhancedInputStream fe = new EnhancedInputStream(in);
				bytes = fe.loadToBuffer();
			}
			catch(Exception e)
			{
				// A read failure on a file that is gone is skipped as removed by the folder
				// cleaner; on a file that still exists it is rethrown.
				if (file.exists()) {
					throw e;
				}
				else {
					if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
						StsLogger.getQueue().fine ("File (" + file.getPath() + ") not exists. probably deleted by folder cleaner.",e);
					}
				}
				// ignore deleted file
				
				continue;
			}
			finally
			{
				if (in != null) {
					try {
						in.close();
					} catch (Exception closeException) {
						// nothing more to release
					}
				}
			}
			
			String uniqueId = file.getName();
			// This method is not synchronized, so the shared id set and queue are checked and
			// changed under the queue's lock; addToQueue re-enters the same lock.
			synchronized (this) {
			// A removal was already asked for this id, so the backup file is discarded instead of
			// being restored.
			if (m_notFoundForRemove.contains(uniqueId)) {
				file.delete();
				m_notFoundForRemove.remove(uniqueId);
				m_notFoundForRemoveOrdered.remove(uniqueId);
				
				
			}
			else {
				
				// Ends the pass if adding the file would pass the configured percent: limit 80,
				// total 700, file 150, cap 1000 gives 85, so restoring stops.
				if (queueMaxCapacityPercentForBackup<getCurrentCapacityPercentSimulateAdd(bytes.length)) {
					if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
			        StsLogger.getQueue().fine ("cannot add backup to queue, " + queueType() + " queue is over " + queueMaxCapacityPercentForBackup + " percent full.");
					}
					return;
				}
				if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) {
				StsLogger.getQueue().fine("restoring unit " + uniqueId + " from backup to " + queueType() + " queue");
				}
				addToQueue(uniqueId, bytes,false);
				// Deleted only after the unit is back in memory, so a failure in addToQueue leaves
				// the file for a later pass.
				file.delete();
			}
			}
		}
	}

}
