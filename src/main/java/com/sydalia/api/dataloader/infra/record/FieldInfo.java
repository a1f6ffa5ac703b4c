package com.sydalia.api.dataloader.infra.record;

/**
* 
   Notes: 
   		this object is part of the "DefaultRecord" implementation. 
 
********************************************************************/

public class FieldInfo implements FieldIndex
{
	protected int type;
	protected int index;

	public FieldInfo(int theType, int theIndex) 
	{
		index = theIndex;
		type  = theType;
	}//end of FieldInfo


	//-----------------------------------------------------
	public int getIndex() {
	   return index;
	}//end of getIndex

	//-----------------------------------------------------
	public int getType() {
	   return type;
	}//end of getType

	//-----------------------------------------------------
	public boolean equals(Object obj) {
		if ( obj == null || !(obj instanceof FieldInfo) ) {
			return false;
		}//end if
		FieldInfo fi = (FieldInfo)obj;
		
		// Equality uses only type and slot, so fields with different names, or from different
		// catalogs, compare equal when their positions match.
		if ( this != fi && ( index != fi.index || type != fi.type ) ) {
			return false;
		}//end if

		return true;
	}//end of equals

	//-----------------------------------------------------
	public int hashCode() {
		// Hash of the text "index type". For example, slot 3 of type 1 hashes "3 1".
		return (index + " " + type).hashCode();
	}//end of hashCode
	

}
