package com.sydalia.infra.license.core;

import com.sydalia.infra.db.DbLimitViolation;
import com.sydalia.infra.db.DbLimitViolations;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.shared.exception.PssInternalException;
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

	public LinkedList<LicenseLimit> getList()
	{
		return m_limits;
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
