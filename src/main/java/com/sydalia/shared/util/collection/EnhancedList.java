package com.sydalia.shared.util.collection;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Filtering and paging remove items from the wrapped list itself, and sorting reorders it. The
 * constructors store the caller's list without copying, so the caller sees these changes.
 */
public class EnhancedList<MyType>
{

    // ------------------------------------------------------------------------------------------------------------
    // Members
	private List<MyType> m_list;		//list of data items
	/**
	 * Set only by the two-argument constructor. Filtering, sorting, createFilter and the field
	 * setters require it.
	 */
	private EnhancedListFieldInterface m_fieldGetter;		//interface object to extract the specified fields
    // ---------------------------------------------------------------------------------------------------------
	private LinkedList<String>			m_numericFields		= null;	//numeric fields for handling sort
	private LinkedList<String>			m_disabledFilters	= null;	//filters that should be ignored
	private LinkedList<String>			m_enabledFilters	= null;	//filters that should be used
	/**
	 * Caches one Like matcher per pattern for the lifetime of this list.
	 */
	private Hashtable<String, Like>	m_compares			= new Hashtable<String, Like>();
	/**
	 * Fields whose value is a comma-separated list. For filtering and filter lists each item is
	 * treated as its own value.
	 */
	private LinkedList<String>			m_itemsListFields	= null;

	public void setNumericFields(LinkedList<String> p_numericFields) throws PssInternalException
	{
		verifyFieldGetter();
		m_numericFields = p_numericFields;
	}
	
	public void setItemsListFields(String... p_itemsListFields) throws PssInternalException
	{
		LinkedList<String> l_list = new LinkedList<String>();
		for (String item : p_itemsListFields)
		{
			l_list.add(item);
		}
		setItemsListFields(l_list);
	}
	
	public void setItemsListFields(LinkedList<String> p_itemsListFields) throws PssInternalException
	{
		verifyFieldGetter();
		m_itemsListFields = p_itemsListFields;
	}
	
	public void setNumericFields(String... p_numericFields) throws PssInternalException
	{
		LinkedList<String> l_list = new LinkedList<String>();
		for (String l_field : p_numericFields)
		{
			l_list.add(l_field);
		}
		//now use it:
		setNumericFields(l_list);
	}

	/**Do not use filters for the provided fields
	 * 
	 * @param p_disabledFilters fields to disable 
	 * @throws PssInternalException
	 */
	public void setDisabledFilters(String... p_disabledFilters) throws PssInternalException
	{
		m_disabledFilters = getFiltersList(p_disabledFilters);
	}

	/**Use filters for the provided fields
	 * 
	 * @param p_enabledFilters fields to use
	 * @throws PssInternalException
	 */
	public void setEnabledFilters(String... p_enabledFilters) throws PssInternalException
	{
		m_enabledFilters = getFiltersList(p_enabledFilters);
	}

	private LinkedList<String> getFiltersList(String... p_enabledFilters) throws PssInternalException
	{
		// An empty argument list clears the setting to null, which means no restriction.
		if (p_enabledFilters.length == 0)
		{
			return null;
		}

		LinkedList<String> l_filtersList = new LinkedList<String>();

		for (String l_filter : p_enabledFilters)
		{
			l_filtersList.add(l_filter);
		}
		return l_filtersList;
	}

	/**
	 * @return the localized "all" string
	 */
	public static String getAllString(UiLanguage p_language) throws PssInternalException
	{
		return new UiMessageConstants(p_language).getConstantSafe("IN_ALL");
	}
	
	/**create a filter list that can be used by the UI to display a drop down with all
	 * optional values for the specified field
	 * 
	 * @param p_fieldName name of field to create filter list
	 * @param p_language language localization of the "all" entry
	 * @return list of possible values for the specified field
	 * @throws PssInternalException
	 */
	public List<String> createFilter(String p_fieldName, UiLanguage p_language) throws PssInternalException
	{
		verifyFieldGetter();
		HashSet<String> l_filters = new HashSet<String>();

		collectValues(p_fieldName, l_filters);

		// Set order is unspecified, so the values are sorted here. The localized "all" string is
		// then moved to the front, so it appears exactly once.
		LinkedList<String> l_sortedList = new EnhancedSet<String>(l_filters).toLinkedList();

		Collections.sort(l_sortedList);
		String l_all = getAllString(p_language);
		if (l_sortedList.contains(l_all))
		{
			l_sortedList.remove(l_all);
		}
		l_sortedList.addFirst(l_all);
		return l_sortedList;
	}
	
