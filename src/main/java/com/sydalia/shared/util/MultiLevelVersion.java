package com.sydalia.shared.util;

/**
 * This class represents a version that is comprised of at least 1 level separated by
 * at least one period (e.g. 8.00.01.11.04). The fact that it has 0 as N-th level has no
 * indication on it being different than not writing that N-th level [e.g. 8.01 is the same
 * as 8.01.00.00 and 1412.7.0.0.0.0 is the same as 1412.7].
 * 
 * @deprecated - this class should not be used for any new development.
 */
@Deprecated
public class MultiLevelVersion
{
	// An array containing the various levels.
	private int[] levels;

	/**
	 * The constructor creates the object by parsing the input version, separated by periods (e.g. 8.00.02.01) 
	 * and inserting them into the levels vector.
	 * 
	 * @param inputVersion the version that the MultiLevelVersion represents
	 * 
	 * @throws InvalidVersionException  if any part of the version string is non-numeric 
	 */
	public MultiLevelVersion(String inputVersion) throws InvalidVersionException
	{
		// Two passes over the input: the first counts periods to size levels (periods + 1), the
		// second parses each part. "8.00.192" becomes [8, 0, 192], and leading zeros are lost.
		int currentChar = 0;
		int currentLevelNumber = 0;
		int levelsNumber = 1; 
		String currentLevel = null;
		
		// calculate number of levels. First go over all periods.
		while ((inputVersion.indexOf('.', currentChar) != -1))
		{
			// "8." counts two levels, so its empty last part fails to parse below. A null input
			// throws NullPointerException.
			levelsNumber++;
			currentChar = inputVersion.indexOf('.', currentChar) + 1; 
		}
		
		levels = new int[levelsNumber];

		currentChar = 0;
		// Scan until the last period.
		while ((inputVersion.indexOf('.', currentChar) != -1))
		{
			try
			{
				// Since there is another period, getting the substring until it is okay.
				currentLevel = inputVersion.substring(currentChar, inputVersion.indexOf('.', currentChar)); 
				// An empty part, as in "8..1", fails parseInt and becomes InvalidVersionException.
				levels[currentLevelNumber] = Integer.parseInt(currentLevel);
				currentLevelNumber++;
				currentChar = inputVersion.indexOf('.', currentChar) + 1; 
			}
			catch (NumberFormatException e)
			{
				throw new InvalidVersionException("The version \"" + inputVersion + "\" includes a non-numeric part \"" + currentLevel + "\"");
			}
		}

		try
		{
			// Since there is no period, setting the substring after the last period okay.
			currentLevel = inputVersion.substring(currentChar);
			// This is the part after the last period, or the whole string when there is no period.
			levels[currentLevelNumber] = Integer.parseInt(currentLevel);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidVersionException("The version \"" + inputVersion + "\" includes a non-numeric part \"" + currentLevel + "\"");
		}
	}


	/**
	 * Get how many levels are there.
	 * 
	 * @return levels.length the number of levels.
	 */
	public int getLevelsNumber()
	{
		return levels.length;
	}

	/**
	 * Get a given level.
	 * 
	 * @param index the index of the level that is required.
	 * 
	 * @return the value of the index's level of the version.
	 */
	public int getLevel(int index)
	{
		// An index outside 0..getLevelsNumber()-1 throws ArrayIndexOutOfBoundsException.
		return levels[index];
	}

	/**
	 * This method compares this version to another version.
	 * 
	 * @param toVersion The version to which this version is compared.
	 * 
	 * @return  -1 if this version is lower than the the second version (toVersion).
	 * @return  1 if this version is higher than the the second version (toVersion).
	 * @return  0 if the two versions are equal.
	 */
	public int compareTo(MultiLevelVersion toVersion)
	{
		int currentLevelNumber = 0;

		// Going over all levels that are present in both this and toVersion.
		while ((currentLevelNumber < getLevelsNumber()) && (currentLevelNumber < toVersion.getLevelsNumber()))
		{
			if (getLevel(currentLevelNumber) < toVersion.getLevel(currentLevelNumber))
				return -1;
			else if (getLevel(currentLevelNumber) > toVersion.getLevel(currentLevelNumber))
				return 1;
			currentLevelNumber++;
		}

		// Remaining levels in the one that has more - if their value is non-zero, it is higher.
		if (getLevelsNumber() < toVersion.getLevelsNumber())
		{
			while (currentLevelNumber < toVersion.getLevelsNumber())
			{
				if (toVersion.getLevel(currentLevelNumber) != 0)
					return -1;
				currentLevelNumber++;
			}
		}
		else if (getLevelsNumber() > toVersion.getLevelsNumber())
		{
			while (currentLevelNumber < getLevelsNumber())
			{
				if (getLevel(currentLevelNumber) != 0)
					return 1;
				currentLevelNumber++;
			}
		}

		return 0;
	}

