/*
 * Describes a Solaris host on SPARC to the OsType hierarchy. The name passed to the superclass and
 * the package name are both "SunOS", the flavor is Unix, and there is no self-extract suffix.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * Solaris on SPARC; uname reports it as "SunOS".
 */
public class OsTypeSunOs extends OsType
  {

    // -------------------------------
    public OsTypeSunOs()
      // -------------------------------
      {
        super("SunOS");
      }

    // -------------------------------
    @Override
    public String getPackageName()
      // -------------------------------
      {
        return ("SunOS");
      }

    // ------------------------------------------
    public OsFlavor getOsFlavor()
      // ------------------------------------------
      {
        // Creates a new OsFlavorUnix on every call rather than sharing one instance.
        return (new OsFlavorUnix());
      }

    // -------------------------------------------------
    @Override
    public String getPackageSelfExtractSuffix()
      // -------------------------------------------------
      {
        // Returns an empty string, not null.
        return "";
      }
  }
