/*
 * Maps an enum type to one VARCHAR column for Hibernate. Reads turn the stored text back into a
 * constant of the class given at construction, and writes store the constant's name. Enum
 * constants are immutable singletons, so copying, caching and merging pass the value through
 * unchanged, and equality is by reference.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Hibernate user type that stores an enum by its name in a VARCHAR column.
 */
public class EnumUserTypeHibernate<E extends Enum<E>> implements UserType {
	private static final int[] SQL_TYPES = {Types.VARCHAR};

	private Class<E> m_enumClass;

	/**
	 * Protected, so the enum class must be supplied through a subclass or from within this
	 * package.
	 */
	protected EnumUserTypeHibernate(Class<E> enumClass) {
		m_enumClass = enumClass;
	}

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class<E> returnedClass() {
		return m_enumClass;
	}

	public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner) throws HibernateException, SQLException {
		String name = resultSet.getString(names[0]);
		if (resultSet.wasNull() || name == null) {
			return null;
		}
		// A stored string that names no constant of the class makes Enum.valueOf throw
		// IllegalArgumentException.
		return Enum.valueOf(m_enumClass, name);
	}

	public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			preparedStatement.setNull(index, Types.VARCHAR);
		}
		else {
			// The value is stored by name() rather than toString(), so an overridden toString
			// never changes the stored text.
			preparedStatement.setString(index, ((Enum<?>) value).name());
		}
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return original;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		return x == y;
	}

	public int hashCode(Object x) throws HibernateException {
		return x.hashCode();
	}
}
