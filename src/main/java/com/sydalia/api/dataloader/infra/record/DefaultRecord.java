package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

/**
* 
* Operation : abstraction of messages. 			
   
********************************************************************/
public class DefaultRecord implements  Record 
{

	private static final long serialVersionUID = 1035893494505503490L;

	/**
	 * Counts holders of this record. writeObject includes it, but clone does not copy it.
	 */
	protected int lockCount = 0;
	
	// configuration values
	final static protected String DEFAULT          	= "default-value"; 
	final static protected String CONTAINS_DEFAULT 	= "contains-default"; 
	
	/**
	 * Shared with every record built from the same catalog. It is not serialized, so a
	 * deserialized record has no catalog until setPersistent.
	 */
	protected transient Catalog  catalog    = null;
	
	// data storage:
	// lngArr = long values
	// dblArr = double values
	// strArr = String values
	// objArr = objects
	// dateArr = long values of date	
	protected long[]     lngArr 	= null;
	/**
	 * Each array is sized by the catalog's count for its type and stays null when that count is
	 * zero. A field's FieldInfo index is its slot. dateArr holds milliseconds as returned by
	 * Date.getTime.
	 */
	protected String[]   strArr     = null;
	protected double[]   dblArr  	= null;
	protected Object[]   objArr     = null;
	protected long[]     dateArr  	= null;
	
		
	//------------------------------------------
	// constructors
	//------------------------------------------
	/** empty constructor	
	*********************************************/
	public DefaultRecord () {}; 

	/**
	 * constructor 	
	   This constructor creates a "Default Record" object 
	   that can contains the following information: "String" arrays [strArr],  
	   "long" arrays [lngArr], "double" arrays [dblArr], "Object" arrays [objArr]
	   and date arrays [dateArr]
	 */
	public DefaultRecord(String[] stringNames,
					     String[] longNames,
						 String[] doubleNames,
						 String[] objectNames,
						 String[] dateNames,
						 String   recordType) 
	{
		// Records built from the same names share one cached catalog, so their slot layouts match.
		catalog = Catalog.newInstance(stringNames, longNames, doubleNames, objectNames, dateNames, recordType);
		initArrays();		
	}//end of DefaultRecord	 

	/**
	 * constructor 	
	   This constructor creates a "Default Record" object 
	   that can contains the following information: "String" arrays [strArr],  
	   "long" arrays [lngArr], "double" arrays [dblArr], "Object" arrays [objArr]
	   and date arrays [dateArr]
	 * @param aCatalog
	 */
	protected DefaultRecord(Catalog aCatalog) 
	{
		catalog = aCatalog;
		initArrays();		
	}//end of DefaultRecord	 


	public Record createNew() 
	{
	   // The new record shares this catalog, so its arrays have the same sizes and slots.
	   return new DefaultRecord(catalog);
	}

	@Override
	public void init(Conf conf)
	{
		// Replaces any earlier catalog and arrays, which drops values already set.
		catalog = Catalog.newInstance(conf);
		initArrays();
		// initialize default values if there are such values defined
		if ( EnhancedString.lower(conf.getString(CONTAINS_DEFAULT, "false")).equals("true") ) {
			initDefaltValues(conf);	
		}
	}//end of init

	/*********************************************************************/
	protected void initArrays()
	{
		int counter[] = catalog.countFieldsArray();
		if ( counter[Catalog.LONG] > 0 )   {
			lngArr  	= new long[counter[Catalog.LONG]];
		}
		if ( counter[Catalog.DOUBLE] > 0 ) {
			dblArr    	= new double[counter[Catalog.DOUBLE]];
		}
		if ( counter[Catalog.STRING] > 0 ) {
			strArr      = new String[counter[Catalog.STRING]];
		}
		if ( counter[Catalog.OBJECT] > 0 ) {
			objArr      = new Object[counter[Catalog.OBJECT]];
		}
		if ( counter[Catalog.DATE] > 0 ) {
			dateArr 	= new long[counter[Catalog.DATE]];
		}
	}//end of initArrays

