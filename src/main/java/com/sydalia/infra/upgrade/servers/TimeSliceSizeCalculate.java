package com.sydalia.infra.upgrade.servers;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Calculate time slice size per environment
 */
public class TimeSliceSizeCalculate {

  /**
   * Values are in seconds, the unit compared with the agginterval read from collector.xml.
   */
  private static final int TIME_SLICE_5_MINUTES = 300;
  private static final int TIME_SLICE_30_SECONDS = 30;
  /**
   * This caps how many instances may run at 30 seconds. Below this total across J2EE, .NET and
   * Web, doWork writes nothing.
   */
  private static final int MAX_STS_INSTANCES = 100;

  private DbProxy m_dbProxy = null;

  public TimeSliceSizeCalculate(DbProxy dbProxy) {
    m_dbProxy = dbProxy;
  }

  public void doWork(InterfaceUpdateClassUtilities utilities) throws PssInternalException {

    int allInstancesCount = countAllStsInstances();
    if (allInstancesCount >= MAX_STS_INSTANCES) {

      HashMap<Integer, Integer> environmentsTimeSlice = new HashMap<Integer, Integer>();
      // Load all environments in proxy
      DbEnvironments dbEnvironments = DbEnvironments.loadByProxy(m_dbProxy);

      LinkedList<LinkedList<Integer>> environmentsGroups = new LinkedList<LinkedList<Integer>>();

      // Create 'environmentGroups' list. Each item in this list is a list of environments (IDs).
      // Environments that have instances in common will be in the same item 'list'
      groupEnvironments(dbEnvironments, environmentsGroups);

      // For each list of environments, calculate the time slice size (lst measure instances, if majority is lower than 5 minutes
      // time slice is 30 seconds otherwise time slices is 5 minutes)
      // The time slice for each environment is saved in the 'environmentsTimeSlice' map
      for (LinkedList<Integer> environmentsGroup : environmentsGroups) {
        updateEnvironmentTimeSlice(environmentsGroup, environmentsTimeSlice);
      }

      // Sum the number of instances that their time slice will be set 30 seconds.
      // (All instances in real environments. If the time slice for an environment is set 30 seconds, all the instances that connected
      // to this environment, will be set to 30 seconds)
      int stsInstancesInEnvironment = 0;
      // Only real environments whose group produced a slice are counted here.
      for (Object elm : dbEnvironments.getList()) {
        DbEnvironment dbEnvironment = (DbEnvironment) elm;
        if (!isRealEnvironment(dbEnvironment)) {
          continue;
        }
        if (!environmentsTimeSlice.containsKey(dbEnvironment.getId())) {
          continue;
        }
        int timeSlice = environmentsTimeSlice.get(dbEnvironment.getId());
        if (timeSlice == TIME_SLICE_30_SECONDS) {
          stsInstancesInEnvironment += countStsInstancesInEnvironment(dbEnvironment);
        }
      }

      // Update the time slice table in database with the calculated time slice for each environment.
      // If 'stsInstancesInEnvironment' is 100 or more (max instances that can be set to 30 seconds),
      // set all environments to 5 minutes.
      // Otherwise use the calculated time slice, or 5 minutes for environments without one
      for (Object elm : dbEnvironments.getList()) {
        DbEnvironment dbEnvironment = (DbEnvironment) elm;
        int timeSlice = TIME_SLICE_5_MINUTES;
        // If groups at 30 seconds add up to 60 + 50 = 110 instances, that reaches the cap, so
        // every environment falls back to 300.
        if (stsInstancesInEnvironment < MAX_STS_INSTANCES && environmentsTimeSlice.containsKey(dbEnvironment.getId())) {
          timeSlice = environmentsTimeSlice.get(dbEnvironment.getId());
        }

        // This writes nothing for environments that are not real or that have a 30-second slice.
        updateEnvironmentSlice(dbEnvironment, timeSlice, utilities);
      }
    }
  }

