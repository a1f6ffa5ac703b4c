/*
 * Holds a singleton with the proxy list loaded from a backup XML file and a map from proxy, host
 * and instance keys to translated instance ids. getProxy searches the loaded list, reloads the
 * file once when an alias is missing, and then fails. getTranlatedInstanceId fills the id map on a
 * miss by asking the ThinInstance for its database instance. clearCache drops the singleton so the
 * next getInstance reloads everything.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.sts.core.StsDeletedInstances;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.Iterator;

public class ThinCache 
{
  private static volatile ThinCache m_intance;
  
  private DbProxies m_proxies;
  private volatile HashMap<String, Integer> m_instances;
  
  private ThinCache() throws PssInternalException
  {
    m_proxies = DbProxies.loadAll(true , THIN_CACHE_PATH);
    m_instances = new HashMap<String, Integer>();
  }
  
  public static ThinCache getInstance() throws PssInternalException
  {
    if (m_intance == null) m_intance = new ThinCache();
    return m_intance;
    
  }
  
  public DbProxy getProxy(String alias) throws PssInternalException
  {
    if (alias == null) 
    {
      // A null alias selects the first loaded proxy.
      return m_proxies.getFirst();
    }
    
    DbProxy proxy = getProxy(alias , false);
    if (proxy != null) return proxy;
    
    // A miss may mean the file changed since it was loaded, so it is reloaded once and searched
    // again with mandatory set, which throws if the alias is still absent.
    m_proxies = DbProxies.loadAll(true , THIN_CACHE_PATH);
    return getProxy(alias , true);
  }
  
  private DbProxy getProxy(String alias , boolean mandatory) throws PssInternalException
  {
    for (Iterator iterator = m_proxies.iterator() ; iterator.hasNext();)
    {
      DbProxy proxy = (DbProxy) iterator.next();
      if (proxy.getAlias().equals(alias)) return proxy;
    }

    if (!mandatory) return null;

    throw new InfraException(null,"proxy "+alias+" not found");
  }

  public int getTranlatedInstanceId(DbProxy proxy , String host , String instance , ThinInstance thinInstance) throws PssInternalException
  {
    // For example proxy id 3, host "h1" and instance "i2" give the key "3 h1 i2".
    String key = proxy.getId() + " " + host + " " +instance ;
    Integer id = m_instances.get(key);
    if (id != null) return id;

    DbInstance dbInstance;
    
    try
    {
      dbInstance = thinInstance.getExistingInstance(true); 
    }
    catch (Exception e)
    {
      // When the lookup fails, the pair is reported as deleted, e.g. "SSL:h1_i2", before the
      // InfraException is thrown.
      StsDeletedInstances.getInstance().report("SSL:" + host + "_" + instance);
      throw new InfraException(e ,"instance not found");
    }
    
    
    id = dbInstance.getTranslatedId();
    addInstance(key, id);
    return id;
  }
  
  // copy-on-write: readers never see the map while it is being modified
  private synchronized void addInstance(String key, Integer id)
  {
    HashMap<String, Integer> instances = new HashMap<String, Integer>(m_instances.size()+1);
    instances.putAll(m_instances);
    instances.put(key, id);
    // Assigning the volatile field last publishes the complete map in a single write.
    m_instances = instances;
  }
  
  public static void clearCache()
  {
    m_intance = null;
  }
  
  private static final String THIN_CACHE_PATH = "./infra/backup/thin_cache.xml";
}
