/*
 * Identifies the .NET product to the setup core with the code "DN", maps it to the registered .NET
 * technology, and names "dotnet" as its product folder.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The product code for .NET
 */
public class ProductCodeDotNet extends ProductCode
{
  public ProductCodeDotNet()
  {
    // This is the same "DN" string that TechnologyCodeDotNet uses, though product and technology
    // codes are separate types.
    super("DN");
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public TechnologyCode getTechnologyCode()
    throws PssInternalException
  {
    return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String getProductFolder()
    throws PssInternalException
  {
    return "dotnet";
  }
}
