package com.sydalia.shared.util.logger;

import com.sydalia.shared.logger.PssFormatter;

import com.belderex.util.logging.LogRecord;

public class FreeTextFormatter extends PssFormatter
{

    /**
     * The default constructor
     */
    public FreeTextFormatter()
    {
        super();
    }

    /**
     * Format the given LogRecord as its time followed by its message.
     * @param logRecord
     *            the log record to be formatted.
     * @return a formatted log record
     */
    public String format(LogRecord logRecord)
    {
        // Each line starts with DELIMETER, then the raw epoch milliseconds and a space. A null
        // message leaves only the timestamp.
        StringBuffer buf = new StringBuffer(DELIMETER);
        buf.append(logRecord.getMillis() + " ");
        if (logRecord.getMessage() != null)
        {
            buf.append(logRecord.getMessage());
        }
        return buf.toString();
    }
}
