/*
 * A linked list of parameter-bearing objects that answers list or filter requests by writing XML
 * to a stream. handleListOrFilterRequest wraps the list in an EnhancedList with an
 * ObjectWithParametersFieldGetter and calls handleFilterSortAndPaging. When the request names no
 * column, it prints every row itself inside a wrapper element; otherwise it delegates to printList
 * for that column. The configuration, element names and internal data are set through setters
 * beforehand and are shared by all printed rows. printItem writes one row from an object's
 * Parameters plus any extension output.
 */
package com.sydalia.infra.parameters.list;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Set;

import org.jdom.Element;

public class ObjectWithParametersList<ObjectType extends InterfaceObjectWithParameters> extends LinkedList<ObjectType>
{  private String   m_rowsElements = "rowset";
   private String   m_rowElements  = "row";
   /**
    * Handed unchanged to every printExtension call made by printItem.
    */
   private Object   m_internalData;
   /**
    * Stays null until setConfiguration is called, and is passed to getParameters for each printed
    * object and to the field getter.
    */
   private Object   m_configuration;
      
   public ObjectWithParametersList()
   {  super();   
   }
   
   public ObjectWithParametersList(LinkedList<ObjectType> objectList)
   {  super();  
      addAll(objectList);      
   }
   
   public void setConfiguration(Object configuration)
   {   m_configuration = configuration;
   }
   
   public void setRowsElement(String rowsElementName)
   {   m_rowsElements = rowsElementName;
   }
   
   public void setRowElement(String rowElementName)
   {   m_rowElements = rowElementName;
   }
   
   public void setInternalData(Object internalData)
   {   m_internalData  = internalData;
   }
   
   public void handleListOrFilterRequest(Element request, PrintStream printStream, LinkedList<String>numericFields,
                                         Set<String> cDataElements, LinkedList<String> listOfItemsFields, 
                                         LinkedList<InterfaceObjectWithParameters> adhocItemsList) throws PssInternalException
   {   UiLanguage language = new UiLanguage(request);
   
       // The field getter copies the configuration at construction, so setConfiguration must be
       // called before this method for filtering and sorting to use it.
       EnhancedList<ObjectType> objectList = new EnhancedList<ObjectType>(this, new ObjectWithParametersFieldGetter(m_configuration));
       objectList.setNumericFields(numericFields); 
       objectList.setItemsListFields(listOfItemsFields);
       Element  rowsetInfo      = objectList.handleFilterSortAndPaging(request,
                                                                       true, 
                                                                       true, 
                                                                       true);                                        
       String columnName = null;
       if(request != null)  // if execution is internal, there is no request
       {   columnName = request.getChildText("column-name");       
       }
       // With no request, or no column-name child, the full XML rowset is printed. Otherwise only
       // the named column is listed by printList in the request's UI language.
       if(columnName == null)
       {  XmlStreamWriter.printXmlTagStart(printStream,m_rowsElements, null);
          // Ad hoc items come first in the output, ahead of the list's own items, and use the same
          // row tag and internal data.
          if(adhocItemsList != null)
          {   for(InterfaceObjectWithParameters adhocItem: adhocItemsList)
              {    printItem(m_rowElements,m_internalData, adhocItem, printStream, cDataElements);
              }
          }
          for(InterfaceObjectWithParameters item: this)
          {  printItem(m_rowElements, m_internalData, item, printStream, cDataElements);     
          }
          // The element returned by handleFilterSortAndPaging is printed inside the wrapper after
          // all rows and before the closing tag.
          XmlPrinter printer = new XmlPrinter(rowsetInfo);
          printer.print(printStream);
          XmlStreamWriter.printXmlTagEnd(printStream, m_rowsElements);
       }
       else
       {   objectList.printList(printStream, columnName, language, true);
       }
   }
              
   /**
    * Opens the row tag, prints the object's Parameters XML with the given CDATA element names, and
    * appends extension output only for objects implementing the extension interface. The
    * configuration comes from the field, not from an argument.
    */
   public void printItem(String rowElementName, Object internalData, InterfaceObjectWithParameters object, PrintStream printStream, Set<String> cDataElements) throws PssInternalException
   {    printStream.print(XmlStreamWriter.getXmlTagStart(rowElementName,null));
        Parameters parameters = object.getParameters(m_configuration);
        parameters.printXml(printStream,cDataElements);
        if(object instanceof ObjectWithParametersAndExtensionInterface)
        {  ObjectWithParametersAndExtensionInterface objectWihtExtension = (ObjectWithParametersAndExtensionInterface)object;
           objectWihtExtension.printExtension(printStream, internalData);
        }
        printStream.print(XmlStreamWriter.getXmlTagEnd(rowElementName)); 
   }   
}