	/*********************************************************************/
	protected void initDefaltValues(Conf conf)
	{
		final String TAG = "field";
		Conf confFields = conf.getConf("fields");
		Iterator<Conf> iterator = confFields.getConfs(TAG);
        Conf cField = null;
        String sName = null;
        Object objValue = null;
        while ( iterator.hasNext() ) {
        	cField = iterator.next();
         	sName = cField.getString("name");
        	// Fields without a default-value keep the Java default: 0, null, or the epoch for
        	// dates.
        	objValue = cField.getString(DEFAULT, null);
        	if ( catalog.getFieldInfo(sName).getType() == Catalog.STRING ) {
        		objValue = adjustDefaultStringValue(objValue);
        	}
        	else if ( objValue != null && catalog.getFieldInfo(sName).getType() == Catalog.DATE ) {
        		// A date default is given as milliseconds, the form dateArr holds.
        		objValue = new Date(Long.parseLong(objValue.toString().trim()));
        	}
        	if( objValue != null ) {
        		// Defaults pass through setFieldValue, so they are converted like any other value
        		// set by name.
        		setFieldValue(sName, objValue);
        	}//end if
        }//end while
	
	}//end of initDefaltValues
	
	//------------------------------------------------------------------
	/**
	   adjust value for fields that are type of String with the "" value

	   @param  - original value
	   @return - adjusted value
	********************************************************************/
	protected Object adjustDefaultStringValue(Object value)
	{
		if ( value == null ) {
			return null;
		}
		// The literal text "" (two quote characters) in configuration stands for an empty string.
		if ( value.equals("\"\"") ) {
			value = "";
		}
		return value;
	}//end adjustDefaultStringValue

	//------------------------------------------
	// impl of interface Record
	//------------------------------------------
	public Enumeration<String> getFieldsName() 
	{
		  return catalog.getFieldsName();					
	}//end of getFieldsName

	//------------------------------------------
	/** Creates and returns a copy of this Record. 
	 *************************************************/
	public Object clone()
	{
		// Arrays are copied slot by slot. Objects in objArr are shared, not duplicated, and the
		// copy's lockCount starts at 0.
		DefaultRecord newObj = (DefaultRecord) createNew();
		
		if ( this.lngArr != null )   {
			System.arraycopy(this.lngArr, 0, newObj.lngArr, 0, this.lngArr.length);
		}
		if ( this.dblArr != null ) {
			System.arraycopy(this.dblArr, 0, newObj.dblArr, 0, this.dblArr.length);
		}
		if ( this.strArr != null ) {
			System.arraycopy(this.strArr, 0, newObj.strArr, 0, this.strArr.length);
		}
		if ( this.objArr != null ) {
			System.arraycopy(this.objArr, 0, newObj.objArr, 0, this.objArr.length);
		}
		if ( this.dateArr != null ) {
			System.arraycopy(this.dateArr, 0, newObj.dateArr, 0, this.dateArr.length);
		}

		return newObj;
	}//end of clone

	//------------------------------------------
	public Record getRecordCopy() 
	{
		return (Record) this.clone();
	}//end of getRecordCopy

	//------------------------------------------
	public FieldIndex getFieldIndex(String fieldName) 
	{
		return catalog.getFieldInfo(fieldName);
		
	}//end of getFieldIndex

	//------------------------------------------
	public Object getFieldValue(String fieldName) 
	{
		// An undefined field name throws NullPointerException.
		FieldInfo info  = catalog.getFieldInfo(fieldName);
		int       index = info.getIndex();
		int       type  = info.getType();
		
		switch(type) {
			case Catalog.OBJECT:
				return objArr[index];
			case Catalog.STRING:
				return strArr[index];
			case Catalog.DOUBLE:
				// Primitive slots are boxed into a new object on every call. An unset DATE reads
				// as the epoch.
				return new Double(dblArr[index]);
			case Catalog.LONG:
				return new Long(lngArr[index]);
			case Catalog.DATE:
			   	return new Date(dateArr[index]);
			default:
				throw new RecordRTException("Field \"" + fieldName + "\" have unknown type:" + type);			
		}//end switch

	}//end of getFieldValue


