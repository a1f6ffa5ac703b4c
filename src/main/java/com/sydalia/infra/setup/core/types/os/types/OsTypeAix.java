/*
 * AIX operating system type. Its code and package name are both "AIX", it maps to the Unix flavor,
 * and its self-extracting package suffix is empty.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;

/**
 * AIX uses the Unix flavor; uname reports it as "AIX".
 */
public class OsTypeAix extends OsType
  {

    // -------------------------------
    public OsTypeAix()
      // -------------------------------
      {
        super("AIX");
      }

    // -------------------------------
    @Override
    public String getPackageName()
      // -------------------------------
      {
        return ("AIX");
      }

    // ------------------------------------------
    public OsFlavor getOsFlavor()
      // ------------------------------------------
      {
        // Each call builds a new flavor object, so callers must compare flavors with equals rather
        // than ==.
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
