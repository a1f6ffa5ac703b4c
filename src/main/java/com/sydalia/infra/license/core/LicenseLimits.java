package com.sydalia.infra.license.core;

import com.sydalia.infra.db.DbLimitViolation;
import com.sydalia.infra.db.DbLimitViolations;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.LinkedList;

/**
 * Licensed-amount limits per technology, plus the encrypted validation export read separately from
 * the limit violations.
 */
public class LicenseLimits
{

	private LinkedList<LicenseLimit> m_limits;

	public LicenseLimits()
	{
		m_limits = new LinkedList<LicenseLimit>();
	}
	
	/**
	 * Appends to the existing list without clearing it, so calling it twice holds every row twice.
	 */
	public void loadAll() throws PssInternalException
	{
		I3DbQuery query = new I3DbQuery("GetLimits", "in_db_limit_violations.xml");

		while (query.skipToNextRow())
		{
			m_limits.add(new LicenseLimit(query.getCurrentRowValues()));
		}
	}

	/**
	 * True when any technology holds more instances than its licensed amount (loads the limits
	 * when none were loaded yet).
	 */
	public boolean isExceeded() throws PssInternalException
	{
		if (m_limits.isEmpty())
		{
			loadAll();
		}
		for (LicenseLimit limit : m_limits)
		{
			if (limit.isExceeded())
			{
				return true;
			}
		}
		return false;
	}

	public LinkedList<LicenseLimit> getList()
	{
		return m_limits;
	}

	/**
	 * Verifies the stored limits against their encrypted copies from the license file: a row whose
	 * code, amount or expiration differs from its decrypted copy, or that has no copy, is corrupted.
	 * With verifyRequired every limit the edition requires must also be present and not expired.
	 */
	public void checkCorruption(boolean verifyRequired) throws PssInternalException
	{
		DbLimitViolations dbLimits = DbLimitViolations.loadAll();
		LinkedList<String> codes = new LinkedList<String>();
		for (DbLimitViolation dbLimit : dbLimits)
		{
			String encrypted = dbLimit.getEncrypted();
			if (encrypted == null || encrypted.length() == 0)
			{
				throw new InfraException(null, "license limit " + dbLimit.getLimitCode() + " is corrupted");
			}
			String[] parameters = new I3Encrypt().decrypt(encrypted).split(";");
			if (parameters.length != 3
					|| !parameters[0].equals(dbLimit.getLimitCode())
					|| Integer.parseInt(parameters[1].trim()) != dbLimit.getLimitAmount()
					|| Long.parseLong(parameters[2].trim()) != dbLimit.getExpirationDate())
			{
				throw new InfraException(null, "license limit " + dbLimit.getLimitCode() + " is corrupted");
			}
			if (dbLimit.getExpirationDate() > 0 && dbLimit.getExpirationDate() < System.currentTimeMillis())
			{
				continue;
			}
			codes.add(dbLimit.getLimitCode());
		}

		if (!verifyRequired)
		{
			return;
		}
		for (String required : FactoryEdition.getEdition().getRequiredLimits())
		{
			if (!codes.contains(required))
			{
				throw new InfraException(null, "license limit " + required + " is missing or expired");
			}
		}
	}

	/**
	 * Throws when one more instance of the technology would pass its licensed amount, or when the
	 * technology has no limit at all.
	 */
	public void verifyAllowedNewInstall(TechnologyCode code) throws PssInternalException
	{
		if (m_limits.isEmpty())
		{
			loadAll();
		}
		for (LicenseLimit limit : m_limits)
		{
			if (code.equals(limit.getTechnology()))
			{
				if (limit.getCurrentAmount() + 1 > limit.getLimitAmount())
				{
					InfraException e = new InfraException(null, "license limit reached");
					e.setParameter("technology", code.getCode());
					throw e;
				}
				return;
			}
		}
		InfraException e = new InfraException(null, "no license limit");
		e.setParameter("technology", code.getCode());
		throw e;
	}

	/**
	 * Static and independent of the loaded limits: it reads the violations afresh each time and
	 * writes them wrapped in one validations element.
	 */
	public static void printLimits(PrintStream output) throws PssInternalException
	{
		XmlStreamWriter.printXmlTagStart(output, "validations", null);

		for (DbLimitViolation dbLimitViolation : DbLimitViolations.loadAll())
		{
			printDbLimit(dbLimitViolation, output);
		}
		XmlStreamWriter.printXmlTagEnd(output, "validations");
	}

	private static void printDbLimit(DbLimitViolation dbLimitViolation, PrintStream output)
			throws PssInternalException
	{
		XmlStreamWriter.printXmlTagStart(output, "validation", null);

		// The text is code, limit amount and expiration date joined by ';'. Only the encrypted
		// form is written, with no newline, inside its validation element.
		EncryptionHandlerI3Internal encrytor = new EncryptionHandlerI3Internal();
		String limit = encrytor.encrypt(dbLimitViolation.getCode() + ";" +
										dbLimitViolation.getLimitAmount() + ";" +
										dbLimitViolation.getExpirationDate());

		output.print(limit);

		XmlStreamWriter.printXmlTagEnd(output, "validation");
	}
}
