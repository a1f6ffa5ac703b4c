/*
 * Suppresses repeated TimeCycleLogRecords that request filtering, at any level. A record passes
 * only while the count from the inherited updateCallTime, keyed by logger name plus hash code, is
 * at most 2. Other records always pass.
 */
package com.sydalia.shared.util.logger;

import com.sydalia.shared.logger.TimeCycleLogRecord;
import com.sydalia.shared.logger.absDuplicateFilter;

import com.belderex.util.logging.LogRecord;

public class DuplicateMessageFilter extends absDuplicateFilter
{                                         
    public DuplicateMessageFilter()
    {
        super();
    }

    public boolean isLoggable(LogRecord record)
    {
        if ( record instanceof TimeCycleLogRecord)
        {
            return msgChecker((TimeCycleLogRecord)record);
        }
        return true;
    }
    
    private boolean msgChecker(TimeCycleLogRecord record)
    {
        if ( !record.useFilter()) // filtering not requested
            return true;
        // No level check comes before this step, so records of every level are counted.
        String key = record.getLoggerName()+Integer.toString(record.hashCode());
        long checker = updateCallTime(key, record.getMillis(),
                                      record.getMsgCycle());
        if (checker <= 2) //first and second time
        {
            record.setCallTime(checker);
            return true;
        }
        return false;
    }
}
