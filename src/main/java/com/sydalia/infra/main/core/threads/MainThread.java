package com.sydalia.infra.main.core.threads;

import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Keeps track if the current thread is the main.<br>
 * The main public method inquiring about the state of the JVM is
 * isMainJvm.
 *
 *
 */
public class MainThread {

  /**
   * A per-thread flag. Every thread starts as non-main until setMainThread(true) is called on it.
   */
  private static ThreadLocal<Boolean> m_isMainThread = new ThreadLocal<Boolean>() {
    @Override
    protected synchronized Boolean initialValue() {
      return false;
    }
  };

  /**
   * Returns whether the current thread has been marked as main
   *
   * @return true if the current thread is marked as main
   */
  public static boolean isMainThread() {

    if (m_isMainThread.get()) {
      return true;
    }

    return false;

  }

  public static void setMainThread(boolean isMain) {

    // At FINEST, every change is logged with a stack trace so the caller can be identified.
    if (MainLogger.getLogger().isLoggerLevelEnabled(Level.FINEST)) {
      MainLogger.getLogger().finest("set to main " + isMain,
        new Exception("stack"));
    }

    m_isMainThread.set(isMain);
  }

  /**
   * The only method that satisfies the q "in main" for the entire JVM
   *
   * @return true if in main
   * @throws PssInternalException
   */
  public static boolean isMainJvm() throws PssInternalException {

    // A JVM outside I3FP, such as an agent, never counts as main.
    if (!CommunicationForI3FP.inI3FP) {
      // dont run this on an agent
      return false;
    }

    MainRegistryDetails main = MainRegistryDetails.getInstance();

    SiteConfigParms parms = new SiteConfigParms();

    // No main host configured yet, so this JVM counts as the main.
    if (new EnhancedString(main.getMainHost()).isEmptyOrNull()) {
      return true;
    }

    // The host must equal the local server address exactly, and then the port must match as well.
    if (!main.getMainHost().equals(parms.getI3FPServerAddress())) {
      return false;
    }

    if (main.getMainPort() != parms.getI3FPServerPort()) {
      return false;
    }

    return true;
  }

  /**
   * For scheduled tasks: marks the current thread main only when this JVM is the main, and returns
   * whether it did.
   */
  public static boolean handleMainScheduledTask()
    throws PssInternalException {

    if (isMainJvm()) {
      setMainThread(true);
      return true;
    }

    return false;
  }

  /**
   * Clears the main mark of the current thread when the request carries the
   * attribute main="false"
   *
   * @param request
   * @throws PssInternalException
   */
  public static void setMainThreadBypass(Element request)
    throws PssInternalException {

    String mainBypass = request.getAttributeValue("main");

    // Only the value "false" clears the mark. A missing attribute leaves the current mark
    // unchanged.
    if (new EnhancedString(mainBypass).equalsIgnoreNull("false")) {
      MainThread.setMainThread(false);
    }

  }

  /**
   * Throws if this JVM is not the main
   *
   * @throws PssInternalException
   */
  public static void verifyMainJvm() throws PssInternalException {

    if (isMainJvm()) {
      return;
    }

    InfraException e = new InfraException(null, "must be main");
    e.setErrorNumber(11721);
    throw e;
  }

  /**
   * MainRedirectedRequest calls this before tagging a request with the local proxy.
   */
  public static void verifyNotMainThread() throws PssInternalException {

    if (!isMainThread()) {
      return;
    }

    // this should never get here
    InfraException e = new InfraException(null,
      "this must not be run as main thread");
    throw e;
  }

  public static void verifyMainThread() throws PssInternalException {

    if (isMainThread()) {
      return;
    }

    // this should never get here
    InfraException e = new InfraException(null,
      "this must be run as main thread");
    throw e;
  }
}
