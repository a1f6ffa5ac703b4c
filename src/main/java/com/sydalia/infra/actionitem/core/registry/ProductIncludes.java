/*
 * Resolves include references in product resource XML. The constructor collects each child of the
 * product's includes element, keyed by its mandatory name attribute. replace rebuilds a resource
 * tree, copying elements recursively and substituting every include element with the children of
 * the named fragment.
 */
package com.sydalia.infra.actionitem.core.registry;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public class ProductIncludes
{
  private HashMap<String , Element> m_includes = new HashMap<String , Element>();
  
  public ProductIncludes(Element product) throws PssInternalException
  {
    Element xmlIncludes = product.getChild("includes");
    if(xmlIncludes == null)
    {
      return;
    }
    for(Object xmlObject : xmlIncludes.getChildren())
    {
      Element xml = (Element)xmlObject;
      String name = XMLUtility.getAttributeMandatory(xml, "name");
      m_includes.put(name, xml);
    }
  }
  
  public Element replace(Element resource) throws PssInternalException
  {
    Element result = new Element(resource.getName());
    String text = resource.getTextTrim();
    if(text != null)
    {
      result.setText(text);
    }
    // removeContent empties the input element, so the source tree is left without children. Only
    // child elements are carried over; other content is dropped, apart from the trimmed text set
    // above.
    List removedObjects = resource.removeContent();
    for(Object object : removedObjects)
    {
      if(!(object instanceof Element))
      {
        continue;
      }
      Element xml = (Element)object;
      if(!xml.getName().equals("include"))
      {
        result.addContent(replace(xml));
        continue;
      }
      String name = XMLUtility.getAttributeMandatory(xml, "name");
      Element include = m_includes.get(name);
      if(include == null)
      {
        throw new InfraException(null, "no include fragment named '" + name + "' in the product includes");
      }
      // The fragment is cloned so that the stored copy keeps its children for later includes.
      // Included children are not scanned for nested includes.
      include = (Element)include.clone();
      result.addContent(include.removeContent());
    }
    return result;
  }
}
