/*
 * Writes one queue's contents to an output stream. It first writes a header carrying the queue's
 * delay, then the raw bytes of each data cell from both the in-memory map and the backup store, in
 * the queue's sort order. When a start slice and a slice count are given, units older than that
 * window are collected for deletion and units past its end are skipped. Sending stops once a cell
 * from a slice other than the first one sent would push the byte total over the configured limit.
 * Sent bytes, the first slice and the removal set live in fields that are only set in the
 * constructor, so a second call on the same instance carries them over.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.StsUnits;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsQueue;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

public class DataQueueSender
{
  private StsQueue m_queue;
  private OutputStream m_out;
  /**
   * Units to delete from the queue or backup, either older than the window or past the retry
   * limit; they are collected during the send loop and only deleted afterwards in removeUnits.
   */
  private HashSet<UnitForSend> m_toRemove;
  private boolean m_checkSlices;
  private long m_startTimeSlice;
  private long m_endTimeSlice;
  /**
   * Slice time of the first unit that passed the window check; zero means none yet, and units of
   * this slice bypass the byte limit.
   */
  private long m_firstSentSlice;
  private long m_sentBytes;
  /**
   * Byte budget read once at construction; it applies only to cells whose slice differs from
   * m_firstSentSlice.
   */
  private long m_maxPullPerInterval;
  /**
   * Distinct slice times of units dropped as too old; logDetails reports them sorted.
   */
  private HashSet<Long> m_deletedOldTimes;
  
  public DataQueueSender(StsQueue dataQueue, OutputStream out) 
      throws PssInternalException
  {
    m_queue = dataQueue;
    m_out = out;
    m_deletedOldTimes = new HashSet<Long>();
    m_toRemove = new HashSet<UnitForSend>();
    m_checkSlices = false;
    m_firstSentSlice = 0;
    m_sentBytes = 0;
    m_maxPullPerInterval  = StsRegistrySettings.getInstance().getSettingLong("pull-max-bytes-per-interval");
  }
  
  
  public void sendQueue(Long startTimeSlice, Integer amountOfTimeSlices)
      throws PssInternalException 
  {
    if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
      StsLogger.getQueue().finer("Sending " + m_queue.getType() + " queue.");
    }
    // The header and the flush happen even when the queue holds nothing.
    sendHeader();
    if (hasData()) {
      sendQueueData(startTimeSlice, amountOfTimeSlices);
    }
    flush();    
  }

  private void sendQueueData(Long startTimeSlice, Integer amountOfTimeSlices)
      throws PssInternalException
  {
    LinkedList<UnitForSend> sortedUniqueIds = new LinkedList<UnitForSend>();
    // Both sources are merged into one list, each entry flagged with whether it came from backup,
    // so a single comparator orders them together.
    for (String unitId : m_queue.getInternalData().keySet()) {
      sortedUniqueIds.add(new UnitForSend(unitId, false));
    }
    for (String unitId : m_queue.getBackup().getUnits()) {
      sortedUniqueIds.add(new UnitForSend(unitId, true));
    }
    Collections.sort(sortedUniqueIds, new UniqueIdCompare(m_queue.isAscending()));
    
    // Limits must be set before sendUnits, because isSendRequired reads m_checkSlices and the
    // window bounds.
    calculateSliceLimits(startTimeSlice, amountOfTimeSlices, sortedUniqueIds);
    sendUnits(sortedUniqueIds);
    // Deletion runs only after the loop, since both the window check and the retry check add to
    // m_toRemove while units are being processed.
    removeUnits();
    logDetails();
  }

  private void logDetails()
  {
    if (m_deletedOldTimes.size() > 0)
    {
      LinkedList<String> sorted = new LinkedList<String>();
      for (Long deleted : m_deletedOldTimes) {
        sorted.add(new EnhancedTime(deleted).getTimeForTextMessage());
      }
      Collections.sort(sorted);
      String times = new EnhancedList<String>(sorted).toNiceString("\n");      
      String startTime = new EnhancedTime(m_startTimeSlice).getTimeForTextMessage(); 
      StsLogger.getQueue().config("1001351", "deleting old time slices",
          new String[] {startTime, m_queue.getType(), times});
    }

    // Everything below this point is built only for FINE logging.
    if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE) == false) {
      return;
    }
    
    StringBuilder currentUnits = new StringBuilder();      
    for (String uniqueId : m_queue.getInternalData().keySet()) {
      currentUnits.append("Queue__" + uniqueId + "\n");
    }
    for (String uniqueId : m_queue.getBackup().getUnits()) {
      currentUnits.append("Backup_" + uniqueId + "\n");
    }
    
    String message = "Queue type: " + m_queue.getType() + 
        "\nUnits internally removed:\n" + (new EnhancedSet<UnitForSend>(m_toRemove)).toNiceString("\n") + 
        "\nUnits after send\n" + 
        currentUnits;
    StsLogger.getQueue().fine(message);
  }

  private boolean hasData()
  {
    if (m_queue.getInternalData().isEmpty() == false) {
      return true;  
    }
    if (m_queue.getBackup().getUnits().isEmpty() == false) {
      return true;
    }
    return false;
  }

  private void calculateSliceLimits(Long startTimeSlice, Integer amountOfTimeSlices, LinkedList<UnitForSend> sortedUniqueIds)
      throws PssInternalException
  {
    if ((startTimeSlice == null) || (amountOfTimeSlices == null))
      return;
    
    // The list is never empty here because sendQueueData runs only when hasData is true.
    long oldsetSlice = getOldestSlice(sortedUniqueIds);
    
    m_checkSlices = true;
    // The start is clamped to the oldest unit present. For example, with a request of 1000, an
    // oldest slice of 1200, a slice size of 60 and a count of 5, the start becomes 1200 and the
    // end 1500.
    m_startTimeSlice = Math.max(startTimeSlice.longValue(), oldsetSlice);
    long timeSliceSize = StsRegistrySettings.getInstance().getTimesliceSize();
    m_endTimeSlice = m_startTimeSlice + (timeSliceSize * amountOfTimeSlices); 
    if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER) == false)
      return;
    
    StsLogger.getQueue().finer("time limits set to start " + m_startTimeSlice + 
        " end " + m_endTimeSlice);
  }


  /*
   * returns the older slice time of the first and the last sorted units
   */
  private long getOldestSlice(LinkedList<UnitForSend> sortedIds) 
      throws PssInternalException
  {
    long firstSlice = StsQueue.getSliceTime(sortedIds.getFirst().getId());
    long lastSlice = StsQueue.getSliceTime(sortedIds.getLast().getId());
    // Taking the minimum of both ends gives the oldest slice whether the comparator sorts
    // ascending or descending.
    return Math.min(firstSlice, lastSlice);
  }


  private void sendUnits(LinkedList<UnitForSend> sortedUniqueIds)
      throws PssInternalException
  {
    LinkedList<String> before = new LinkedList<String>();
    LinkedList<String> sent = new LinkedList<String>();
    for (UnitForSend unitForSend : sortedUniqueIds) {
      if (sendUnit(unitForSend, before, sent) == false) {
        // The first refusal ends the loop, so the remaining units are neither sent nor marked for
        // removal and stay queued.
        break;
      }
    }
    if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER) == false) {
      return;
    }
    String message = "timeslice " + StsUnit.getCurrentTimeSlice() + 
        " internally removed " + m_toRemove.size() + " queue units " + 
        m_queue.getInternalData().size() +   " before " + before.size() + " sent " + sent.size() +
        "\nunits before:\n" + (new EnhancedList<String>(before)).toNiceString("\n") +
        "\nunits sent:\n" + (new EnhancedList<String>(sent)).toNiceString("\n");
    StsLogger.getQueue().finer(message);    
  }
  
  /*
   * @returns true if more data can be sent 
   */
  private boolean sendUnit(UnitForSend unitForSend, 
      LinkedList<String> unitsBefore, LinkedList<String> sent)
    throws PssInternalException
  {
    DataCell dataCell;
    if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
      unitsBefore.add(unitForSend.toString());
    
    long currentUnitSliceTime = StsQueue.getSliceTime(unitForSend.getId());
    int entityId = StsQueue.getEntityId(unitForSend.getId(), currentUnitSliceTime);

    // The window is checked before any backup load, so skipped units cost no disk read.
    if (isSendRequired(currentUnitSliceTime, unitForSend) == false) {
      return true;
    }

    if (unitForSend.isBackup()) {
      dataCell  = m_queue.getBackup().loadBackup(unitForSend.getId());
      if (dataCell == null) {
        // A backup unit that yields no cell is skipped, but sending goes on.
        return true;
      }
    }
    else {
      dataCell = m_queue.getInternalData().get(unitForSend.getId());  
    }
 
    if (isContinueSend(currentUnitSliceTime, dataCell) == false) {
      return false;
    }
    
    m_sentBytes += sendCell(unitForSend, dataCell, entityId);  
    if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
      sent.add(unitForSend.toString());
    }
    return true;
  }


  private boolean isContinueSend(long currentUnitSliceTime, DataCell dataCell)
  {
    // The first cell is accepted whatever its size, so at least one slice goes out even if it
    // exceeds the budget.
    if (m_firstSentSlice ==0l) {
      m_firstSentSlice = currentUnitSliceTime;
      return true;
    }
    if (m_firstSentSlice==currentUnitSliceTime) {
      return true; 
    }
    // With a limit of 1000 bytes, 900 already sent and a 150-byte cell, the total is 1050, so this
    // check fails and the whole send stops.
    if ((m_sentBytes  +  dataCell.getData().length) <= m_maxPullPerInterval) {
      return true; 
    }

    StsLogger.getQueue().warning("1001334", "data returned over max size" , null);
    return false;
  }


  private boolean isSendRequired(long currentUnitSliceTime, UnitForSend uniqueId)
  {
    if (m_checkSlices == false) {
      return true;
    }
    
    // relevant unit
    if (currentUnitSliceTime >= m_startTimeSlice){
      // The end bound is inclusive: a unit exactly at m_endTimeSlice is sent, while later units
      // are skipped but kept.
      if (currentUnitSliceTime > m_endTimeSlice){
        return false;
      }
      else {
        return true;
      }
    }
    // older unit
    else {
      // Units before the window are both skipped and scheduled for deletion.
      m_toRemove.add(uniqueId);
      m_deletedOldTimes.add(currentUnitSliceTime);
      return false;
    }    
  }

  private void removeUnits()
      throws PssInternalException
  {
    for (UnitForSend unitForSend : m_toRemove) {
      if (unitForSend.isBackup()) {
        // Backup units are deleted through the backup store, and queue units through the queue
        // itself.
        m_queue.getBackup().remove(unitForSend.getId(), true);
      }
      else {
        m_queue.removeFromQueue(unitForSend.getId());
      }
    }
  }

  /*
   * send the cell; a cell over the retries limit is written to the failures folder and marked for removal
   */
  private long sendCell(UnitForSend unitForSend, DataCell cell, int entityId) 
      throws PssInternalException
  {
    // Once a cell's send count reaches the limit it is diverted rather than written. For example,
    // with a limit of 3, the fourth attempt goes to the failures folder. It returns 0 so the byte
    // budget is untouched.
    if (cell.getSentCount() >= StsRegistrySettings.getInstance().getSettingInt("max-send-data-retries"))
    {
      FailureFolderWriter failureFolderWriter = new FailureFolderWriter(m_queue.getFailuresFolder());
      failureFolderWriter.writeData(cell.getData(), unitForSend.getId());
      m_toRemove.add(unitForSend);
      StsStatisticsQueue.dropped(entityId);
      return 0;
    }
    
    // The count is raised before the write, so an attempt that throws still counts toward the
    // retry limit.
    cell.setSentCount(cell.getSentCount() + 1);
    try
    {
      m_out.write(cell.getData());
    }
    catch (Exception e)
    {
      // Stream errors are rethrown as InfraException, which aborts the remaining sends and the
      // removal step.
      throw new InfraException(e, "error writing cell to stream");
    }
    if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)){
      String message = "Sent " + cell.getData().length + " bytes from " + m_queue.getType() + " queue";
      StsLogger.getQueue().finer(message);
    }
    StsStatisticsQueue.sent(entityId);
    return cell.getData().length;
  }


  private void sendHeader()
      throws PssInternalException
  {
    // The header has three lines, each ending in the $LF$ marker plus a newline: the new-units
    // tag, the delay tag and the delay value.
    String header = StsUnits.UNITS_NEW + "$LF$\n" +
        StsUnits.DELAY + "$LF$" + "\n" + 
        m_queue.getStsDelay().getDelay() + "$LF$" + "\n";
    EnhancedString ess = new EnhancedString(header);
    ess.write(m_out);
  }

  
  private void flush()
    throws PssInternalException
  {
    try
    {
      m_out.flush();
     }
    catch (Exception e)
    {
      // A failed flush is surfaced the same way as a failed write.
      throw new InfraException(e, "failed flushing stream");
    }
  }
}
