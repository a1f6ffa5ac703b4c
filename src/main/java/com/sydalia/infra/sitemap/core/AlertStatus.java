package com.sydalia.infra.sitemap.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

/**
 * The Class AlertStatus.
 */
public class AlertStatus {
  
  /** The Constant CRITICAL_STATUS. */
  public static final AlertStatus CRITICAL_STATUS = produceAlertStatus(AlertStatus.CRITICAL_STATUS_ID);
  /** The Constant WARNING_STATUS. */
  public static final AlertStatus WARNING_STATUS = produceAlertStatus(AlertStatus.WARNING_STATUS_ID);
  /** The Constant NONE_STATUS. */
  public static final AlertStatus NONE_STATUS = produceAlertStatus(AlertStatus.NONE_STATUS_ID);

  /** The Constant ICON_CODE_CRITICAL. */
  private static final String ICON_CODE_CRITICAL = "167";
  /** The Constant ICON_CODE_WARNING. */
  private static final String ICON_CODE_WARNING = "166";
  /** The Constant ICON_CODE_NONE. */
  private static final String ICON_CODE_NONE = "165";
  
  /** The Constant CRITICAL_STATUS_ID. */
  private static final int CRITICAL_STATUS_ID = 2;
  /** The Constant WARNING_STATUS_ID. */
  private static final int WARNING_STATUS_ID = 1;
  /** The Constant NONE_STATUS_ID. */
  private static final int NONE_STATUS_ID = 0;
    
  /** The m_status id. */
  private int m_statusId;
  /** The m_status icon code. */
  private String m_statusIconCode;

  /**
   * Instantiates a new alert status.
   *
   * @param status the status
   * @throws PssInternalException the pss internal exception
   */
  public AlertStatus(int status) throws PssInternalException {
    m_statusId = status;
    // Any id other than 0, 1 or 2 throws here, so no instance is ever created with an unsupported
    // id.
    m_statusIconCode = getStatusIconCode(status);
  }
  
  /**
   * Produce alert status.
   *
   * @param status the status
   * @return the alert status
   */
  private static AlertStatus produceAlertStatus(int status) {
    // The constants above may use the ids and icon codes declared below them because those are
    // compile-time constants and are inlined. Making them non-constant would hand 0 or null to
    // this call during class initialisation.
    try {
      return new AlertStatus(status);
    }
    catch (Exception e) {
      // The exception is dropped and null is returned. The static constants pass only 0, 1 and 2,
      // which never reach the throwing branch.
      return null;
    }
  }
 
  /**
   * Gets the status icon code.
   *
   * @param status the status
   * @return the status icon code
   * @throws PssInternalException the pss internal exception
   */
  private String getStatusIconCode(int status) throws PssInternalException {
    // 0 is none, 1 is warning and 2 is critical, and each has its own icon code.
    switch (status) {
    case NONE_STATUS_ID:
      return ICON_CODE_NONE;
    case WARNING_STATUS_ID:
      return ICON_CODE_WARNING;
    case CRITICAL_STATUS_ID:
      return ICON_CODE_CRITICAL;
    default:
      throw new PssInternalException("Unsupported Alet status code - " + status);
    }
  }

  /**
   * Gets the status id.
   *
   * @return int
   */
  public int getStatusId() {
    return m_statusId;
  }

  /**
   * Gets the status icon code.
   *
   * @return String
   */
  public String getStatusIconCode() {
    return m_statusIconCode;
  }
  
  /**
   * Gets the status tool tip.
   *
   * @param language the language
   * @return the status tool tip
   */
  public String getStatusToolTip(UiLanguage language) {
    // The key ends in the status id; for example, status 2 looks up "ENVIRONMENT_ALERT_STATUS_2".
    return new UiMessageConstants(language).getConstantSafe("ENVIRONMENT_ALERT_STATUS_" + getStatusId());
  }

}