	/** takes the list and creates a nice text to be displayed by the UI
	 *
	 * @param inp_outStream stream to write list to
	 * @param p_fieldName name of the field to create a list for
	 * @param p_language language in which list should be returned
	 * @param p_bRemoveNullValues whether to skip empty values
	 * @throws PssInternalException
	 */
	public void printList(OutputStream inp_outStream, String p_fieldName, UiLanguage p_language, boolean p_bRemoveNullValues) throws PssInternalException
	{
		PrintStream l_printStream = new EnhancedOutputStream(inp_outStream).getUtf8PrintStream();

		List<String> l_filterList = createFilter(p_fieldName, p_language);

		XmlStreamWriter.printXmlTagStart(l_printStream, "rowset", null);

		for (String l_strFilter : l_filterList)
		{
			// The stream version always skips null and skips "" only when requested. The Element
			// versions skip both only when requested.
			if (l_strFilter == null || (p_bRemoveNullValues && l_strFilter.equals("")))
			{
				continue;
			}

			XmlStreamWriter.printXmlTagStart(l_printStream, "row", null);

			XmlStreamWriter.printXmlTagStart(l_printStream, p_fieldName, null);
			l_printStream.print(l_strFilter);
			XmlStreamWriter.printXmlTagEnd(l_printStream, p_fieldName);

			XmlStreamWriter.printXmlTagEnd(l_printStream, "row");
			l_printStream.println();
		}
		XmlStreamWriter.printXmlTagEnd(l_printStream, "rowset");
		// Flushes but does not close the stream; the caller keeps ownership of it.
		l_printStream.flush();
	}

	/** takes the list and creates a nice text to be displayed by the UI in a jdom element
	 *
	 * @param p_element element to write list to
	 * @param p_fieldName name of the field to create a list for
	 * @param p_language language in which list should be returned
	 * @param p_bRemoveNullValues whether to skip null and empty values
	 * @throws PssInternalException
	 */
	public void printList(Element p_element, String p_fieldName, UiLanguage p_language, boolean p_bRemoveNullValues) throws PssInternalException
	{
		List<String> l_filterList = createFilter(p_fieldName, p_language);
		Element l_rowSetElement = new Element("rowset");

		for (String l_strFilter : l_filterList)
		{
			if (p_bRemoveNullValues && (l_strFilter == null || l_strFilter.equals("")))
			{
				continue;
			}
			Element l_RowElement = new Element("row");
			Element l_fieldElement = new Element(p_fieldName);
			l_fieldElement.setText(l_strFilter);
			l_RowElement.addContent(l_fieldElement);
			l_rowSetElement.addContent(l_RowElement);
		}
		p_element.addContent(l_rowSetElement);
	}

	/** as printList(Element, ...), but without the localized "all" entry unless p_bIncludeAll
	 */
	public void printList(Element p_element, String p_fieldName, UiLanguage p_language, boolean p_bRemoveNullValues, boolean p_bIncludeAll) throws PssInternalException
	{
		if (p_bIncludeAll)
		{
			printList(p_element, p_fieldName, p_language, p_bRemoveNullValues);
			return;
		}
		verifyFieldGetter();
		HashSet<String> l_values = new HashSet<String>();
		collectValues(p_fieldName, l_values);
		l_values.remove(null);
		LinkedList<String> l_sortedList = new LinkedList<String>(l_values);
		Collections.sort(l_sortedList);
		Element l_rowSetElement = new Element("rowset");
		for (String l_value : l_sortedList)
		{
			if (p_bRemoveNullValues && l_value.equals(""))
			{
				continue;
			}
			l_rowSetElement.addContent(new Element("row").addContent(new Element(p_fieldName).setText(l_value)));
		}
		p_element.addContent(l_rowSetElement);
	}

	/** takes the list and creates a nice text to be displayed by the UI in a jdom element
	 *
	 * @param p_fieldName name of the field to create a list for
	 * @param p_language language in which list should be returned
	 * @param p_bRemoveNullValues whether to skip null and empty values
	 * @return Element a rowset with the required list
	 * @throws PssInternalException
	 */
	public Element getList(String p_fieldName, UiLanguage p_language, boolean p_bRemoveNullValues) throws PssInternalException
	{
		List<String> l_filterList = createFilter(p_fieldName, p_language);
		Element l_rowSetElement = new Element("rowset");

		for (String l_strFilter : l_filterList)
		{
			if (p_bRemoveNullValues && (l_strFilter == null || l_strFilter.equals("")))
			{
				continue;
			}
			Element l_RowElement = new Element("row");
			Element l_fieldElement = new Element(p_fieldName);
			l_fieldElement.setText(l_strFilter);
			l_RowElement.addContent(l_fieldElement);
			l_rowSetElement.addContent(l_RowElement);
		}
		return l_rowSetElement;
	}

