/*
 * Converts object graphs to and from JDOM element trees by reflection, so they can travel as XML.
 * encode and decode are thin public entry points over privateEncode and privateDecode, which call
 * themselves once for each nested value. Each element is named after a class name, or a
 * java.primitive.* name from ClassUtils, and a marker attribute such as isArray or isMapClass
 * selects the branch, so decode must see the same attributes that encode wrote. Named children
 * carry a varName attribute, and decoding builds every class by name with its public no-argument
 * constructor.
 */
package com.sydalia.shared.ObjectCom;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;

public class ClassFactoryHelper
{

	private ClassFactoryHelper(){

	}

	static public final Element encode( Object obj) 
		throws ClassNotFoundException, IllegalAccessException
		, InstantiationException, NoSuchFieldException
	{
		Element ret = privateEncode( obj);
		return ret;
	}

	static public final Object decode( Element elm) 
		throws ClassNotFoundException, IllegalAccessException
		, InstantiationException, NoSuchFieldException
	{
		Object ret = privateDecode( elm);
		return ret;
	}

	/**
	 * Picks one encoding per value by testing in a fixed order: null, FieldsAccess, array, the
	 * value classes known to ClassUtils, Map, AbstractCollection, then any other class through its
	 * public fields. The first match wins, so a FieldsAccess object that is also a Map is encoded
	 * through its accessor lists.
	 */
	private static Element privateEncode( Object obj) 
		throws ClassNotFoundException, IllegalAccessException
			,InstantiationException, NoSuchFieldException
	{
		Class objClass;
		Element thisElem;
		if ( obj == null)
		{
			// A null becomes a placeholder element, so list positions and array cells are kept;
			// privateDecode checks isNullType before any other marker, whatever the element name.
			thisElem = new Element( "nullType");
			thisElem.setAttribute( "isNullType", "true");
			return thisElem;
		}
		else
			objClass = obj.getClass();
		int idx;

		// Handle the FieldsAccess object
		if ( obj instanceof FieldsAccess)
		{
			String className = objClass.getName();
			thisElem = new Element( className);
			thisElem.setAttribute( "isFieldAccessClass", "true");
			FieldsAccess fa = (FieldsAccess) obj;
			// Attribute values are flattened with toString onto this same element, so decode gives
			// them back as Strings.
			Collection c = fa.getAttributeNameList();
			if (c != null) {
			  Iterator iter = fa.getAttributeNameList().iterator();
			  while ( iter.hasNext())
			  {
			 	String name = (String) iter.next();
			 	String val = fa.getAttributeValue(name).toString();
			 	thisElem.setAttribute(name,val);
			  }
			}
			// Each field value is encoded recursively and tagged with varName, so decodeFileAccess
			// can hand it back to setFieldValue under the same name.
			Iterator iter = fa.getFieldNameList().iterator();
			while ( iter.hasNext())
			{
				String varName = (String) iter.next();
				Object subItem = fa.getFieldValue( varName);
				Element subElem = privateEncode( subItem);
				subElem.setAttribute( "varName", varName);
				thisElem.addContent( subElem);
			}
		}

		// Handle array
		else if ( objClass.isArray())
		{
			// Example: an int[][] with 3 rows has class name [[I, giving dimentions 2, item name
			// java.primitive.int and numberOfCells 3; each row is then encoded as a nested
			// one-dimensional array element.
			int numberOfCells = Array.getLength( obj);
			int dimentions = ClassUtils.getArrayDimensions( objClass.getName());
			String className = ClassUtils.getArrayItemClassName
				( objClass.getName(), dimentions);
			thisElem = new Element( className);
			thisElem.setAttribute( "isArray", "true");
			thisElem.setAttribute( "dimentions", Integer.toString( dimentions));
			thisElem.setAttribute( "numberOfCells", Integer.toString( numberOfCells));
			for ( idx = 0; idx < numberOfCells; idx++)
			{
				Object cell = Array.get( obj, idx);
				// Outer dimensions hold sub-arrays or nulls, which recurse into this branch with
				// one dimension fewer.
				if ( dimentions > 1)
				{
					Element cellElem = privateEncode( cell);
					thisElem.addContent( cellElem);
				}
				else  // Last dimension wich holds the array items
				{
					// Cells of a primitive array come back from Array.get as wrappers that are
					// never null, so each is written directly as a java.primitive.* element; an
					// int cell of 7 gives a java.primitive.int element with text 7.
					if ( ClassUtils.isPrimitive( className))
					{
						Element cellElem = new Element( className);
						cellElem.setAttribute( "isPrimitive", "true");
						cellElem.addContent( cell.toString());
						thisElem.addContent( cellElem);
					}
					else
					{
						Element cellElem = privateEncode( cell);
						thisElem.addContent( cellElem);
					}
				}
			}
		}

		// Handle primitive class
		else if ( ClassUtils.isPrimitiveClass( objClass.getName()))
		{
			// For these value classes getParserClassName returns the name unchanged, so the
			// element is named after the exact runtime class; subclasses not listed in ClassUtils
			// fall through to later branches.
			String className = ClassUtils.getParserClassName( objClass.getName());
			thisElem = new Element( className);
			thisElem.setAttribute("isPrimitiveClass","true");
			// Text goes into CDATA, and decodePrimitiveClass reads the CDATA before any trimmed
			// text, so leading and trailing spaces come back as written.
			if (obj instanceof String || obj instanceof StringBuffer) {
				CDATA val = new CDATA(obj.toString());
				thisElem.addContent(val);
			}
			else {
				if(obj instanceof java.sql.Timestamp) {
				  java.sql.Timestamp dObj = (java.sql.Timestamp)obj;
				  thisElem.setAttribute("dateFormat","long");
				  // getTime() already includes the milliseconds of the nanos part
				  thisElem.addContent(Long.toString(dObj.getTime()));
				}
				else if(obj instanceof java.util.Date) {
				  java.util.Date dObj = (java.util.Date)obj;
				  // Dates travel as milliseconds since the epoch, marked dateFormat long;
				  // parsePrimitiveValue rebuilds them with Long.parseLong.
				  thisElem.setAttribute("dateFormat","long");
				  thisElem.addContent(Long.toString(dObj.getTime()));
				}
				else
				  thisElem.addContent(obj.toString());
			}
		}

		else if ( obj instanceof Map)
		{
			String className = objClass.getName();
			thisElem = new Element( className);
			thisElem.setAttribute( "isMapClass", "true");
			Map m = (Map) obj;
			Set es = m.entrySet();
			Iterator iter = es.iterator();
			while (iter.hasNext()) {
				Map.Entry ent = (Map.Entry) iter.next();
				// Each entry becomes a java.util.Map.Entry element with exactly two children, key
				// first and value second; decodeMapClass relies on that order.
				Element cell = new Element("java.util.Map.Entry");
				Object key = ent.getKey(); 
				Object val = ent.getValue();
				cell.addContent(privateEncode(key));
				cell.addContent(privateEncode(val));
				thisElem.addContent(cell);
			}
		}
		else if ( obj instanceof java.util.AbstractCollection)
		{
			// Only AbstractCollection subclasses take this branch, and items are written in
			// iterator order without varName; other Collection types fall through to the
			// regular-class branch.
			String className = objClass.getName();
			thisElem = new Element( className);
			thisElem.setAttribute( "isCollectionClass", "true");
			java.util.AbstractCollection ac = (java.util.AbstractCollection) obj;
			Iterator iter = ac.iterator();
			while (iter.hasNext()) {
				Object subItem = iter.next();
				thisElem.addContent(
					privateEncode(subItem));
			}
		}

		// Handle regular class
		else
		{
			String className = objClass.getName();
			thisElem = new Element( className);
			// getFields returns public fields only, inherited ones included; final and static ones
			// are skipped, so only public instance state is encoded.
			Field[] flds = obj.getClass().getFields();
			for ( idx = 0; idx < flds.length; idx++)
			{
				Field f = flds[idx];
				if (Modifier.isFinal(f.getModifiers()) || 
					Modifier.isStatic(f.getModifiers()))
					continue;
				// Field.get boxes a primitive field, which is written as a java.primitive.*
				// element; an int field named count holding 5 gives a java.primitive.int element
				// with varName count and text 5.
				if (f.getType().isPrimitive())
				{
					String typeName = ClassUtils.getClassName
						(f.getType());
					String varName = f.getName();
					Element subElem = new Element( typeName);
					subElem.setAttribute( "isPrimitive", "true");
					String val = f.get(obj).toString();
					subElem.setAttribute( "varName", varName);
					subElem.addContent( val);
					thisElem.addContent( subElem);
				}
				else
				{
					Object subItem = f.get(obj);
					String varName = f.getName();
					Element subElem = privateEncode( subItem);
					subElem.setAttribute( "varName", varName);
					thisElem.addContent( subElem);
				}
			}
		}

		return thisElem;
	}