  /**
   * Groups are built only from J2EE app tiers, while the counts also cover .NET and Web. A real
   * environment without J2EE instances joins no group and ends up at 5 minutes.
   */
  private void groupEnvironments(DbEnvironments dbEnvironments, LinkedList<LinkedList<Integer>> environmentsGroups) throws PssInternalException {
    HashMap<Integer, LinkedList<Integer>> instanceEnvironments = new HashMap<Integer, LinkedList<Integer>>();

    for (Object elm : dbEnvironments.getList()) {
      DbEnvironment dbEnvironment = (DbEnvironment) elm;
      if (!isRealEnvironment(dbEnvironment)) {
        continue;
      }

      // Load all the apptiers in environment
      DbAppTiers dbAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, RegisteredProductJ2ee.TECHNOLOGY_J2EE);
      // For each apptier, get all instances
      for (DbAppTier dbAppTier : dbAppTiers) {
        DbInstanceAppTiers dbInstanceAppTiers = dbAppTier.getInstanceAppTiers();
        for (Object elm2 : dbInstanceAppTiers) {
          DbInstanceAppTier dbInstanceAppTier = (DbInstanceAppTier) elm2;
          DbInstance dbInstance = dbInstanceAppTier.getInstance();
          LinkedList<Integer> environments = instanceEnvironments.get(dbInstance.getId());
          if (environments == null) {
            environments = new LinkedList<Integer>();
            environments.add(dbEnvironment.getId());

            // This Map contains as key: each instance in environment (instance id) and as value: all the connected to him environments
            instanceEnvironments.put(dbInstance.getId(), environments);
          } else {
            environments.add(dbEnvironment.getId());
          }
        }
      }
    }