	/** collects unique values for the specified field
	 *
	 * @param p_fieldName name of field to collect values
	 * @param p_uniqueValues collected values
	 * @throws PssInternalException
	 */
	private void collectValues(String p_fieldName, HashSet<String> p_uniqueValues) throws PssInternalException
	{
		boolean l_bItemsListField = isItemListField(p_fieldName);

		for (Iterator<?> l_iter = m_list.iterator(); l_iter.hasNext();)
		{
			Object l_object = l_iter.next();
			String l_value = m_fieldGetter.getFieldValue(l_object, p_fieldName);
			if (l_bItemsListField)
			{
				// Splits a list value on commas and trims each item. For example, "a, b,a" adds
				// "a" and "b".
				EnhancedSet<String> l_filterItems = EnhancedSet.fromNiceString(l_value);
				for (String l_filter : l_filterItems)
				{
					p_uniqueValues.add(l_filter);
				}
			}
			else
			{
				p_uniqueValues.add(l_value);
			}
		}
	}

	public EnhancedList(LinkedList<MyType> inp_list, EnhancedListFieldInterface inp_listFieldGetter)
	{
		m_list = inp_list;
		m_fieldGetter = inp_listFieldGetter;
	}

	/** Construction section
	 * @param inp_list the wrapped list
	 */
	public EnhancedList(List<MyType> inp_list)
	{
		m_list = inp_list;
	}

	/** Construction section: an empty list whose fields are read with inp_listFieldGetter
	 */
	public EnhancedList(EnhancedListFieldInterface inp_listFieldGetter)
	{
		this(new LinkedList<MyType>(), inp_listFieldGetter);
	}

	/** add all the passed objects to the list
	 */
	public void addAll(Collection<? extends MyType> inp_objects)
	{
		m_list.addAll(inp_objects);
	}

	/** Construction section
	 */
	public EnhancedList()
	{
		m_list = new LinkedList<MyType>();
	}

	/** add the passed object to the list
	 * @param inp_object
	 */
	public void add(MyType inp_object)
	{
		m_list.add(inp_object);
	}

	/** compare (order matters) the passed list to this list to see if they are the same
	 *
	 * @param inp_hisList list to compare
	 * @return true if same
	 */
	public boolean equals(List<?> inp_hisList)
	{
		if (inp_hisList.size() != m_list.size())
		{
			return false;
		}
		else
		{
			Iterator<?> l_iterator1 = m_list.iterator();
			Iterator<?> l_iterator2 = inp_hisList.iterator();

			while (l_iterator1.hasNext())
			{
				Object l_obj1 = l_iterator1.next();
				Object l_obj2 = l_iterator2.next();

				if (false == l_obj1.equals(l_obj2))
				{
					return false;
				}
			}
		}
		return true;
	}

	private void verifyFieldGetter() throws PssInternalException
	{
		if (m_fieldGetter == null)
		{
			throw new PssInternalException("wrong usage: must set the field getter using the correct constructor");
		}
	}

	/** Does the field name suggest that we should use EnhancedSet for it
	 *
	 * @param p_fieldName
	 * @return true if the field holds a list of items
	 */
	private boolean isItemListField(String p_fieldName)
	{
		if (m_itemsListFields == null)
		{
			return false;
		}
		return m_itemsListFields.contains(p_fieldName);
	}

