/*
 * A product code built on the code "SY". It links to the shared Sybase technology code and names
 * "sybase" as its product folder.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class ProductCodeSybase extends ProductCode {

  public ProductCodeSybase() {
    super("SY");
  }

  @Override
  public TechnologyCode getTechnologyCode() throws PssInternalException {
    // Returns the shared technology constant from RegisteredProductSybase rather than a new
    // instance.
    return RegisteredProductSybase.TECHNOLOGY_SYBASE;
  }

  @Override
  public String getProductFolder() throws PssInternalException {
    return "sybase";
  }
}