	/**
	 * This method checks if this version is between 2 other versions (lower and upper)
	 * if the lower version (minVersion) or upper version (maxVersion) is null, we check
	 * for the other bound only.
	 * 
	 * @param minVersion  limits from lower side
	 * @param maxVersion limits from higher side
	 * @return True if is between
	 */
	public boolean isBetween(MultiLevelVersion minVersion, MultiLevelVersion maxVersion)
	{
		// A null bound leaves that side open. Both bounds are inclusive, so 8.1 is between 8.1 and
		// 9.
		if ((minVersion == null ) && (maxVersion == null))
		{ 
			return true;
		}
		else if ((minVersion == null ) && (compareTo(maxVersion) <= 0))
		{
			return true;
		}
		else if ((minVersion != null) && compareTo(minVersion) >= 0  && ( maxVersion == null) )
		{ 
			return true;
		}
		else if ((minVersion != null) && (compareTo(minVersion) >= 0) && (compareTo(maxVersion) <= 0))
		{ 
			return true;
		}
		return false;		
	}
	
	/**
	 * This method checks if this version includes another version. E.g. 8.0.1.0 includes 8.0.1.0.0.0, includes 8.0.1.0.0, and includes 8.0.1.
	 * 
	 * @param includedVersion the version that this version should include
	 * 
	 * @return true if this version includes includedVersion
	 */
	public boolean includes(MultiLevelVersion includedVersion)
	{
		int currentLevelNumber = 0;

		// Going over all levels that are present in both this and includedVersion.
		while ((currentLevelNumber < getLevelsNumber()) && (currentLevelNumber < includedVersion.getLevelsNumber()))
		{		
			if (getLevel(currentLevelNumber) != includedVersion.getLevel(currentLevelNumber))
				return false;
			currentLevelNumber++;
		} 

		// If there are levels above the ones where this includes includedVersion, they have to be 0.
		if (getLevelsNumber() > includedVersion.getLevelsNumber())
		{
			while (currentLevelNumber < getLevelsNumber())
			{
				if (getLevel(currentLevelNumber) != 0)
					return false;
				currentLevelNumber++;
			}
		}

		return true;
	}

	/**
	 * This method checks if this version includes another version. E.g. 8.0.1.0 includes 8.0.1.0.0.0, includes 8.0.1.0.0, and includes 8.0.1.
	 * Unlike in function includes here there is no check for level above the one were this includes includedVersion
	 * 
	 * @param includedVersion the version that this version should include
	 * 
	 * @return true if this version includes includedVersion
	 */
	public boolean includesSpecifiedLevel(MultiLevelVersion includedVersion)
	{
		int currentLevelNumber = 0;

		// Going over all levels that are present in both this and includedVersion.
		while ((currentLevelNumber < getLevelsNumber()) && (currentLevelNumber < includedVersion.getLevelsNumber()))
		{		
			if (getLevel(currentLevelNumber) != includedVersion.getLevel(currentLevelNumber))
				return false;
			currentLevelNumber++;
		} 
		return true;
	}
		
	/**
	 * Test rig.
	 * 
	 * @param  args ...
	 */
	public static void main(String[] args)
	{
		try
		{
			MultiLevelVersion a = new MultiLevelVersion("8.00.192");
			MultiLevelVersion b = new MultiLevelVersion("8.00.192.0.0");
			// Prints true, because the shared levels match and b's extra levels are all zero.
			System.out.println(b.includes(a));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
