/*
 * Caps how many records stay in memory: loading stops at maximum-size, and once the limit is
 * reached, inserts and database lookups evict drop-amount records from the front of the
 * comparator-sorted list. anyRemove notes that some rows may exist only in the database, so pk and
 * constraint misses then fall back to dataStoreEngine.find and cache the result. Every hit is
 * restamped through TimeStampRecordWrapper, the wrapper createNewRecord puts around all cached
 * records.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.util.Collections;

public class LRUDataRepository extends DbBasicDataRepository
{
  protected long maxSize;
  protected long dropAmount;
  protected boolean anyRemove;

  public LRUDataRepository() throws DataRepositoryException
  {
    super();
    // Turns the do-refresh default off; set in the constructor so it is in place before init reads
    // it.
    DO_REFRESH_POLICY = false;
  }

  @Override
  public void init(Conf configuration) throws Exception
  {
    super.init(configuration);
    this.maxSize = configuration.getLong("maximum-size", java.lang.Long.MAX_VALUE);
    this.dropAmount = configuration.getLong("drop-amount", 0);
    // Keeps the eviction loop from removing more entries than the list holds, since it only runs
    // when size >= maxSize.
    if (this.maxSize < this.dropAmount)
    {
      throw new ConfigurationException("In DataRepository \"" + configuration.getHeader() + "\" drop amount (" + this.dropAmount + ") is bigger then maximum size (" + this.maxSize + ")");
    }
  }

  @Override
  protected boolean keepBuilding()
  {
    // With maximum-size 3, for example, the load stops once three records are held and anyRemove
    // becomes true; each call overwrites the flag.
    boolean keepBuilding = this.size() < this.maxSize;
    this.anyRemove = !keepBuilding;
    return keepBuilding;
  }

  @Override
  public synchronized ReadOnlyRecord findByPK(ReadOnlyRecord rec) throws DataRepositoryException
  {
    reloadIfNeeded();
    ReadOnlyRecord ret = null;
    if (null != this.pkRecords)
    {
      ret = super.findByPK(rec);
      // A miss only reaches the database when records may have been left out or evicted.
      if (ret == null && anyRemove)
      {
        ret = dbFindByPK(rec);
      }
    }
    if (ret != null)
    {
      restampRecord(ret);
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
      ret = super.findByConstraint(rec);
      if (ret == null && anyRemove)
      {
        ret = dbFindByConstraint(rec);
      }
    }
    if (ret != null)
    {
      restampRecord(ret);
    }
    return ret;
  }

  protected synchronized ReadOnlyRecord dbFind(ReadOnlyRecord rec, String[] byFields) throws DataRepositoryException
  {
    ReadOnlyRecord roRec = null;
    // Looks up by the given field names, pk or constraint.
    Record bRec = this.dataStoreEngine.find(rec, byFields);
    if (bRec != null)
    {
      roRec = createNewRecord(bRec);
      // The result is cached only when a pk index exists; otherwise it is returned uncached.
      if (null != this.pkRecords)
      {
        if (this.pkRecords.containsKey(roRec))
        {
          throw new DataRepositoryException("Got duplicate pks");
        }
        this.pkRecords.put(roRec, roRec);

        if (null != this.constraintRecords)
        {
          if (this.constraintRecords.containsKey(roRec))
          {
            throw new DataRepositoryException("Broken constraint");
          }
          this.constraintRecords.put(roRec, roRec);
        }
        // Evicts before adding to the list, so the just-found record cannot be among those
        // dropped.
        removeOldRecords();
        if (this.maintainDataInMem)
        {
          this.records.add(roRec);
          sortRecordList();
        }
      }
    }
    return roRec;
  }

  protected synchronized ReadOnlyRecord dbFindByPK(ReadOnlyRecord rec) throws DataRepositoryException
  {
    return dbFind(rec, this.pk);
  }

  protected synchronized ReadOnlyRecord dbFindByConstraint(ReadOnlyRecord rec) throws DataRepositoryException
  {
    return dbFind(rec, this.constraint);
  }

  @Override
  public synchronized int insert(Record rec) throws DataRepositoryException
  {
    int ret = super.insert(rec);
    if (ret > 0)
    {
      if (removeOldRecords())
      {
        sortRecordList();
      }
    }        
    return ret;
  }

  protected boolean removeOldRecords() throws DataRepositoryException
  {
    Object temp;
    boolean removed = false;
    if (this.size() >= this.maxSize)
    {
      removed = true;
      this.anyRemove = true;
      // Syncs the engine before any entries leave memory.
      this.dataStoreEngine.sync();

      Collections.sort(this.records, this.recordsComparator);
      // With maximum-size 100 and drop-amount 10, the first 10 sorted records are removed, leaving
      // 90; drop-amount 0 removes none.
      for (int i = 0; i < this.dropAmount; i++)
      {
        temp = this.records.remove(0);
        if (null != this.pkRecords)
        {
          this.pkRecords.remove(temp);
        }
        if (null != this.constraintRecords)
        {
          this.constraintRecords.remove(temp);
        }
      }
    }
    return removed;
  }

  /**
   * The cast holds for records built by createNewRecord below.
   */
  protected void restampRecord(ReadOnlyRecord aRecord)
  {
    ((TimeStampRecordWrapper)aRecord).restamp();
  }

  @Override
  protected ReadOnlyRecord createNewRecord(Record aRecord)
  {
    return new TimeStampRecordWrapper(aRecord);
  }
}