	/**handle all combinations of filters, sort and paging. Assumes all fields are string fields
	 *
	 * @param inp_request optional request object with filters/sort/paging
	 * @param inp_bHandleFilters whether to handle filtering
	 * @param inp_bHandleSort whether to handle sort
	 * @param inp_bHandleRowSet whether to handle paging
	 * @return rowsetinfo element to return to user
	 * @throws PssInternalException
	 */
	public Element handleFilterSortAndPaging(Element inp_request,
																						boolean inp_bHandleFilters,
																						boolean inp_bHandleSort,
																						boolean inp_bHandleRowSet
																					) throws PssInternalException
	{
		// The steps run in the order filter, sort, page, so skip and max rows count the remaining
		// rows in sorted order.
		verifyFieldGetter();

		Element l_rowsetInfoElement = null;
		if (inp_request != null)
		{
			if (inp_bHandleFilters)
			{
				Element l_filtersElement = inp_request.getChild("filters");
				handleFilters(l_filtersElement);
			}
			if (inp_bHandleSort)
			{
				Element l_sortElement = inp_request.getChild("sort");
				handleSort(l_sortElement);
			}
			if (inp_bHandleRowSet)
			{
				Element l_pagingElement = inp_request.getChild("paging");
				l_rowsetInfoElement = handlePaging(l_pagingElement);
			}
		}

		if (l_rowsetInfoElement == null)
		{
			// With no paging, the rowset info reports the current size, which is the size after
			// filtering, as both total and affected rows, with no more rows.
			l_rowsetInfoElement = getRowsetInfo(m_list.size(), m_list.size(), false);
		}

		return l_rowsetInfoElement;
	}

	/** regulate the number of rows the query returns, filtering the data
	 *
	 * @param p_pagingElement paging info from the xml
	 * @return rowset info
	 * @throws PssInternalException
	 */
	private Element handlePaging(Element p_pagingElement) throws PssInternalException
	{
		//handle paging, this is the tricky part: first handle the skip*max rows, if skip is 0 then handel current rows returned
		if (p_pagingElement == null)
		{
			return null;
		}

		// Both elements are mandatory. For example, 35 rows with skip 20 and max 10 remove rows
		// 1-20 and 31-35. The result is total-rows 35, affected-rows 10 and more-rows true.
		int l_maxRows = XMLUtility.getChildTextMandatoryAsInt(p_pagingElement, "max-rows");
		int l_skipRows = XMLUtility.getChildTextMandatoryAsInt(p_pagingElement, "skip-rows");

		int l_outRowsCounter = 0;
		boolean l_bMoreRows = false;

		// Total is taken before paging removes rows, but after any filtering.
		int l_totalRows = m_list.size();

		//handle first the skipped rows.
		for (Iterator<MyType> l_iterator = m_list.iterator(); l_iterator.hasNext();)
		{
			l_iterator.next();

			if (l_skipRows > 0)
			{
				l_iterator.remove();
				l_skipRows--;
				continue;
			}

			if (l_maxRows == 0)
			{
				l_iterator.remove();
				l_bMoreRows = true;
				continue;
			}
			l_outRowsCounter++;
			l_maxRows--;
		}

		return getRowsetInfo(l_totalRows, l_outRowsCounter, l_bMoreRows);
	}

	/**get rowset info
	 * @param p_totalRows total number of rows
	 * @param p_outRowsCounter rows returned
	 * @param p_bMoreRows do we have more rows
	 * @return rowset info
	 */
	private Element getRowsetInfo(int p_totalRows, int p_outRowsCounter, boolean p_bMoreRows)
	{
		Element l_rowsetInfoElement = new Element("rowset-info");
		l_rowsetInfoElement.addContent(new Element("total-rows").setText(Integer.toString(p_totalRows)));
		l_rowsetInfoElement.addContent(new Element("affected-rows").setText(Integer.toString(p_outRowsCounter)));
		l_rowsetInfoElement.addContent(new Element("more-rows").setText(Boolean.toString(p_bMoreRows)));
		return l_rowsetInfoElement;
	}

	/** sorts  the specified field in the specified order
	 *
	 * @param p_sort  sort specification
	 */
	private void handleSort(Element p_sort)
	{
		if (p_sort == null)
		{
			return;
		}

		String l_sortColumn = p_sort.getChildText("column");
		String l_sortDirection = p_sort.getChildText("direction");
		boolean l_bAscendingOrder = false;
		// Any direction that starts with "asc", in any case, sorts ascending. Every other value
		// sorts descending.
		if (EnhancedString.lower(l_sortDirection).startsWith("asc"))
		{
			l_bAscendingOrder = true;
		}

		boolean l_bNumeric = false;
		// Columns listed as numeric are compared as numbers. All others are compared as strings.
		if (	(m_numericFields != null)
			&&	m_numericFields.contains(l_sortColumn)				)
		{
			//need to sort the table numerically
			l_bNumeric = true;
		}
		ListElementCompare<MyType> l_listElementCompare = new ListElementCompare<MyType>(m_fieldGetter, l_sortColumn, l_bAscendingOrder, l_bNumeric);

		Collections.sort(m_list, l_listElementCompare);
	}

