/*
 * Stands for an unrecognised system. Its code, and therefore its database name, is "(Unknown)",
 * its package name is "Other", and it is treated as Unix with no self-extract suffix.
 * FactoryOsType registers it for database lookup but leaves it out of the installable types.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

public class OsTypeOther extends OsType
  {

    // ----------------------------------
    public OsTypeOther()
      // ----------------------------------
      {
        super("(Unknown)");
      }

    // ---------------------------------------------
    public String getPackageName()
      // ---------------------------------------------
      {
        return ("Other");
      }

    // ---------------------------------------------
    public OsFlavor getOsFlavor()
      // ---------------------------------------------
      {
        // Defaults to the Unix flavor, so an unknown system still gets isUlimitRequired true.
        return (new OsFlavorUnix());
      }

    // -------------------------------------------------
    @Override
    public String getPackageSelfExtractSuffix()
      // -------------------------------------------------
      {
        return "";
      }
  }
