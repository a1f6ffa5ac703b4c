/*
 * Logger.log drops any record for which isLoggable returns false.
 */
package com.belderex.util.logging;

public interface Filter {
  boolean isLoggable(LogRecord record);
}