	/** filter the data according to the xml
	 * @param p_filtersElement
	 * @throws PssInternalException
	 */
	private void handleFilters(Element p_filtersElement) throws PssInternalException
	{
		if (p_filtersElement == null)
		{
			return;
		}

		for (Iterator<?> l_iterator = m_list.iterator(); l_iterator.hasNext();)
		{
			Object l_object = l_iterator.next();

			if (isFilteredByFilters(l_object, p_filtersElement))
			{
				l_iterator.remove();
			}
		}
	}

	/** Run the object through the filters element, return true if object should be filtered
	 *
	 * @param p_object the object to check
	 * @param p_filtersElement the filters element
	 * @throws PssInternalException
	 */
	private boolean isFilteredByFilters(Object p_object, Element p_filtersElement) throws PssInternalException
	{

		List<?> l_list = p_filtersElement.getChildren("filter");
		for (Iterator<?> l_filtersIter = l_list.iterator(); l_filtersIter.hasNext();)
		{
			Element l_filterElement = (Element) l_filtersIter.next();
			// Filters are combined with AND: the object is removed as soon as any single filter or
			// predicate rejects it.
			if (isFilteredByFilter(p_object, l_filterElement, false))
			{
				return true;
			}
		}

		//handle the predicate filters, can appear once, holds a list of predicates
		Element l_predicatesElement = p_filtersElement.getChild("predicates");
		if (l_predicatesElement != null)
		{
			l_list = l_predicatesElement.getChildren("predicate");
			for (Iterator<?> l_iterator = l_list.iterator(); l_iterator.hasNext();)
			{
				Object l_predicateObj = l_iterator.next();

				if (isFilteredByFilter(p_object, (Element) l_predicateObj, true))
				{
					return true;
				}
			}
		}

		//no filtering
		return false;
	}