	/**
	 * Reads every marker attribute, and a missing one parses as false. The checks run in a fixed
	 * order with isNullType first, and an element with no marker is rebuilt as a regular class
	 * from its name.
	 */
	private static Object privateDecode( Element elm) 
		throws ClassNotFoundException, IllegalAccessException
			,InstantiationException, NoSuchFieldException
	{
		String className = elm.getName();
		boolean isNullType = Boolean.valueOf(elm.getAttributeValue( "isNullType"
			)).booleanValue();
		boolean isArray = Boolean.valueOf
			(elm.getAttributeValue( "isArray")).booleanValue();
		boolean isPrimitive = Boolean.valueOf( 
			elm.getAttributeValue( "isPrimitive")).booleanValue();
		boolean isPrimitiveClass = Boolean.valueOf( 
			elm.getAttributeValue( "isPrimitiveClass")).booleanValue();
		boolean isCollectionClass = Boolean.valueOf( 
			elm.getAttributeValue( "isCollectionClass")).booleanValue();
		boolean isMapClass = Boolean.valueOf( 
			elm.getAttributeValue( "isMapClass")).booleanValue();
		boolean isFieldAccessClass = Boolean.valueOf(elm.getAttributeValue("isFieldAccessClass")).booleanValue();

		if ( isNullType)
			return null;
		else if (isFieldAccessClass){
			return decodeFileAccess( elm,  className);
		}
		else if ( isArray)
			return decodeArray( elm,  className);
		else if ( isPrimitive)
			return decodePrimitive( elm,  className);
		else if ( isPrimitiveClass)
			return decodePrimitiveClass( elm,  className);
		else if ( isMapClass)
			return decodeMapClass( elm,  className);
		else if ( isCollectionClass)
			return decodeCollectionClass( elm,  className);
		else
			return decodeClass( elm,  className);
	}

