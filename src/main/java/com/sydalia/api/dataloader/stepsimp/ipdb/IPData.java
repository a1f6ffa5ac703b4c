package com.sydalia.api.dataloader.stepsimp.ipdb;

/**
 * IPData role is to hold IP information 
 */
public interface IPData {
	/**
	 * ID given to country, region and city when no range matches.
	 */
	public static final short DATA_UNKNOWN = 1;

	public long getLongIP();
	public String getStringIP();
	public short getCountryID(); 
	public int getCityId();
	public short getRegionID();	
}
