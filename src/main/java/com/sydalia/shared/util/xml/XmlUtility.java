package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryElement;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowsetRemovePerfix;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class XmlUtility
{

    // Modes
    public static final int TO_STRING = 0;
    public static final int TO_CONTROL = 1;

    /**
     * A single backslash. It separates path steps for getDescendants, getDescendant,
     * filterListByFieldsValues and addFlatContent.
     */
    public static final String SEPARATOR = "\\";
    /**
     * Each row pairs an escape sequence (column 0) with its character (column 1).
     * replaceControlWithString reads the columns in either direction and relies on this row order.
     */
    private static final String values[][] = { { "&amp;", "&" },
            { "&gt;", ">" }, { "&lt;", "<" }, { "&apos;", "'" },
            { "&quot;", "\"" } };

    /**
     * Null until setNumericFields is called, and passed to EnhancedList as given.
     */
    private LinkedList<String> m_numericFields = null;

    public void setNumericFields(LinkedList<String> numericFields)
    {
        m_numericFields = numericFields;
    }

    /**
     * Removing rowset-info first keeps info left by an earlier call out of the rows that are
     * filtered, sorted and paged. The new info is appended after the rows.
     */
    public void handleSortAndFilter(Element rowset, Element request,
            boolean addRowsetInfo) throws PssInternalException
    {
        // We have to remove old rowset info
        rowset.removeChildren("rowset-info");

        // This step is required to make the rows detached
        LinkedList<Element> detachedChildren = new LinkedList<Element>();
        // JDOM content can belong to only one parent. Removing each row through the live list's
        // iterator clears its parent, so the rows can be added back at the end without being
        // refused.
        Iterator childIterator = rowset.getChildren().iterator();
        while (childIterator.hasNext())
        {
            Element myElement = (Element) childIterator.next();
            childIterator.remove();
            detachedChildren.add(myElement);
        }

        EnhancedList<Element> enhancedList = new EnhancedList<Element>(
                detachedChildren, new XmlRowFieldGetter());
        enhancedList.setNumericFields(m_numericFields);
        Element rowsetInfo = enhancedList.handleFilterSortAndPaging(request,
                true, true, true);

        // The rowset gets back whatever detachedChildren holds after EnhancedList has handled it,
        // in that list's order.
        rowset.addContent(detachedChildren);

        if (addRowsetInfo)
        {
            rowset.addContent(rowsetInfo);
        }
    }

    public static List<Element> getList(List<?> aList)
    {
        // Unchecked cast of the same list. No element is checked or copied.
        return (List<Element>) aList;
    }

    public static List<Attribute> getAttributeList(List<?> aList)
    {
        return (List<Attribute>) aList;
    }

    public static List<Attribute> getAttributeList(Element e)
    {
        return e.getAttributes();
    }

    /**
     * The rowset does not get its rows back. They are detached before "column-name" is read, so a
     * missing column-name also leaves the rowset empty.
     */
    public Element getFilter(Element rowset, Element request) throws PssInternalException
    {
        // This step is required to make the rows detached
        LinkedList<Element> detachedChildren = new LinkedList<Element>();
        Iterator<?> childIterator = rowset.getChildren().iterator();
        while (childIterator.hasNext())
        {
            Element myElement = (Element) childIterator.next();
            childIterator.remove();
            detachedChildren.add(myElement);
        }

        DynamicBufferOutputStream out = new DynamicBufferOutputStream();
        String columnName = getChildTextMandatory(request, "column-name");
        UiLanguage language = new UiLanguage(request);

        EnhancedList<Element> enhancedList = new EnhancedList<Element>(
                detachedChildren, new XmlRowFieldGetter());
        enhancedList.setNumericFields(m_numericFields);
        enhancedList.printList(out, columnName, language, true);

        // The printed output is parsed again, and the root of that new document is returned.
        return new XmlBuilder(out.getResultInputStream()).getRoot();
    }

    public static String replaceControlWithString(String in, int way)
    {
        String result = in;

        int counter = 0;
        int index = -1;
        String comp = null;
        String charValue = null;
        String newText = null;
        int charLength = 0;

        int from = 0;
        int source = -1;
        int target = -1;

        // Any way other than TO_STRING is treated as TO_CONTROL. TO_STRING turns escape sequences
        // into characters, and TO_CONTROL turns characters into escape sequences.
        if (way == XmlUtility.TO_STRING)
        {
            source = 0;
            target = 1;
        }
        else
        {
            source = 1;
            target = 0;
        }

        // Each table entry is replaced everywhere before the next entry is tried, and the row
        // order matters when encoding: "&" is escaped first, so the ampersands that later entries
        // insert are never escaped again.
        while (counter < 5)
        {
            // Decoding walks the rows backwards, so "&" is restored last.
            int row = (way == XmlUtility.TO_STRING) ? 4 - counter : counter;
            comp = values[row][source];
            index = -1;
            index = result.indexOf(comp, from);
            if (-1 < index)
            {
                charValue = values[row][target];
                charLength = comp.length();
                // Example, encoding "a&b": "&" at index 1 becomes "&amp;" (5 characters), giving
                // "a&amp;b", and the search resumes at 1 + 5 = 6, so the inserted "&" is not found
                // again.
                newText = result.substring(0, index) + charValue + result.substring(index + charLength);
                // Continue searching right after the inserted replacement
                from = index + charValue.length();
                result = newText;
            }
            else
            {
                counter++;
                from = 0;
            }
        }

        return result;
    }

    /** Replaces critical control characters (&,>,<,',quotation mark)
     * with XML representation of them in the given String
     * 
     * @param in
     *            Text string
     * @return - Copy of text string with control characters replaced
     * with escape sequences.
     */
    public static String xmlEncoder(String in)
    {
        return replaceControlWithString(in, XmlUtility.TO_CONTROL);
    }

    /** Replaces the escape sequence of critical control characters
     * in the given String with their string representation
     * 
     * @param in
     *            Text string to replace the escape sequence on
     * @return - Copy of text with escape sequences replaced with
     * their text representation
     */


    public static String xmlDecoder(String in)
    {
        return replaceControlWithString(in, XmlUtility.TO_STRING);
    }

    /**
     * Returns the children of the element found at the given path
     * 
     * @param mainElement
     *            - the element where the child will be searched.
     * @param path
     *            - the path to the descendants
     * @return List of child elements
     * @throws PssInternalException - If the path was not found
     */
    public static List<?> getDescendants(Element mainElement, String path) throws PssInternalException
    {
        return getDescendants(mainElement, path, null);
    }

    /**
     * Returns the children with the given name of the element found at
     * the given path
     * 
     * @param mainElement
     *            - the element where the child will be searched.
     * @param path
     *            - the path to the descendants
     * @param childName
     *            - the child name want to search
     * @return List of child elements
     * @throws PssInternalException - If the path was not found
     */
    public static List<?> getDescendants(Element mainElement, String path,
            String childName) throws PssInternalException
    {
        return getDescendants(mainElement, path, childName, true);
    }

    /**
     * Returns descendants matching the specified path in the given
     * descendant
     * 
     * @param mainElement
     *            - the element where the child will be searched.
     * @param path
     *            - the path to the descendants
     * @param childName
     *            - the child name want to search for (e.g row)
     * @param mandatory
     *            - true if the children we are looking for are
     *            mandatory in the sense that if we don't find them its
     *            an error
     * @return List of child elements
     * @throws PssInternalException - If the path was not found and it is mandatory
     */
    public static List<?> getDescendants(Element mainElement, String path,
            String childName, boolean mandatory) throws PssInternalException
    {
        // The separator is "\"
        StringTokenizer st = new StringTokenizer(path, SEPARATOR);
        // StringTokenizer skips empty tokens, so "\a\\b\" walks the same path as "a\b", and an
        // empty path gives the children of mainElement itself. Each step follows only the first
        // child with that name.
        String currentToken = null;
        Element currentChild = mainElement;

        // Progress on the path
        while (st.hasMoreTokens() && currentChild != null)
        {
            currentToken = st.nextToken();
            currentChild = currentChild.getChild(currentToken);
        }

        if (currentChild == null)
        {
            if (mandatory)
            {
                // The message names the path token that was not found.
                throw new InfraException(null, "element "
                        + currentToken + " not found in path "
                        + path);
            }
            else
            {
                // If the children are not mandatory in the path, just
                // return empty list
                return new Element("a").getChildren();
            }
        }
        
        //Now after we have the required element we will create a list
        if(childName != null)
        {
            // JDOM returns a live list, so adding to it or removing from it changes the document.
            return currentChild.getChildren(childName);
        }
        else
        {
            return currentChild.getChildren();
        }
    }

    /**
     * Filters the input list of elements according to the existence
     * of a specified subElement (using a path from the root of the
     * wanted elements) and with an exact text of that sub element
     * 
     * @param list
     *            - list of elements to filter
     * @param subElementPath
     *            - the path to the subElement that we want to compare
     *            the text
     * @param textValue
     *            - the text we want to filter the list by
     * @return List of filtered elements
     * @throws PssInternalException - If no subElementPath was found on the list items
     */
    public static List<?> filterListBySubElementText(List<?> list,
            String subElementPath, String textValue) throws PssInternalException
    {
        return filterListBySubElementText(list, subElementPath, textValue,
                true, false);
    }

    /**
     * Filters the input list of elements according to the existence
     * of a specified subElement (using a path from the root of the
     * wanted elements) and with the text of that sub element, ignoring case
     * 
     * @param list
     *            - list of elements to filter
     * @param subElementPath
     *            - the path to the subElement that we want to compare
     *            the text
     * @param textValue
     *            - the text we want to filter the list by
     * @return List of filtered elements
     * @throws PssInternalException - If no subElementPath was found on the list items
     */
    public static List<?> filterListBySubElementTextIgnoreCase(
            List<?> list, String subElementPath, String textValue) throws PssInternalException
    {
        return filterListBySubElementText(list, subElementPath, textValue,
                true, true);
    }

    /**
     * Filters the input list of elements according to the existence
     * of a specified subElement (using a path from the root of the
     * wanted elements) and the text of that sub element. When
     * conditionType is true returns elements whose text equals the
     * text value, otherwise returns elements whose text differs from it
     * 
     * @param list
     *            - list of elements to filter
     * @param subElementPath
     *            - the path to the subElement that we want to compare
     *            the text
     * @param textValue
     *            - the text we want to filter the list by
     * @return List of filtered elements
     * @throws PssInternalException - If no subElementPath was found on the list items
     */
    private static List<Serializable> filterListBySubElementText(
            List<?> list, String subElementPath, String textValue,
            boolean conditionType, boolean ignoreCase) throws PssInternalException
    {
        // Elements that lack the path are left out whether equal or unequal text is wanted. Text
        // is compared untrimmed. The result is a new list that holds the same, still attached,
        // elements.
        Element listElement, subElement;
        boolean wasPathFound = false;
        LinkedList<Serializable> filteredList = new LinkedList<Serializable>();

        for (Iterator<?> listIterator = list.iterator(); listIterator.hasNext();)
        {
            // Iterate through the list of elements
            listElement = (Element) listIterator.next();
            // Get the subElement from the element
            subElement = getDescendant(listElement, subElementPath);
            // We can do the filtering only if we found the subelement
            if (subElement != null)
            {
                wasPathFound = true;
                boolean identicalValues;
                if (ignoreCase)
                {
                    identicalValues = subElement.getText().equalsIgnoreCase(
                            textValue);
                }
                else
                {
                    identicalValues = subElement.getText().equals(textValue);
                }
                if (conditionType && identicalValues || !conditionType
                        && !identicalValues)
                {
                    filteredList.add(listElement);
                }
            }
        }

        // If we didn't find the specified path in any of the elements
        if (!list.isEmpty() && !wasPathFound)
        {
            throw new InfraException(null, "path " + subElementPath + " wasn't found under any of the elements in the list");
        }

        return filteredList;
    }

    /**
     * Given a list element, filters out from this list the data rows
     * that do not satisfy the filtering fields
     * 
     * @param listElement
     *            - list of elements to filter
     * @param filterFieldsList
     *            - the fields to filter by
     * @throws PssInternalException 
     */
    public static void filterListByFieldsValues(Element listElement,
            List<?> filterFieldsList) throws PssInternalException
    {
        Element field;
        String fieldName;
        String not;
        String fieldValue;
        Iterator<?> filterFieldsIterator = filterFieldsList.iterator();
        List<?> dataList = listElement.getChildren();

        // Now filter the table using the filter fields
        while (filterFieldsIterator.hasNext())
        {
            field = (Element) filterFieldsIterator.next();

            fieldName = field.getChildText("name");
            not = field.getChildText("not");
            fieldValue = field.getChildText("value");

            // A field without a name or a value is ignored. Each applied field narrows the
            // previous result, so a row must satisfy every field.
            if (fieldValue != null && fieldName != null)
            {
                boolean conditionType = true;
                // A "not" child inverts the match whatever its text is.
                if (not != null)
                {
                    conditionType = false;
                }
                // The tokenizer drops the leading separator, so fieldName is looked up one level
                // below each row.
                dataList = filterListBySubElementText(dataList,
                        SEPARATOR + fieldName, fieldValue, conditionType, false);
            }
        }

        // If any field's path is not found, the exception propagates before this line and
        // listElement is unchanged. Otherwise its whole content is replaced by the surviving rows.
        listElement.setContent(dataList);
    }

    /**
     * Converts the list into a string. When the subElementPath isn't
     * null, concatenates all the texts under the given subElementPath,
     * else concatenates all the texts of the elements in the list
     * 
     * @param list
     *            - the list to convert to a string
     * @param separator
     *            - the separator that separates the strings
     * @param subElementPath
     *            - the path to the subElement that we want to get the
     *            text from, if null taking the text of the all elements
     * @return String of the list
     */
    public static String getListAsString(List<?> list, String separator,
            String subElementPath)
    {
        // An empty list gives "". Example: texts "a", "b" and "c" with separator "," give "a,b,c".
        Iterator<?> listIterator = list.iterator();
        boolean isFirstElement = true;
        String stringOfElements = "";

        while (listIterator.hasNext())
        {
            // We want to put separator only in the middle
            if (!isFirstElement)
            {
                stringOfElements = stringOfElements + separator;
            }
            else
            {
                isFirstElement = false;
            }
            stringOfElements = stringOfElements + getNextValueInList(listIterator, subElementPath);
        }

        return stringOfElements;
    }

    private static String getNextValueInList(Iterator<?> listIterator,
            String subElementPath)
    {
        Element mainElement;
        Element subElement;
        if (subElementPath == null)
        {
            return ((Element) listIterator.next()).getText();
        }
        else
        {
            mainElement = (Element) listIterator.next();
            // Every element must contain subElementPath. getDescendant returns null when a step is
            // missing, and the result is used without a check.
            subElement = getDescendant(mainElement, subElementPath);
            return subElement.getText();
        }
    }

    /**
     * Get a descendant of the main element according to the path
     * 
     * @param mainElement
     *            - the element to get the descendant
     * @param descendantPath
     *            - the path to the wanted descendant
     * @return The descendant, or null if it was not found
     */
    public static Element getDescendant(Element mainElement, String descendantPath)
    {
        // The separator is "\"
        StringTokenizer st = new StringTokenizer(descendantPath, SEPARATOR);
        // Returns null as soon as one step is missing. An empty path returns mainElement itself.
        String currentToken = null;
        Element currentChild = mainElement;

        // Progress on the path
        while (st.hasMoreTokens() && currentChild != null)
        {
            currentToken = st.nextToken();
            currentChild = currentChild.getChild(currentToken);
        }

        return currentChild;
    }

    /**
     * Sorts the list in place by the given fields.
     * 
     * @param listToSort
     *            List of elements
     * @param fieldsToSortBy
     *            List of the field names we want to sort by
     */
    private static void sort(List<Element> listToSort,
            List<Element> fieldsToSortBy)
    {
        XmlComparator xmlComparator = new XmlComparator(fieldsToSortBy);
        // Collections.sort is stable, so elements that the comparator ranks equal keep their
        // original order.
        Collections.sort(listToSort, xmlComparator);
    }

    /**
     * @param listElementToSort
     *            The element which contains the list to sort
     * @param fieldsToSortBy
     *            list of the field names we want to sort by
     */
    public static void sort(Element listElementToSort,
            List<Element> fieldsToSortBy)
    {
        List<Element> list = listElementToSort.getChildren();
        sort(list, fieldsToSortBy);
        // setContent replaces all content of the element with the list.
        listElementToSort.setContent(list);
    }

    /**
     * @return Sorted list of the distinct values of the specified field
     *         in the rowset, each wrapped in an element named after the field
     */
    public static List<?> createFieldListFromRowset(Element rowset,
            String fieldName)
    {
        Iterator<?> rows = rowset.getChildren().iterator();
        // The TreeSet drops duplicate values and orders them by String's natural, case-sensitive
        // ordering. Rows that lack the field are skipped. Example: "b", "a", "b", "B" give
        // elements B, a, b.
        TreeSet<Serializable> sortedSet = new TreeSet<Serializable>();
        while (rows.hasNext())
        {
            Element row = (Element) rows.next();
            String field = row.getChildText(fieldName);
            if (field != null)
                sortedSet.add(field);
        }
        
        LinkedList<Element> fieldList = new LinkedList<Element>();
        rows = sortedSet.iterator();
        while(rows.hasNext())
        {
            String field = (String)rows.next();
            // Each value gets a new element that has no parent.
            Element fieldElement = new Element(fieldName).setText(field);
            fieldList.add(fieldElement);
        }
        return fieldList;
    }

    /**
     * Moves all content of from to the end of to, keeping its order, and leaves from empty.
     */
    public static void deleteAndAddContent(Element from, Element to)
    {
        Iterator<?> froms = from.getContent().iterator();

        while (froms.hasNext())
        {
            Object object = froms.next();
            if (object instanceof org.jdom.Content)
            {
                Content e = (Content) object;
                // Removing through the iterator detaches the node first, because JDOM refuses to
                // add content that still has a parent.
                froms.remove();
                to.addContent(e);
            }
        }
    }

    public static void copyAttributes(Element from, Element to)
    {
        Iterator<?> attributes = from.getAttributes().iterator();
        while (attributes.hasNext())
        {
            Attribute attribute = (Attribute) attributes.next();
            // An attribute can belong to only one element, so a clone is added. setAttribute
            // replaces any attribute with the same name and namespace already on the target.
            Attribute attribute2 = (Attribute) attribute.clone();
            to.setAttribute(attribute2);
        }
    }

    /**
     * Renames the element itself and every descendant.
     */
    public static void replaceTagNameInElement(Element current, String fromTagName,
            String toTagName)
    {
        String currentName = current.getName();

        // Current has name
        if (currentName != null)
        {
            String toTagNameReplaced = new EnhancedString(currentName)
                .replaceAll(fromTagName, toTagName);
            current.setName(toTagNameReplaced);
        }

        // Handle current children
        Iterator<?> children = current.getChildren().iterator();
        while (children.hasNext())
        {
            Element child = (Element) children.next();
            replaceTagNameInElement(child, fromTagName, toTagName);
        }
    }

    public static void replaceTagTextInElement(Element current, String fromTagText,
            String toTagText)
    {
        // Only leaf elements have their text replaced
       List<?>currentChildren = current.getChildren();
       // Elements with children are only descended into, so text mixed with child elements is
       // never changed.
       if(!currentChildren.isEmpty())
       {
           Iterator<?> children = currentChildren.iterator();
           while (children.hasNext())
           {
               Element child = (Element) children.next();
               replaceTagTextInElement(child, fromTagText, toTagText);
           }
          return;
       }
       
       String currentText = current.getText();
       // there is text to replace
       if (currentText != null && !currentText.trim().equals(""))
       {
           String toTagTextReplaced = new EnhancedString(currentText)
               .replaceAll(fromTagText, toTagText);
           current.setText(toTagTextReplaced);
       }
    }
    
    /**
     * Applies to every attribute of the element and of all its descendants.
     */
    public static void replaceAttributeNameInElement(Element current, String fromAttributeName,
            String toAttributeName)
    {
        Iterator<?> attributes = current.getAttributes().iterator();
        while (attributes.hasNext())
        {
            Attribute attribute = (Attribute) attributes.next();
            String attributeName = attribute.getName();
            if (attributeName != null)
            {
                String toAttributeNameReplaced = new EnhancedString(attributeName)
                    .replaceAll(fromAttributeName, toAttributeName);
                attribute.setName(toAttributeNameReplaced);
            }
        }
        
        // Handle current children
        Iterator<?> children = current.getChildren().iterator();
        while (children.hasNext())
        {
            Element child = (Element) children.next();
            replaceAttributeNameInElement(child, fromAttributeName, toAttributeName);
        }
    }
    
    /**
     * Applies to every attribute of the element and of all its descendants.
     */
    public static void replaceAttributeValueInElement(Element current, String fromAttributeValue,
            String toAttributeValue)
    {
        Iterator<?> attributes = current.getAttributes().iterator();
        while (attributes.hasNext())
        {
            Attribute attribute = (Attribute) attributes.next();
            String attributeValue = attribute.getValue();
            if (attributeValue != null)
            {
                String toAttributeValueReplaced = new EnhancedString(attributeValue)
                    .replaceAll(fromAttributeValue, toAttributeValue);
                attribute.setValue(toAttributeValueReplaced);
            }
        }
        
        // Handle current children
        Iterator<?> children = current.getChildren().iterator();
        while (children.hasNext())
        {
            Element child = (Element) children.next();
            replaceAttributeValueInElement(child, fromAttributeValue, toAttributeValue);
        }
    }
    
    
    public static <MyType extends ObjectToXml> Element getRowsetResponse(List<MyType> list) throws PssInternalException
    {
        return XmlUtility.getRowsetResponse(list, new XmlSyntaxRowset());
    }

    public static <MyType extends ObjectToXml> Element getRowsetResponse(List<MyType> list, String prefixToRemove) throws PssInternalException
    {
        return XmlUtility.getRowsetResponse(list, new XmlSyntaxRowsetRemovePerfix(prefixToRemove));
    }

    /**
     * Adds one row per item in list order, and an empty list gives an empty rowset. Each row
     * returned by toXml must have no parent, since addContent refuses attached content.
     */
    public static <MyType extends ObjectToXml> Element getRowsetResponse(List<MyType> list, XmlSyntax syntax) throws PssInternalException
    {
        Element rowset = new Element("rowset");
        for(ObjectToXml object : list)
        {
            Element row = object.toXml(syntax);
            rowset.addContent(row);
        }
        
        return rowset;
    }


    public static void addFlatContent(Element main, String path, String value, boolean useRegistryElement) 
    {
        // "/" and "\" are both accepted as separators.
        path = new EnhancedString(path).replaceAll("/", XmlUtility.SEPARATOR);
        StringTokenizer st = new StringTokenizer(path, XmlUtility.SEPARATOR);
        Element father = main;
        while (st.hasMoreTokens())
        {
            String name = st.nextToken();
            // The first existing child with that name is reused, so repeated calls share path
            // prefixes. Example: "a/b" and then "a/c" on an empty main give one <a> holding both
            // <b> and <c>.
            Element child = father.getChild(name);
            if (child == null)
            {
                if (useRegistryElement)
                    child = new RegistryElement(name);
                else
                    child = new Element(name);
                father.addContent(child);
            }
            father = child;
        }
        // setText replaces all content of the last element, including its children. An empty path
        // sets the text of main itself.
        father.setText(value);
    }
    
    public static void deleteFromRowset(Element rowset, Element rowToDelete)
    {
        // Every matching row is removed, not only the first. Removal goes through the iterator so
        // the loop can go on.
        Iterator<?> rows = rowset.getChildren().iterator();
        while(rows.hasNext())
        {
            Element row = (Element)rows.next();
            if (compareContent(row, rowToDelete))
                rows.remove();
        }
    }
    
    /**
     * Only the children of row are checked. Each must have a same-named child in otherRow (the
     * first one) with matching structure and text. Children found only in otherRow, and
     * attributes, do not affect the result.
     */
    private static boolean compareContent(Element row, Element otherRow)
    {
        Iterator<?> children = row.getChildren().iterator();
        while (children.hasNext())
        {
            Element child = (Element)children.next();
            Element otherChild = otherRow.getChild(child.getName());
            if (otherChild == null)
                return false;
                  
            // Both children that has child itself
            if (hasChildren(child) && hasChildren(otherChild))
            {
                // After a subtree matches, the direct texts are still compared below.
                if (!compareContent(child, otherChild))
                    return false;
            }
            // only One of the elements has children 
            else if(hasChildren(child) || hasChildren(otherChild))
            {
                 return false;
            }
            
            String childText = child.getText();
            String otherChildText = otherChild.getText();
            // Only one of the elements has text
            if(childText == null && otherChildText != null || 
                    childText != null && otherChildText == null)
            {
                return false;
            }
            else if(childText == null || otherChildText == null)
            {
                continue;
            }
            else if(!childText.equals(otherChildText))
            {
                return false;
            }
        }
        
        return true;
    }
    
    private static boolean hasChildren(Element element)
    {
        List<?> children = element.getChildren();
        if(children == null || children.size() == 0)
        {
            return false;
        }
        return true;
    }
    
    public static Element getChildMandatory(Element element, String childName) throws PssInternalException
    {
        Element child = element.getChild(childName);
        if (child == null)
        {
            // String.valueOf lets a null name still produce a message.
            throw new InfraException(null, 
                    childName + " element is missing");
        }
        
        return child;
    }
    
    public static String getChildTextMandatory(Element element, String childName) throws PssInternalException
    {
        String value = element.getChildText(childName);
        if (value == null)
        {
            throw new InfraException(null, 
                    childName + " element is missing");
        }
        
        return value;
    }
    
    public static String getChildTextNotEmptyMandatory(Element element, String childName) throws PssInternalException
    {
        String value = getChildTextMandatory(element, childName);
        // A missing child and an empty one give different messages.
        if (new EnhancedString(value).isEmptyOrNull())
        {
            throw new InfraException(null, 
                    childName + " element text is empty");
        }
        return value;
    }
    
    public static String getChildTextWithDefault(Element element, String childName, String defaultValue) throws PssInternalException
    {
        // getChildText returns null only when the child is absent. A child that is present but
        // empty gives "", not the default.
        String value = element.getChildText(childName);
        if (value == null)
        {
        	return defaultValue;
        }
        
        return value;
    }

    public static String getAttributeMandatory(Element element, String attributeName) throws PssInternalException
    {
        String value = element.getAttributeValue(attributeName);
        if (value == null)
        {
            throw new InfraException(null, 
                    attributeName + " attribute is missing");
        }
        
        return value;
    }
    
    public static String getAttributeWithDefault(Element element, String attributeName, String defaultValue) throws PssInternalException
    {
        String value = element.getAttributeValue(attributeName);
        if (value == null)
        {
        	return defaultValue;
        }
        
        return value;
    }
    
    public static long getAttributeMandatoryAsLong(Element element, String attributeName) throws PssInternalException
    {
        String result = getAttributeMandatory(element, attributeName);
        // Long.parseLong does not trim, so " 5" or "" throws NumberFormatException.
        return Long.parseLong(result);
    }
    
    public static int getAttributeMandatoryAsInt(Element element, String attributeName) throws PssInternalException
    {
        String result = getAttributeMandatory(element, attributeName);
        return Integer.parseInt(result);
    }
    
    public static boolean getAttributeMandatoryAsBoolean(Element element, String attributeName) throws PssInternalException
    {
        String result = getAttributeMandatory(element, attributeName);
        // Boolean.parseBoolean never throws. Only "true", in any case, gives true; anything else,
        // including " true", gives false.
        return Boolean.parseBoolean(result);
    }
    
    public static boolean getAttributeAsBooleanWithDefault(Element element, String attributeName, boolean defaultValue) throws PssInternalException
    {
        String result = element.getAttributeValue(attributeName);
        if(result == null)
        {
        	return defaultValue;
        }
        
        return Boolean.parseBoolean(result);
    }
    
    public static boolean getChildTextMandatoryAsBoolean(Element element, String childName) throws PssInternalException
    {
        String data = getChildTextMandatory(element, childName);
        return Boolean.parseBoolean(data);
    }
    
    public static boolean getChildTextAsBooleanWithDefault(Element element, String childName, boolean defaultValue) throws PssInternalException
    {
        String data = element.getChildText(childName);
        if (data == null)
        {
        	return defaultValue;
        }
        
        return Boolean.parseBoolean(data);
    }
    
    public static long getChildTextAsLongWithDefault(Element element, String childName, long defaultValue)
    {
        String data = element.getChildText(childName);
        if(data == null)
        {
        	return defaultValue;
        }
        
        // A child that is present but empty reaches parseLong and throws NumberFormatException
        // instead of returning the default.
        return Long.parseLong(data);
    }
    
    public static int getChildTextAsIntWithDefault(Element element, String childName, int defaultValue)
    {
        String data = element.getChildText(childName);
        if(data == null)
        {
        	return defaultValue;
        }
        
        // A child that is present but empty reaches parseInt and throws NumberFormatException
        // instead of returning the default.
        return Integer.parseInt(data);
    }
    
    public static long getChildTextMandatoryAsLong(Element element, String childName) throws PssInternalException
    {
        String data = getChildTextMandatory(element, childName);        
        return Long.parseLong(data);
    }

    public static int getChildTextMandatoryAsInt(Element element, String childName) throws PssInternalException
    {
        String data = getChildTextMandatory(element, childName);        
        return Integer.parseInt(data);
    }
    
    public static double getChildTextMandatoryAsDouble(Element element, String childName) throws PssInternalException
    {
        String data = getChildTextMandatory(element, childName);        
        // Double.parseDouble ignores leading and trailing whitespace, unlike the integer parsers.
        return Double.parseDouble(data);
    }
    
    public static float getChildTextMandatoryAsFloat(Element element, String childName) throws PssInternalException
    {
        String data = getChildTextMandatory(element, childName);        
        return Float.parseFloat(data);
    }

    public static Integer getChildTextAsInteger(Element element, String childName) throws PssInternalException
    {
        String data = element.getChildText(childName);
        // Absent or empty text gives null instead of an exception. Other non-numeric text still
        // throws NumberFormatException.
        if(new EnhancedString(data).isEmptyOrNull())
        {
            return null;
        }
        return new Integer(data);
    }

    public static Float getChildTextAsFloat(Element element, String childName) throws PssInternalException
    {
        String data = element.getChildText(childName);
        if(new EnhancedString(data).isEmptyOrNull())
        {
            return null;
        }
        return new Float(data);
    }
    
    public static List<Element> getChildren(Element root) 
    {
        // JDOM returns a live list, so changes to it change root.
        return root.getChildren();
    }
    
    public static Iterator<Element> getChildrenIterator(Element root) 
    {
        return root.getChildren().iterator();
    }
    
    public static List<Element> getChildren(Element root, String name) 
    {
        return root.getChildren(name);
    }
    
    public static Iterator<Element> getChildrenAllLevels(Element root, String name) 
    {
        ElementFilter ft = new ElementFilter(name);
        // Walks the whole subtree below root in document order. Root itself is not included.
        return root.getDescendants(ft);
    }
    
    public static List<Element> getRowsFromResponses(Element root) throws PssInternalException
    {
        // Uses the first response under root and its first rowset. If either is missing, this ends
        // in a NullPointerException.
        Element rowset = root.getChild("response").getChild("rowset");
        return getChildren(rowset, "row");
    }
}
