/*
 * Database error whose message always ends with the name of the query pool in use.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

public class DatabaseException extends PssInternalException {

  public DatabaseException(Throwable t, String s) {
    super(t, s + ". Pool is " + I3DbQuery.getPoolName());
  }

}
