/*
 * Reads per-product defaults for block-start, which starts as true, and
 * remove-uninstall-in-reinstall, which starts as false, from the product's defaults element. A
 * missing product, defaults element or child keeps the starting value. ActionItemRegistryEntry
 * takes these values before applying its own settings.
 */
package com.sydalia.infra.actionitem.core.registry;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

public class ProductsRegistryDefaults
{
  private boolean m_blockStart = true;
  private boolean m_removeUninstallInReinstall = false;

  public ProductsRegistryDefaults(String productName) throws PssInternalException
  {    
    // The product name is used as a child element name under the products directory. A missing
    // child gives null, which the other constructor treats as having no overrides.
    this(QuickRegistry.getTree("/registry/products/infrastructure/action-item/products/").getChild(productName));
  }
  
  public ProductsRegistryDefaults(Element xmlProduct)
  {
    if(xmlProduct == null)
    {
      return;
    }
    Element xmlInternal = xmlProduct.getChild("defaults");
    if(xmlInternal == null)
    {
      return;
    }
    String temp = xmlInternal.getChildText(ActionItemRegistryEntry.BLOCK_START);
    if(temp != null)
    {
      m_blockStart = Boolean.parseBoolean(temp);
    }
    temp = xmlInternal.getChildText(ActionItemRegistryEntry.REMOVE_UNINSTALL_IN_REINSTALL);
    if(temp != null)
    {
      m_removeUninstallInReinstall = Boolean.parseBoolean(temp);
    }
  }
  
  public boolean getBlockStart()
  {
    return m_blockStart;
  }
  
  public boolean getRemoveUninstallInReinstall()
  {
    return m_removeUninstallInReinstall;
  }
}