	//------------------------------------------
	public long getLongValue(String fieldName) 
	{
		// The name-based typed getters and setters read and write their own array at the named
		// field's slot without checking the field's type.
		int index = catalog.getFieldIndex(Catalog.LONG, fieldName);
		return lngArr[index];
	}//end of getLongValue

	//------------------------------------------
	public double getDoubleValue(String fieldName) 
	{
		int index = catalog.getFieldIndex(Catalog.DOUBLE, fieldName);
		return dblArr[index];	   
	}//end of getDoubleValue

	//------------------------------------------
	public String getStringValue(String fieldName) 
	{
		int index = catalog.getFieldIndex(Catalog.STRING, fieldName);
		return strArr[index];	   
	}//end of getStringValue
	
	//------------------------------------------
	public Object getObjectValue(String fieldName) 
	{
		int index = catalog.getFieldIndex(Catalog.OBJECT, fieldName);
		return objArr[index];
	}//end of getObjectValue

	//------------------------------------------
	public Date getDateValue(String fieldName) 
	{
		int index = catalog.getFieldIndex(Catalog.DATE, fieldName);
	   	return new Date(dateArr[index]);
	}//end of getDateValue

	//------------------------------------------
	public long getDateValueAsLong(String fieldName) 
	{
		int index = catalog.getFieldIndex(Catalog.DATE, fieldName);
	   	return dateArr[index];
	}//end of getDateValueAsLong

	
	/************************************************/
	public String getStringValue(FieldIndex fieldIndex) 
	{
		// The FieldIndex must be a FieldInfo. Any other implementation throws ClassCastException.
		// Its type is not checked against the array being read.
		FieldInfo info  = (FieldInfo)fieldIndex;
		return strArr[info.getIndex()];
	}

