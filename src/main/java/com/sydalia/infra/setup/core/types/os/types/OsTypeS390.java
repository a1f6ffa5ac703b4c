/*
 * Describes the s390 type. Both its code, which is also its database name, and its package name
 * are "s390". It uses the Unix flavor and has an empty self-extract suffix.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

public class OsTypeS390 extends OsType
  {

    // -------------------------------
    public OsTypeS390()
      // -------------------------------
      {
        super("s390");
      }

    // -------------------------------
    @Override
    public String getPackageName()
      // -------------------------------
      {
        return ("s390");
      }

    // ---------------------------------------------------
    public OsFlavor getOsFlavor()
      // ---------------------------------------------------
      {
        // A new OsFlavorUnix is made on each call, so isUlimitRequired returns true for s390.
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
