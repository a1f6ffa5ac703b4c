package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XMLUtils
{
  private static final String XML_SUFFIX = ".xml";
  
  /**
   * Retrieves text value of the first child of parent element. If the element doesn't have a child with the given
   * name then null returned.
   * 
   * @param element -
   *          the parent element
   * @param childName -
   *          the child name
   * @return the text value - null if not found
   */
  public static String getChildTextValue(Element element, String childName)
  {
    String retVal = null;

    if (element != null)
    {
      // getChild returns the first child with that name in no namespace. A missing child yields
      // null, not an empty string.
      retVal = getTextValue(element.getChild(childName));
    }

    return retVal;
  }

  public static String getTextValue(Element element)
  {
    String retVal = null;
    
    if (element != null)
    {
      // Text is returned untrimmed, and an element with no text gives "".
      retVal = element.getText();
    }

    return retVal;
  }

  /**
   * Retrieves text values of the children of a parent element.
   * 
   * @param parentElement the element that is the parent of all the ChildrenElementName elements.
   * @param ChildrenElementName the element name of the children who's text value we wish to retrieve.
   * @return a list of children text values
   */
  public static List<String> getChildrenTextList(Element parentElement, String ChildrenElementName)
  {
    List<String> childTextList = new ArrayList<String>();
    if(parentElement != null)
    {
      // Texts come back in document order. With a null parent the list is empty, never null.
      List<Element> childList = XmlUtility.getChildren(parentElement, ChildrenElementName);
      
      Iterator<Element> iter = childList.iterator();
      while (iter.hasNext())
      {
        childTextList.add(getTextValue(iter.next()));
      }
      return childTextList;
    }
    else
    {
      return childTextList;
    }
  }

  public static Element loadElementFromFile(String fileName) throws JDOMException, IOException
  {
    Element rootElement = null;
    File xmlFile = new File(fileName);

    rootElement = loadElementFromFile(xmlFile);

    return rootElement;

  }

  public static Element loadElementFromFile(File xmlFile) throws JDOMException, IOException
  {
    Document xmlDoc = null;
    Element rootElement = null;
    SAXBuilder builder = new SAXBuilder();
    // Do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    // A missing file raises IOException instead of returning null.
    if (xmlFile.exists())
    {
      xmlDoc = builder.build(xmlFile);
      if (xmlDoc != null)
      {
        rootElement = xmlDoc.getRootElement();
      }
    }
    else
    {
      throw new IOException("File " + xmlFile.getName() + " does not exists.");
    }

    return rootElement;
    
  }

  /**
   * Writes only the element, without an XML declaration, through FileWriter in the platform
   * default encoding. An existing file is overwritten. The writer is closed even if output fails.
   */
  public static void writeXMLToFile(Element xmlElement, String fileName) throws IOException
  {
    if ((fileName != null) && (xmlElement!=null))
    {
      XMLOutputter xmlOutput = new XMLOutputter();

      FileWriter fw = new FileWriter(fileName);
      try
      {
        xmlOutput.output(xmlElement, fw);
      }
      finally
      {
        fw.close();
      }
    }
    else
    {
      throw new IOException("unable to write xml Element to file. Either file name or xmlElement are null");
    }
  }
  
  /**
   * Returns configuration XML root element.
   * 
   * @param rootElementName XML root element name. File name is a concatenation 
   *  of this name and ".xml" (e.g. "env" -> "env.xml").
   * @return Configuration XML root element
   * @throws Exception
   */
  public static Element getConfigXMLRootElement(String rootElementName) throws Exception
  {
    
    Element rootElement = null;
    String fileName = rootElementName + XML_SUFFIX;

    try
    {
      
      // For "env" the path becomes "/registry/products/auto-discovery/env.xml". The bare name is
      // also passed on as rootElementName.
      fileName = "/registry/products/auto-discovery/" + fileName;
      
      rootElement = I3Util.loadElementFromRegistry(fileName, rootElementName);

    }
    catch (InfraException ex)
    {
      // Only InfraException is wrapped. Other exceptions pass through unchanged.
      throw new Exception("Unable to load configuration for file: "+rootElementName + " due to registry exception", ex);
    }
    
    return rootElement;
  }

  /**
   * Loads an XML element from the given XML string representation
   * 
   * @param xmlString xml string
   * @return
   */
  public static Element loadElementFromString(String xmlString) throws JDOMException, IOException
  {
    return loadElementFromString(xmlString, false);
  }
  
  /**
   * Loads an XML element from the given XML string representation.
   * 
   * @param xmlString xml string
   * @param ignoreDTDs boolean whether to ignore DTDs
   * @return
   */
  public static Element loadElementFromString(String xmlString, boolean ignoreDTDs) throws JDOMException, IOException
  {
    Element rootElement = null;
    SAXBuilder builder = new SAXBuilder();
    // Do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    if (true == ignoreDTDs)
    {
      // Without this, a DOCTYPE naming an external DTD may be loaded during parsing. With it, that
      // loading is skipped.
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    // xmlString must be non-null, since StringReader rejects null.
    rootElement = builder.build(new StringReader(xmlString)).getRootElement();

    return rootElement;
  }
}
