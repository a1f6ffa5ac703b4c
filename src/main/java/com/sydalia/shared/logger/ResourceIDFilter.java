/*
 * Passes every record except TimeCycleLogRecords that ask for filtering; those pass only on the
 * first two appearances of their logger name plus message id, as counted in the shared map, and
 * the count is stored on the record.
 */
package com.sydalia.shared.logger;

import com.belderex.util.logging.LogRecord;

public class ResourceIDFilter extends absDuplicateFilter {

  public ResourceIDFilter() {
  }
  public boolean isLoggable(LogRecord record) {
     if (record instanceof TimeCycleLogRecord)
       return msgChecker((TimeCycleLogRecord)record);

      return true;
  }
  private boolean msgChecker(TimeCycleLogRecord record) {
    if (!  record.useFilter())
       return true;

    long checker = updateCallTime(
                      record.getLoggerName()+record.messageId
                      , record.getMillis()
                      , record.getMsgCycle());

    if ( checker <= 2)
    {
      record.setCallTime(checker);
      return true;
    }

     return false;
  }
}
