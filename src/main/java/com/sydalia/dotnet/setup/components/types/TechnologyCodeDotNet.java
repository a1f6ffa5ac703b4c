/*
 * Describes the .NET technology under the code "DN": its focal point uses the registered .NET
 * product code, its valid applications are ASP and DNT, and it answers fixed capability flags,
 * supporting Oracle, SQL Server and historical data but not auto-adding or clusters.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Technology definition for .NET
 */
public class TechnologyCodeDotNet extends TechnologyCode
{

  public TechnologyCodeDotNet()
  {
    super("DN");
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public ProductCode getFocalProductCode(DbProxy proxy)
  {
    // The proxy is ignored, so every proxy gets the same focal product code.
    return RegisteredProductDotNet.PRODUCT_CODE;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public LinkedList<ApplicationCode> getValidApplications()
  {
    // A new list is built on each call, so a caller that changes it does not affect later calls.
    LinkedList<ApplicationCode> codes = new LinkedList<ApplicationCode>();
    codes.add(ApplicationCode.ASP);
    codes.add(ApplicationCode.DNT);
    return codes;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSupportForPwOracle()
    throws PssInternalException
  {
    return true;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSupportForPwSqlServer()
    throws PssInternalException
  {
    return true;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isShowHistoricalDataSupported()
  {
    return true;
  }



  @Override
  public boolean isAutoAdded() throws PssInternalException { return false; }



  @Override
  public boolean isClusterSupport()
    throws PssInternalException
  {
    return false;
  }
}