	/**
	 * Maps a java.primitive.* name to its wrapper class and parses the text. Trimmed text is tried
	 * first and whitespace-only text is kept as it is, so a char holding a single space decodes to
	 * a space rather than char zero.
	 */
	static Object decodePrimitive( Element elm, String className)
		throws ClassNotFoundException
	{
		String parserName;
		parserName = ClassUtils.getParserClassName( className);
		String val = elm.getTextTrim();
		if ( val.length() == 0)
			val = elm.getText();
		return ClassUtils.parsePrimitiveValue( parserName, val);
	}

	static Object decodePrimitiveClass( Element elm, String className)
		throws ClassNotFoundException
	{
		// CDATA wins, then trimmed text, then raw text when trimming leaves nothing. className
		// goes straight to the parser, so it must be in the ClassUtils parser set or a
		// ClassNotFoundException follows.
		String val = getCDATAText( elm);
		if ( val == null)
			val = elm.getTextTrim();
		if ( val.length() == 0)
			val = elm.getText();
		return ClassUtils.parsePrimitiveValue( className, val);
	}

	/**
	 * Joins the text of every CDATA node among the direct content and ignores plain text; returns
	 * null when there is none, so the caller can tell an empty CDATA from no CDATA.
	 */
	private static String getCDATAText( Element elm)
	{
		StringBuffer sb = null;
		Iterator it = elm.getContent().iterator();
		while ( it.hasNext()) {
			Object o = it.next();
			if ( o instanceof CDATA) {
				if ( sb == null)
					sb = new StringBuffer();
				sb.append( ((CDATA) o).getText());
			}
		}
		return sb == null ? null : sb.toString();
	}

