/*
 * Defines a fixed set of .NET instance kinds as shared constants, each holding a string value, and
 * finds a constant by its string or lists the accepted strings through the base class lookups.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.enums.base.I3Enum;

import java.util.Collection;

public class DotNetInstanceType extends I3Enum
{
  ///////////////////////////////////////////////////////////////////////
  // Inner data members

  public static final DotNetInstanceType WEB = new DotNetInstanceType("web");
  public static final DotNetInstanceType SQL = new DotNetInstanceType("sql-server");
  public static final DotNetInstanceType GENERAL = new DotNetInstanceType("general");



  ///////////////////////////////////////////////////////////////////////
  // Constructors and initialization


  protected DotNetInstanceType(String value)
  {
    // The class object passed here is the same key that getEnumByName and getValidCodes give to
    // the base lookups.
    super(DotNetInstanceType.class, value);
  }



  ///////////////////////////////////////////////////////////////////////
  // Functions


  public static DotNetInstanceType getEnumByName(String value)
    throws PssInternalException
  {
    // Despite its name, the lookup goes by the string value, such as "sql-server", not by the
    // field name SQL; the cast holds because the class key matches.
    return (DotNetInstanceType) getEnumByValue(DotNetInstanceType.class, value);
  }



  public static Collection<String> getValidCodes()
  {
    return getValidCodes(DotNetInstanceType.class);
  }

}