	/** Should filters on this column be applied? False if the filter should be ignored
	 * @param p_column2Check column to check
	 * @return true if need to filter this column
	 * @throws PssInternalException
	 */
	private boolean needToFilter(String p_column2Check) throws PssInternalException
	{
		// A disabled column is never filtered, even if it is also enabled.
		if (	(m_disabledFilters != null)
			&&	m_disabledFilters.contains(p_column2Check)	)
		{
			return false;
		}

		// When an enabled list exists, only the columns in it are filtered. With neither list set,
		// every column is filtered.
		if (m_enabledFilters != null)
		{
			if (m_enabledFilters.contains(p_column2Check))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	private String changePredicateOperator(String p_pOp)
	{
		//map the predicate operator to the filter type used by the filter handling
		String l_retVal = p_pOp;
		// Predicates use the short operators "eq" and "lk". Any other operator, such as
		// "contains", passes through unchanged and is matched by name.
		if (l_retVal.equalsIgnoreCase("eq"))
		{
			l_retVal = "equals";
		}
		if (l_retVal.equalsIgnoreCase("lk"))
		{
			l_retVal = "like";
		}
		return l_retVal;
	}

	/** returns true if filter is not eligible
	 * @param p_object object to filter
	 * @param p_filterElement the filter or predicate element (contains, equals, like, not in)
	 * @param p_isPredicateFilter is this a predicate filter
	 * @return true if we need to filter the object
	 * @throws PssInternalException
	 */
	private boolean isFilteredByFilter(Object p_object, Element p_filterElement, boolean p_isPredicateFilter) throws PssInternalException
	{
		String l_type;
		String l_fieldName;
		// Plain filters give the type as an attribute and the column as a child. Predicates give
		// the operator in "op" and the column in "key". Both read the value from a "value" child.
		if (!p_isPredicateFilter)
		{
			l_type = p_filterElement.getAttributeValue("type");
			l_fieldName = p_filterElement.getChildText("column");
		}
		else
		{
			l_type = changePredicateOperator(p_filterElement.getAttributeValue("op"));
			l_fieldName = p_filterElement.getAttributeValue("key");
		}

		// Columns excluded by needToFilter never remove an object.
		if (!needToFilter(l_fieldName))
		{
			return false;
		}

		String l_objectValue = m_fieldGetter.getFieldValue(p_object, l_fieldName);

		// A missing field value or filter value is treated as "". An empty "contains" value
		// therefore keeps every object, because indexOf("") is 0.
		if (l_objectValue == null)
		{
			l_objectValue = "";
		}

		String l_filterValue = p_filterElement.getChildText("value");
		if (l_filterValue == null)
		{
			l_filterValue = "";
		}

		/*
			<filter type="contains">
				<column>NAME</column>
				<value><![CDATA[PS00]]></value>
			</filter>

			or

			<filter type="not in">
				<column>NAME</column>
				<value>
					<row>
						<NAME>...</NAME>
					</row>
					.
					.
					.
				</value>
			</filter>
		*/
		if (l_type.equalsIgnoreCase("contains"))
		{
			//we want it to be if we want to filter it out
			if (l_objectValue.indexOf(l_filterValue) == -1)
			{
				return true;
			}
		}
		else
		if (l_type.equalsIgnoreCase("equals"))
		{
			//we want it to be if we want to filter it out
			if (isItemListField(l_fieldName))
			{
				EnhancedSet<String> l_itemList = EnhancedSet.fromNiceString(l_objectValue);
				if (!l_itemList.contains(l_filterValue))
				{
					return true;
				}
			}
			else
			{
				if (!l_filterValue.equals(l_objectValue))
				{
					return true;
				}
			}
		}
		else
		if (l_type.equalsIgnoreCase("like"))
		{
			//we want it to be if we want to filter it out
			Like l_compare = getCompare(l_filterValue);
			if (!l_compare.compare(l_objectValue))
			{
				return true;
			}
		}
		else
		if (l_type.equalsIgnoreCase("not in"))
		{
			//we want it to be if we want to filter it out
			if (!isNotIn(l_objectValue, l_fieldName, p_filterElement.getChild("value")))
			{
				return true;
			}
		}

		// An unrecognized filter type never removes the object.
		return false;
	}

	/** Is the value not in the provided list
	 * @param p_objectValue value to check
	 * @param p_fieldName column name to compare
	 * @param p_list list to check the value with
	 * @return the value is not in the list
	 */
	private boolean isNotIn(String p_objectValue, String p_fieldName, Element p_list)
	{
		for (Iterator<?> l_iterator = p_list.getChildren("row").iterator(); l_iterator.hasNext();)
		{
			Object l_object = l_iterator.next();
			Element l_RowElement = (Element) l_object;
			String l_columnElementText = l_RowElement.getChildText(p_fieldName);

			if (l_columnElementText.equals(p_objectValue))
			{
				return false;
			}
		}
		return true;
	}

	private Like getCompare(String p_patern)
	{
		Like l_like = m_compares.get(p_patern);
		if (l_like == null)
		{
			// The escape character is a backslash.
			l_like = new Like(p_patern, '\\', false);
			m_compares.put(p_patern, l_like);
		}
		return l_like;
	}

	/**
	 * @param p_object
	 * @return the list item equal to the passed object, or null
	 */
	public MyType get(MyType p_object)
	{
		// Returns the stored instance rather than the argument, taking the first element that is
		// equal.
		for (MyType l_objectLocal : m_list)
		{
			if (l_objectLocal.equals(p_object))
			{
				return l_objectLocal;
			}
		}

		return null;
	}

    /**Returns string version of te collection interpreted to be human friendly. Not for XML.
     *
     * @return string
     */
    public String toNiceString()
    {
    	return EnhancedSet.toNiceString(m_list);
    }

    /**Returns string version of te collection interpreted to be human friendly. Not for XML.
     *
     * @return string
     */
    public String toNiceString(String p_separator)
    {
    	return EnhancedSet.toNiceString(p_separator, m_list);
    }


    /**Returns the collection in a raw format
     *
     * @return the raw collection
     */
    public List<MyType> getRaw()
    {
    	return m_list;
    }

    /** Create a collection of the passed string by tokenizing it by ','.
    *
    * @param p_string String to tokenize
    * @return The collection of strings retrieved by tokenizing the string.
    */
    public static EnhancedList<String> fromNiceString(String p_string)
    {
    	return fromNiceString(p_string, ",");
    }

    /** Create a collection of the passed string by tokenizing it
    *
    * @param p_string String to tokenize
    * @param p_separatorList separator list string
    * @return The collection of strings retrieved by tokenizing the string.
    */
    public static EnhancedList<String> fromNiceString(String p_string, String p_separatorList)
    {
    	EnhancedList<String> l_collection = new EnhancedList<String>();
    	// StringTokenizer skips empty tokens. Tokens are trimmed, and order and duplicates are
    	// kept, so "a,,b, a" gives [a, b, a].
    	StringTokenizer l_tokens = new StringTokenizer(p_string, p_separatorList);
    	while (l_tokens.hasMoreElements())
    	{
    		String l_token = l_tokens.nextToken();
    		l_collection.add(l_token.trim());
    	}
    	return l_collection;
    }

}
