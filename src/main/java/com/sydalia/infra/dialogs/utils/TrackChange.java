package com.sydalia.infra.dialogs.utils;

import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Track Changes.  
 * <P>
 * The DialogRulesComparator defines the order of the elements and which old and
 * new elements belong together.
 * <P>
 * The Equalizer decides whether two matching elements are equal.
 * <P>
 * A call to calcDifference(...) method will return a list of differential between
 * two lists (old first list and new second list). 
 * The returned list was divided by 4 types:
 * 1.  Unchanged rules	- meaning which exist in both lists and are equal according to the Equalizer.
 * 2.  New rules		- meaning which exists only in the second list.
 * 3.  Modified rules	- meaning which exists in both list but with some differences.
 * 4.  Deleted rules	- meaning which exists only in the first list.
 * An algorithm works as follows : 
 * 		1. 	Sort both lists according to DialogRulesComparator.
 * 		2.	Iterate over both lists and compare each pair of rules.
 * 		2.1	If the DialogRulesComparator return 0 - this means both elements are existing
 * 			in both lists and adding this pair as an unchanged/modified rule (depends on
 * 			the return value from the Equalizer).
 * 		2.2 If the DialogRulesComparator return value less than 0 - the old element
 * 			is added to the delete list, and we continue with the next element in first list.
 * 		2.3 If the DialogRulesComparator return value greater than 0 - the new element
 * 			is added to the new list, and we continue with the next element in second list.
 */
public class TrackChange {

	/**
	 * Both lists are sorted with this comparator, so the merge walk below relies on the same
	 * ordering.
	 */
	DialogRulesComparator comp;
	Equalizer eq;
	
	public TrackChange(DialogRulesComparator _comp, Equalizer _eq){
		comp = _comp;
		eq = _eq;
	}

	/** Calculates the differences between the children of oldItems and newItems
	 * @param oldItems
	 * @param newItems
	 * @return a "diff-list" document with delete, new, update and unchanged elements
	 */
	public Document calcDifference(Element oldItems, Element newItems){
		
		Element retNew					= new Element("new");
		Element retUpdate				= new Element("update");
		Element retDelete				= new Element("delete");
		Element retUnchanged			= new Element("unchanged");
		Element ret						= new Element("diff-list");
		
		// Result sections always appear in this order: delete, new, update, unchanged. Each is
		// present even when empty.
		ret.addContent(retDelete);
		ret.addContent(retNew);
		ret.addContent(retUpdate);
		ret.addContent(retUnchanged);
		
		Document doc = new Document(ret);
		
		List<?> oldList = oldItems.getChildren();
		
		Element[] oldItemsArray = null;
		int oldItemsLen = 0;
		
		if(oldList != null){
			oldItemsArray = convertToElementsArray(oldList);
			// Only the array copy is sorted, so the input children keep their order.
			Arrays.sort(oldItemsArray,comp);
			oldItemsLen = oldItemsArray.length;
		}		

		List<?> newList = newItems.getChildren();

		Element[] newItemsArray = null;
		int newItemsLen = 0;
		
		if(newList != null){
			newItemsArray	= convertToElementsArray(newList);			
			Arrays.sort(newItemsArray,comp);
			newItemsLen	= newItemsArray.length;

		}		

		// check for differences between lists
		// without equalizing the all rules (item), locate the differences 
		int oldIdx = 0;
		int newIdx = 0;
		// Merge walk over the two sorted arrays. For example, old keys A,B,D and new keys B,C,D
		// give A deleted, C new, and B and D compared. Equal keys repeated within one list are
		// paired one to one in sorted order, and extras fall to delete or new.
		while (oldIdx < oldItemsLen && newIdx < newItemsLen) {
			Element eOld = oldItemsArray[oldIdx];
			Element eNew = newItemsArray[newIdx];
			
			// Diff between old & new
			int compVal = comp.compare(eOld, eNew);
			if (compVal == 0) {
				// For an update, only the new version is recorded.
				if(eq.equalize(eOld, eNew) == false){
					//adding to the updateList
					retUpdate.addContent((Element)eNew.clone());
				}else{
					//adding to the unchangedList 
					retUnchanged.addContent((Element)eNew.clone());
				}
				oldIdx++;
				newIdx++;
			} else if (compVal < 0) {
				retDelete.addContent((Element)eOld.clone());
				oldIdx++;
			} else {
				retNew.addContent((Element)eNew.clone());
				newIdx++;
			}
		}
			
		/* Left over remove all old rules */
		for (; oldIdx < oldItemsLen; oldIdx++) {
			Element eOld = oldItemsArray[oldIdx];
			retDelete.addContent((Element)eOld.clone());
			
		}
		
		/* Left over insert all new rules */
		for (; newIdx < newItemsLen; newIdx++) {
			Element eNew = newItemsArray[newIdx];
			retNew.addContent((Element)eNew.clone());
		}
	
		return doc;
	}

	/** Converts a list of elements into an array
	 * @param elements
	 * @return
	 */
	private Element[] convertToElementsArray(List<?> elements){
		Object[] objects = elements.toArray();
		Element[] out = new Element[objects.length];
		int index = 0;
		for (Object object:objects)
		{
			 // getChildren returns elements only, so this cast holds for input from
			 // calcDifference.
			 Element element = (Element)object;
			 out[index] = element;
			 index++;
		}
		
		return out;
	}

}
