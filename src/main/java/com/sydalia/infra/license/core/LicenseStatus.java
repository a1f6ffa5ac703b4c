/*
 * Classifies a license by its expiration date string as not licensed, valid, about to expire or
 * expired. The constructor fills a localized status text, an indicator code and the validity flags
 * once. The date is parsed with the fixed pattern on each call and compared with I3Time.getTime,
 * so daysToExpire recomputes from the current time while the status fields keep the constructor's
 * result.
 */
package com.sydalia.infra.license.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LicenseStatus
{
	/**
	 * 1,209,600,000 ms is 14 × 86,400,000; more time left than this counts as plainly valid.
	 */
	private static final long EXPIRATION_WARNING_RANGE = 1209600000; // 2 weeks in milliseconds
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
	public static final String INDICATION_EXPIRED = "E";
	private static final String INDICATION_VALID = "V";
	public static final String INDICATION_NOT_LICENSED = "N_L";

	// Resources
	private static final String RES_STATUS_LICENSED = "11251";
	private static final String RES_STATUS_NOT_LICENSED = "11252";
	private static final String RES_STATUS_EXPIRED = "11253";
	private static final String RES_STATUS_ABOUT_TO_EXPIRE = "11254";
	private static final String RES_REMAINING_VAR = "remaining";
	private static final int RES_11276 = 11276;

	// Member variables
	private String m_licenseStatus;
	private UiLanguage m_userLanguage;
	private boolean m_valid;
	private boolean m_aboutToExpire;
	private String m_statusIndicator;
	private String m_expirationDate;

	public LicenseStatus(String expirationDate, UiLanguage userLanguage) throws PssInternalException
	{
		m_userLanguage = userLanguage;
		m_valid = true;
		m_aboutToExpire = false;
		m_statusIndicator = "";
		m_expirationDate = expirationDate;

		setLicenseStatus();
	}

	public int daysToExpire() throws PssInternalException
	{
		long expirationDateMillis = expirationDateAsLong();
		long i3CurrentTime = I3Time.getTime();
		// Integer division truncates toward zero, so 36 hours left gives 1 and 36 hours past
		// expiry gives -1.
		long daysToExpire = (expirationDateMillis - i3CurrentTime) / 86400000;

		return new Long(daysToExpire).intValue();
	}

	public boolean expires(int threshold) throws PssInternalException
	{
		// A negative threshold selects only licenses already invalid when constructed, expired or
		// not licensed, instead of counting days.
		if (threshold < 0)
			return !valid();

		return daysToExpire() <= threshold;
	}

	private void setLicenseStatus() throws PssInternalException
	{
		long expirationDateMillis = expirationDateAsLong();
		long i3CurrentTime = I3Time.getTime();

		// A missing or empty date makes expirationDateAsLong return -1, which is reported as not
		// licensed.
		if (expirationDateMillis < 0)
		{
			m_licenseStatus = getResource(RES_STATUS_NOT_LICENSED, null, m_userLanguage);
			m_statusIndicator = INDICATION_NOT_LICENSED;
			m_valid = false;
			return;
		}

		long timeToExpiration = (expirationDateMillis - i3CurrentTime);
		if (timeToExpiration > EXPIRATION_WARNING_RANGE)
		{
			m_licenseStatus = getResource(RES_STATUS_LICENSED, null, m_userLanguage);
			m_statusIndicator = INDICATION_VALID;
			return;
		}

		// Reached only when at most two weeks remain; zero or less remaining counts as expired.
		if (timeToExpiration <= 0L)
		{
			m_licenseStatus = getResource(RES_STATUS_EXPIRED, null, m_userLanguage);
			m_statusIndicator = INDICATION_EXPIRED;
			m_valid = false;
			return;
		}

		// Whole days left, truncated: 3.5 days gives "3" and under one day gives "0". In this case
		// the indicator holds the number instead of a letter code.
		String daysToExpiration = Long.toString(timeToExpiration/86400000l);
		m_licenseStatus = getResource(RES_STATUS_ABOUT_TO_EXPIRE, daysToExpiration, m_userLanguage);
		m_statusIndicator = daysToExpiration;
		m_aboutToExpire = true;
	}

	private String getResource(String resourceId, String daysToExpiration, UiLanguage userLanguage) throws PssInternalException
	{
		UiMessage message;

		// Without a day count the plain message is used; otherwise the count is passed as the
		// "remaining" parameter.
		if (daysToExpiration == null)
		{
			message = new UiMessage(Integer.parseInt(resourceId));
		}
		else
		{
			Parameters messageParameters = new Parameters();
			messageParameters.setParameter(RES_REMAINING_VAR, daysToExpiration);
			message = new UiMessage(Integer.parseInt(resourceId), messageParameters);
		}

		return message.getText(userLanguage, false);
	}

	private long expirationDateAsLong() throws PssInternalException
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

		// The pattern expects date, time and a fraction of a second after the dot; any other
		// layout raises an InfraException carrying resource 11276 and the raw value.
		if ((m_expirationDate != null) && !m_expirationDate.equals(""))
		{
			try
			{
				return dateFormat.parse(m_expirationDate).getTime();
			}
			catch (ParseException e)
			{
				InfraException licensesException = new InfraException(e, "Failed parsing license expiration date. Invalid format, date is : " + m_expirationDate);
				licensesException.setErrorNumber(RES_11276);
				licensesException.setParameter("date", m_expirationDate);
				throw licensesException;
			}
		}
		else
		{
			return -1;
		}
	}

	public String getLicenseStatusDescription()
	{
		return m_licenseStatus;
	}

	public boolean aboutToExpire()
	{
		return m_aboutToExpire;
	}

	public boolean valid()
	{
		return m_valid;
	}

	public String getStatusIndicator()
	{
		return m_statusIndicator;
	}
}
