/*
 * Converts between class names and Class objects, including the primitive types, for serialized
 * data, and rebuilds values and arrays from their text form. A static block fills the lookup
 * tables once, using a set of pseudo-names of the form java.primitive.int, because Class.forName
 * cannot load a primitive type. Every public method except getArrayDimensions first checks
 * initFailed, and then rethrows the saved exception. getArrayDimensions and getArrayItemClassName
 * take apart a JVM array descriptor, getClass turns the item name into a Class, and createArray
 * builds the array.
 */
package com.sydalia.shared.util.sync.serialize;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public final class ClassUtils {
	
	/**
	 * The static block loads this class by this name, so that it can read the declared fields
	 * below.
	 */
	final static String thisClassName = ClassUtils.class.getName();
	
	final static String booleanName = "java.primitive.boolean";
	final static String byteName = "java.primitive.byte";
	final static String charName = "java.primitive.char";
	final static String longName = "java.primitive.long";
	final static String shortName = "java.primitive.short";
	final static String intName = "java.primitive.int";
	final static String floatName = "java.primitive.float";
	final static String doubleName = "java.primitive.double";
	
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
	
	/**
	 * Only the declared types of these fields are read by reflection, to get the primitive Class
	 * objects; their values are never used. Renaming any of them makes getDeclaredField throw
	 * NoSuchFieldException and fails initialization.
	 */
	final static boolean b = false;
	final static byte by = 0;
	final static char c = 'a';
	final static long l = 0L;
	final static short s = 0;
	final static int i = 0;
	final static float f = 0.0f;
	final static double d = 0.0d;
	
	static Class<?> booleanClass, byteClass, charClass, longClass;
	static Class<?> shortClass, intClass, floatClass, doubleClass;
	
	/**
	 * nameToClass and classToName are inverse maps between the primitive pseudo-names and the
	 * primitive Class objects.
	 */
	static Hashtable<String, Class<?>> nameToClass = new Hashtable<String, Class<?>>();
	static Hashtable<Class<?>, String> classToName = new Hashtable<Class<?>, String>();
	
	static Hashtable<String, String> primitiveToParserClass = new Hashtable<String, String>();
	static Hashtable<String, String> parserClassToPrimitive = new Hashtable<String, String>();
	static Hashtable<String, String> arrayNameToPrimitive = new Hashtable<String, String>();
	
	/**
	 * Holds the exact class names that parsePrimitiveValue can build from a string: the eight
	 * wrappers plus BigDecimal, BigInteger, String, StringBuffer, Date and Timestamp.
	 */
	static HashSet<String> parserClass = new HashSet<String>();
	
	/**
	 * Starts true, so that if the static block stops early, every guarded method throws toThrow
	 * instead of using half-filled tables.
	 */
	static boolean initFailed = true;
	
	static ClassNotFoundException cnfeSaved = null;
	static NoSuchFieldException nsfeSaved = null;
	static ClassNotFoundException toThrow = null; 
	
	static {
		try {
			Class<?> thisClass = Class.forName(thisClassName);
			
			booleanClass = thisClass.getDeclaredField("b").getType();
			byteClass = thisClass.getDeclaredField("by").getType();
			charClass = thisClass.getDeclaredField("c").getType();
			longClass = thisClass.getDeclaredField("l").getType();
			shortClass = thisClass.getDeclaredField("s").getType();
			intClass = thisClass.getDeclaredField("i").getType();
			floatClass = thisClass.getDeclaredField("f").getType();
			doubleClass = thisClass.getDeclaredField("d").getType();
			
			nameToClass.put(booleanName, booleanClass);
			nameToClass.put(byteName, byteClass);
			nameToClass.put(charName, charClass);
			nameToClass.put(longName, longClass);
			nameToClass.put(shortName, shortClass);
			nameToClass.put(intName, intClass);
			nameToClass.put(floatName, floatClass);
			nameToClass.put(doubleName, doubleClass);
			
			classToName.put(booleanClass, booleanName);
			classToName.put(byteClass, byteName);
			classToName.put(charClass, charName);
			classToName.put(longClass, longName);
			classToName.put(shortClass, shortName);
			classToName.put(intClass, intName);
			classToName.put(floatClass, floatName);
			classToName.put(doubleClass, doubleName);
			
			primitiveToParserClass.put(booleanName, booleanClassName);
			primitiveToParserClass.put(byteName, byteClassName);
			primitiveToParserClass.put(charName, charClassName);
			primitiveToParserClass.put(longName, longClassName);
			primitiveToParserClass.put(shortName, shortClassName);
			primitiveToParserClass.put(intName, intClassName);
			primitiveToParserClass.put(floatName, floatClassName);
			primitiveToParserClass.put(doubleName, doubleClassName);

			parserClassToPrimitive.put(booleanClassName, booleanName);
			parserClassToPrimitive.put(byteClassName, byteName);
			parserClassToPrimitive.put(charClassName, charName);
			parserClassToPrimitive.put(longClassName, longName);
			parserClassToPrimitive.put(shortClassName, shortName);
			parserClassToPrimitive.put(intClassName, intName);
			parserClassToPrimitive.put(floatClassName, floatName);
			parserClassToPrimitive.put(doubleClassName, doubleName);
			
			arrayNameToPrimitive.put("Z", booleanName);
			arrayNameToPrimitive.put("B", byteName);
			arrayNameToPrimitive.put("C", charName);
			arrayNameToPrimitive.put("J", longName);
			arrayNameToPrimitive.put("S", shortName);
			arrayNameToPrimitive.put("I", intName);
			arrayNameToPrimitive.put("F", floatName);
			arrayNameToPrimitive.put("D", doubleName);
			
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
		catch (ClassNotFoundException cnfe) {
			initFailed = true;
			cnfeSaved = cnfe;
			toThrow = new ClassNotFoundException("PrimitiveTypeClasses: failed to initialize!\n" + cnfe.getMessage()); 
		}
		catch (NoSuchFieldException nsfe) {
			initFailed = true;
			nsfeSaved = nsfe;
			toThrow = new ClassNotFoundException("PrimitiveTypeClasses: failed to initialize!\n" + nsfe.getMessage()); 		
		}
	}
	
	/**
	 * Primitive pseudo-names resolve through the table, for example java.primitive.int gives
	 * int.class. Any other name goes to Class.forName, which throws for names it cannot load.
	 */
	public final static Class<?> getClass(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		Class<?> retVal = nameToClass.get(className);
		if (retVal == null) {
			retVal = Class.forName(className);
		}
		
		return retVal;
	}
	
	public final static String getClassName(Class<?> clazz) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		String retVal = classToName.get(clazz);
		if (retVal == null) {
			// Non-primitive classes, arrays included, fall back to the JVM name, so the result can
			// be passed back into getClass.
			retVal = clazz.getName();
		}
		
		return retVal;
	}
	
	/**
	 * Maps a primitive pseudo-name to its wrapper class name, such as java.primitive.long to
	 * java.lang.Long. Any other name is returned unchanged.
	 */
	public final static String getParserClassName(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		String retVal = primitiveToParserClass.get(className);
		if (retVal == null) {
			retVal = className;
		}
		
		return retVal;
	}	
	
	/**
	 * True only for the eight pseudo-names, not for the wrapper class names.
	 */
	public final static boolean isPrimitive(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		return primitiveToParserClass.keySet().contains(className);
	}
	
	public final static boolean isPrimitiveClass(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		return parserClass.contains(className);
	}
	
	/**
	 * Wrapper and big-number parsing throw NumberFormatException on bad text. Date and Timestamp
	 * expect epoch milliseconds as a decimal long.
	 */
	public final static Object parsePrimitiveValue(String className, String classVal) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		
		if (!parserClass.contains(className)) {
			ClassNotFoundException exp = new ClassNotFoundException("Don't know how to parse the value " + classVal + " for class " + className);
			throw exp;
		}
		
		if (className.equals(booleanClassName)) {
			return new Boolean(classVal);
		}
		else if (className.equals(byteClassName)) {
			return new Byte(classVal);
		}
		else if (className.equals(charClassName)) {
			if (classVal.length() > 0) {
				return new Character(classVal.charAt(0));
			}
			else {
				char val = (char)0x0;
				return new Character(val);
			}
		}
		else if (className.equals(longClassName)) {
			return new Long(classVal);
		}
		else if (className.equals(shortClassName)) {
			return new Short(classVal);
		}
		else if (className.equals(intClassName)) {
			return new Integer(classVal);
		}
		else if (className.equals(floatClassName)) {
			return new Float(classVal);
		}
		else if (className.equals(doubleClassName)) {
			return new Double(classVal);
		}
		else if (className.equals(bigDecimalClassName)) {
			return new BigDecimal(classVal);
		}
		else if (className.equals(bigIntegerClassName)) {
			return new BigInteger(classVal);
		}
		else if (className.equals(stringClassName)) {
			return classVal; 
		}
		else if (className.equals(stringBufferClassName)) {
			return new StringBuffer(classVal); 
		}
		else if (className.equals(dateClassName)) {
			return new Date(Long.parseLong(classVal)); 
		}
		else if (className.equals(timestampClassName)) {
			return new Timestamp(Long.parseLong(classVal)); 
		}
		return null;
	}

	/**
	 * Every dimension gets the same length. The innermost array is built first and then wrapped.
	 * For an int item, 2 dimensions and 3 cells, this gives an int[3] first, then a new int[3][]
	 * whose three entries are null and not filled with the first array. A dimension count of 0 or
	 * 1 gives a one-level array.
	 */
	public final static Object createArray(String className, int dimentions, int numberOfCells) throws ClassNotFoundException {
		Class<?> itemClass = getClass(className);
		
		Object retArray = Array.newInstance(itemClass, numberOfCells);
		for (int idx=1; idx<dimentions; idx++) {
			Class<?> arrayClass = retArray.getClass();
			retArray = Array.newInstance(arrayClass, numberOfCells);
		}
		
		return retArray;
	}
	
	/**
	 * Counts the leading brackets by searching from each successive index. For [[I, the search
	 * finds positions 0 and 1, then fails at 2, so the result is 2.
	 */
	public final static int getArrayDimensions(String arrayClassName) {
		int dimensions = 0;
		while (arrayClassName.indexOf("[", dimensions) >= 0) {
			dimensions++;
		}
		return dimensions;
	}
	
	public final static String getArrayItemClassName(String arrayClassName, int dimensions) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		
		String retName;
		if (dimensions == 0) {
			retName = arrayClassName;
		}
		else {
			// In a descriptor, the element code comes right after the brackets. For
			// [[Ljava.lang.String; with 2 dimensions, the code at index 2 is L.
			String type = arrayClassName.substring(dimensions, dimensions + 1);
			retName = arrayNameToPrimitive.get(type); 
			if (retName == null) {
				if (!type.equals("L")) {
					ClassNotFoundException exp = new ClassNotFoundException("Don't know how to get array class name from " + arrayClassName);
					throw exp;
				}
				
				// Strips the L and the trailing semicolon, so the example gives java.lang.String.
				retName = arrayClassName.substring(dimensions + 1, arrayClassName.length() - 1);
			}
		}
		
		return retName;
	}	
	
	private ClassUtils() {
		
	}

}
