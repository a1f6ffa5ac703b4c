/*
 * Linux operating system type with code and package name "Linux", the Unix flavor and an empty
 * self-extracting suffix. It also maps a CPU model to a hardware model string: AMD gives "x86_64",
 * and every other model gives "ia64".
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * Linux uses the Unix flavor; uname reports it as "Linux".
 */
public class OsTypeLinux extends OsType
  {

    // -------------------------------
    public OsTypeLinux()
      // -------------------------------
      {
        super("Linux");
      }

    // -------------------------------
    @Override
    public String getPackageName()
      // -------------------------------
      {
        return ("Linux");
      }

    // ------------------------------------------
    public OsFlavor getOsFlavor()
      // ------------------------------------------
      {
        // A new Unix flavor object is built on each call.
        return (new OsFlavorUnix());
      }

    // -------------------------------------------------
    @Override
    public String getPackageSelfExtractSuffix()
      // -------------------------------------------------
      {
        return "";
      }

    /**
     * Hardware model strings returned by getOsHardwareModel.
     */
    public static final String MODEL_LINUX_AMD64 = "x86_64";
    public static final String MODEL_LINUX_IA64 = "ia64";

    // --------------------------------------------------------
    public String getOsHardwareModel(CpuModel cpuModel)
      // --------------------------------------------------------
      {
        // cpuModel must not be null, since equals is called on it, and a null argument throws
        // NullPointerException.
        if (cpuModel.equals(CpuModel.AMD))
          {
            return (MODEL_LINUX_AMD64);
          }
        return (MODEL_LINUX_IA64);
      }
  }
