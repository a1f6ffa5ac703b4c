package com.sydalia.shared.ObjectCom;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Hashtable;

public final class ClassUtils
{
	// Class static definitions --------------------------------------

	final static String thisClassName = "com.sydalia.shared.ObjectCom.ClassUtils";

	// the xml names of the primitive types
	final static String booleanName = "java.primitive.boolean";
	final static String byteName = "java.primitive.byte";
	final static String charName = "java.primitive.char";
	final static String longName = "java.primitive.long";
	final static String shortName = "java.primitive.short";
	final static String intName = "java.primitive.int";
	final static String floatName = "java.primitive.float";
	final static String doubleName = "java.primitive.double";

	// the class names of the primitives when wrapped by a class
	final static String booleanClassName = "java.lang.Boolean";
	final static String byteClassName = "java.lang.Byte";
	final static String charClassName = "java.lang.Character";
	final static String longClassName = "java.lang.Long";
	final static String shortClassName = "java.lang.Short";
	final static String intClassName = "java.lang.Integer";
	final static String floatClassName = "java.lang.Float";
	final static String doubleClassName = "java.lang.Double";
	final static String bigDecimalClassName = "java.math.BigDecimal";
	final static String bigIntegerClassName = "java.math.BigInteger";
	final static String stringClassName = "java.lang.String";
	final static String stringBufferClassName = "java.lang.StringBuffer";
	final static String dateClassName = "java.util.Date";
	final static String timestampClassName = "java.sql.Timestamp";
	
	// just for finding the fild objects for each 
	// primitive type
	final static boolean b=false;
	/**
	 * Only the declared types of these fields are read, by the static initializer, to obtain the
	 * primitive Class objects.
	 */
	final static byte by=0;
	final static char c='a';
	final static long l=0L;
	final static short s=0;
	final static int i=0;
	final static float f=0.0f;
	final static double d=0.0;

	/**
	 * Primitive Class objects such as int.class, taken from the field types above; they stay null
	 * if initialization fails.
	 */
	static Class booleanClass;
	static Class byteClass;
	static Class charClass;
	static Class longClass;
	static Class shortClass;
	static Class intClass;
	static Class floatClass;
	static Class doubleClass;


	// mapping between the xml name of the primitive
	// and its class
	static Hashtable nameToClass = new Hashtable();

	// mapping between class of primitive and its xml name
	static Hashtable classToName = new Hashtable();

	// mapping between primitive and it class parser
	static Hashtable primitiveToParserClass = new Hashtable();

	// mapping between class parser and primitive
	static Hashtable parserClassToPrimitive = new Hashtable();

	// mapping between array name of primitive and primitive
	static Hashtable arrayNameToPrimitive = new Hashtable();

	// hash of parser class names
	static HashSet parserClass = new HashSet();

	// a flag which indicate whether the initialization succeded
	// it is of use since we have to give a user of the class a chance
	// to recover in a proper way from the failure
	static boolean initFailed = true;

	// save the Exceptions, if one occurs
	// not that it should never occure since we refer to ourselves
	// and if we fail then there's no hope anywhere
	static ClassNotFoundException cnfeSaved=null;
	static NoSuchFieldException nsfeSaved=null;
	/**
	 * The exception each guarded method throws while initFailed is set; it wraps the message of
	 * whichever failure occurred, and the same instance is thrown on every call.
	 */
	static ClassNotFoundException toThrow=null;

