package com.sydalia.shared.util.collection;

/**
 * For an EnhancedList of strings: every field of an item is the string itself.
 */
public class StringListFieldGetter implements EnhancedListFieldInterface
{
	@Override
	public String getFieldValue(Object item, String fieldName)
	{
		return (String)item;
	}
}
