/*
 * Keeps a database table's rows in memory, indexed by primary-key and constraint fields, and
 * writes changes through a configured DataStoreEngine. init builds the record prototype, the
 * engine, the sequence manager and the indexes from configuration. Reads go through
 * reloadIfNeeded, which streams every row from the engine into fresh collections whenever the last
 * load failed, including before the first read. insert, update and delete first check the
 * in-memory indexes, then call the engine, and mirror the change into the list and both TreeMaps
 * only when the engine reports a positive row count. Lookups and writes are synchronized on the
 * repository instance.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.datarepository.datastoreengine.DataStoreEngine;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecordImp;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicInterface;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.Hashing;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build-in indexing: PK and constraint
 * Records comparator support
 */

@SuppressWarnings("unused")
public class DbDataRepository extends DataRepository {
  
  protected String TABLE_NAME;
  protected String POOL_NAME;
  protected String pk[];
  protected String constraint[];
  protected String sequence[];
  /**
   * Maps a source field name to the field that receives its hash on insert; null when no
   * hash-sequence block could be read.
   */
  protected Map<String, String> hashSeq;
  protected SequenceMgr sequenceMgr;
  /**
   * Prototype from configuration; newRecord and copy create blank records from it.
   */
  protected Record record;
  protected Comparator<ReadOnlyRecord> recordsComparator;
  /**
   * Records held in memory, filled only when maintainDataInMem is true and sorted by
   * recordsComparator when one is set.
   */
  protected List<ReadOnlyRecord> records;
  /**
   * Ordered by a DbKey over the pk fields, so any record with the same pk values finds the stored
   * one; key and value are the same object, and the map is null when no pk is configured.
   */
  protected TreeMap<ReadOnlyRecord, ReadOnlyRecord> pkRecords;
  protected TreeMap<ReadOnlyRecord, ReadOnlyRecord> constraintRecords;
  /**
   * Default for the do-refresh setting; a subclass can change it in its constructor, before init
   * reads it.
   */
  protected boolean DO_REFRESH_POLICY = true;
  /**
   * Starts true so that the first read triggers a full load.
   */
  protected boolean loadFailed = true;
  protected boolean maintainDataInMem = true;
  protected DataStoreEngine dataStoreEngine;

  public DbDataRepository() throws DataRepositoryException
  {
  }

  @Override
  public void init(Conf configuration) throws Exception
  {
    Conf recConf = configuration.getConf("record");
    this.record = (Record) InstanceFactory.newInstance(recConf);
    Conf dataStoreEngineConf = configuration.getConf("data-store-engine");
    this.dataStoreEngine = (DataStoreEngine) InstanceFactory.newInstance(dataStoreEngineConf);

    // The index field names come from the data-store-engine block, not from the repository's own
    // block.
    this.pk = dataStoreEngineConf.getStringArray("pk", "name");
    this.constraint = dataStoreEngineConf.getStringArray("constraint", "name");
    this.POOL_NAME = dataStoreEngineConf.getString("pool");
    this.TABLE_NAME = dataStoreEngineConf.getString("table");
    // Runs after POOL_NAME and TABLE_NAME are set, because the SequenceMgr is built with the pool
    // and sequences are addressed by table.
    initSequences(configuration);
    try
    {
      // records-comparator is optional; when reading it throws ConfigurationException, the list is
      // simply never sorted.
      Conf compConf = configuration.getConf("records-comparator");
      this.recordsComparator = (Comparator<ReadOnlyRecord>) InstanceFactory.newInstance(compConf);
    }
    catch (ConfigurationException ex)
    {
      this.recordsComparator = null;
    }
    this.maintainDataInMem = configuration.getBoolean("maintain-data-in-memory", true);
    initHashMap(configuration);
    // Needs pk and constraint already read, since they decide which indexes exist.
    initCollections();
    if (configuration.getBoolean("do-refresh", this.DO_REFRESH_POLICY))
    {
      // Registered last, once the repository is fully configured.
      DataRefreshMgr.register(this);
    }
  }

