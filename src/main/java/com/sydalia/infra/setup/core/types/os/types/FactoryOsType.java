/*
 * Maps operating systems to OsType objects in two ways: from the running JVM's os.name and os.arch
 * properties, and from the name stored in the database, which is each type's code as returned by
 * getDbName. The database-name table is static and is filled by the first constructor call, so
 * getByDbName and getAllInstallableTypes can rely on it from any instance. The public constants
 * give a ready-made instance of each concrete type.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

public class FactoryOsType
  {

	public static final OsTypeWindows WIN = new OsTypeWindows();
	public static final OsTypeLinux LINUX = new OsTypeLinux();
	public static final OsTypeAix AIX = new OsTypeAix();
	public static final OsTypeHp HP = new OsTypeHp();
	public static final OsTypeOther OTHER = new OsTypeOther();
	public static final OsTypeS390 S390 = new OsTypeS390();
	public static final OsTypeSunOs SUNOS = new OsTypeSunOs();
	public static final OsTypeSunX86 SUNOS_X86 = new OsTypeSunX86();

	/**
	 * Keys are database names and values are the classes registered for them. Once the first
	 * constructor has run, it holds the eight types listed there.
	 */
	private static ClassesTable<OsType> m_dbNameTable = null;

    // -------------------------
    public FactoryOsType()
      // -------------------------
      {
        if (m_dbNameTable == null)
          {
            ClassesTable<OsType> table = new ClassesTable<>();
            table.addClassHandler(new OsTypeAix().getDbName(), OsTypeAix.class);
            table.addClassHandler(new OsTypeHp().getDbName(), OsTypeHp.class);
            table.addClassHandler(new OsTypeLinux().getDbName(), OsTypeLinux.class);
            table.addClassHandler(new OsTypeS390().getDbName(), OsTypeS390.class);
            table.addClassHandler(new OsTypeSunOs().getDbName(), OsTypeSunOs.class);
            table.addClassHandler(new OsTypeSunX86().getDbName(), OsTypeSunX86.class);
            table.addClassHandler(new OsTypeWindows().getDbName(), OsTypeWindows.class);
            table.addClassHandler(new OsTypeOther().getDbName(), OsTypeOther.class);
            m_dbNameTable = table;
          }
      }

    // ---------------------------------------------------
    public OsType produceByJavaProperty() throws PssInternalException
      // ---------------------------------------------------
      {
        // The substring tests run in a fixed order and the first match wins. For example, "SunOS"
        // with os.arch "x86" gives OsTypeSunX86. Neither S390 nor Other can come from this method.
        String name = EnhancedString.lower(System.getProperty("os.name"));

        if (name.indexOf("windows") != -1)
          {
            return (new OsTypeWindows());
          }
        if (name.indexOf("sunos") != -1)
          {
            if (System.getProperty("os.arch").equals("x86"))
              {
                return (new OsTypeSunX86());
              }
            return (new OsTypeSunOs());
          }
        if (name.indexOf("aix") != -1)
          {
            return (new OsTypeAix());
          }
        if (name.indexOf("hp") != -1)
          {
            return (new OsTypeHp());
          }
        if (name.indexOf("linux") != -1)
          {
            return (new OsTypeLinux());
          }
        // No known substring matched. Callers must handle this null, because OsTypeOther is not
        // used as a fallback here.
        return (null);
      }

    // --------------------------------------------------------------
    public OsType getByDbName(String name) throws PssInternalException
      // --------------------------------------------------------------
      {
        // The name must equal a getDbName value such as "HP-UX" or "Windows NT". The true flag is
        // passed through to ClassesTable unchanged.
        return (m_dbNameTable.getClassInstance(name, true));
      }

    // ---------------------------------------------------------------
    public LinkedList<OsType> getAllInstallableTypes() throws PssInternalException
      // ---------------------------------------------------------------
      {
        LinkedList<OsType> installable = new LinkedList<>();
        for (Object object : m_dbNameTable.getAllHandlers())
          {
            OsType osType = (OsType)object;
            // The Other type stands for an unknown system, so it is skipped. Every other
            // registered handler is added to the list.
            if ((osType instanceof OsTypeOther))
              {
                continue;
              }
            installable.add(osType);
          }
        return (installable);
      }
  }
