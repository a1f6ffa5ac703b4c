/*
 * Base for table rows read and written through named queries (GetById, UpdateById, AddNew,
 * DeleteById, RealDeleteById) in a queries file each subclass supplies. A subclass maps between
 * its fields and a string map through loadObject and fillObjectProperties, and the base drives the
 * round trips: a lazy load() on first use, update, add and delete built on Parameters keyed by the
 * id field, and XML export and import through toXml and fromXml. Objects built in add mode or
 * marked dummy skip loading, and m_dataLoaded keeps load() from querying twice. m_properties is
 * scratch state rebuilt before each use, so the methods that fill it are synchronized.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.xml.ObjectToXml;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.jdom.Element;

public abstract class DatabaseObject implements ObjectToXml {

  /**
   * Attribute on the XML row element that names the class fromXml must rebuild.
   */
  private static final String CLASS = "class";

  /**
   * When true, load() returns without querying, so a dummy object keeps whatever fields it already
   * has.
   */
  private boolean m_dummyObject = false;
  /**
   * Set once fields come from the database, from memory, from XML or from copyProperties; after
   * that load() does nothing.
   */
  private boolean m_dataLoaded = false;
  /**
   * Primary key; fromXml stores a String for DatabaseObjectKeyString subclasses and an Integer
   * otherwise, and equals, hashCode and toString use only this value.
   */
  private Object m_key = null;
  /**
   * In add mode the row does not exist yet, so load() never queries and the key must be known in
   * advance.
   */
  private boolean m_addMode;
  private boolean m_includeDeleted;
  /**
   * Scratch parameters, rebuilt by fillObjectPropertiesAndUpdateCache or by delete before each
   * query or export.
   */
  private Parameters m_properties = null;

  // abstract methods - need TO BE DEFINED BY THE FINAL CLASS
  protected abstract boolean isUpdatable();

  /**
   * Queries file that holds the named queries this class runs for its table.
   */
  protected abstract String getQueriesFile();

  /**
   * Sets fields from a column-name map; fromVersion is null on every path except fromXml, and a
   * false return makes fromXml return null.
   */
  protected abstract boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException;

  /**
   * Writes fields into parameters; database writes, clone and getFieldValue pass true, while toXml
   * and copyProperties pass false.
   */
  protected abstract void fillObjectProperties(Parameters parameters, boolean just_updatable) throws PssInternalException;

  private void fillObjectPropertiesAndUpdateCache(boolean isForDb) throws PssInternalException {
    // A fresh Parameters each time drops values left over from an earlier call.
    m_properties = new Parameters();
    fillObjectProperties(m_properties, isForDb);
  }

  // by-default, this constructor gets a result from DB query, and loads it to the object
  public DatabaseObject(HashMap<String, String> dbResult, String parametersPrefix) throws PssInternalException {
    // Key and fields are read from dbResult right away, so the object starts loaded and load()
    // never queries.
    m_addMode = false;
    loadObjectFromMemory(dbResult, parametersPrefix);
    m_dataLoaded = true;
  }

  // the object id accepts as a parameter cause in addMode. that it's a new object (no load required), hence it's id needs to be already known
  // (ex. we create new object that and load it immediately after creation so the id is known before)
  public DatabaseObject(Object key, boolean addMode) {
    this(key, addMode, false);
  }

  public DatabaseObject(Object key, boolean addMode, boolean includeDeleted) {
    m_key = key;
    m_addMode = addMode;
    m_includeDeleted = includeDeleted;
  }

  /**
   * Loads this object if needed, then pushes its database-form fields into target through the
   * Parameters path; target.m_key is not assigned here.
   */
  public synchronized void clone(DatabaseObject target) throws PssInternalException {
    load();
    fillObjectPropertiesAndUpdateCache(true);
    target.loadObject(m_properties, null);
    target.m_dataLoaded = this.m_dataLoaded;
  }

  private boolean loadObject(Parameters parameters, UpdateVersion fromVersion) throws PssInternalException {
    // convert parameters to dbResult:
    HashMap<String, String> dbResult = convertParametersToDbResult(parameters);
    return loadObject(dbResult, fromVersion);
  }

  /**
   * Flattens Parameters into the name-to-value map that the abstract loadObject reads.
   */
  private HashMap<String, String> convertParametersToDbResult(Parameters parameters) {
    HashMap<String, String> dbResult = new HashMap<String, String>();
    for (Parameter parameter : parameters.getParameters().values()) {
      String key = parameter.getName();
      String value = parameter.getValue();
      dbResult.put(key, value);
    }
    return dbResult;
  }

  /**
   * Key column name used in every query and map lookup; subclasses override it for another key
   * column.
   */
  protected String getIdField() {
    return "ID";
  }

  /**
   * A null fromVersion, which every load except XML import passes, counts as new enough, so the
   * field is accepted.
   */
  protected boolean isAtLeastVersion(UpdateVersion fromVersion, String reqUpdateVersion) throws PssInternalException {
    if (fromVersion == null) {
      return true;
    }
    if (fromVersion.isHigherOrEqualThan(new UpdateVersion(reqUpdateVersion))) {
      return true;
    }
    return false;
  }

  public void setDummyObject(boolean value) {
    m_dummyObject = value;
  }

  /**
   * Hook for multi-column keys: subclasses add the extra key columns to queryParameters before
   * GetById and the delete queries run.
   */
  protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {

  }

  /**
   * Returns null when no row matches and beDirectQuery is false; with true a missing row throws
   * instead.
   */
  protected DatabaseObject loadObjectFromDb(boolean beDirectQuery) throws PssInternalException {
    HashMap<String, String> properties = getPropertiesFromDb(beDirectQuery);
    if (properties == null) {
      return null;
    }
    loadObject(properties, null);
    return this;
  }

  protected void setKey(Object key) throws PssInternalException {
    m_key = key;
  }

  /**
   * Reads the key first and then the fields, both through a WrappedPrefixHashMap built with the
   * given prefix.
   */
  protected DatabaseObject loadObjectFromMemory(HashMap<String, String> properties, String prefixParamsWithObjectName) throws PssInternalException {
    WrappedPrefixHashMap<String, String> wrappedProperties = new WrappedPrefixHashMap<String, String>(properties, prefixParamsWithObjectName);
    loadObjectFromMemoryKey(wrappedProperties);
    loadObject(wrappedProperties, null);
    return this;
  }

  /**
   * Keeps the raw string; DatabaseObjectKeyInteger overrides this to store an Integer.
   */
  protected void loadObjectFromMemoryKey(HashMap<String, String> properties) throws PssInternalException {
    m_key = properties.get(getIdField());
  }

  private HashMap<String, String> getPropertiesFromDb(boolean beDirectQuery) throws PssInternalException {
    try {
      Parameters queryParameters = new Parameters();
      // The key must be set, because a null key fails here before any query runs.
      queryParameters.setParameter(getIdField(), getKey().toString());
      addFieldsForComplexId(queryParameters);
      I3DbQuery query = new I3DbQuery("GetById", getQueriesFile(), queryParameters);
      // get first result
      if (query.skipToNextRow() == false) {
        if (beDirectQuery) {
          throw new DatabaseException(null, "object id (" + getKey() + ") not found in INFRA DB");
        }
        return null;
      }
      return query.getCurrentRowValues();
    } catch (RetrieverException e) {
      throw new DatabaseException(e, "error loading object by id (" + getKey() + ")");
    }
  }

  public Object getKey() {
    return m_key;
  }

  public boolean isAddMode() {
    return m_addMode;
  }

  public void load() throws PssInternalException {
    // load internal fields if required:
    if (m_dataLoaded || m_addMode || m_dummyObject) {
      return;
    }

    // make sure Id is set. If not, we can't load the object:
    if (m_key == null) {
      throw new DatabaseException(null, "object key not initialized");
    }

    // A direct query, so a missing row throws instead of leaving the fields unset.
    loadObjectFromDb(true);
    m_dataLoaded = true;
  }

  /**
   * Loads first so fields not yet read come from the database, then writes all updatable fields
   * back with UpdateById.
   */
  public synchronized void update() throws PssInternalException {
    checkUpdatable();
    this.load();
    this.fillObjectPropertiesAndUpdateCache(true);
    // Set after filling, so the query carries the current key whether or not fillObjectProperties
    // wrote it.
    m_properties.setParameter(this.getIdField(), this.getKey().toString());

    // run update:
    try {
      I3DbQuery query = new I3DbQuery("UpdateById", this.getQueriesFile(), m_properties);
      // Zero affected rows means no row has this id; the sent parameters are attached to the error
      // for logging.
      if (query.countAffectedRows() == 0) {
        DatabaseException e = new DatabaseException(null, "failed updating object. id (" + this.getKey() + ") not found in INFRA DB");
        e.addLogAdditionalParameter(m_properties);
        throw e;
      }
    } catch (RetrieverException e) {
      DatabaseException dbException = new DatabaseException(e, "error updating object by id (" + this.getKey() + ")");
      dbException.addLogAdditionalParameter(m_properties);
      throw dbException;
    }
  }

  private void checkUpdatable() throws PssInternalException {
    if (!isUpdatable()) {
      throw new DatabaseException(null, "table is not allowed for update operations");
    }
  }

  /**
   * Inserts with the AddNew query; subclasses can call add(queryName) to use another insert query.
   */
  public void add() throws PssInternalException {
    this.add("AddNew");
  }

  /**
   * Unlike update there is no load(), so the fields held in memory are written as they are.
   */
  protected synchronized void add(String queryName) throws PssInternalException {
    checkUpdatable();
    this.fillObjectPropertiesAndUpdateCache(true);
    m_properties.setParameter(this.getIdField(), this.getKey().toString());

    try {
      I3DbQuery query = new I3DbQuery(queryName, this.getQueriesFile(), m_properties);
      if (query.countAffectedRows() == 0) {
        DatabaseException e = new DatabaseException(null, "failed adding object. id (" + this.getKey() + ") not found in INFRA DB");
        e.addLogAdditionalParameter(m_properties);
        throw e;
      }
    } catch (RetrieverException e) {
      DatabaseException dbException = new DatabaseException(e, "error adding object id (" + this.getKey() + ")");
      dbException.addLogAdditionalParameter(m_properties);
      throw dbException;
    }
  }

  public void delete() throws PssInternalException {
    delete(true);
  }

  protected boolean isUniqueKey() {
    return true;
  }

  public synchronized void delete(boolean isLogical) throws PssInternalException {
    checkUpdatable();

    // Without a key, all updatable fields identify the row; with a key, only the id column is
    // sent, plus any complex-id fields added below.
    Object key = this.getKey();
    if (key == null) {
      this.fillObjectPropertiesAndUpdateCache(true);
    } else {
      m_properties = new Parameters();
      m_properties.setParameter(this.getIdField(), key.toString());
    }

    addFieldsForComplexId(m_properties);

    // delete() always runs the logical DeleteById; passing isLogical false runs RealDeleteById
    // instead.
    String name = "DeleteById";
    if (isLogical == false) {
      name = "RealDeleteById";
    }
    try {
      I3DbQuery query = new I3DbQuery(name, this.getQueriesFile(), m_properties);
      // Zero affected rows is an error only when isUniqueKey() is true, so subclasses that return
      // false accept deleting nothing.
      if (query.countAffectedRows() == 0 && isUniqueKey()) {
        throw new DatabaseException(null, "failed deleting object. id (" + this.getKey() + ") not found in INFRA DB");
      }
    } catch (RetrieverException e) {
      throw new DatabaseException(e, "error deleting object id (" + this.getKey() + ")");
    }

  }

  /**
   * Equality and hashing use only the key, so two instances of the same row are equal whatever
   * their loaded fields.
   */
  @Override
  public boolean equals(Object compared) {
    return equals((DatabaseObject) compared);
  }

  public boolean equals(DatabaseObject compared) {
    return m_key.equals(compared.m_key);
  }

  @Override
  public int hashCode() {
    return m_key.hashCode();
  }

  @Override
  public String toString() {
    return m_key.toString();
  }

  /**
   * Describes the object by its key and marks objects built to include deleted rows.
   */
  public String getNiceDescription() throws PssInternalException {
    String result = "object key " + m_key.toString();
    if (m_includeDeleted) {
      result += "(include deleted)";
    }
    return result;
  }

  public boolean addOrUpdate() throws PssInternalException {
    return addOrUpdateIfRequired(true);
  }

  public boolean addIfNotExist() throws PssInternalException {
    return addOrUpdateIfRequired(false);
  }

  /**
   * Looks the row up without throwing: an existing row is updated only when needToUpdateIfExist is
   * true, and false is returned; a missing row is added and true returned. For example,
   * addIfNotExist on an existing row writes nothing and returns false.
   */
  private boolean addOrUpdateIfRequired(boolean needToUpdateIfExist) throws PssInternalException {
    if (getPropertiesFromDb(false) != null) {
      if (needToUpdateIfExist) {
        this.update();
      }
      return false;
    }
    this.add();
    return true;
  }

  /**
   * Takes the export form of from's fields (false flag), cleans each value with fixParameter,
   * loads them into this object and marks it loaded; this object's key is not assigned here.
   */
  public synchronized void copyProperties(DatabaseObject from) throws PssInternalException {
    from.load();
    from.fillObjectPropertiesAndUpdateCache(false);
    for (Parameter parameter : from.m_properties.getParameters().values()) {
      fixParameter(parameter);
    }
    loadObject(from.m_properties.getSimpleMap(), null);
    m_dataLoaded = true;
  }

  // xml: support objects migration
  protected String getClassForXml() {
    return this.getClass().getName();
  }

  @Override
  public synchronized Element toXml(XmlSyntax xmlSyntax) throws PssInternalException {
    load();
    fillObjectPropertiesAndUpdateCache(false);
    if (m_key != null) {
      m_properties.setParameter(getIdField(), m_key.toString());
    }
    for (Parameter parameter : m_properties.getParameters().values()) {
      fixParameter(parameter);
    }
    // The class attribute lets fromXml choose which subclass to build.
    Element result = m_properties.toXml("row", xmlSyntax);
    result.setAttribute(CLASS, getClassForXml());
    return result;
  }

  /**
   * Normalizes a value for export: null becomes empty, one pair of surrounding single quotes is
   * stripped, and the literal NULL becomes empty. For example 'abc' gives abc, and 'NULL' is first
   * stripped to NULL and then emptied.
   */
  private void fixParameter(Parameter parameter) throws PssInternalException {
    if (parameter.getValue() == null) {
      parameter.setValue("");
    }
    if (parameter.getValue().startsWith("'") && parameter.getValue().endsWith("'")) {
      String temp = parameter.getValue();
      temp = temp.substring(1, temp.length() - 1);
      parameter.setValue(temp);
    }
    if (parameter.getValue().equals("NULL")) {
      parameter.setValue("");
    }
  }

  /**
   * Rebuilds an object from a row made by toXml: the class attribute picks the subclass, the key
   * is typed by key family, and fields are loaded with fromVersion. A null result means the class
   * or row was skipped for that version.
   */
  public static DatabaseObject fromXml(Element xml, UpdateVersion fromVersion) throws PssInternalException {
    String className = xml.getAttributeValue(CLASS);
    if (!isLoadClass(className, fromVersion)) {
      return null;
    }

    try {
      DatabaseObject result = createObject(className);
      Parameters parameters = new Parameters(xml, false, "never found");
      String key = parameters.getParameterValue(result.getIdField(), false);
      // String-keyed classes keep the text; all others parse it as Integer, so a non-numeric key
      // fails and is wrapped in the catch below.
      if (result instanceof DatabaseObjectKeyString) {
        result.m_key = key;
      } else {
        result.m_key = new Integer(key);
      }
      // A subclass returning false rejects the row, so null is returned instead of a partly loaded
      // object.
      if (!result.loadObject(parameters, fromVersion)) {
        return null;
      }
      result.m_dataLoaded = true;
      return result;
    } catch (Exception e) {
      throw new DatabaseException(e, "error for class " + className);
    }
  }

  /**
   * A null version loads every class; versions below 9.0.1 by isHigherOrEqualThan skip classes
   * whose names contain DbPatch, DbBundleVersion or DbStagingAgent.
   */
  private static boolean isLoadClass(String className, UpdateVersion fromVersion) throws PssInternalException {
    if (fromVersion == null) {
      return true;
    }
    if (fromVersion.isHigherOrEqualThan(new UpdateVersion("9.0.1"))) {
      return true;
    }
    if (className.contains("DbPatch")) {
      return false;
    }
    if (className.contains("DbBundleVersion")) {
      return false;
    }
    if (className.contains("DbStagingAgent")) {
      return false;
    }
    return true;
  }

  /**
   * Walks up the superclass chain until it reaches one of the two key bases, then calls the
   * matching (String, boolean) or (int, boolean) constructor with key "0" or 0 and addMode false;
   * fromXml assigns the real key afterwards.
   */
  private static DatabaseObject createObject(String className) throws PssInternalException {
    className = convertClassName(className);
    try {
      Class<?> classToLoad = Class.forName(className);
      Constructor<?> constructor = null;
      DatabaseObject result;
      Class<?> superClass = classToLoad;
      do {
        superClass = superClass.getSuperclass();
        if (superClass.equals(DatabaseObjectKeyString.class)) {
          constructor = classToLoad.getConstructor(String.class, boolean.class);
          result = (DatabaseObject) constructor.newInstance("0", false);
          return result;
        }
        if (superClass.equals(DatabaseObjectKeyInteger.class)) {
          constructor = classToLoad.getConstructor(int.class, boolean.class);
          result = (DatabaseObject) constructor.newInstance(0, false);
          return result;
        }
      } while (true);
    } catch (Exception e) {
      throw new DatabaseException(e, "failed creating class " + className);
    }
  }

  /**
   * Example: "x.y.DbFoo" becomes "com.sydalia.infra.db.DbFoo", so loaded classes must live in this
   * package.
   */
  private static String convertClassName(String className) throws PssInternalException {
    String suffix = className.substring(className.lastIndexOf(".") + 1);
    String myClassName = DatabaseObject.class.getName();
    String myClassPrefix = myClassName.substring(0, myClassName.lastIndexOf("."));
    className = myClassPrefix + "." + suffix;
    return className;
  }

  /**
   * Loads if needed and reads from the database-form properties, so only fields that
   * fillObjectProperties writes with just_updatable true can be found here.
   */
  public synchronized String getFieldValue(String fieldName) throws PssInternalException {
    load();
    // Refills the properties on each call, so the value reflects the object's current fields.
    fillObjectPropertiesAndUpdateCache(true);
    return m_properties.getParameterValue(fieldName, true);
  }

  /**
   * Runs the CleanDeleted query of the given queries file and needs no instance or key.
   */
  public static void cleanDeleted(String queriesFile) throws PssInternalException {
    I3DbQuery.runAndCheck("CleanDeleted", queriesFile);
  }

  /**
   * Treats null, empty and NULL in any letter case as null, so "null" and "Null" also count.
   */
  protected boolean isNull(String value) {
    if (value == null || value.length() == 0) {
      return true;
    }
    if (value.equalsIgnoreCase("NULL")) {
      return true;
    }
    return false;
  }

}
