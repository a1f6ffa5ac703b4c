package com.sydalia.infra.main.core.threads;

import com.sydalia.infra.db.manage.SetDbParameters;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.main.core.dispatch.ProxyRequestQueueFactory;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Prepares the main for work. To be run at the start of the what ever starts
 * the main JVM.
 *
 */
public class MainStartup {

  /**
   * Keeps SetDbParameters from running twice when isStartRequired already ran it for an
   * uninitialized install.
   */
  private boolean m_setDbParamsAlreadyDone = false;

  /**
   * Invokes SetDbParameters at most once per instance
   *
   * @throws PssInternalException
   */
  private void runSetDbParams() throws PssInternalException {

    if (m_setDbParamsAlreadyDone) {
      return;
    }

    SetDbParameters.invoke();
    // The flag is set only after invoke returns, so a failed invoke runs again on the next call.
    m_setDbParamsAlreadyDone = true;
  }

  /**
   * Any Exception raised during startup is logged as severe and swallowed, not rethrown.
   */
  public static void start() throws PssInternalException {

    try {
      new MainStartup().startWorker();
    } catch (Exception exception) {
      MainLogger.getLogger().severe("1002800", exception);
    }
  }

  private void startWorker() throws PssInternalException {

    // Nothing below runs unless this JVM is the main once the initialization step is done.
    if (!isStartRequired()) {
      return;
    }

    MainThread.setMainThread(true);

    I3FocalPointMain.checkDatabase(false);

    RegisteredProductInfrastructure.TYPE_MAIN.isInstalled();

    // forces db parameters generation
    runSetDbParams();

    ProxyRequestQueueFactory.recover();

    MainLogger.getLogger().info("1002801", "main starting",
      null);

  }

  private boolean isStartRequired() throws PssInternalException {

    // On an uninitialized registry, the thread is marked main, db parameters are generated and
    // attach runs before the main check. isMainJvm treats an empty main host as main.
    if (!isMainInitialized()) {

      MainThread.setMainThread(true);
      runSetDbParams();

      Attach attach = new Attach();
      attach.invoke(false);
    }

    return MainThread.isMainJvm();
  }

  /**
   * Returns if the main is already set
   *
   * @return true if the main host is set and the main is marked initialized
   * @throws PssInternalException
   */
  public static boolean isMainInitialized() throws PssInternalException {

    // Both a non-empty host and a true initialized flag are required. Any failure while reading
    // the registry counts as not initialized.
    String host;
    boolean initialized;

    try {
      host = QuickRegistry
        .getValue(MainRegistryDetails.REGISTRY_PATH
          + MainRegistryDetails.SETTING_MAIN_HOST);
      initialized = QuickRegistry
        .getValueBoolean(MainRegistryDetails.REGISTRY_PATH
          + MainRegistryDetails.SETTING_MAIN_INITIALIZED);
    } catch (Exception exception) {
      MainLogger.getLogger().fine("assuming main is not initialized",
        exception);
      /*
       * if something went wrong in the elements above registry represents a
       * non-initialized state
       */
      return false;
    }

    if (new EnhancedString(host).isEmptyOrNull()) {
      return false;
    }

    if (!initialized) {
      return false;
    }

    return true;
  }

}
