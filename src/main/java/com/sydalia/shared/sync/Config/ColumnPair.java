/*
 * Wraps a column-pair config element and hands out iterators over its child elements that yield
 * either each child's source or destination attribute value.
 */
package com.sydalia.shared.sync.Config;

import java.util.Iterator;

import org.jdom.Element;

public class ColumnPair {

	Element columnPairElement=null;
	public ColumnPair(Element element) {
		columnPairElement=element;
	}

	public Iterator<?> getSourceIter() {
		return new PairsIterator((columnPairElement.getChildren()).iterator(),Tags.COLUMN_SRC);
	}

	public Iterator<?> getDstIter() {
		return new PairsIterator((columnPairElement.getChildren()).iterator(),Tags.COLUMN_DST);
	}
}
