/*
 * Maps keys to SynchronizedAction locks so several can be taken together. getOrCreate on a shared
 * registry returns a new instance holding the actions for the given keys, creating missing ones,
 * so every request for the same key gets the same action. lock on that subset acquires its actions
 * in ascending key order, and release frees them in descending order. Because all callers acquire
 * in the same order, two callers needing overlapping keys never each hold a lock the other is
 * waiting for.
 */
package com.sydalia.shared.util.locking;

import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class SynchronizedActions<T extends Comparable<T>>
{
  private volatile HashMap<T,SynchronizedAction> m_serversLock = new HashMap<T, SynchronizedAction>();
  

  /**
   * synchronized stops two callers from creating separate actions for the same new key. Duplicate
   * keys in the collection collapse into one map entry, so each action is locked once.
   */
  public synchronized SynchronizedActions<? extends T> getOrCreate(Collection<? extends T> keys) throws PssInternalException
  {
    SynchronizedActions<T> result=new SynchronizedActions<T>();
    
    for(T key:keys)
    {
      SynchronizedAction sync=m_serversLock.get(key); 
      if(sync==null)
      {
        sync=new SynchronizedAction();
        m_serversLock.put(key, sync);
      }
      result.m_serversLock.put(key, sync);
    }
    return result;
  }
  
  private LinkedList<T> getSortedKeys() throws PssInternalException
  {
    LinkedList<T> sortedKeys=new LinkedList<T>();
    sortedKeys.addAll(m_serversLock.keySet());
    Collections.sort(sortedKeys);
    return sortedKeys;
  }
  
  public void lock() throws PssInternalException
  {
    Iterator<T> iterator = getSortedKeys().iterator();
    while (iterator.hasNext())
    {
      Comparable key = iterator.next();
      SynchronizedAction action=m_serversLock.get(key);
      action.lock();
    }
  }
  public void release() throws PssInternalException
  {
    // release in reverse order of locking
    LinkedList<T> sortedKeys = getSortedKeys();
    // Starting the iterator at size places it after the last key, so hasPrevious walks from the
    // largest key to the smallest.
    ListIterator<T> iterator = sortedKeys.listIterator(sortedKeys.size());
    while (iterator.hasPrevious())
    {
      Comparable key = iterator.previous();
      SynchronizedAction action=m_serversLock.get(key);
      action.release();
    }
  } 
}
