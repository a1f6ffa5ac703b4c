/*
 * Checks whether the FP installation of a product answers and adds a message naming the product
 * and FP when it does not. The product code comes from the product-code setting when that is
 * present. Otherwise it is the focal product of the agent's product, resolved through the server's
 * proxy.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerConnectProductFocal extends AbstractRemoteIvpAnalyzer {
  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    AgentVirtual agent = getAgent();
    DbProxy proxy = agent.getServer().getProxy();

    String productCode = getSettings().getSetting("product-code", false);
    if (productCode == null) {
      ProductCode product = agent.getProductCode();
      ProductCode focal = product.getFocalProduct(proxy);
      productCode = focal.getCode();
    }

    // For example, product code ABC gives /product_n_code/ABC/FP.
    String alias = "/product_n_code/" + productCode + "/FP";

    // the check runs as a non-main thread; the original flag is restored afterwards
    boolean isMain = MainThread.isMainThread();
    try {
      MainThread.setMainThread(false);
      CommunicationVerifier verifier = new CommunicationVerifier();
      if (verifier.isAgentUp(alias)) {
        return;
      }
    } finally {
      // Restoring the flag in finally resets it both on the early return when the product is up
      // and when the verifier throws.
      MainThread.setMainThread(isMain);
    }

    UiMessage message = new UiMessage(11583, "focal down");
    message.setParameter("product", productCode);
    message.setParameter("installation", "FP");
    addMessage(message);
  }
}
