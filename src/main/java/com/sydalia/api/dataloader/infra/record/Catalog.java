package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
* 
* Operation : Save the fields information for instances of <code>DefaultRecord</code>
   		  	  This fields information is used within the datamodule record, for optimization.
   		  	  This object is part of the "DefaultRecord" implementation. 
   
********************************************************************/

public class Catalog 
{

	/**
	 * Type indexes 0 to 4 also serve as positions in fieldCounter and choose which DefaultRecord
	 * array holds a field. A new type needs a larger fieldCounter and its own array.
	 */
	final static String TYPE 			= "type";
	final static int OBJECT 			= 0;
	final static int STRING 			= 1;
	final static int DOUBLE 			= 2;
	final static int LONG   			= 3;
	final static int DATE   			= 4;
	final static String STR_OBJECT	  	= "java.lang.Object";
	final static String STR_STRING	  	= "java.lang.String";
	/**
	 * double and long are primitive type names. They must match the field's type attribute
	 * exactly, including case.
	 */
	final static String STR_DOUBLE	  	= "double";
	final static String STR_LONG	  	= "long";
	final static String STR_DATE	  	= "java.util.Date";

	// used for caching purposes; reuse of catalogs
	protected static Hashtable<Object, Catalog> catalogs = null;
	
	// store type of record this catalog manages
	protected String           recordType     = null;
	/**
	 * Maps each field name to its type and to its slot within that type's array.
	 */
	protected Hashtable<String, FieldInfo> pointer   = null;
	/**
	 * Field count per type, indexed by the type constants. DefaultRecord uses these counts as its
	 * array lengths.
	 */
	protected int[]            fieldCounter   = null;

	// static initialization
	static { 
		// One cache holds two kinds of key: name lists from generateKey and Conf instances from
		// newInstance(Conf). A cached catalog is shared by every record built from it.
		catalogs = new Hashtable<Object, Catalog>();
	}//end of static
	
	// constructors	

	//-----------------------------------------------------------------------
	protected Catalog	() 
	{
		pointer        = new Hashtable<String, FieldInfo>();
		fieldCounter   = new int[5];
		Arrays.fill(fieldCounter, 0);
	}//end of Catalog

	//-----------------------------------------------------------------------
	/** sets the type of records this catalog manages 
	*******************************************************************************/
	public void setRecordType(String type)
	{
		this.recordType = type;
	}

	//-----------------------------------------------------------------------
	/** returns the type of records this catalog manages 
	*******************************************************************************/
	public String getRecordType()
	{
		return this.recordType;
	}

	//-----------------------------------------------------------------------
	public static Catalog newInstance(String[] stringNames,
									  String[] longNames,
									  String[] doubleNames,
									  String[] objectNames,
									  String[] dateNames,
									  String recordType) 
	{
		// On a cache hit the recordType argument is ignored, and the catalog keeps the record type
		// it was first built with.
		Object  key  = generateKey(stringNames, longNames, doubleNames, objectNames, dateNames);
		if ( catalogs.containsKey(key) ) {
			return catalogs.get(key);
		}//end if

		Catalog catalog = new Catalog();
		catalog.recordType = recordType;
		// Within one type, slots follow array order. For example, stringNames {"a","b"} and
		// longNames {"c"} give a=(STRING,0), b=(STRING,1), c=(LONG,0) and counts {0,2,0,1,0}.
		for (int i = 0; i < objectNames.length; i++ ) {
			catalog.addField(Catalog.OBJECT,   objectNames[i]);
		}//end for
		for (int i = 0; i < stringNames.length; i++ ) {
			catalog.addField(Catalog.STRING,   stringNames[i]);
		}//end for
		for (int i = 0; i < doubleNames.length; i++ ) {
			catalog.addField(Catalog.DOUBLE,   doubleNames[i]);
		}//end for
		for (int i = 0; i < longNames.length; i++ ) {
			catalog.addField(Catalog.LONG,     longNames[i]);
		}//end for
		for (int i = 0; i < dateNames.length; i++ ) {
			catalog.addField(Catalog.DATE,   dateNames[i]);
		}//end for

		catalogs.put(key, catalog);
		return catalog;
	}//end of newInstance


	//-----------------------------------------------------------------------
	/** generates a key for the given pairs of field names	
	 *************************************************************************/
	protected static Object generateKey(String[] stringNames,
									  String[] longNames,
									  String[] doubleNames,
									  String[] objectNames,
									  String[] dateNames) 
	{
		// The key holds each type's names in order, so definitions that differ in a name, its type
		// or its slot get different catalogs. A null array throws NullPointerException.
		return Arrays.asList(Arrays.asList(objectNames.clone()), Arrays.asList(stringNames.clone()),
				Arrays.asList(doubleNames.clone()), Arrays.asList(longNames.clone()), Arrays.asList(dateNames.clone()));
	}//end of generateKey

