package com.sydalia.shared.logger;

/**
 * Called by a logger after it wrote a record at an enabled level, so the caller can add what is
 * costly to gather only then.
 */
public interface LogCallBackMethod
{
    /**
     * @param logger the logger that wrote the record
     */
    void callBack(Logger logger);
}
