/*
 * String-keyed base whose key serves as a code; fromXml keeps such keys as text, and compareTo
 * orders objects by that code.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public abstract class DatabaseObjectKeyString extends DatabaseObject implements Comparable<DatabaseObjectKeyString> {

  public DatabaseObjectKeyString(String code, boolean addMode) {
    super(code, addMode);
  }

  public DatabaseObjectKeyString(HashMap<String, String> dbResult, String parametersPrefix) throws PssInternalException {
    super(dbResult, parametersPrefix);
  }

  public String getCode() {
    return (String) this.getKey();
  }

  /**
   * Lexicographic, case-sensitive order by code.
   */
  public int compareTo(DatabaseObjectKeyString compared) {
    String myKey = this.getCode();
    String comparedKey = compared.getCode();
    return myKey.compareTo(comparedKey);
  }

}
