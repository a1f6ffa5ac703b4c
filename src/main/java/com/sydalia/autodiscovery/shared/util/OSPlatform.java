package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.string.EnhancedString;

/**
 * Holds a free-text OS type, a version, a bit count and a flavor. Each is set on its own, so they
 * only agree when the caller sets them from the same source.
 */
public class OSPlatform
{

  /**
   * The real OS description.
   */
  private String        m_osType;

  private String        m_version;    // OS version

  /**
   * The number of bits this OS has. Since there are only 32 and 64 bit types currently, this number will be either 32
   * or 64.
   */
  private int           m_numOfBits;

  private OSFlavor      m_osFlavor;  // aix,linux,sun,hp,osf1,windows or null if unknown.

  public static enum OSFlavor
                             {HP,LINUX,SUN,OSF1,AIX,WINDOWS};

  /**
   * The constructor
   * 
   * @param osType -
   *          the OS type (e.g. HP-UX, SunOS)
   */
  public OSPlatform(String osType)
  {
    m_osType = osType;
  }

  /**
   * Construct the platform description percisely according to the given OSPlatform parameter
   * @param osPlatform
   */
  public OSPlatform(OSPlatform osPlatform)
  {
    // Copies all four fields, so the new instance describes the same platform.
    this(osPlatform.getOSType());
    m_version = osPlatform.getVersion();
    m_numOfBits = osPlatform.getNumOfBits();
    m_osFlavor = osPlatform.getOSFlavor();
  }

  /**
   * Set the OS description type, regardless of the operating system
   * 
   * @param osType
   */
  public void setOSType(String osType)
  {
    m_osType = osType;
  }

  /**
   * Get the OS real type
   * 
   * @return m_osType
   */
  public String getOSType()
  {
    return m_osType;
  }

  /**
   * 
   * @param osFlavor the OS flavor type for which the description is required
   * @return the OS flavor description (e.g. "HP-UX"). If unknown, "N/A" will be returned.
   */
  public static String getOSFlavorDescription(OSFlavor osFlavor)
  {
    String rc = null;
    if (osFlavor == null)
      return "N/A";
    switch (osFlavor)
    {
      case HP:
        rc = "HP-UX";
        break;
      case LINUX:
        rc = "Linux";
        break;
      case SUN:
        rc = "SunOS";
        break;
      case OSF1:
        rc = "OSF1";
        break;
      case AIX:
        rc = "AIX";
        break;
      case WINDOWS:
        rc = "Windows";
        break;
      // Not reached by the current constants. It covers any constant later added to OSFlavor
      // without its own case.
      default:
        rc = "N/A";
        break;
    }

    return rc;
  }

  /**
   * This one is used to detect the known type of this machine (e.g. sun, lin, hp etc)
   * 
   * @return m_osFlavor
   */
  public OSFlavor getOSFlavor()
  {
    return m_osFlavor;
  }

  /**
   * Set the OS flavor type according to the given OS name
   * @param osName - the OS name from which the flavor is derived
   */
  public void setOSFlavor(String osName)
  {
    // The flavor comes only from the name passed here, never from m_osType.
    m_osFlavor = translateOSNameToFlavor(osName);
  }

  /**
   * Get the OS flavor in a String representation (e.g. "HP-UX")
   * 
   * @return the OS flavor in a String representation 
   * @see getOSFlavorDescription
   */
  public String getOSFlavorDescription()
  {
    return getOSFlavorDescription(m_osFlavor);
  }
  
  /**
   * 
   * @param osName the OS name in a String representation
   * @return OSFlavor - the OS flavor matching the given name, or null if unknown
   * 
   */
  static public OSFlavor translateOSNameToFlavor(String osName)
  {
    OSFlavor rc = null;

    // Matching is by substring and the first test that hits wins, so the order of these checks
    // decides the result. "HP-UX" lowers to "hp-ux" and gives HP, and "SunOS" gives SUN. Any name
    // containing "aix" is AIX whatever else it holds. No hit leaves null.
    String loweredOsName = EnhancedString.lower(osName);
    if (loweredOsName.indexOf("aix") >= 0)
    	rc = OSFlavor.AIX;
    else if (loweredOsName.indexOf("linux") >= 0)
      rc = OSFlavor.LINUX;
    else if (loweredOsName.indexOf("sun") >= 0)
    	rc = OSFlavor.SUN;
    else if (loweredOsName.indexOf("hp") >= 0)
    	rc = OSFlavor.HP;
    else if (loweredOsName.indexOf("osf1") >= 0)
    	rc = OSFlavor.OSF1;
    else if (loweredOsName.indexOf("windows") >= 0)
    	rc = OSFlavor.WINDOWS;

    return rc;
  }

  /**
   * Get the number of bits that this platform OS has (e.g. 32 or 64 bit)
   * @return m_numOfBits
   */
  public int getNumOfBits()
  {
    return m_numOfBits;
  }

  /**
   * Set the number of bits that this platform OS has (e.g. 32 or 64 bit)
   * @param numOfBits
   */
  public void setNumOfBits(int numOfBits)
  {
    this.m_numOfBits = numOfBits;
  }

  /**
   * Get the version of this OS as String
   * @return
   */
  public String getVersion()
  {
    return m_version;
  }

  /**
   * Set the version of this OS
   * @param version
   */
  public void setVersion(String version)
  {
    this.m_version = version;
  }

  /**
   * Get the OSPlatform represented as a string
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    // An unset type or version prints as "null", and an unset bit count as 0.
    sb.append("OSType:" + m_osType);
    sb.append(" OSVersion:" + m_version);
    sb.append(" OSFlavor:" + getOSFlavorDescription(m_osFlavor));
    sb.append(" OSBits:" + m_numOfBits);
    
    return sb.toString();
  }
}
