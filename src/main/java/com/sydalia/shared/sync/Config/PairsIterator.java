/*
 * Adapts an iterator of XML elements into one that yields, for each element, the value of a fixed
 * attribute, so callers see plain strings instead of elements.
 */
package com.sydalia.shared.sync.Config;

import java.util.Iterator;

import org.jdom.Element;

public class PairsIterator implements Iterator {
	private Iterator<?> iter=null;
	private String attribute=null;
    public PairsIterator(Iterator<?> iterator,String _attribute) {
		iter= iterator;
		attribute=_attribute;
	}
    public boolean hasNext() {
    	return iter.hasNext();
	}

	public Object next() {
		Element pair = (Element) iter.next();
		return pair.getAttributeValue(attribute);
	}
	public void remove() {
		iter.remove();
	}
}
