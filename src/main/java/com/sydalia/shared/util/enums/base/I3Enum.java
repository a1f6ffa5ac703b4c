package com.sydalia.shared.util.enums.base;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.collection.EnhancedSet;

import java.util.Collection;
import java.util.Hashtable;

/**
 * This class is a base for the implementation of enumerations in the i3 system.
 * There are two types of enumerations that can be supported by using this
 * class, either ordered or unordered enum types. The types are distinguished by
 * the usage of the 2-argument constructor ( unordered enumerations ) or the
 * 3-argument constructor ( ordered enumerations ).
 * 
 * For every enumeration value that is desired to be supported, a subclass
 * defines a static instance of its type, constructed through one of the
 * protected constructors of this class. Every constructed instance is
 * registered under its class and value, so it can later be looked up by value
 * with getEnumByValue, and the valid values can be listed with getValidCodes.
 * 
 * Only ordered enumerations ( constructed with an ordinal ) can be compared
 * with compareTo.
 */
public abstract class I3Enum {

	/**
	 * Each enumeration Class instance holds its enumerations value<->instance
	 * tables in this static Hashtable, which acts as a bookkeeper.
	 */
	private static Hashtable<String, Hashtable<String, I3Enum>> m_enumerations = new Hashtable<String, Hashtable<String, I3Enum>>();

	/**
	 * An I3 enum instance has the value which it is associated with, but also
	 * an ordinal, which will be used in a comparison between enum instances of
	 * this very specific enum type, using the
	 * <code>compareTo ( I3Enum orderedEnum )</code> API provided in this
	 * class.
	 * 
	 */
	private final String m_value;
	/**
	 * The flag tells an ordinal of 0 given by the caller apart from the 0 stored by the unordered
	 * constructor; compareTo checks it on both sides.
	 */
	private final boolean m_IsOrdered;
	private final int m_ordinal;

	/**
	 * An enum instance is equal to another I3 enum instance if they are of the
	 * same type, and have the same value. Equality between enums of different
	 * types results in a runtime exception.
	 * 
	 * @param otherEnum
	 *            The enum to which this enum is compared.
	 * @return True if they are of the same type and have the same value,
	 *         otherwise false.
	 * @throws PssInternalRuntimeException
	 *             if we try to compare enums of different types
	 */
	public boolean equals(I3Enum otherEnum) {

		/**
		 * First we ensure that we are not asked to compare apples to oranges,
		 * that is enums that are of different types by comparing their classes.
		 * To do so we use getClass(), which extracts the Class instance of the
		 * enumeration.
		 */
		if (!this.getClass().equals(otherEnum.getClass())) {
			// Unchecked here because equals(Object) delegates to this method and cannot declare a
			// checked exception.
			throw new PssInternalRuntimeException(null,
					"Attempted a comparison between different enumeration types ( "
							+ this.getClass().getName()
							+ " and "
							+ otherEnum.getClass().getName()
							+ " )");
		}

		/**
		 * Once we haven't thrown the exception, it means it was OK to use it.
		 * Therefore, we only compare their this.m_value.
		 */
		return toString().equals(otherEnum.toString());
	}

	/**
	 * Depends only on the value, matching equals, so two instances of one class with the same
	 * value hash alike.
	 */
	@Override
	public int hashCode() {
		/*
		 * Because we're already equalling by this.m_value, to be consistent we
		 * must make our hashCode depend on it as well
		 */
		return toString().hashCode();
	}

	/**
	 * A string representation of any enum is its this.m_value.
	 * 
	 * @return the value this enum has.
	 */
	public String toString() {

		// equals, hashCode and the lookup table all key on this value.
		return m_value;
	}

