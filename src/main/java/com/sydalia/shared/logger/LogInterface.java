package com.sydalia.shared.logger;

/**
 * 
 * Provides the handler file name used by the logger.
 * 
 */
public interface LogInterface
 {
    /**
     * Get filename being used as handlerfilename in logger
     * @return File name
     */
    String getHandlerFileName();
 }
