package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.dashboard.core.Status;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * The Class Criticality.
 */
public class Criticality extends Code {

  /**
   * A lower code means higher criticality: 10 is high, 20 is medium and 30 is low.
   */
  private static final int CRITICALITY_HIGH = 10;
  private static final int CRITICALITY_MEDIUM = 20;
  private static final int CRITICALITY_LOW = 30;
  /**
   * The default is the medium code, 20.
   */
  public static final int CRITICALITY_DEFAULT = CRITICALITY_MEDIUM;

  /** The Constant HIGH. */
  public static final Criticality HIGH = new Criticality(String.valueOf(CRITICALITY_HIGH), Status.HIGH);
  /** The Constant MEDIUM. */
  public static final Criticality MEDIUM = new Criticality(String.valueOf(CRITICALITY_MEDIUM), Status.MEDIUM);
  /** The Constant LOW. */
  public static final Criticality LOW = new Criticality(String.valueOf(CRITICALITY_LOW), Status.LOW);

  private Status m_status;

  /**
   * Instantiates a new criticality.
   *
   * @param code Criticality code
   * @param status Criticality status
   */
  private Criticality(String code, Status status) {
    super(code);
    m_status = status;
  }

  /**
   * Gets the numeric value of the code.
   *
   * @return the value
   */
  public int getValue() {
    // Parses the string code. A non-numeric code, such as the "false" placeholder in printFilter,
    // throws NumberFormatException.
    return Integer.valueOf(getCode());
  }

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.collection.Code#getResourceTextPrefix()
   */
  @Override
  protected String getResourceTextPrefix() {
    return "IN_CRITICALITY_CODE_";
  }

  /**
   * Prints the filter.
   *
   * @param language the language
   * @return the rowset
   * @throws PssInternalException the pss internal exception
   */
  public static Element printFilter(UiLanguage language) throws PssInternalException {
    // Placeholder entry with code "false", passed for the first two rowset positions.
    final Criticality CRITICALITY_NOT_CHANGING = new Criticality("false", Status.OK);
    // The placeholder is built on each call and is not one of the shared constants, so produce
    // never returns it.
    return getRowset(language, CRITICALITY_NOT_CHANGING, CRITICALITY_NOT_CHANGING, HIGH, MEDIUM, LOW);
  }
  
  /**
   * Gets the icon.
   *
   * @param code the code
   * @return the icon
   */
  public static String getIconId(int code) {
    // Only 10 and 20 have their own icons. Code 30 and any unrecognised code share the default.
    switch(code) {
    case CRITICALITY_HIGH: return "462";
    case CRITICALITY_MEDIUM: return "461";
    default: return "460";
    }
  }
  
  /**
   * Gets the icon id.
   *
   * @return the icon id
   */
  public String getIconId() {
    // The same parsing rule as getValue applies: a non-numeric code throws before the icon lookup.
    int code = Integer.valueOf(getCode());
    return getIconId(code);
  }
  
  /**
   * Produce.
   *
   * @param criticality the criticality
   * @return the criticality
   * @throws PssInternalException 
   */
  public static Criticality produce(int criticality) throws PssInternalException {
    // Returns the shared constant for 10, 20 or 30, so results can be compared by reference. Any
    // other code throws.
    switch (criticality) {
    case CRITICALITY_HIGH:
      return HIGH;
    case CRITICALITY_MEDIUM:
      return MEDIUM;
    case CRITICALITY_LOW:
      return LOW;
    default:
      throw new PssInternalException("Unrecognized criticality code");
    }
  }
  
  /**
   * Gets the status.
   *
   * @return the status
   */
  public Status getStatus() {
    return m_status;
  }

}