	/**
	 * This method provides a compare-to behavior for ordered enums. An ordered
	 * enum is any I3 enum that was constructed with the ordinal.
	 * 
	 * @param orderedEnum
	 *            The ordered enum with which we compare this enum.
	 * @return the difference between this ordinal and the given one: negative
	 *         if this enum is lower, 0 if the ordinals are equal, and positive
	 *         if this one is higher.
	 * @throws PssInternalException
	 *             if orderedEnum is not of the same type, or we try to compare
	 *             unordered enums
	 */
	public int compareTo(I3Enum orderedEnum) throws PssInternalException {

		/*
		 * First we ensure that we are not asked to compare apples to oranges,
		 * that is enums that are of different types by comparing their classes.
		 * To do so we use getClass(), which extracts the Class instance of the
		 * enumeration.
		 */
		if (!this.getClass().equals(orderedEnum.getClass())) {
			// Unlike equals, compareTo reports a class mismatch with the checked InfraException.
			throw new InfraException(null,
					"Attempted a comparison between different enumeration types ( "
							+ this.getClass()
							+ " and "
							+ orderedEnum.getClass()
							+ " )");
		}

		/*
		 * We verify that this enum was constructed with an ordinal, because
		 * otherwise the comparison would silently use the default ordinal of 0.
		 */
		if (!m_IsOrdered) {
			throw new InfraException(null, "Enum " + m_value + " ( of "
					+ this.getClass()
					+ " ) is used in a comparasion although it was not"
					+ " constructed with an ordinal.");
		}

		/**
		 * The same check is made for the orderedEnum, in order to verify that
		 * it was constructed with an ordinal.
		 */
		if (!orderedEnum.m_IsOrdered) {
			throw new InfraException(null, "Enum " + orderedEnum.m_value
					+ " ( of " + orderedEnum.getClass()
					+ " ) is used in a comparasion although it was not"
					+ " constructed with an ordinal.");
		}
		// The result is the plain difference: ordinals 5 and 2 give 3, and 2 and 5 give -3.
		return (this.m_ordinal - orderedEnum.m_ordinal);
	}

	/**
	 * Given a Class instance that acts as a key to the enumeration Class, this
	 * method returns the Hashtable that holds the values for the class, or
	 * instantiates it if it wasn't created yet.
	 * 
	 * @param enumClass
	 *            The Class instance.
	 * @return The hashtable that holds the the enumerations for the enum class,
	 *         under the Class instance key.
	 */
	private static Hashtable<String, I3Enum> getMyEnumaration(Class<?> enumClass) {

		/*
		 * Get the myEnumeration hashtable, which holds the enum I3Enums.
		 */
		Hashtable<String, I3Enum> enumaration = m_enumerations.get(enumClass
				.toString());

		/*
		 * If it is null, it means that there are no enumerations in it.
		 */
		if (enumaration == null) {

			/*
			 * Now we create the myEnumeration table, initializing it as empty,
			 * so we can add to it later inserted enums.
			 */
			enumaration = new Hashtable<String, I3Enum>();

			/*
			 * Insert it into the table of enumerations tables.
			 */
			m_enumerations.put(enumClass.toString(), enumaration);
		}
		// The table is created on first use, by a constructor or by a lookup. A subclass's
		// instances are registered only once its static fields run, and a class literal alone does
		// not initialize the class, so a lookup before then sees an empty table. Registering a
		// value already present replaces the earlier instance for lookups. getValidCodes returns
		// this table's live key view, not a copy, so it reflects later registrations.
		return enumaration;

	}

	/**
	 * This constructor is meant to be the default one for this class. It
	 * accepts an argument that is the this.m_value of the particular enum it is
	 * looked upon. When an enumeration Class inherits from this constructor, it
	 * should be declared as private, not to permit an inherited class to
	 * instantiate its own enums. Every instance of an enum should be declared
	 * and defined in the constructor call to this constructor, with the this.
	 * m_value string provided to indicate the value it has.
	 * 
	 * @param enumClass
	 *            The constructing class ( generally the enumeration class ).
	 * @param value
	 *            The this.m_value this enum represents.
	 */
	protected I3Enum(Class<?> enumClass, String value) {

		/*
		 * Store the this.m_value this enum instance holds inside it.
		 */
		this.m_value = value;

		// Unordered instances still store 0, but the flag makes compareTo reject them instead of
		// treating them as equal.
		m_IsOrdered = false;
		m_ordinal = 0;

		/*
		 * Get the Hashtable that holds the enum values.
		 */
		Hashtable<String, I3Enum> myEnumeration = getMyEnumaration(enumClass);

		/*
		 * Store the I3Enum under the key that represents its this.m_value, for
		 * easy retrieval if we wish to get the enum for a specific this.m_value.
		 */
		myEnumeration.put(value, this);
	}

