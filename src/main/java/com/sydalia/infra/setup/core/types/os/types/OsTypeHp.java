/*
 * Describes HP-UX as a Unix type. Its code, and therefore its database name, and its package name
 * are both "HP-UX", and it has no self-extract suffix.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

public class OsTypeHp extends OsType
  {

    // -------------------------------
    public OsTypeHp()
      // -------------------------------
      {
        super("HP-UX");
      }

    // -------------------------------
    @Override
    public String getPackageName()
      // -------------------------------
      {
        return ("HP-UX");
      }

    // ------------------------------------------
    public OsFlavor getOsFlavor()
      // ------------------------------------------
      {
        // A new OsFlavorUnix is made on each call. This is why isUlimitRequired reports true for
        // HP-UX.
        return (new OsFlavorUnix());
      }

    // -------------------------------------------------
    @Override
    public String getPackageSelfExtractSuffix()
      // -------------------------------------------------
      {
        // The suffix is empty, unlike the ".exe" that the Windows type returns.
        return "";
      }
  }