	// the initialization block
	// obtain the primitive field in the class, get it type and add it as a value
	static {
		// initFailed is cleared only after all tables are filled, so a failure part-way leaves it
		// true and the tables partly filled.
		try {

			Class thisClass = Class.forName(thisClassName);

			// getType on a field declared boolean yields boolean.class, and the same holds for the
			// other seven.
			booleanClass = thisClass.getDeclaredField("b").getType();
			byteClass = thisClass.getDeclaredField("by").getType();
			charClass = thisClass.getDeclaredField("c").getType();
			longClass = thisClass.getDeclaredField("l").getType();
			shortClass = thisClass.getDeclaredField("s").getType();
			intClass = thisClass.getDeclaredField("i").getType();
			floatClass = thisClass.getDeclaredField("f").getType();
			doubleClass = thisClass.getDeclaredField("d").getType();

			nameToClass.put(booleanName,booleanClass);
			nameToClass.put(byteName,byteClass);
			nameToClass.put(charName,charClass);
			nameToClass.put(longName,longClass);
			nameToClass.put(shortName,shortClass);
			nameToClass.put(intName,intClass);
			nameToClass.put(floatName,floatClass);
			nameToClass.put(doubleName,doubleClass);

			classToName.put(booleanClass,booleanName);
			classToName.put(byteClass,byteName);
			classToName.put(charClass,charName);
			classToName.put(longClass,longName);
			classToName.put(shortClass,shortName);
			classToName.put(intClass,intName);
			classToName.put(floatClass,floatName);
			classToName.put(doubleClass,doubleName);

			primitiveToParserClass.put(booleanName,booleanClassName);
			primitiveToParserClass.put(byteName,byteClassName);
			primitiveToParserClass.put(charName,charClassName);
			primitiveToParserClass.put(longName,longClassName);
			primitiveToParserClass.put(shortName,shortClassName);
			primitiveToParserClass.put(intName,intClassName);
			primitiveToParserClass.put(floatName,floatClassName);
			primitiveToParserClass.put(doubleName,doubleClassName);

			parserClassToPrimitive.put(booleanClassName,booleanName);
			parserClassToPrimitive.put(byteClassName,byteName);
			parserClassToPrimitive.put(charClassName,charName);
			parserClassToPrimitive.put(longClassName,longName);
			parserClassToPrimitive.put(shortClassName,shortName);
			parserClassToPrimitive.put(intClassName,intName);
			parserClassToPrimitive.put(floatClassName,floatName);
			parserClassToPrimitive.put(doubleClassName,doubleName);


			arrayNameToPrimitive.put("Z",booleanName);
			arrayNameToPrimitive.put("B",byteName);
			arrayNameToPrimitive.put("C",charName);
			arrayNameToPrimitive.put("J",longName);
			arrayNameToPrimitive.put("S",shortName);
			arrayNameToPrimitive.put("I",intName);
			arrayNameToPrimitive.put("F",floatName);
			arrayNameToPrimitive.put("D",doubleName);

			// Names parsePrimitiveValue can build from text: the eight wrappers plus BigDecimal,
			// BigInteger, String, StringBuffer, Date and Timestamp. ClassFactoryHelper writes
			// instances of exactly these classes as text.
			parserClass.add(booleanClassName);
			parserClass.add(byteClassName);
			parserClass.add(charClassName);
			parserClass.add(longClassName);
			parserClass.add(shortClassName);
			parserClass.add(intClassName);
			parserClass.add(floatClassName);
			parserClass.add(doubleClassName);
			parserClass.add(bigDecimalClassName);
			parserClass.add(bigIntegerClassName);
			parserClass.add(stringClassName);
			parserClass.add(stringBufferClassName);
			parserClass.add(dateClassName);
			parserClass.add(timestampClassName);
			initFailed = false;
		}
		catch(ClassNotFoundException cnfe) {
			initFailed = true;
			cnfeSaved = cnfe;
			toThrow = new ClassNotFoundException("PrimitiveTypeClasses: failed to initialize!\n"+cnfe.getMessage());
		}
		catch(NoSuchFieldException nsfe) {
			initFailed = true;
			nsfeSaved = nsfe;
			toThrow = new ClassNotFoundException("PrimitiveTypeClasses: failed to initialize!\n"+nsfe.getMessage());
		}
	}

	// static methods -------------------------------------------------

	// return the corresponding class object
	public final static Class<?> getClass(String className)
		throws ClassNotFoundException
	{
		if (initFailed)
			throw toThrow;
		// Tries the java.primitive.* names first, so java.primitive.int gives int.class; any other
		// name is loaded with Class.forName, which throws ClassNotFoundException for an unknown
		// one.
		Class retVal = (Class) nameToClass.get(className);
		if (retVal == null)
			retVal = Class.forName(className);
		return retVal;
	}

	// return the corresponding class name of a primitive
	public final static String getClassName(Class<?> clazz)
		throws ClassNotFoundException
	{
		if (initFailed)
			throw toThrow;
		// Inverse of getClass for primitives: int.class gives java.primitive.int, while
		// String.class gives java.lang.String from getName.
		String retVal = (String) classToName.get(clazz);
		if (retVal == null)
			retVal = clazz.getName();
		return retVal;
	}

	// return the corresponding parser class name of a primitve
	public final static String getParserClassName(String className) 
		throws ClassNotFoundException
	{
		if (initFailed)
			throw toThrow;
		// Maps java.primitive.int to java.lang.Integer; a name not in the table, such as
		// java.lang.String, is returned unchanged.
		String retVal = (String) primitiveToParserClass.get(className);
		if (retVal == null)
			retVal = className;
		return retVal;
	}

