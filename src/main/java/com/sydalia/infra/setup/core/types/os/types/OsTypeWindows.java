/*
 * Describes the Windows type: code and database name "Windows NT", package name "WIN", the Windows
 * flavor, a ".exe" self-extract suffix and a separate "Windows" code for translation. It also maps
 * a CpuModel to a hardware model string.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;

public class OsTypeWindows extends OsType
  {

    /**
     * Hardware model strings for Windows. getOsHardwareModel returns only the IA64 and AMD64
     * values.
     */
    public static final String MODEL_WIN_32 = "x86";
    public static final String MODEL_WIN_IA64 = "IA64";
    public static final String MODEL_WIN_AMD64 = "AMD64";

    // ------------------------------------
    public OsTypeWindows()
      // ------------------------------------
      {
        super("Windows NT");
      }

    // -------------------------------------------
    public String getPackageName()
      // -------------------------------------------
      {
        return ("WIN");
      }

    // -------------------------------------------
    public OsFlavor getOsFlavor()
      // -------------------------------------------
      {
        // Uses the Windows flavor, so the instanceof check in isUlimitRequired gives false for
        // this type.
        return (new OsFlavorWindows());
      }

    // -------------------------------------------------
    @Override
    public String getPackageSelfExtractSuffix()
      // -------------------------------------------------
      {
        return (".exe");
      }

    // ----------------------------------------------
    @Override
    protected String getCodeForTranslation()
      // ----------------------------------------------
      {
        // Overrides the code used for translation, so it differs from the database name "Windows
        // NT".
        return ("Windows");
      }

    // --------------------------------------------------------
    public String getOsHardwareModel(CpuModel cpuModel)
      // --------------------------------------------------------
      {
        // cpuModel must not be null. Matching uses equals: AMD gives "AMD64", and every other
        // model, ITANIUM included, gives "IA64".
        if (cpuModel.equals(CpuModel.AMD))
          {
            return (MODEL_WIN_AMD64);
          }
        return (MODEL_WIN_IA64);
      }
  }