	static Object decodeArray( Element elm, String className)
		throws ClassNotFoundException, IllegalAccessException
			,InstantiationException, NoSuchFieldException
	{
		String sNumberOfCells = elm.getAttributeValue( "numberOfCells");
		String sDimentions = elm.getAttributeValue( "dimentions");
		// Missing size attributes default to zero, which gives an empty one-dimensional array.
		int numberOfCells = 0;
		int dimentions = 0;
		if ( sNumberOfCells != null)
			numberOfCells = Integer.parseInt( sNumberOfCells);
		if ( sDimentions != null)
			dimentions = Integer.parseInt( sDimentions);
		// For more than one dimension createArray returns an outer array of empty slots, which the
		// loop fills with the decoded sub-arrays.
		Object thisClass = ClassUtils.createArray
			( className, dimentions, numberOfCells);
		Iterator iter = elm.getChildren().iterator();
		int idx;
		// Stops at numberOfCells even if more children exist, and cells without a child keep their
		// default value.
		for( idx = 0; iter.hasNext() && idx < numberOfCells; idx++)
		{
			Element cellElm = (Element) iter.next(); 
			Object cell = privateDecode( cellElm);
			// Array.set unwraps wrapper objects into primitive cells, so decoded Integer items
			// land in an int[].
			Array.set( thisClass, idx, cell);
		}
		return thisClass;
	}


	static Object decodeMapClass( Element elm, String className)
		throws ClassNotFoundException, IllegalAccessException
			,InstantiationException, NoSuchFieldException
	{
		// Built by name with its no-argument constructor, so only concrete Map types that have one
		// can be decoded.
		Class c = Class.forName(className);
		Map thisClass = (Map) c.newInstance();
		Iterator it = elm.getChildren().iterator();
		Iterator innerIt;
		while (it.hasNext()) {
			Element child = (Element)it.next();
			innerIt = child.getChildren().iterator();
			// Each entry element must have at least two children; the first is read as the key and
			// the second as the value, as encode writes them.
			Element key = (Element) innerIt.next();
			Element val = (Element) innerIt.next();
			Object keyO = privateDecode(key);
			Object valO = privateDecode(val);
			thisClass.put(keyO,valO);
		}
		return thisClass;
	}

	static Object decodeCollectionClass( Element elm, String className)
		throws ClassNotFoundException, IllegalAccessException
			,InstantiationException, NoSuchFieldException
	{
		Class c = Class.forName(className);
		// Items are added in document order, so a list keeps its order while a set applies its own
		// rules to duplicates.
		java.util.AbstractCollection thisClass = (java.util.AbstractCollection) c.newInstance();
		Object childInst;
		Iterator it = elm.getChildren().iterator();
		while (it.hasNext()) {
			Element child = (Element)it.next();
			childInst = privateDecode(child);
			thisClass.add(childInst);
		}
		return thisClass;
	}

	static Object decodeClass( Element elm, String className)
		throws ClassNotFoundException, IllegalAccessException
			,InstantiationException, NoSuchFieldException
	{
		Class c = Class.forName(className);
		Object thisClass = c.newInstance();
		Field f;
		Iterator it = elm.getChildren().iterator();
		while (it.hasNext()) {
			Element child = (Element)it.next();
			// Children without varName are skipped entirely.
			String vName = child.getAttributeValue("varName");
			if (vName != null) {
				f = null;
				try {
					f = c.getField(vName);
				} catch (Exception e) {
				}
				if (f == null) {
					// Ignore fields the class does not have
					continue;
				}
				// Field.set unboxes a wrapper into a primitive field; a value of the wrong type
				// raises IllegalArgumentException.
				Object childInst = privateDecode(child);
				f.set(thisClass,childInst);
			}
		}
		return thisClass;
	}

	static Object decodeFileAccess( Element elm, String className)
		throws ClassNotFoundException, IllegalAccessException
			,InstantiationException, NoSuchFieldException
	{
		// Restores accessor-based objects in two passes: every XML attribute of the element goes
		// to setAttributeValue as a string, then each child with a varName is decoded and passed
		// to setFieldValue.
		Class c = Class.forName(className);
		Object thisClass = c.newInstance();
		Iterator it = elm.getAttributes().iterator();
		FieldsAccess fa = (FieldsAccess) thisClass;
		while(it.hasNext()) {
			Attribute child = (Attribute)it.next();
			String name = child.getName();
			String val = child.getValue();
			fa.setAttributeValue(name,val);
		}
		it = elm.getChildren().iterator();
		while (it.hasNext()) {
			Element child = (Element)it.next();
			String vName = child.getAttributeValue("varName");
			if (vName != null) {
				Object childInst = privateDecode(child);
				fa.setFieldValue(vName,childInst);
			}
		}
		return thisClass;
	}

}
