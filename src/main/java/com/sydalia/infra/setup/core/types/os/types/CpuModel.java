/*
 * Holds a fixed set of CPU model codes as shared constants and turns a code string back into one
 * of them through produce. The lookup table is built from the AMD and ITANIUM constants on the
 * first produce call, so produce can resolve only those two codes.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

public class CpuModel extends Code
  {

    public static final CpuModel AMD = new CpuModel("AMD");

    public static final CpuModel ITANIUM = new CpuModel("ITANIUM");

    /**
     * Stays null until the first produce call fills it. After that, every later lookup uses the
     * same table.
     */
    private static ObjectsTable<CpuModel> m_types = null;

    // ----------------------------------------------------------------
    public static CpuModel produce(String code) throws PssInternalException
      // ----------------------------------------------------------------
      {
        if (m_types == null)
          {
            ObjectsTable<CpuModel> types = new ObjectsTable<>();
            types.addType(CpuModel.AMD);
            types.addType(CpuModel.ITANIUM);
            m_types = types;
          }
        return (m_types.get(code));
      }

    // ----------------------------------------
    private CpuModel(String code)
      // ----------------------------------------
      {
        super(code);
      }
  }
