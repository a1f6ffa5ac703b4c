/*
 * Decides whether a log record is written, suppressing repeats of WARNING-or-higher
 * TimeCycleLogRecords that request filtering. Other records pass. msgChecker keys a record by
 * logger name plus hash code, then gets a count from the inherited updateCallTime using the
 * record's time and message cycle. It lets the record through only when that count is at most 2.
 */
package com.sydalia.shared.util.logger;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogFormatter;
import com.sydalia.shared.logger.TimeCycleLogRecord;
import com.sydalia.shared.logger.absDuplicateFilter;

import com.belderex.util.logging.LogRecord;

/**
 * A filter for the message log. 
 */
public class DuplicateErrorMessageFilter extends absDuplicateFilter
{                                             
    public DuplicateErrorMessageFilter()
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
        if (record.getLevel().intValue() < Level.WARNING.intValue()) // only WARNING and above are filtered
            return true;
        String key = record.getLoggerName()+Integer.toString(record.hashCode());
        long checker = updateCallTime(key, record.getMillis(),
                                      record.getMsgCycle());
        if (checker <= 2) //first and second time
        {
            // LogFormatter appends a second-occurrence notice when this stored count equals 2.
            record.setCallTime(checker);
            return true;
        }
        return false;
    }
}
