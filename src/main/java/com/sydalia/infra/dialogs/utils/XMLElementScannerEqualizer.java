package com.sydalia.infra.dialogs.utils;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This is an implementation of the Equalizer for {@link Element}.
 * <P>
 * Two elements are equal iff they have the same xml-name AND the same attributes
 * (both XML-tree includes also its children).  
 * <P>
 * A call to {@link Equalizer}'s equalize(Object o1, Object o2) is assumes to receive
 * two {@link Element} instances, and return <code>true</code> iff the two 
 * tree have the exact same elements and attributes.
 * 
 *
 */
public class XMLElementScannerEqualizer implements Equalizer {

	@Override
	public boolean equalize(Object o1, Object o2) {
		// Non-Element arguments throw ClassCastException.
		Element e1 = (Element)o1;
		Element e2 = (Element) o2;
		
		return equalizeElement(e1, e2);
	}

	/**
	 * Only names, attributes and child elements are compared. Text content is not.
	 */
	boolean equalizeElement(Element e1, Element e2) {
		// element's names must be the same !!
		if(!e1.getName().equals(e2.getName()))
			return false;
		
		// Attributes are compared by position. For example, a="1" b="2" against b="2" a="1" is
		// unequal.
		List<?> l1 = e1.getAttributes();
		List<?> l2 = e2.getAttributes();
		
		if(!equalizeAttributes(l1, l2))
			return false;
		
		l1 = e1.getChildren();
		l2 = e2.getChildren();
		
		return equalizeElementChildren(l1,l2);
	}

	/**
	 * Method equalizeElementChildren receives a list of Elements (children) and
	 * matches each item in one list with the item at the same position in the other.
	 * <p>
	 * This matching is only successful if each element in l1 has an identical
	 * counter part in l2.  For each child element we send to equalizeElement(Element, Element).
	 * 
	 * @param l1
	 * @param l2
	 * @return
	 */
	boolean equalizeElementChildren(List<?> l1, List<?> l2) {
		// children elements must have the same number of elements !!
		if(l1.size() != l2.size())
			return false;
		
		Iterator<?> it1 = l1.iterator();
		Iterator<?> it2 = l2.iterator();
		
			// Sizes were checked above, so it2 always has a next element here.
			while(it1.hasNext()){
				Element e1 = (Element)it1.next();
				Element e2 = (Element)it2.next();
				
				if(!equalizeElement(e1, e2))
					return false;
			}
			return true;
	}	
	
	boolean equalizeAttributes(List<?> l1, List<?> l2){
		// each elements must have the same number of attributes !!
		if(l1.size() != l2.size())
			return false;
		
		Iterator<?> it1 = l1.iterator();
		Iterator<?> it2 = l2.iterator();
		
			while(it1.hasNext()){
				Attribute a1 = (Attribute)it1.next();
				Attribute a2 = (Attribute)it2.next();
				
				if(!equalizeAttribute(a1, a2))
					return false;
			}
			return true;
	}

	/**
	 * Names and values must match exactly and are case-sensitive.
	 */
	boolean equalizeAttribute(Attribute a1, Attribute a2) {

		// check attribute names
		if(a1.getName().equals(a2.getName())){
			// names are equal -> check values
			return a1.getValue().equals(a2.getValue());
		}else{
			return false;
		}
	}

}