	//-----------------------------------------------------------------------
	/** fetch an instance of a Catalog with the fields that are defined in
	 	the given configuration
	 	
	 	cofiguration example (inside  the 'message-template' element)
	 	
	 	<record-data> 
			<fields>
				<field name="customer name" type="java.lang.String" /> 
				<field name="address" type="java.lang.String" /> 
				<field name="phone" type="java.lang.String" /> 
			</fields>
		</record-data>  
	******************************************************************************/
	public static Catalog newInstance(Conf conf)
	{
		// Cached by the Conf instance itself, so reuse depends on Conf's equals and hashCode.
		if ( catalogs.containsKey(conf) ) {
			return catalogs.get(conf);
		}

		// new catalog
		Catalog catalog = new Catalog();
		// set record name
		try {
			catalog.setRecordType(conf.getString("record-name"));
		}
		catch (Exception exc) {
			// Any failure reading record-name is logged at FINEST only, and the catalog gets an
			// empty record type.
			if (Logger.isLoggerLevelEnabled(Logger.FINEST)) {
				Logger.finest("record-name is missing under the record-data configuration", null);
			}//end if
			// ignore
			catalog.setRecordType("");
		}//end catch
		// add all fields
		catalog.readAllFields(conf);
		// store catalog
		catalogs.put(conf, catalog);

		return catalog;
	}//end of newInstance

	//-----------------------------------------------------------------------
	/** read the all the field definition at configuration file;
	 	the configuration must be:
	 	
	 	<fields>
			<field name="customer name" type="java.lang.String" /> 
			<field name="address" type="java.lang.String" /> 
			<field name="phone" type="java.lang.String" /> 
		</fields>
	**********************************************************************/
	protected void readAllFields(Conf conf)
	{
		final String TAG = "field";
		Conf confFields = conf.getConf("fields");
         // Every field element needs a name and a type. An unknown type throws out of
         // readAllFields, and the catalog is then not cached.
         Iterator<Conf> iterator = confFields.getConfs(TAG);
         Conf cField = null;
         String sType = null;
         String sName = null;
         while ( iterator.hasNext() ) {
         	cField = iterator.next();
         	sType = cField.getString(TYPE);
         	sName = cField.getString("name");
         	addField(mapToTypeIndex(sType), sName);
         }//end while
         
	}//end of readAllFields


	//-----------------------------------------------------------------------
	/** map the String of the name of the type to an index	
	*******************************************************************************/
	protected int mapToTypeIndex(String sType)
	{
		if( sType.equals(Catalog.STR_OBJECT) ) {
			return Catalog.OBJECT;
		}
		if( sType.equals(Catalog.STR_STRING) ) {
			return Catalog.STRING;
		}
		if( sType.equals(Catalog.STR_DATE) ) {
			return Catalog.DATE;
		}
		if( sType.equals(Catalog.STR_LONG) ) {
			return Catalog.LONG;
		}
		if( sType.equals(Catalog.STR_DOUBLE) ) {
			return Catalog.DOUBLE;
		}
		// A null type throws NullPointerException. Any other unmatched text throws
		// RecordRTException.
		throw new RecordRTException("Unknown field type :" + sType);
	}//end of mapToTypeIndex
	
	//-----------------------------------------------------------------------
	/** map an index of a type to a String with the name of the type 	
	********************************************************************************/
	public static String mapIndexToType(int index)
	{
		switch(index) {
			case Catalog.OBJECT:
				return Catalog.STR_OBJECT;
			case Catalog.STRING:
				return Catalog.STR_STRING;
			case Catalog.DOUBLE:
				return Catalog.STR_DOUBLE;
			case Catalog.LONG:
				return Catalog.STR_LONG;
			case Catalog.DATE:
				return Catalog.STR_DATE;
		}//end switch
		throw new RecordRTException("Unknown field type index:" + index);			


	}//end of mapIndexToType

	
	//-----------------------------------------------------------------------
	protected void addField(int type, String name) 
	{
			// A repeated name replaces its earlier entry, but the counter still grows, so the
			// value array keeps a slot no name reaches.
			pointer.put(name, new FieldInfo(type, fieldCounter[type]));
			fieldCounter[type]++;
	}//end of addField

	//-----------------------------------------------------------------------
	//	 getters
	//-----------------------------------------------------------------------
	protected Enumeration<String> getFieldsName() 
	{
		// Order follows the Hashtable, not the order in which fields were added.
		return pointer.keys();
	}//end of getFieldsName

	//-----------------------------------------------------------------------
	public int countfields(int type) 
	{
		return fieldCounter[type];
	}//end of countfields

	//-----------------------------------------------------------------------
	public int[] countFieldsArray() 
	{
		// Returns the live counter array, so writing to it changes the sizes of records allocated
		// later.
		return fieldCounter;
	}

	//-----------------------------------------------------------------------
	public boolean containsField(String fieldName) {
	   return pointer.containsKey(fieldName);
	}

	//-----------------------------------------------------------------------
	public FieldInfo getFieldInfo(String fieldName) 
	{
		// Unknown names give null.
		Object ret = (Object) pointer.get(fieldName);
		return (FieldInfo)ret;
	}//end of getFieldInfo

	/**************************************************************************/
	public int getFieldIndex(int type, String fieldName) 
	{
		// An unknown name throws NullPointerException.
		Object ret = (Object) pointer.get(fieldName);
		FieldInfo info = (FieldInfo)ret;
		return info.getIndex();
	}//end of getFieldIndex




}
