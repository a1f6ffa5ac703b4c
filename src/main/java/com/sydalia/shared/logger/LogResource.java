package com.sydalia.shared.logger;

/**
 * 
 * Define interface for error message resource, like the logger
 * 
 * 
 * 
 */
public interface LogResource
  {
    /**
     * Get Message ID
     * @return message id
     */
    String getID();

    /**
     * Get Message description
     *@return message description
     */
    String getMessage();

  }
