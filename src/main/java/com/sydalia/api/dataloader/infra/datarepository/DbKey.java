/*
 * Orders records by a list of field names, comparing field by field and stopping at the first
 * difference, so a TreeMap using it treats records with equal values in those fields as the same
 * key.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.FieldIndex;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Comparator;

public class DbKey implements Comparator<ReadOnlyRecord>, Configurable
{

  String[] m_names = null;
  /**
   * Resolved once from the first record compared and reused for both sides of every later
   * comparison, so all compared records must share that field layout.
   */
  transient FieldIndex[] indexes = null;

  public DbKey(String[] names)
  {
    m_names = names;
  }

  public DbKey()
  {
  }

  public void init(Conf configuration) throws Exception
  {
    m_names = configuration.getStringArray("names", "name");
  }

  protected void bindIndexes(ReadOnlyRecord r1)
  {
    int len = m_names.length;
    indexes = new FieldIndex[len];
    for (int idx = 0; idx < len; idx++)
    {
      indexes[idx] = r1.getFieldIndex(m_names[idx]);
    }
  }

  public int compare(ReadOnlyRecord r1, ReadOnlyRecord r2)
  {
    if (indexes == null)
    {
      bindIndexes(r1);
    }
    int nameLen = m_names.length;
    FieldIndex fi;
    int res = 0;
    // With no names the loop never runs, res stays 0 and every record compares equal.
    for (int idx = 0; idx < nameLen; idx++)
    {
      fi = indexes[idx];
      res = r1.compareFieldTo(fi, r2, fi);
      if (res != 0)
      {
        break;
      }
    }
    return res;
  }
}