	/************************************************/
	public long getLongValue(FieldIndex fieldIndex) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		return lngArr[info.getIndex()];
	}

	/************************************************/
	public double getDoubleValue(FieldIndex fieldIndex) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		return dblArr[info.getIndex()];
	}

	/************************************************/
	public Date getDateValue(FieldIndex fieldIndex) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		return new Date(dateArr[info.getIndex()]);
	}
	
	/************************************************/
	public long getDateValueAsLong(FieldIndex fieldIndex) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		return dateArr[info.getIndex()];
	}

	/************************************************/
	public Object getObjectValue(FieldIndex fieldIndex) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		return objArr[info.getIndex()];
	}

	//------------------------------------------
	public void setFieldValue(String fieldName, Object value) 
	{
		// check params
		if( value == null ) {
			 // Null is refused here, although the typed setters accept null for String and Object
			 // slots.
			 throw new RecordRTException("Cannot set field vaule to null");							
		}
		FieldInfo info  = catalog.getFieldInfo(fieldName);
		int       index = info.getIndex();
		int       type  = info.getType();
		
		if ( type == Catalog.OBJECT ) {
			objArr[index] = value;
			return;
		}//end if
			
		if ( type == Catalog.DATE ) {
		   // DATE values must be Date instances. Any other class throws ClassCastException.
		   dateArr[index] = ((Date)value).getTime();
			return;
		}//end if
		
		if ( type == Catalog.STRING ) {
			strArr[index] = value.toString();
			return;
		}//end if
		
		
		if ( type == Catalog.LONG ) {
			// Numbers go through toString, so Integer 12 and "12" both store 12. "1.5" throws
			// NumberFormatException for a long field.
			lngArr[index] = Long.parseLong(value.toString());
			return;
		}//end if
		
		if ( type == Catalog.DOUBLE ) {
			dblArr[index] = Double.parseDouble(value.toString());
			return;
		}//end if
		
		throw new RecordRTException("Field \"" + fieldName + "\" have unknown type:" + type);			
		
	}//end of setFieldValue


	//------------------------------------------
	public void setLongValue(String fieldName, long value) 
	{
		int index = catalog.getFieldIndex(Catalog.LONG, fieldName);
		lngArr[index] = value;
	}//end of setLongValue

	//------------------------------------------
	public void setDoubleValue(String fieldName, double value) 
	{
		int index = catalog.getFieldIndex(Catalog.DOUBLE, fieldName);
		dblArr[index] = value;
	}//end of setDoubleValue

	//------------------------------------------
	public void setStringValue(String fieldName, String value) 
	{
		int index = catalog.getFieldIndex(Catalog.STRING, fieldName);
		strArr[index] = value;	   
	}//end of setStringValue
	
	//------------------------------------------
	public void setObjectValue(String fieldName, Object value) 
	{
		int index = catalog.getFieldIndex(Catalog.OBJECT, fieldName);
		objArr[index] = value;
	}//end of setObjectValue

	//------------------------------------------
	public void setDateValue(String fieldName, Date value) 
	{
		int index = catalog.getFieldIndex(Catalog.DATE, fieldName);
	   	// A null Date throws NullPointerException.
	   	dateArr[index] = value.getTime();
	}//end of setDateValue

	/************************************************/
	public void setStringValue(FieldIndex fieldIndex, String value) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		strArr[info.getIndex()] = value;
	}

	/************************************************/
	public void setLongValue(FieldIndex fieldIndex, long value) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		lngArr[info.getIndex()] = value;
	}

	/************************************************/
	public void setDoubleValue(FieldIndex fieldIndex, double value) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		dblArr[info.getIndex()] = value;
	}

	/************************************************/
	public void setDateValue(FieldIndex fieldIndex, java.util.Date value) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
	   	dateArr[info.getIndex()] = value.getTime();
	}
	
	/************************************************/
	public void setObjectValue(FieldIndex fieldIndex, Object value) 
	{
		FieldInfo info  = (FieldInfo)fieldIndex;
		objArr[info.getIndex()] = value;
	}


	/************************************************/
	public void mergeTo(Collection<String> fields, Record source)
	{
		if ( source instanceof DefaultRecord ) {
			mergeTo(fields, (DefaultRecord)source);
			return;
		}//end if

		throw new RecordRTException(
				"method: mergeTo(Collection, Record) is not yet implemented "  +
				"for record parameter that is not inatance DefaultRecord");

	}//end of mergeTo

	/************************************************/
	protected void mergeTo(Collection<String> fields, DefaultRecord source)
	{
		// if source catalog is equal then use optimized algorithm; other always use slower algorithm
		if ( this.catalog != source.catalog ) {
			// Different catalogs may place a name at different slots, so each name is looked up in
			// both. Sharing one catalog instance guarantees equal slots.
			mergeToDiffRecord(fields, source);			
		}
		else {
			mergeTo0(fields, source);
		}
	}//end of mergeTo

	/************************************************
	Assumption : the field are from the same type and name; 
				 needs cleaning and constant record types (the name of the type 
				 of the 2 records must be identical).

	@param fields - Collection of fields as String objects.
	@param source - the source record to merge
	@param defaultValueOnly - if true then a long attribute is merged only when the attribute in THIS record
							   still holds the default value (0); else merge always 
	**********************************************/
	@Override
	public void mergeToDiffRecordWhenDefaultValue(Collection<String> fields, 
													 DefaultRecord source,
													 boolean defaultValueOnly)
	{
		String fieldName = null;
		FieldInfo info = null;
		FieldInfo srcInfo = null;
		
		for (Iterator<String> iterator = fields.iterator(); iterator.hasNext();) {
		    fieldName = iterator.next().toString();
		    info      = catalog.getFieldInfo(fieldName);
		    int index = info.getIndex();
			int type  = info.getType();
		    // Only this record's type for the field is used. The source must define the name with
		    // the same type. An undefined name throws NullPointerException.
		    srcInfo     = source.catalog.getFieldInfo(fieldName);
		    int srcIndex = srcInfo.getIndex();
		    
			switch(type) {
				case Catalog.OBJECT:
					objArr[index] = source.objArr[srcIndex];
					break;
				case Catalog.STRING:
					strArr[index] = source.strArr[srcIndex];
					break;
				case Catalog.DOUBLE:
			    	dblArr[index] = source.dblArr[srcIndex];
					break;
				case Catalog.LONG:
					// With defaultValueOnly, 0 counts as unset, so a long that is already nonzero
					// keeps its value. Other types are always overwritten.
					if ( !defaultValueOnly ||  lngArr[index] == 0 ) {
						lngArr[index] = source.lngArr[srcIndex];
					}
					break;
				case Catalog.DATE:
				   	dateArr[index] = source.dateArr[srcIndex];
					break;
				default:
					throw new RecordRTException("Field \"" + fieldName + "\" have unknown type:" + type);			
			}//end switch
			
		}//end for;		

	}//end of mergeToDiffRecordWhenDefaultValue


	
	
	
	
	/************************************************/
	protected void mergeTo0(Collection<String> fields, DefaultRecord source)
	{
		Iterator<String> iterator = fields.iterator();
		String fieldName = null;
		FieldInfo info = null;
				
		while ( iterator.hasNext() ) {
		    fieldName = iterator.next().toString();
		    info      = catalog.getFieldInfo(fieldName);
		    int index = info.getIndex();
			int type  = info.getType();
			switch(type) {
				case Catalog.OBJECT:
					// Same catalog, so the source slot equals this record's slot.
					objArr[index] = source.objArr[index];
					break;
				case Catalog.STRING:
					strArr[index] = source.strArr[index];
					break;
				case Catalog.DOUBLE:
			    	dblArr[index] = source.dblArr[index];
					break;
				case Catalog.LONG:
					lngArr[index] = source.lngArr[index];
					break;
				case Catalog.DATE:
				   	dateArr[index] = source.dateArr[index];
					break;
				default:
					throw new RecordRTException("Field \"" + fieldName + "\" have unknown type:" + type);			
			}//end switch
		}//end while;		

	}//end of mergeTo0

	/******************************************************
	 * Assumption : the field are from the same type and name; 
	 			    needs cleaning and constant record types (the name of the type 
	 			    of the 2 records must be identical).

	@param fields - Collection of fields as String objects;
	@param source - merge from		 			 
	********************************************************/
	protected void mergeToDiffRecord(Collection<String> fields, DefaultRecord source)
	{
		mergeToDiffRecordWhenDefaultValue(fields, source, false);
	}//end of mergeToDiffRecord

	//------------------------------------------------------------
	/**
	 *	@return <em>true</em> if the specified field is defined in the Record, <em> false</em> otherwise
	*****************************************************************************/
	public boolean containsField(String fieldName) {
	   return catalog.containsField(fieldName);
	}//end of containsField


	//------------------------------------------------------------
	public String toString() 
	{
		final String NULL = "null";
	   StringBuffer sb = new StringBuffer("[");
		Enumeration<String> enumeration = catalog.getFieldsName();
		String field = null;
		String value = null;
		Object objVal = null;
		while ( enumeration.hasMoreElements() ) {
			// Field order follows the catalog's Hashtable enumeration. Values come from
			// getFieldValue, so an unset date prints as the epoch.
			field  = enumeration.nextElement().toString();
			objVal = getFieldValue(field);
			value  = objVal == null ? NULL : objVal.toString();  
			sb.append(field);
			sb.append("=");
			sb.append(value);
			if ( enumeration.hasMoreElements() ) {
				sb.append(", ");
			}//end if
		}//end while
		sb.append("]");

		return sb.toString();				
	}//end of toString
	

	//--------------------------------------------------------
	public void setPersistent(Object obj) {
		
		// obj must be a DefaultRecord, or ClassCastException is thrown. Only its catalog is taken,
		// so the current arrays must match that catalog's counts.
		this.catalog = ((DefaultRecord)obj).catalog;
	}

	//--------------------------------------------------------
	public boolean isPersistent() {
		if ( this.catalog != null ) {
			return true;
		}//end if

		return false;
	}//end of isPersistent

	//--------------------------------------------------------
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// readObject must read the same items in the same order: lock count, then the long,
		// String, double, Object and date arrays. The catalog is not written.
		out.writeInt(lockCount);
		out.writeUnshared(lngArr);
		out.writeUnshared(strArr);
		out.writeUnshared(dblArr);
		out.writeUnshared(objArr);
		out.writeUnshared(dateArr);

	}//end of writeObject


	//--------------------------------------------------------
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		lockCount = in.readInt();		
		lngArr  = (long[])in.readObject();
		strArr  = (String[])in.readObject();
		dblArr  = (double[])in.readObject();
		objArr  = (Object[])in.readObject();
		dateArr = (long[])in.readObject();
	}//end of readObject

	//-----------------------------------------------------------------------
	public int compareFieldTo(FieldIndex myIndex, ReadOnlyRecord other, FieldIndex otherIndex) 
	{
		// Both indexes must be of the same type, because the other record's value is read by this
		// field's type.
		FieldInfo info  = (FieldInfo) myIndex;
		int       index = info.getIndex();
		int       type  = info.getType();
		int       ret	= 1;	
		
		switch(type) {
			case Catalog.OBJECT:
			    // OBJECT slots must hold a Comparable. Its compareTo result is returned unchanged.
			    Comparable c = (Comparable) objArr[index];
			    return c.compareTo(other.getObjectValue(otherIndex));
			        	
			case Catalog.STRING:
				// A null String in this record throws NullPointerException.
				ret = strArr[index].compareTo(other.getStringValue(otherIndex));
				break;
			case Catalog.DOUBLE:
					// If either double is NaN, neither test holds and the result is 1.
					ret = 1;
					double otherValDouble = other.getDoubleValue(otherIndex);
			    	if ( dblArr[index] == otherValDouble ) {
						ret = 0;
			    	}
			    	else if ( dblArr[index] < otherValDouble ) {
			    		ret = -1;
			    	}//end if
					break;
			case Catalog.LONG:
				long otherValLong = other.getLongValue(otherIndex);
				if ( lngArr[index] == otherValLong ) {
					ret = 0;
				}
				else if ( lngArr[index] < otherValLong ) {
					ret = -1;
				}//end if
				else {
					ret = 1;
				}//end else
				break;
			case Catalog.DATE:
				otherValLong = other.getDateValueAsLong(otherIndex);
			   	if ( dateArr[index] == otherValLong ) {
					ret = 0;
				}
				else if ( dateArr[index] < otherValLong ) {
					ret = -1;
				}//end if
				else {
					ret = 1;
				}//end else
				break;

			default:
				throw new RecordRTException("FieldIndex \"" + index + "\" have unknown type:" + type);			
		}//end switch
	
		return ret;

	}//end of compareFieldTo
	
	//lock control	
	/**************************************************************/
	public void addLock()
	{ 
		lockCount++; 
	}//end of addLock

	/**************************************************************/
	public void addLocks(int num)
	{ 
		lockCount += num; 
	}//end of addLocks

	/**************************************************************/
	public int getLockCount()
	{ 
		return (lockCount); 
	}//end of getLockCount

	/**************************************************************/
	public boolean isReleased()
	{ 
		// Extra releases can drive the count below zero. Any count at or below zero counts as
		// released.
		if ( lockCount <= 0 ) {
			return (true); 
		}
		return (false); 
	}//end of isReleased

	/**************************************************************/
	public void releaseLock()
	{ 
		lockCount--; 
	}//end of releaseLock

	/**************************************************************/
	public void releaseLocks(int num)
	{ 
		lockCount -= num; 
	}//end of releaseLocks


	/***************************************************************/
	public void releaseAll()
	{
		lockCount = 0;
		
	}//end of releaseAll

	/**************************************************************/
	public String getRecordType() 
	{ 
		// Throws NullPointerException when no catalog is set.
		return (this.catalog.getRecordType()); 
	}//end of getRecordType
	
}
