/*
 * Holds one address with its country, region and city IDs, keeping the address as either a number
 * or dotted text and converting to the other form on demand in the getters.
 */
package com.sydalia.api.dataloader.stepsimp.ipdb;

import com.sydalia.api.sharedutil.utilities.IPUtil;

/**
 * IPData holds IP information 
 */
public class IPDataImpl implements IPData {
	protected long m_ipLong;

	protected String m_ipString;

	protected int m_cityId;

	protected short m_regionId;

	protected short m_countryId;

	IPDataImpl(long ipLong, short countryId, short regionId, int cityId) {
		m_ipLong = ipLong;
		m_ipString = null;
		m_cityId = cityId;
		m_regionId = regionId;
		m_countryId = countryId;
	}

	IPDataImpl(String ipString, short countryId, short regionId, int cityId) {
		// The text form stores 0 as the number, which getLongIP treats as unset and replaces by
		// parsing the text.
		this(0, countryId, regionId, cityId);
		m_ipString = ipString;
	}

	@Override
	public short getCountryID() {
		return m_countryId;
	}

	@Override
	public int getCityId() {
		return m_cityId;
	}

	@Override
	public short getRegionID() {
		return m_regionId;
	}

	@Override
	public long getLongIP() {
		// Zero means unset, so when both forms are unset this returns 0.
		if (m_ipLong != 0L) {
			return m_ipLong;
		} else if (m_ipString != null) {
			return IPUtil.getIpInLong(m_ipString);
		}
		return m_ipLong;
	}

	@Override
	public String getStringIP() {
		// When both forms are unset this returns null.
		if (m_ipString != null) {
			return m_ipString;
		} else if (m_ipLong != 0L) {
			return IPUtil.getIpInString(m_ipLong);
		}
		return m_ipString;
	}
}