	/**
	 * This constructor is meant to be used when the enum is intended to be an
	 * ordered enum. An ordered enum is considered so when an ordinal is set for
	 * it, in this constructor. It accepts an argument that is the this.m_value
	 * of the particular enum it is looked upon, and an ordinal representing the
	 * comparison priority for the enum. When an enumeration Class inherits from
	 * this constructor, it should be declared as private, not to permit an
	 * inherited class to instantiate its own enums. Pre-requisite: All
	 * the enums of a single type have unique ordinals for prioritization. Every
	 * instance of an enum should be declared and defined in the constructor
	 * call to this constructor, with the this.m_value string provided to
	 * indicate the value it has.
	 * 
	 * @param enumClass
	 *            The class which constructs the enumeration.
	 * @param value
	 *            The this.m_value the enum represents.
	 * @param ordinal
	 *            The ordinal of the enum
	 */
	protected I3Enum(Class<?> enumClass, String value, int ordinal) {

		/*
		 * Store the this.m_value this enum instance holds inside it.
		 */
		this.m_value = value;

		// Nothing here checks that ordinals are unique; two values sharing one compare as 0 yet
		// are not equal.
		m_IsOrdered = true;
		/* Register the supplied ordinal */
		this.m_ordinal = ordinal;

		/*
		 * Get the Hashtable that holds the enum values.
		 */
		Hashtable<String, I3Enum> myEnumeration = getMyEnumaration(enumClass);

		/*
		 * Store the I3Enum under the key that represents its this.m_value, for
		 * easy retrieval if we wish to get the enum for a specific this.m_value.
		 */
		myEnumeration.put(value, this);
	}

	/**
	 * Looking up an enumeration value may be done by fetching the enum
	 * instance. It may be of use when constructing enums that receive
	 * parameters of enum values in either fromXmlElement/fromNetworkString
	 * APIs.
	 * 
	 * @param enumClass
	 *            The Class from whose static hastable we search for an
	 *            enumeration.
	 * @param value
	 *            The this.m_value to look the enumeration with the given this.
	 *            m_value in the specified Class.
	 * @return An instance of the specified enum, which has the specified this.
	 *         m_value.
	 * @throws PssInternalException
	 *             if no enumeration by that this.m_value was found in the
	 *             context of the enum Class.
	 */
	protected static I3Enum getEnumByValue(Class<?> enumClass, String value)
			throws PssInternalException {

		/*
		 * Get the Hashtable that holds the enum values.
		 */
		Hashtable<String, I3Enum> myEnumeration = getMyEnumaration(enumClass);

		/*
		 * Search for the enumeration that this.m_value belongs to. If it is not
		 * there, it is not a valid enumeration value.
		 */
		I3Enum foundEnum = myEnumeration.get(value);

		/*
		 * If it is the case, return it.
		 */
		if (foundEnum != null) {
			// Lookup is an exact, case-sensitive match on the value, and Hashtable rejects a null
			// key, so value must not be null. The error lists the registered values, which is an
			// empty list if the class has none yet.
			return foundEnum;
		} else {

			/*
			 * If it isn't, tell them it isn't a valid enumeration this.m_value,
			 * and explain what are the valid ones so they can be shown to user.
			 */
			throw new InfraException(null, "value '" + value
					+ "' is not valid. It should be one of "
					+ new EnhancedSet<String>(myEnumeration.keySet())
							.toNiceString());
		}
	}

	/**
	 * This API lets everyone who needs to get a collection of valid values for
	 * the enumeration to retrieve them.
	 * 
	 * @param enumClass
	 *            The class for which we want a list of valid values.
	 * @return The valid values collection for that class.
	 */
	public static Collection<String> getValidCodes(Class<?> enumClass) {

		/*
		 * All the keys in the enumerations hashtable represent the valid
		 * enumeration values.
		 */
		return getMyEnumaration(enumClass).keySet();
	}

	/**
	 * Compares the value of this enum with the given string.
	 */
	public boolean equals(String string) throws PssInternalException {
		// Plain String.equals on the value: case-sensitive, and false for null.
		return m_value.equals(string);
	}

	/**
	 * Compares this enum with another I3 enum of the same type.
	 */
	public boolean equals(Object object) {
		// Null or another type gives false, and another enum class throws from equals(I3Enum).
		if (!(object instanceof I3Enum)) {
			return false;
		}
		return equals((I3Enum) object);
	}

}
