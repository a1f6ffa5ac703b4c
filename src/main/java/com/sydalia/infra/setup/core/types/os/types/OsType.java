/*
 * Base class for the operating system types used by setup. Each concrete type supplies a code,
 * which doubles as its database name, plus a package name, a self-extract suffix and an OS flavor.
 * Default behaviour covers the resource text prefix, whether a ulimit is needed (which follows
 * from the flavor), and a hardware model that is null unless a subtype overrides it.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.util.collection.Code;

public abstract class OsType extends Code
  {

    // ------------------------
    public OsType(String code)
      // ------------------------
      {
        super(code);
      }

    // ----------------------------
    public final String getDbName()
      // ----------------------------
      {
        // The database name is the code itself, so FactoryOsType can key its lookup table on it.
        // Being final, no subtype can make the two differ.
        return (getCode());
      }

    // -----------------------------------
    public abstract String getPackageName();
    // -----------------------------------

    // --------------------------------------------
    public abstract String getPackageSelfExtractSuffix();
    // --------------------------------------------

    // ---------------------------------------
    public abstract OsFlavor getOsFlavor();
    // ---------------------------------------

    // -------------------------------------------------
    protected String getResourceTextPrefix()
      // -------------------------------------------------
      {
        return ("IN_OS_TYPE_");
      }

    // --------------------------------------------------------
    public boolean isUlimitRequired()
      // --------------------------------------------------------
      {
        // The data segment limit is a Unix shell setting; Windows has none.
        return (getOsFlavor() instanceof OsFlavorUnix);
      }

    // --------------------------------------------------------
    public String getOsHardwareModel(CpuModel model)
      // --------------------------------------------------------
      {
        // The default gives null for any CPU model. OsTypeWindows overrides it to map CPU models
        // to its model strings.
        return (null);
      }
  }