	public final static boolean isPrimitive(String className)
		throws ClassNotFoundException
	{
		if (initFailed)
			throw toThrow;
		// True only for the eight java.primitive.* names, not for the wrapper classes.
		return (primitiveToParserClass.keySet().contains(className));
	}

	public final static boolean isPrimitiveClass(String className)
		throws ClassNotFoundException
	{
		if (initFailed)
			throw toThrow;
		// True for the parser class names, wrappers such as java.lang.Integer included, but not
		// for the java.primitive.* names.
		return (parserClass.contains(className));
	}

	public final static Object parsePrimitiveValue( String className, String classVal)
		throws ClassNotFoundException
	{
		if (initFailed)
			throw toThrow;
		// Names outside the parser set are rejected with ClassNotFoundException before any branch
		// runs.
		if (!parserClass.contains(className))
		{
			ClassNotFoundException exp =new ClassNotFoundException
			("Don't know how to parse the value " + classVal +
			" for class " + className);
			throw exp;
		}
		// Wrapper constructors parse the text, so malformed numbers raise NumberFormatException,
		// and Boolean gives true only for true in any letter case.
		if (className.equals(booleanClassName))
		{
			return new Boolean( classVal);
		}
		else if (className.equals(byteClassName))
		{
			return new Byte( classVal);
		}
		else if (className.equals(charClassName))
		{
			// Only the first character is kept; empty text gives char zero.
			if (classVal.length() > 0)
				return new Character(classVal.charAt(0));
			else
			{
				char val = (char) 0;
				return new Character(val);
			}
		}
		else if (className.equals(longClassName))
		{
			return new Long( classVal);
		}
		else if (className.equals(shortClassName))
		{
			return new Short( classVal);
		}
		else if (className.equals(intClassName))
		{
			return new Integer( classVal);
		}
		else if (className.equals(floatClassName))
		{
			return new Float( classVal);
		}
		else if (className.equals(doubleClassName))
		{
			return new Double( classVal);
		}
		else if (className.equals(bigDecimalClassName))
		{
			return new BigDecimal( classVal);
		}
		else if (className.equals(bigIntegerClassName))
		{
			return new BigInteger( classVal);
		}
		else if (className.equals(stringClassName))
		{
			return classVal;
		}
		else if (className.equals(stringBufferClassName))
		{
			return new StringBuffer( classVal);
		}
		else if (className.equals(dateClassName))
		{
			// The text is milliseconds since the epoch, as ClassFactoryHelper writes it with
			// dateFormat long; 0 gives the epoch instant.
			return new java.util.Date(Long.parseLong(classVal));
		}
		else if (className.equals(timestampClassName))
		{
			return new java.sql.Timestamp(Long.parseLong(classVal));
		}
		else return null;
	}


	public final static Object createArray( String className, int dimentions
		, int numberOfCells) throws ClassNotFoundException
	{
		// Builds the item array first, then wraps its class once per extra dimension. Example:
		// java.primitive.int with 2 dimensions and 3 cells gives an int[3], then an int[][] of 3
		// null rows; the int[3] is discarded and only its class is kept, so the caller must fill
		// the rows.
		int idx;
		Class itemClass;
		itemClass = getClass( className);
		Object retArray = Array.newInstance( itemClass, numberOfCells);
		for ( idx = 1; idx < dimentions; idx++)
		{
			Class arrayClass = retArray.getClass();
			retArray = Array.newInstance( arrayClass, numberOfCells);
		}
		return retArray;
	}

	public final static int getArrayDimensions( String arrayClassName)
	{
		int fromIndx = 0;
		int dimensions = 0;
		while ( arrayClassName.indexOf( "[", fromIndx) >= 0)
		{
			dimensions++;
			fromIndx++;
		}
		return dimensions;
	}

	public final static String getArrayItemClassName( String arrayClassName
		, int dimensions) throws ClassNotFoundException
	{
		if (initFailed)
			throw toThrow;
		String retName;
		// With zero dimensions the name is returned unchanged.
		if ( dimensions == 0)
			retName = arrayClassName;
		else 
		{
			String type = arrayClassName.substring( dimensions
				, dimensions+1);
			retName = (String) arrayNameToPrimitive.get( type);
			if ( retName == null)
			{
				// the item is not a primitive type but an object
				if ( type.equals( "L"))
					retName = arrayClassName.substring
						( dimensions+1, arrayClassName.length()-1);
				else
				{
					ClassNotFoundException exp =new ClassNotFoundException
					("Don't know how to get array class name from " + arrayClassName);
					throw exp;
				}
			}
		}
		return retName;
	}

	private ClassUtils()
	{
	}


}
