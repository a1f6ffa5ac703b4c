/*
 * Looks for recent delayed time slices in the general and Smartlink STS data queues and reports
 * them per instance and, for the infrastructure product, per server. For each queue, every
 * instance's delay list is filtered to a recent window. The surviving slices are counted into
 * m_totalDelaysPerQueue and written as lines into m_details. An instance that reaches the
 * per-instance limit can get its own message, and what remains of the total is then compared with
 * the per-server limit. Both fields are shared by the helper methods and are reset at the start of
 * each queue.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.StsQueue;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;
import java.util.Hashtable;

public class AnalyzerDataQueueDelay extends AbstractRemoteIvpAnalyzer {
  /**
   * Recent delayed slices for the queue being analyzed. addInstanceDelay raises it,
   * addInstanceDelayMessage may lower it again, and the per-server check reads what is left.
   */
  private int m_totalDelaysPerQueue;
  /**
   * One text line per recent delayed slice of every instance in the current queue, sent as the
   * details of the per-server message. Subtracting from the count removes no lines.
   */
  private StringBuilder m_details;

  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    m_details = new StringBuilder();

    AgentVirtual agent = getAgent();
    // An agent without a technology code is analyzed only for the infrastructure product. An agent
    // with one is analyzed only when that technology is STS and the agent has related instances.
    if (agent.getTechnologyCode() == null) {
      if (!agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
        return;
      }
    } else {
      if (!agent.getTechnologyCode().isSts()) {
        return;
      }

      if (agent.getRelatedInstances().size() == 0) {
        return;
      }
    }

    analyzeDataQueue(StsQueue.getGeneralInstance());
    analyzeDataQueue(StsQueue.getSmartlinkInstance());
  }

  private void analyzeDataQueue(StsQueue dataQueue) throws PssInternalException {
    // Keys are instance ids as numbered by the proxy; values are the time-slice timestamps
    // recorded for that instance.
    Hashtable<Integer, ArrayList<Long>> delays = dataQueue.getStsDelay().getDelays();
    // The total and the details both restart for each queue.
    m_totalDelaysPerQueue = 0;
    m_details = new StringBuilder();
    long currentTime = I3Time.getTime();
    AgentVirtual agent = getAgent();
    // Hashtable iteration order is unspecified, so instance messages and detail lines come in no
    // fixed instance order.
    for (Integer instanceIdInProxy : delays.keySet()) {
      ArrayList<Long> delayPerInstance = delays.get(instanceIdInProxy);
      addInstanceDelay(dataQueue, instanceIdInProxy, delayPerInstance, currentTime);
    }

    // Per-instance messages may already have been added for any product, but the per-server check
    // runs only for the infrastructure product.
    if (!agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
      return;
    }

    int maxNumberOfDelays = StsRegistrySettings.getInstance().getSettingInt("number-of-delayed-per-server");
    // Reaching the limit is enough: with a limit of 5, a total of exactly 5 adds the message.
    if (m_totalDelaysPerQueue >= maxNumberOfDelays) {
      addDelayMessagePerServer(dataQueue);
    }
  }

  private void addInstanceDelay(StsQueue dataQueue, int instanceIdInProxy, ArrayList<Long> delayPerInstance, long currentTime) throws PssInternalException {
    int numberTimeSliceToCheck = StsRegistrySettings.getInstance().getSettingInt("number-of-time-slice-to-check");
    // Only slices strictly newer than now minus the slice size times the slice count are counted.
    // With a slice size of 60, 5 slices and a current time of 1000, the cutoff is 700, so a slice
    // at 700 is skipped and one at 760 counts.
    long oldestTimeslice = currentTime - (StsRegistrySettings.getInstance().getTimesliceSize() * numberTimeSliceToCheck);
    int numberOfDelays = 0;
    for (long timeSlice : delayPerInstance) {
      if (timeSlice <= oldestTimeslice) {
        continue;
      }

      numberOfDelays++;
      m_totalDelaysPerQueue++;
      String description = "instance id in proxy " + instanceIdInProxy + " timeslice " + new EnhancedTime(timeSlice).getTimeForTextMessage() + "\n";
      m_details.append(description);
    }

    int maxNumberOfDelays = StsRegistrySettings.getInstance().getSettingInt("number-of-delayed-per-instance");
    // Instances below the per-instance limit still count toward the server total.
    if (numberOfDelays < maxNumberOfDelays) {
      return;
    }

    addInstanceDelayMessage(dataQueue, instanceIdInProxy, numberOfDelays);
  }

  private void addDelayMessagePerServer(StsQueue dataQueue) throws PssInternalException {
    UiMessage message = new UiMessage(11777, "queue delay");
    message.setParameter("queue-name", dataQueue.getType());
    message.setParameter("max-delay-time", m_totalDelaysPerQueue);
    message.setParameter("number-monitored-time-slices", StsRegistrySettings.getInstance().getSettingInt("number-of-time-slice-to-check"));
    message.setParameter("details", m_details.toString());
    addMessage(message);
  }

  private void addInstanceDelayMessage(StsQueue dataQueue, int instanceIdInProxy, int numberOfDelays) throws PssInternalException {
    DbProxy proxy = DbProxy.loadById(getAgent().getProxyId(), true);
    DbInstance instance = DbInstance.loadByProxyAndTranslatedId(proxy, instanceIdInProxy, false);
    // An id that does not resolve to an instance stops here, so its delays stay in the server
    // total and it gets no instance message.
    if (instance == null) {
      return;
    }

    if (!RegisteredProductJ2ee.isJ2eeRemote(instance)) {
      // Delays of an instance that is not J2EE remote and reached the per-instance limit come back
      // out of the server total. With a limit of 3, instance A with 4 recent slices adds 4 and
      // then removes 4, while instance B with 2 slices keeps 2, leaving 2.
      m_totalDelaysPerQueue -= numberOfDelays;
    }

    // The subtraction above happens before this filter, so it also applies to instances the agent
    // is not related to.
    if (!getAgent().getRelatedInstances().contains(instance.getId())) {
      return;
    }

    UiMessage message = new UiMessage(11778, "instance queue delay");
    message.setParameter("technology", instance.getTechnologyCode().getResourceTextSafe());
    message.setParameter("instance", instance.getName());
    message.setParameter("server", instance.getServer().getName());
    message.setParameter("proxy", proxy.getAlias());
    message.setParameter("queue-name", dataQueue.getType());
    message.setParameter("max-delay-time", numberOfDelays);
    message.setParameter("number-monitored-time-slices", StsRegistrySettings.getInstance().getSettingInt("number-of-time-slice-to-check"));
    addMessage(message);
  }
}
