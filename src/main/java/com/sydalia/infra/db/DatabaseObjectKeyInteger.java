/*
 * Integer-keyed base: keys are held as Integer and parsed from the id column when loaded from
 * memory. The no-argument constructor takes the next value from HsqldbSequence and starts in add
 * mode. Objects are ordered by key value, so getId and compareTo need a key to be set.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.HsqldbSequence;

import java.util.HashMap;

public abstract class DatabaseObjectKeyInteger extends DatabaseObject implements Comparable<DatabaseObjectKeyInteger> {

  public DatabaseObjectKeyInteger(HashMap<String, String> dbResult, String parametersPrefix) throws PssInternalException {
    super(dbResult, parametersPrefix);
  }

  public DatabaseObjectKeyInteger(int id, boolean addMode) {
    super(new Integer(id), addMode);
  }

  public DatabaseObjectKeyInteger(int id, boolean addMode, boolean includeDeleted) {
    super(new Integer(id), addMode, includeDeleted);
  }

  /**
   * Takes a fresh id from the sequence and starts in add mode, ready for add().
   */
  public DatabaseObjectKeyInteger() throws PssInternalException {
    super(new Integer(getNewId()), true);
  }

  public static int getNewId() throws PssInternalException {
    try {
      return HsqldbSequence.getCounter();
    } catch (Exception e) {
      throw new DatabaseException(e, "cannot get sequence");
    }
  }

  public int getId() {
    Integer key = (Integer) this.getKey();
    return key.intValue();
  }

  @Override
  final protected void loadObjectFromMemoryKey(HashMap<String, String> properties) throws PssInternalException {
    setKey(new Integer(properties.get(getIdField())));
  }

  public int compareTo(DatabaseObjectKeyInteger compared) {
    Integer myKey = (Integer) this.getKey();
    Integer comparedKey = (Integer) compared.getKey();
    return myKey.compareTo(comparedKey);
  }

}
