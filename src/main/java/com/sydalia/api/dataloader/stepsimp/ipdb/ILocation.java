package com.sydalia.api.dataloader.stepsimp.ipdb;

/**
 * ILocation role is convert a number of country, region and city to proper names.
 */
public interface ILocation extends IPData {
	/**
	 * A relative path, so where it points depends on the process working directory.
	 */
	public static final String PROPERTIES_PATH = "./products/api/";
	public static final String COUNTRY_DICTIONARY = "countries.property";
	public static final String CITY_DICTIONARY = "city.property";
	public static final String STATE_DICTIONARY = "states.property";
	
	/**
	 * @return the country code
	 */
	public String getCountryCode();	
		
	/**
	 * @return the city name
	 */	
	public String getCityName();
	
	/**
	 * @return the region
	 */	
	public String getRegion(); 
}
