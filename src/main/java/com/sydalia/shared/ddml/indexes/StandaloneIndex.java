package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.DdmlLogger;

import java.util.List;

import org.jdom.Element;

/**
 * An index defined outside any table-definition; its table-name attribute names the table. Its
 * columns are not checked against the table, which is not at hand.
 */
public class StandaloneIndex extends Index
{
	public StandaloneIndex(Element inputIndex)
	{
		super(inputIndex, inputIndex.getAttributeValue(tableNameS));
	}

	@Override
	protected void validate(Element index)
	{
		super.validate(index);
		if (motherTableName == null)
		{
			DdmlLogger.println("Error: Missing " + tableNameS + " attribute in <" + indexS + "> tag of " + name + ".");
			valid = false;
		}
	}

	@Override
	protected List<String> getValidAttributesNames()
	{
		List<String> names = super.getValidAttributesNames();
		names.add(tableNameS);
		return names;
	}
}
