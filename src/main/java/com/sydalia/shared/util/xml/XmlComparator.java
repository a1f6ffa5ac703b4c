package com.sydalia.shared.util.xml;

import java.util.Comparator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Orders elements by the child texts named by each field's "name" child.
 */
public class XmlComparator implements Comparator<Element> {
    
    private List<Element> m_fieldsToCompareBy;

    public XmlComparator(List<Element> fieldsToCompareBy) {
        m_fieldsToCompareBy = fieldsToCompareBy;
    }

    @Override
    public int compare(Element element0, Element element1) {
        String value0,value1;
        
        for (Element fieldToCompareBy : m_fieldsToCompareBy) {
            String fieldName = fieldToCompareBy.getChildText("name");
            
            value0 = element0.getChildText(fieldName);
            value1 = element1.getChildText(fieldName);
            
            if (value0==null) value0 = "";
            if (value1==null) value1 = "";
            
            // The first sort-order field whose values differ decides the result, and fields
            // without one are skipped. Values compare as strings, so "10" sorts before "9". A
            // missing child counts as "". Any sort-order other than "ascending" sorts descending.
            Attribute sortOrder = fieldToCompareBy.getAttribute("sort-order");
            if (sortOrder != null) {
                int result;
                if (sortOrder.getValue().equals("ascending")) {
                    result = value0.compareTo(value1);
                }
                else {
                    result = value1.compareTo(value0);
                }
                if (result != 0) return result;
            }
        }
            
        return 0;
    }
}