    buildGroups(environmentsGroups, instanceEnvironments);
  }

  /**
   * This starts with one environment list per instance and merges lists sharing an environment
   * until no two overlap. For example, {1,2},{2,3},{4} become {1,2,2,3},{4}. Lists may hold
   * duplicate IDs.
   */
  private void buildGroups(LinkedList<LinkedList<Integer>> environmentsGroups, HashMap<Integer, LinkedList<Integer>> instanceEnvironments) throws PssInternalException {

    for (LinkedList<Integer> environments : instanceEnvironments.values()) {
      environmentsGroups.add(environments);
    }

    while (environmentsGroups.size() >= 2) {
      if (!merge(environmentsGroups)) {
        return;
      }
    }
  }

  /**
   * Each call merges only the first overlapping pair and returns. It returns false once all groups
   * are disjoint, which ends buildGroups.
   */
  private boolean merge(LinkedList<LinkedList<Integer>> environmentsGroups) {

    for (int outerIndex = 0; outerIndex < environmentsGroups.size() - 1; outerIndex++) {
      for (int innerIndex = outerIndex + 1; innerIndex < environmentsGroups.size(); innerIndex++) {
        LinkedList<Integer> environments_A = environmentsGroups.get(outerIndex);
        LinkedList<Integer> environments_B = environmentsGroups.get(innerIndex);

        if (containsCommon(environments_A, environments_B)) {
          environments_A.addAll(environments_B);
          // Returning right after the removal keeps the indexes from running past the shrunken
          // list.
          environmentsGroups.remove(innerIndex);
          return true;
        }
      }
    }
    return false;
  }

  private boolean containsCommon(LinkedList<Integer> environmens_A, LinkedList<Integer> environmens_B) {

    for (Integer environmentId : environmens_A) {
      if (environmens_B.contains(environmentId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each group is set by majority vote of its distinct J2EE instances, with agginterval under 300
   * voting short. Ties go to 30 seconds, so 3 short and 3 long votes give 30.
   */
  private void updateEnvironmentTimeSlice(LinkedList<Integer> environmentsGroup, HashMap<Integer, Integer> environmentsTimeSlice) throws PssInternalException {
    LinkedList<Integer> instancesCounted = new LinkedList<Integer>();

    int shortTimeSlice = 0;
    int longTimeSlice = 0;
    for (Integer environmentId : environmentsGroup) {
      DbEnvironment dbEnvironment = DbEnvironment.loadById(environmentId, true);
      DbAppTiers dbAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, RegisteredProductJ2ee.TECHNOLOGY_J2EE);

      for (DbAppTier dbAppTier : dbAppTiers) {
        DbInstanceAppTiers dbInstanceAppTiers = dbAppTier.getInstanceAppTiers();
        for (Object elm2 : dbInstanceAppTiers) {
          DbInstanceAppTier dbInstanceAppTier = (DbInstanceAppTier) elm2;
          DbInstance dbInstance = dbInstanceAppTier.getInstance();
          // Environment IDs can repeat within a group and an instance can sit in several
          // environments, yet each instance votes only once.
          if (instancesCounted.contains(dbInstance.getId())) {
            continue;
          }
          // Size 30 seconds time slice or 5 minutes time slice
          long timeSliceSize = getTimeSliceSize(dbInstance.getName(), dbInstance.getServer().getFullName(), dbInstance.getServer().getPort());
          if (timeSliceSize < TIME_SLICE_5_MINUTES) {
            shortTimeSlice += 1;
          } else {
            longTimeSlice += 1;
          }

          // Count all the instances only once, ignore the same instances that are on a different environment (environment group)
          instancesCounted.add(dbInstance.getId());
        }
      }
    }

    int timeSlice = TIME_SLICE_30_SECONDS;
    if (longTimeSlice > shortTimeSlice) {
      timeSlice = TIME_SLICE_5_MINUTES;
    }

    for (Integer environmentId : environmentsGroup) {
      environmentsTimeSlice.put(environmentId, timeSlice);
    }
  }

  /**
   * A missing collector.xml or a PssInternalException counts as 5 minutes. A non-numeric
   * agginterval throws NumberFormatException out of this method.
   */
  private long getTimeSliceSize(String instanceName, String serverName, int port) {
    try {
      FilesHandler filesHandler = new FilesHandler(serverName, port);
      String instrumentFilePath = "products/j2ee/config/" + instanceName + "/collector.xml";

      if (!filesHandler.fileExists(instrumentFilePath)) {
        return TIME_SLICE_5_MINUTES;
      }

      String content = filesHandler.getFileContent(instrumentFilePath);
      XmlBuilder xmlBuilder = XmlBuilder.loadString(content);
      Element rootElm = xmlBuilder.getRoot();

      return Integer.parseInt(rootElm.getChild("agginterval").getText());

    } catch (PssInternalException e) {
      e.printStackTrace();
      return TIME_SLICE_5_MINUTES;
    }
  }

  private int countAllStsInstances() throws PssInternalException {
    int size = 0;
    size += countInstancesForTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
    size += countInstancesForTechnology(RegisteredProductDotNet.TECHNOLOGY_DOTNET);
    size += countInstancesForTechnology(RegisteredProductWeb.TECHNOLOGY_WEB);
    return size;
  }

  private int countInstancesForTechnology(TechnologyCode technology) throws PssInternalException {
    DbInstances dbInstances = DbInstances.loadByTechnology(m_dbProxy, technology, false);
    // A null result is treated as no instances.
    if (dbInstances == null) {
      return 0;
    }
    return dbInstances.size();
  }

  private int countStsInstancesInEnvironment(DbEnvironment dbEnvironment) throws PssInternalException {
    int stsInstancesInEnvironment = 0;
    stsInstancesInEnvironment += countStsInstancesInEnvironmentForTechmology(dbEnvironment, RegisteredProductJ2ee.TECHNOLOGY_J2EE);
    stsInstancesInEnvironment += countStsInstancesInEnvironmentForTechmology(dbEnvironment, RegisteredProductDotNet.TECHNOLOGY_DOTNET);
    stsInstancesInEnvironment += countStsInstancesInEnvironmentForTechmology(dbEnvironment, RegisteredProductWeb.TECHNOLOGY_WEB);
    return stsInstancesInEnvironment;
  }

  private int countStsInstancesInEnvironmentForTechmology(DbEnvironment dbEnvironment, TechnologyCode technologyCode) throws PssInternalException {
    int stsInstancesInEnvironment = 0;
    DbAppTiers dbAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, technologyCode);
    for (DbAppTier dbAppTier : dbAppTiers) {
      // This counts instance–app-tier links, so an instance in two app tiers of one environment
      // adds 2.
      stsInstancesInEnvironment += dbAppTier.getInstanceAppTiers().size();
    }
    return stsInstancesInEnvironment;
  }

  private boolean isRealEnvironment(DbEnvironment dbEnvironment) throws PssInternalException {
    // Environments whose ID differs from their original ID are skipped in grouping, counting and
    // updating.
    if (dbEnvironment.getId() == dbEnvironment.getOriginalId()) {
      return true;
    }
    return false;
  }

  private void updateEnvironmentSlice(DbEnvironment dbEnvironment, int timeSlice, InterfaceUpdateClassUtilities updateUtilities) throws PssInternalException {
    if (!isRealEnvironment(dbEnvironment)) {
      return;
    }
    
    // Only 5-minute slices are written, and environments at 30 seconds get no row here.
    if (timeSlice == TIME_SLICE_30_SECONDS){
      return;
    }

    String cmd = "SELECT COUNT(*) CNT FROM PS_PWLI_STS_LOAD_INFORMATION WHERE PWLI_ENV_ID=" + dbEnvironment.getId();
    Element response = updateUtilities.queryPwFree(cmd);
    Element count = new XmlFlat(response).getElement("rowset/row/CNT");

    // There is no record for the current environment in DB
    if (count.getText().equals("0")){
      cmd = "INSERT INTO PS_PWLI_STS_LOAD_INFORMATION (PWLI_ENV_ID, PWLI_SLICE_SIZE) VALUES (" + dbEnvironment.getId() + "," + timeSlice + ")";
      updateUtilities.queryPwFree(cmd);
    }
  }
}
