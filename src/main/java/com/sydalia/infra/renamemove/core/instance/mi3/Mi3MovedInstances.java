/*
 * Builds and persists the ordered list of instance ids that a move handles, plus the set of ids
 * that are only duplicated. On first construction it starts from the named instance and prepends
 * its dependent minor instances. Unless the move is local, it also appends the dependent major
 * instances together with their own minors, checking each one against the dependencies argument.
 * The list is then written to an XML file named after technology, server and instance. A later
 * construction with the same names reads that file instead, skipping every lookup and check, and
 * clear deletes the file once the move is done.
 */
package com.sydalia.infra.renamemove.core.instance.mi3;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
* 
* keeps the ids of all minor/major products that are supposed to be moved together with the client
*/
public class Mi3MovedInstances
{
   /**
    * Uninstall order puts minor instances before the instance they depend on and majors after it;
    * for main M with minors a, b and major X with minor c, the list ends as c, b, a, M, X.
    */
   private LinkedList<Integer> m_ids = new LinkedList<Integer>();
   /**
    * Ids taken under the duplicate dependencies option; Mi3MoveInstance saves their settings but
    * does not uninstall them.
    */
   private HashSet<Integer> m_duplicateOnlyIds = new HashSet<Integer>();
   
   private TechnologyCode m_instanceTechnologyCode;
   private DbServer m_instanceServer;
   private String m_instanceName;

   private String m_dependencies;
   private boolean m_local;

   private static final String ID = "id";
   private static final String DUPLICATE = "duplicate";
   
   public static final String DEPENDENCIES_DUPLICATE = "duplicate";
   
   public static final int ERROR_ORACLE_DUPLICATE = 17940;

   public Mi3MovedInstances(String instanceName, DbServer instanceServer, TechnologyCode instanceTechnology, String dependencies, boolean local) throws PssInternalException
   {
      m_instanceName = instanceName;
      m_instanceServer = instanceServer;
      m_instanceTechnologyCode = instanceTechnology;
      m_dependencies = dependencies;
      m_local = local;
      
      // A saved list is taken as is, so confirmation and Oracle blocking run only when the list is
      // first built.
      if (getInstancesFromFile()) { return; }

      DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(m_instanceServer, m_instanceTechnologyCode, m_instanceName, false, true);

      addId(dbInstance.getId(), true, false);

      addMinorInstances(dbInstance);

      if (!m_local)
      {
         addMajorInstances(dbInstance);
      }
      
      saveInstancesToFile();
   }

   private void addMinorInstances(DbInstance major) throws PssInternalException
   {
      for(DbInstanceDependency dependency : major.getDependentMinorInstances())
      {
         DbInstance minor = dependency.getMinorInstance();
         
         if (minor.getTechnology().getTechnologyCode().isAutoAdded()) { continue; }
         
         verifyConfirmed(minor, false);

         addId(minor.getId(), true, false);
      }
   }

   private void addMajorInstances(DbInstance minor) throws PssInternalException
   {
      for(DbInstanceDependency dependency : minor.getDependentMajorInstances())
      {
         DbInstance major = dependency.getMajorInstance();

         if (major.getTechnology().getTechnologyCode().isAutoAdded()) { continue; }

         verifyConfirmed(major, true);
         
         boolean depenencyDuplicate = isDependenciesDuplicate();
         
         blockOracle(major, depenencyDuplicate);
         
         addId(major.getId(), false, depenencyDuplicate);
         
         // Only one level of majors is followed: a major's own minors are added but its majors are
         // not, and a duplicate-only major brings in none of its minors.
         if (!depenencyDuplicate)
         {
            addMinorInstances(major);
         }
      }
   }

   /**
    * Rejects duplicating an Oracle major instance by throwing error ERROR_ORACLE_DUPLICATE;
    * outside duplicate mode, or for any other technology, it returns without effect.
    */
   private void blockOracle(DbInstance dbInstance, boolean duplicate) throws PssInternalException
   {
      if (!duplicate) { return; }
      if (!dbInstance.getTechnology().getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) { return; }
      
      InfraException e = new InfraException(null, "duplicate for oracle blocked");
      
      e.setErrorNumber(ERROR_ORACLE_DUPLICATE);
      
      throw e;
   }

   private boolean getInstancesFromFile() throws PssInternalException
   {
      if (!new File(getFileName()).exists()) { return false; }
      
      for(Object child : new XmlBuilder(getFileName()).getRoot().getChildren())
      {
         Element xml = (Element)child;
         
         int id = Integer.parseInt(xml.getAttributeValue(ID));
         // A missing duplicate attribute parses as false, while a missing id makes parseInt fail;
         // entries are appended so the saved order is kept.
         boolean duplicateOnly = Boolean.parseBoolean(xml.getAttributeValue(DUPLICATE));

         addId(id, false, duplicateOnly);
      }

      return true;
   }

   private void saveInstancesToFile() throws PssInternalException
   {
      Element root = new Element("root");
      
      for(Integer id : m_ids)
      {
         Element instance = new Element("instance");
         instance.setAttribute(ID, id.toString());
         instance.setAttribute(DUPLICATE, Boolean.toString(isDuplicateOnly(id)));
         root.addContent(instance);
      }
      
      new XmlPrinter(root).print(getFileName());
   }
   
   private String getFileName() throws PssInternalException
   {
       return "./infra/rename_move/mi3_instance_ids_" + m_instanceTechnologyCode.getCode() + "_" + m_instanceServer.getName() + "_" + m_instanceName + ".xml";
   }

   private void addId(int id, boolean addAsFirst, boolean duplicateOnly)
   {
      // An id already present keeps its position and its first duplicate flag.
      if (m_ids.contains(id)) { return; }
      
      if (addAsFirst)
      {
         m_ids.addFirst(id);
      }
      else
      {
         m_ids.addLast(id);
      }
      
      if (duplicateOnly)
      {
         m_duplicateOnlyIds.add(id);
      }
   }

   public LinkedList<Integer> getIds()
   {
      return m_ids;
   }

   public boolean isDuplicateOnly(int id)
   {
      return m_duplicateOnlyIds.contains(id);
   }

   private void verifyConfirmed(DbInstance dbInstance, boolean isMajor) throws PssInternalException
   {
      // Ids already collected pass without a check, which covers an instance reached again through
      // another dependency.
      if (m_ids.contains(dbInstance.getId())) { return; }
      
      if (m_dependencies != null)
      {
         // The lookarounds match the id only as a whole number: with dependencies "12,345", ids 12
         // and 345 are confirmed but 34 and 1 are not.
         if (Pattern.compile("(?<!\\d)" + dbInstance.getId() + "(?!\\d)").matcher(m_dependencies).find()) { return; }
         // The word duplicate confirms every major instance but no minor one.
         if (isMajor && isDependenciesDuplicate()) { return; }
      }
      
      InfraException e = new InfraException(null, "instance is not confirmed");
      
      e.setErrorNumber(17937);
      e.setParameter("argument", "dependencies");
      e.setParameter("instance-id", dbInstance.getId());
      e.setParameter("name", dbInstance.getName());
      e.setParameter("technology", dbInstance.getTechnology().getCode());
      e.setParameter("server", dbInstance.getServer().getName());
      
      throw e;
   }

   private boolean isDependenciesDuplicate() throws PssInternalException
   {
      if (m_dependencies == null) { return false; }
      return m_dependencies.equalsIgnoreCase(DEPENDENCIES_DUPLICATE);
   }
   
   public void clear() throws PssInternalException
   {
      new File(getFileName()).delete();
   }
   
}