  void initHashMap(Conf conf)
  {
    try
    {
      // Any exception here, including one from a missing hash-sequence block, disables hashing by
      // leaving hashSeq null.
      List<Conf> l = conf.getConf("hash-sequence").getConfsList("hash-pair");
      this.hashSeq = new TreeMap();
      for (Iterator it = l.iterator(); it.hasNext();)
      {
        Conf inC = (Conf) it.next();
        String from = inC.getString("name");
        String to = inC.getString("hash-name");
        this.hashSeq.put(from, to);
      }
    }
    catch (Exception ex)
    {
      this.hashSeq = null;
    }
  }

  public Record newRecord()
  {
    return this.record.createNew();
  }

  /*package*/  synchronized void initCollections()
  {
    // Each call replaces all three collections, so reload starts from empty indexes. The list is a
    // synchronized wrapper because getAllDataRecords hands the live object to callers.
    this.records = Collections.synchronizedList(new LinkedList());
    if (this.pk != null && this.pk.length > 0)
    {
      this.pkRecords = new TreeMap(new DbKey(this.pk));
    }
    else
    {
      this.pkRecords = null;
    }
    if (this.constraint != null && this.constraint.length > 0)
    {
      this.constraintRecords = new TreeMap(new DbKey(this.constraint));
    }
    else
    {
      this.constraintRecords = null;
    }
  }

  /*
   *  Returns the synchronized list containing the records kept in memory.
   */
  @Override
  public synchronized Collection<ReadOnlyRecord> getAllDataRecords() throws DataRepositoryException
  {
    // Returns the live list, not a snapshot; a caller iterating it must synchronize on it, as copy
    // does.
    reloadIfNeeded();
    return this.records;
  }

  @Override
  public synchronized ReadOnlyRecord findByPK(ReadOnlyRecord rec) throws DataRepositoryException
  {
    // Returns null when no pk is configured or no stored record matches on the pk fields.
    reloadIfNeeded();
    ReadOnlyRecord ret = null;
    if (null != this.pkRecords)
    {
      ret = this.pkRecords.get(rec);
    }
    return ret;
  }

  @Override
  public synchronized ReadOnlyRecord findByConstraint(ReadOnlyRecord rec) throws DataRepositoryException
  {
    reloadIfNeeded();
    ReadOnlyRecord ret = null;
    if (null != this.constraintRecords)
    {
      ret = this.constraintRecords.get(rec);
    }
    return ret;
  }

  @Override
  public synchronized void reload() throws DataRepositoryException
  {
    try
    {
      // Skips the engine entirely when nothing would be kept (no indexes and no in-memory list);
      // loadFailed is still cleared, so reads don't retry.
      if (null != this.pkRecords || null != this.constraintRecords || this.maintainDataInMem)
      {
        initCollections();
        Record rec;
        this.dataStoreEngine.startLoading();

        // Pulls rows until the engine returns null or keepBuilding says stop; rec != null is
        // tested first, so keepBuilding is only consulted with a row in hand.
        for (rec = this.dataStoreEngine.getNextLoadedRecord(); rec != null && keepBuilding(); rec = this.dataStoreEngine.getNextLoadedRecord())
        {
          loadRecordToMemory(createNewRecord(rec));
        }
        this.dataStoreEngine.endLoading();
        // Sorted once after the whole load rather than once per record.
        sortRecordList();
      }
      this.loadFailed = false;
    }
    catch (DataRepositoryException ex)
    {
      // Marks the data stale again so the next read retries the full load.
      this.loadFailed = true;
      throw ex;
    }
  }

  /**
   *   Load the <code>rec</code> record into memory.
   *
   *   @param rec<code>rec</code> is the record to be loaded.
   */
  protected void loadRecordToMemory(ReadOnlyRecord rec) throws DataRepositoryException
  {
    // A duplicate key throws DataRepositoryException, which aborts reload and leaves loadFailed
    // true.
    if (null != this.pkRecords)
    {
      if (this.pkRecords.containsKey(rec))
      {
        throw new DataRepositoryException("Got duplicate pks");
      }
      this.pkRecords.put(rec, rec);
    }
    if (null != this.constraintRecords)
    {
      if (this.constraintRecords.containsKey(rec))
      {
        throw new DataRepositoryException("Broken constraint");
      }
      this.constraintRecords.put(rec, rec);
    }
    if (this.maintainDataInMem)
    {
      this.records.add(rec);
    }
  }

