/*
 * A technology code built on "SY" with fixed capability answers. Only the SQL Server support flag
 * is true. Its focal product is always the shared Sybase product code.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class TechnologyCodeSybase extends TechnologyCode {

  public TechnologyCodeSybase() {
    super("SY");
  }

  @Override
  public ProductCode getFocalProductCode(DbProxy dbProxy) {
    return RegisteredProductSybase.PRODUCT_CODE;
  }

  /**
   * Every capability method in this class returns a constant. isSupportForPwSqlServer is the only
   * one that returns true.
   */
  @Override
  public boolean isSupportForPwOracle() throws PssInternalException {
    return false;
  }

  @Override
  public boolean isSupportForPwSqlServer() throws PssInternalException {
    return true;
  }

  @Override
  public boolean isAutoAdded() throws PssInternalException {
    return false;
  }

  @Override
  public boolean isClusterSupport() throws PssInternalException {
    return false;
  }

  @Override
  public boolean isShowHistoricalDataSupported() throws PssInternalException {
    return false;
  }
}
