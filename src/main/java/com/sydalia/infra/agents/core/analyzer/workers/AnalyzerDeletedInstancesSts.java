/*
 * Runs only for the FOCAL installation of the Insight or PW product. It asks that product's FP,
 * through an alias under the server's proxy, for a set of deleted instances, passing a TTL made
 * from configured time slices. When the set is not empty, it adds one message listing the
 * instances with the TTL in seconds.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.sts.core.StsDeletedInstances;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashSet;
import java.util.Set;

public class AnalyzerDeletedInstancesSts extends AbstractLocalIvpAnalyzer {
  public static final int ERROR = 11299;

  @Override
  protected void analyzeOnMain() throws PssInternalException {
    if (!isRelevant()) {
      return;
    }

    DbProxy proxy = getAgent().getServer().getProxy();
    // For example, proxy id 3 and product code X give /proxy/3/product_n_code/X/FP.
    String alias = "/proxy/" + proxy.getId() + "/product_n_code/" + getAgent().getProductCode() + "/FP";

    HashSet<String> instances = StsDeletedInstances.sendRequestDeletedInstances(alias, getTtlMilliseconds());
    // An empty set adds no message.
    if (instances.size() == 0) {
      return;
    }

    addMessage(getMessage(instances));
  }

  /**
   * Public and static, so the message can be built for any set outside an agent run. The TTL is
   * truncated to whole seconds: 90500 gives 90.
   */
  public static UiMessage getMessage(Set<String> instances) throws PssInternalException {
    long timeSeconds = getTtlMilliseconds() / 1000;
    UiMessage message = new UiMessage(ERROR, "deleted instances data reporting");
    message.setParameter("seconds", timeSeconds);
    message.setParameter("instances", new EnhancedSet(instances).toNiceString());
    return message;
  }

  /**
   * The slice count times the slice size; 5 slices of 60000 give 300000.
   */
  public static long getTtlMilliseconds() throws PssInternalException {
    int slices = StsRegistrySettings.getInstance().getSettingInt("sts-ivp-deleted-instance-data-slices");
    return slices * StsRegistrySettings.getInstance().getTimesliceSize();
  }

  /**
   * Every agent other than the FOCAL installation of Insight or PW is skipped before any request
   * is sent.
   */
  private boolean isRelevant() {
    if (!getAgent().getInstallationCode().equals(InstallationCode.FOCAL)) {
      return false;
    }

    ProductCode productCode = getAgent().getProductCode();
    if (productCode.equals(RegisteredProductInsight.PRODUCT_CODE)) {
      return true;
    }

    if (productCode.equals(RegisteredProductPw.PRODUCT_CODE)) {
      return true;
    }

    return false;
  }
}