  protected synchronized void reloadIfNeeded() throws DataRepositoryException
  {
    if (this.loadFailed)
    {
      reload();
    }
  }

  protected boolean keepBuilding()
  {
    // Hook checked once per loaded row; returning false stops the load early and leaves the
    // remaining rows out of memory.
    return true;
  }

  @Override
  public synchronized void store(Record rec) throws DataRepositoryException
  {
    //try update first - if does not exists in DB, insert it.
    if (0 >= update(rec))
    {
      // Update reported no rows, because the pk is not in memory or the engine changed nothing, so
      // an insert is tried; if insert also returns 0, for instance on a constraint match, update
      // is attempted once more.
      if (0 >= insert(rec))
      {
        update(rec);
      }
    }
  }

  @Override
  public synchronized int insert(Record rec) throws DataRepositoryException
  {
    reloadIfNeeded();
    int ret = 0;
    // The constraint index is checked before the pk index; a match in either returns 0 without
    // touching the engine.
    ReadOnlyRecord constR = findByConstraint(rec);
    if (null != constR)
    {
      return ret;
    }
    ReadOnlyRecord pkR = findByPK(rec);
    if (null != pkR)
    {
      return ret;
    }
    // Sequence and hash values are written into the caller's record before the engine insert, so
    // the caller sees them too.
    setSeq(rec);
    setHashSeq(rec);
    ret = this.dataStoreEngine.insert(rec);
    if (ret > 0)
    {
      // The cached entry is a clone wrapped by createNewRecord, not the caller's own Record
      // object.
      ReadOnlyRecord roRec = createNewInsertRecord(rec);
      if (this.maintainDataInMem)
      {
        this.records.add(roRec);
        // Re-sorts after each insert so the list keeps comparator order.
        sortRecordList();
      }
      if (null != this.pkRecords)
      {
        this.pkRecords.put(roRec, roRec);
      }
      if (null != this.constraintRecords)
      {
        this.constraintRecords.put(roRec, roRec);
      }
    }
    return ret;
  }

  @Override
  public synchronized int update(Record rec) throws DataRepositoryException
  {
    reloadIfNeeded();
    int ret = 0;

    // Only records already known in memory by pk reach the engine; an unknown pk returns 0.
    ReadOnlyRecord pkR = findByPK(rec);
    if (null == pkR)
    {
      return ret;
    }
    ret = this.dataStoreEngine.update(rec);
    if (ret > 0)
    {
      ReadOnlyRecord roRec = createNewInsertRecord(rec);
      if (this.maintainDataInMem)
      {
        // The stored match pkR is removed from the list and, by its own key values, from both
        // maps, so the old constraint entry is dropped even when rec carries different constraint
        // values.
        this.records.remove(pkR);
        // The updated record is appended and moves into place only if a comparator is set.
        this.records.add(roRec);
        sortRecordList();
      }
      if (null != this.pkRecords)
      {
        this.pkRecords.remove(pkR);
        this.pkRecords.put(roRec, roRec);
      }
      if (null != this.constraintRecords)
      {
        this.constraintRecords.remove(pkR);
        this.constraintRecords.put(roRec, roRec);
      }
    }
    return ret;
  }

  @Override
  public synchronized int delete(Record rec) throws DataRepositoryException
  {
    reloadIfNeeded();
    int ret = 0;

    ReadOnlyRecord pkR = findByPK(rec);
    if (null == pkR)
    {
      return ret;
    }
    // The engine receives the caller's record, while memory drops the stored match pkR.
    ret = this.dataStoreEngine.delete(rec);
    if (ret > 0)
    {
      if (this.maintainDataInMem)
      {
        this.records.remove(pkR);
      }
      if (null != this.pkRecords)
      {
        this.pkRecords.remove(pkR);
      }
      if (null != this.constraintRecords)
      {
        this.constraintRecords.remove(pkR);
      }
    }
    return ret;
  }

