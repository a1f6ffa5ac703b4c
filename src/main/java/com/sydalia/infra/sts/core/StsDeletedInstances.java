/*
 * Keeps a process-wide, in-memory record of when each instance id was reported deleted, and
 * answers which ids were reported within a time window. report() stamps an id with the current
 * time, getDeletedInstances() filters by age, and toXml() serialises that filtered set.
 * sendRequestDeletedInstances() asks a remote agent for its set and parses the reply using the
 * same ROOT and INSTANCE element names.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;

public class StsDeletedInstances
   {
   public static String ROOT = "deleted-instances";
   public static String INSTANCE = "instance";

   private static volatile StsDeletedInstances m_instance;
   
   /**
    * Synchronised so concurrent first calls cannot create two instances.
    */
   public static synchronized StsDeletedInstances getInstance()
      {
      if (m_instance == null)
         m_instance = new StsDeletedInstances();
      return m_instance;
      }
   
   private HashMap<String,Long> m_instances = new HashMap<String,Long>();
   
   /**
    * Reporting an id again replaces its time, so the window restarts from the latest report.
    */
   public synchronized void report(String instanceId)
      {
      m_instances.put(instanceId, I3Time.getTime());
      }

   /**
    * Entries are never removed, only skipped when they are older than the window. For example,
    * with a current time of 10000 and a ttl of 3000, startTime is 7000: an id stamped at 6999 is
    * left out and one stamped at 7000 is kept.
    */
   public synchronized Set<String> getDeletedInstances(long ttlMilliseconds) throws PssInternalException
      {
      HashSet<String> result = new HashSet<String>();
      long startTime = I3Time.getTime() - ttlMilliseconds;
      Iterator<String> iterator = m_instances.keySet().iterator();
      while (iterator.hasNext()) 
         {
         String id = iterator.next();
         Long time = m_instances.get(id);
         if (time < startTime)
            continue;
         result.add(id);
         }
      return result;
      }
   
   public Element toXml(long ttlMilliseconds) throws PssInternalException
      {
      Element root = new Element(ROOT);
      for (String id: getDeletedInstances(ttlMilliseconds))
         {
         Element instance = new Element(INSTANCE);
         instance.setText(id);
         root.addContent(instance);
         }
      return root;
      }
   
   /**
    * The ttl is passed to the remote side, which is expected to answer with a ROOT element holding
    * one INSTANCE child per id; duplicate ids collapse in the set.
    */
   public static HashSet<String> sendRequestDeletedInstances(String alias, long ttlMilliseconds) throws PssInternalException
      {
      Element data = new Element("dummy");
      data.addContent(new Element("ttl").setText(Long.toString(ttlMilliseconds)));
      Requestor requestor = new Requestor("in-nrt-simple", alias);
      requestor.addRequest("get-deleted-instances", data);
      requestor.sendRequests();
      Element xml = requestor.getFirstResponse();
      Element root = XmlUtility.getChildMandatory(xml, ROOT);
      HashSet<String> result = new HashSet<String>();
      for (Element instance: XmlUtility.getChildren(root, INSTANCE))
         {
         String id = instance.getText();
         result.add(id);
         }
      return result;
      }
   
   
   }
