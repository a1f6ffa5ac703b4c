/*
 * A repository that keeps two record layouts: the full record from the parent class, saved for
 * creating new records, and a separate load record built from the data-store-engine configuration,
 * which is what inserts hand to the parent. init must run three steps in order: parent setup,
 * swapping in the load record, then checking that every PK and constraint field sits at the same
 * index in both layouts. Inserts copy the load record's fields from the caller's record into the
 * one shared load record.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.FieldIndex;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Enumeration;

public class CheapDataRepository extends LRUDataRepository {

  protected Record saveRecord; //original record, used to create new records

  public CheapDataRepository() throws DataRepositoryException {
    super();
  }

/**
 * Initialize the data repository.
 * @param configuration conf.
 * @throws Exception Any error reading the configuration.
 */
  public void init(Conf configuration) throws Exception {
    super.init(configuration);
    // initVerifier reads both saveRecord and the new record, so it has to follow initIORecords.
    initIORecords(configuration);
    initVerifier(configuration);
  }

  /**
   * init the load record.
   * @param configuration conf
   */
  protected void initIORecords(Conf configuration) {
    // Saving first keeps the parent's record reachable after record is overwritten with the load
    // record.
    saveRecord = record;
    Conf dataStoreEngineConf = configuration.getConf("data-store-engine");
    record = (Record) InstanceFactory.newInstance(dataStoreEngineConf.getConf(
        "load-record"));
  }

  /**
   * Verifies that every PK and constraint field is in the load-record,
   * at the same index as in the original record.
   */
  protected void initVerifier(Conf conf) throws DataRepositoryException {

    for (int i = 0; i < pk.length; i++) {
      if (!record.containsField(pk[i])) {
        throw new DataRepositoryException("PK Field \"" +
                                          pk[i] +
                                          "\" must be included in load-record" +
                                          " in data repository:" +
                                          conf.getHeader());
      }
      else {
        FieldIndex fi1 = record.getFieldIndex(pk[i]);
        FieldIndex fi2 = saveRecord.getFieldIndex(pk[i]);
        // Presence alone is not enough: a field at a different FieldIndex in the two layouts is
        // rejected too.
        if (!fi1.equals(fi2))
        {
          throw new DataRepositoryException("PK Field \"" +
                                            pk[i] +
                                            "\" is not located in the same order in record and in load-record" +
                                            " in data repository:" +
                                            conf.getHeader());

        }
      }
    }

    // Constraint fields get the same presence and index checks as the PK fields; an empty list
    // passes with no checks.
    for (int i = 0; i < constraint.length; i++) {
      if (!record.containsField(constraint[i])) {
        throw new DataRepositoryException("Constrain Field \"" +
                                          constraint[i] +
                                          "\" must be included in load-record" +
                                          " in data repository:" +
                                          conf.getHeader());
      }
      else {
        FieldIndex fi1 = record.getFieldIndex(constraint[i]);
        FieldIndex fi2 = saveRecord.getFieldIndex(constraint[i]);
        if (!fi1.equals(fi2))
        {
          throw new DataRepositoryException("Constrain Field \"" +
                                            constraint[i] +
                                            "\" is not located in the same order in record and in load-record" +
                                            " in data repository:" +
                                            conf.getHeader());

        }
      }
    }
  }

  public Record newRecord() {
    // Built from the saved full layout, so callers can set fields the load record lacks.
    return saveRecord.createNew();
  }


  /**
   *
   * createNewInsertRecord - Copies the load-record fields of the inserted record into the load record
   *
   * @param aRecord Record the newly inserted record
   * @return ReadOnlyRecord - The new record
   */
  protected ReadOnlyRecord createNewInsertRecord(Record aRecord) {
    Enumeration<String> fields = record.getFieldsName();
    String field = null;
    while (fields.hasMoreElements()) {
      field = fields.nextElement().toString();
      // Only fields named in the load record are copied, so extra fields of aRecord are dropped;
      // the same record object is overwritten on every insert.
      record.setFieldValue(field, aRecord.getFieldValue(field));
    }
    return super.createNewInsertRecord(record);
  }

}