  /**
   * For each configured pair, hashes the string in the source field with Hashing.hashKey and
   * writes the long into the target field; any exception becomes a DataRepositoryException.
   */
  void setHashSeq(Record rec) throws DataRepositoryException
  {
    try
    {
      if (this.hashSeq != null)
      {
        Iterator<Map.Entry<String, String>> entries = this.hashSeq.entrySet().iterator();
        while (entries.hasNext())
        {
          Map.Entry entry = entries.next();
          String from = entry.getKey().toString();
          String to = entry.getValue().toString();
          String val = rec.getStringValue(from);
          long hashVal = Hashing.hashKey(val);
          rec.setLongValue(to, hashVal);
        }
      }
    }
    catch (Exception ex)
    {
      throw new DataRepositoryException(ex);
    }
  }

  /**
   * For each sequence field, writes the value from sequenceMgr.getSequence, addressed by table and
   * field name, as a long; does nothing when sequence is empty or null, which is how copy switches
   * it off.
   */
  void setSeq(Record rec) throws DataRepositoryException
  {
    if (this.sequence != null && this.sequence.length > 0)
    {
      int seq = 0;
      int len = this.sequence.length;
      for (int idx = 0; idx < len; idx++)
      {
        String fn = this.sequence[idx];
        seq = this.sequenceMgr.getSequence(this.TABLE_NAME, fn);
        rec.setLongValue(fn, seq);
      }
    }
  }

  /**
   * Without a comparator the list keeps insertion order, with updated records moved to the end.
   */
  protected void sortRecordList()
  {
    if (null != this.recordsComparator)
    {
      Collections.sort(this.records, this.recordsComparator);
    }
  }

  @Override
  public int size()
  {
    // Counts the in-memory list only, which stays empty when maintain-data-in-memory is false.
    return this.records.size();
  }

  public String[] getConstraintFields()
  {
    return this.constraint;
  }

  /*
   * NOTE: This returns a read only record, not a real one
   * for a real one, you need to override this.
   */
  protected ReadOnlyRecord createNewRecord(Record aRecord)
  {
    // Every cached record, whether loaded or inserted, is built here, so overriding this changes
    // the wrapper used throughout.
    return new ReadOnlyRecordImp(aRecord);
  }

  @SuppressWarnings("CloneableImplementsClone")
  protected ReadOnlyRecord createNewInsertRecord(Record aRecord)
  {
    try
    {
      // Cloning first makes the wrapper hold its own Record object rather than the caller's.
      Record tempRecord = (Record)aRecord.clone();
      return createNewRecord(tempRecord);
    }
    catch (Throwable thrown)
    {
      // rethrow passes the Throwable on unchanged without declaring it, so clone's checked
      // exception needs no throws clause here.
      throw rethrow(thrown);
    }
  }

