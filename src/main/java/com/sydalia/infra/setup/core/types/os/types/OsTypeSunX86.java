/*
 * Describes a Solaris host on x86 to the OsType hierarchy. It matches the SPARC type except that
 * both names are "SunOS_x86", so the two processor kinds get distinct type and package names.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * Solaris on an x86 processor. ServerConnectionUnix gives this name to a SunOS host whose processor is not sparc.
 */
public class OsTypeSunX86 extends OsType
  {

    // -------------------------------
    public OsTypeSunX86()
      // -------------------------------
      {
        super("SunOS_x86");
      }

    // -------------------------------
    @Override
    public String getPackageName()
      // -------------------------------
      {
        // Matches the name given to the superclass, so the type name and package name stay the
        // same.
        return ("SunOS_x86");
      }

    // ------------------------------------------
    public OsFlavor getOsFlavor()
      // ------------------------------------------
      {
        return (new OsFlavorUnix());
      }

    // -------------------------------------------------
    @Override
    public String getPackageSelfExtractSuffix()
      // -------------------------------------------------
      {
        // Returns an empty string rather than null, as the SPARC type does.
        return "";
      }
  }
