package com.sydalia.shared.util.collection;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;

import java.util.Comparator;

/**
 * The class implements the Comparator interface and is used to compare list elements by their field values.</br>
 * The caller must supply a field getter and column name so the elements will be compared.
 * @param <MyType> the list element type
 */
public class ListElementCompare<MyType> implements Comparator<MyType>
{
	private EnhancedListFieldInterface m_fieldGetter;
	private String m_columnName;
	private boolean m_ascending;
	private boolean m_numeric;

	/**
	 * Constructor
	 * @param fieldGetter field getter
	 * @param columnName column name
	 * @param ascending ascending
	 * @param numeric  cmp is numeric
	 */
	public ListElementCompare(EnhancedListFieldInterface fieldGetter,String columnName,boolean ascending,boolean numeric)
	{
		m_fieldGetter = fieldGetter;
		m_ascending = ascending;
		m_columnName = columnName;
		m_numeric = numeric;
	}

	/**
	 * Compare method
	 */
	public int compare(MyType objA, MyType objB)
	{
		String fieldA = "";
		String fieldB = "";
		try {
			// String.split returns an empty array only when the name consists of commas alone,
			// such as ",". Only then is the whole name passed to the getter unchanged.
			String[] columns = m_columnName.split(",");
			if(columns.length>0)
			{
				for(String columnName:columns)
				{
					// Columns are compared one at a time; the first column that differs decides the order.
					int result = compareValues(m_fieldGetter.getFieldValue(objA, columnName),
							m_fieldGetter.getFieldValue(objB, columnName));
					if(result != 0) return result;
				}
				return 0;
			} else {
				fieldA = m_fieldGetter.getFieldValue(objA, m_columnName);
				fieldB = m_fieldGetter.getFieldValue(objB, m_columnName);
			}
		} catch(PssInternalException e) {
			throw new PssInternalRuntimeException(e,"get field value error");
		}

		if(!m_numeric)
		{
			return compare(fieldA,fieldB);
		}
		// In numeric mode an empty value counts as 0. Each column value is parsed on its own.
		// Text that is not a number throws NumberFormatException.
		if(fieldA == null ||fieldA.equals("")) fieldA = "0";
		if(fieldB == null ||fieldB.equals("")) fieldB = "0";
		Long longA = new Long(fieldA);
		Long longB = new Long(fieldB);
		return compare(longA,longB);
	}

	/**
	 * Compare the values of a single column.
	 * @param fieldA  value A
	 * @param fieldB  value B
	 * @return  result
	 */
	private int compareValues(String fieldA,String fieldB)
	{
		if(!m_numeric)
		{
			return compare(fieldA,fieldB);
		}
		if(fieldA == null ||fieldA.equals("")) fieldA = "0";
		if(fieldB == null ||fieldB.equals("")) fieldB = "0";
		return compare(new Long(fieldA),new Long(fieldB));
	}

	/**
	 * Compare method for Long elements.
	 * @param fieldA  array member
	 * @param fieldB  array member
	 * @return  result
	 */
	private int compare(Long fieldA,Long fieldB)
	{
		// Descending order swaps the operands rather than negating the result.
		if(m_ascending)
		{
			return fieldA.compareTo(fieldB);
		}
		else
		{
			return fieldB.compareTo(fieldA);
		}


	}

	/**
	 * compare string elements.
	 * @param fieldA  compare A
	 * @param fieldB  compare B
	 * @return  result
	 */
	private int compare(String fieldA,String fieldB)
	{

		if(fieldA == null)fieldA = "";
		if(fieldB == null)fieldB = "";

		if(m_ascending)
		{
			// String order ignores case, so "abc" and "ABC" compare equal.
			return fieldA.compareToIgnoreCase(fieldB);
		}
		else
		{
			return fieldB.compareToIgnoreCase(fieldA);
		}

	}

}
