package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * Builds the foreign key object of a foreign-key-definition element.
 */
public class ForeignKeysFactory
{
	public static ForeignKey createForeignKey(Element foreignKey, Table motherTable)
	{
		return new ForeignKey(foreignKey, motherTable);
	}
}