  protected void internalInit(Conf configuration) throws Exception
  {
  }
  

//------------------------------------
  private void initSequences(Conf configuration) throws DataRepositoryException
  {
    Conf confSequences = null;
    try
    {
      // When the sequences block can't be read, the flat list of sequence names is used instead
      // and no per-sequence settings apply.
      confSequences = configuration.getConf("sequences");
    }
    catch (ConfigurationException ex)
    {
      this.sequence = configuration.getStringArray("sequence", "name");
    }
    // With neither form configured, no SequenceMgr is created and setSeq stays inactive.
    if (confSequences == null && (this.sequence == null || this.sequence.length <= 0))
    {
      return;
    }
    String seqTable = configuration.getString("seq-table");
    String nextFreeSeqCol = configuration.getString("next-free-seq-col");
    String resourceNameCol = configuration.getString("resource-name-col");
    this.sequenceMgr = new SequenceMgr(this.POOL_NAME, seqTable, nextFreeSeqCol, resourceNameCol);
    //Bring default configurations
    int allocationRange = (int) configuration.getLong("allocation-range", 1);
    // Each default is 1 when absent; values are read as long and narrowed to int.
    int incrementBy = (int) configuration.getLong("increment", 1);
    int initialValue = (int) configuration.getLong("initial-value", 1);
    //Initialize defaults for the SequenceMgr
    this.sequenceMgr.setDefaultSettings(allocationRange, incrementBy, initialValue);
    //Configure the sequences' configurations for those that have settings
    if (confSequences != null)
    {
      Conf sequenceConf = null;
      String name = null;
      ArrayList<String> tmpSequence = new ArrayList<String>();
      // A missing per-sequence key throws ConfigurationException, which is swallowed so the
      // defaults stay; reassigning the locals has no effect on the defaults, since
      // setDefaultSettings has already run.
      for (Iterator<Conf> sequences = confSequences.getConfs("sequence"); sequences.hasNext();)
      {
        sequenceConf = sequences.next();
        try
        {
          name = sequenceConf.getString("name");
          tmpSequence.add(name);
          try
          {
            //Bring configuration-only for sequence name if any
            allocationRange = (int) sequenceConf.getLong("allocation-range");
            //Add/update configuration for sequence name
            this.sequenceMgr.setAllocationRange(this.TABLE_NAME, name, allocationRange);
          }
          catch (ConfigurationException e)
          {
          }
          try
          {
            //Bring configuration-only for sequence name if any
            incrementBy = (int) sequenceConf.getLong("increment");
            //Add/update configuration for sequence name
            this.sequenceMgr.setIncrementBy(this.TABLE_NAME, name, incrementBy);
          }
          catch (ConfigurationException e)
          {
          }
          try
          {
            //Bring configuration-only for sequence name if any
            initialValue = (int) sequenceConf.getLong("initial-value");
            //Add/update configuration for sequence name
            this.sequenceMgr.setInitialValue(this.TABLE_NAME, name, initialValue);
          }
          catch (ConfigurationException e)
          {
          }
        }
        catch (Exception ex)
        {
          throw new ConfigurationException(ex);
        }
      }
      // The block's names replace any earlier list, in configuration order.
      this.sequence = tmpSequence.toArray(new String[0]);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getName() + " table:[" + this.TABLE_NAME + "]";
  }

  @Override
  public void subscribe(TopicMgr topicManager)
  {
    if (this.dataStoreEngine instanceof TopicInterface)
    {
      // Only engines that implement TopicInterface are subscribed; others are skipped.
      topicManager.subscribe((TopicInterface) this.dataStoreEngine);
    }
  }

  /**
   * Populates this DataRepository from another DataRepository.
   */
  public synchronized void copy(DataRepository fromRepository) throws DataRepositoryException
  {
    ReadOnlyRecord rec;
    // One blank record is reused for every source row, with each of its fields overwritten before
    // every insert.
    Record recToAdd = this.newRecord();
    String fieldName;
    String columnName;
    int len;
    Enumeration en;
    // Clearing sequence makes setSeq a no-op, so copied rows keep the source's sequence values.
    String[] tmpSequence = this.sequence;
    // sequences are not assigned while copying
    this.sequence = null;
    try
    {
      // get all recordsCollection from the provider repository
      Collection<ReadOnlyRecord> recordsCollection = fromRepository.getAllDataRecords();
      // insert them into this repository - going value by value
      synchronized (recordsCollection)
      {
        // Iterating a Collections.synchronizedList, such as the one getAllDataRecords returns
        // here, requires holding its lock for the whole loop.
        for (Iterator<ReadOnlyRecord> iter = recordsCollection.iterator(); iter.hasNext();)
        {
          rec = iter.next();
          for (en = recToAdd.getFieldsName(); en.hasMoreElements();)
          {
            fieldName = en.nextElement().toString();
            recToAdd.setFieldValue(fieldName, rec.getFieldValue(fieldName));
          }
          // Rows whose pk or constraint is already present are skipped, because insert returns 0
          // for them.
          this.insert(recToAdd);
        }
      }
      // do sync to make sure all records are committed to the DB.
      this.dataStoreEngine.sync();
    }
    finally
    {
      // restore and rebuild sequences
      this.sequence = tmpSequence;
    }
    // Reached only when the copy completed; asks sequenceMgr to rebuild each sequence column of
    // the table, since the copied rows bypassed setSeq.
    if (this.sequence != null && this.sequence.length > 0)
    {
      len = this.sequence.length;
      for (int idx = 0; idx < len; idx++)
      {
        columnName = this.sequence[idx];
        sequenceMgr.rebuildSequence(this.TABLE_NAME, columnName);
      }
    }
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call site, so the compiler treats any Throwable as
    // unchecked; the return type only lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
