/*
 * Holds fixed string keys such as varName and className for other code to refer to by constant;
 * the private constructor keeps the class from being instantiated.
 */
package com.sydalia.shared.ObjectCom;

	public class Tags {

		private Tags(){}

		/**
		 * Changing any of these strings changes the key itself, so both ends of an exchange must
		 * agree on it.
		 */
		public static final String VAR_NAME 			= "varName" ;
		public static final String IS_ARRAY 			= "isArray" ;
		public static final String IS_PRIMITIVE 		= "isPrimitive" ;
		public static final String IS_PRIMITIVE_CLASS 	= "isPrimitiveClass" ;
		public static final String IS_MAP_CLASS 		= "isMapClass" ;
		public static final String IS_COLLECTION_CLASS	= "isCollectionClass";
		public static final String IS_FIELD_ACCESS_CLASS	= "isFieldAccessClass";
		public static final String IS_NULL_TYPE			= "isNullType";
		public static final String NUMBER_OF_CELLS     	= "numberOfCells" ;
		public static final String DIMENTIONS          	= "dimentions" ;
		public static final String NULL_TYPE           	= "nullType" ;
		public static final String CLASS_NAME          	= "className" ;
		public static final String DATE_FORMAT         	= "dateFormat" ;
		
		
	}
