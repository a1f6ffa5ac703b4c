package com.sydalia.autodiscovery.supportMatrix;

/**
 * Helpers that turn support-matrix version strings, which may be ranges such as "6.8.2-6.9.x",
 * into from/to version strings.
 */
public class SupportMatrixUtils {

	private static final String MAX_SUB_VERSION = "99";

	/**
	 * Returns a two-element array {from, to}. Both elements stay null when the input is null.
	 * Without a '-', both ends come from the same version.
	 */
	public static String[] getFromToVersion(String originalVersion){
		String[] rc = new String[2];
		
		if ( originalVersion != null ) {
			
			rc[0] = getFromVersion(originalVersion);
			rc[1] = getToVersion(originalVersion);
			
			
		}

		
		return rc;
	}
	
	private static String getFromVersion(String originalVersion){
		String rc = null;
		
		// find if there's a range . (e.g. 6.5.1, 6.8.2-xxx, 6.9.x-)
		int seperatorCharIndex = originalVersion.indexOf("-");
		String processedVersion = originalVersion;
		// A '-' at index 0 is not treated as a range separator, so the whole string is used as the
		// from version.
		if(seperatorCharIndex > 0){
			// get the " from version" part
			processedVersion = originalVersion.substring(0, seperatorCharIndex);
		}
		// If no range there's only from version
		rc = getADVersionNoRange(processedVersion, false);
		
		
		return rc;
	}

	private static String getToVersion(String originalVersion){
		String rc = null;
		// find if there's a range . (e.g. 6.5.1, 6.8.2-xxx, 6.9.x-)
		int seperatorCharIndex = originalVersion.indexOf("-");
		String processedVersion = originalVersion;
		
		// If no range there's only from version
		if(seperatorCharIndex > 0){
			// get the " to version" part
			processedVersion = originalVersion.substring(seperatorCharIndex + 1, originalVersion.length());
		}
		
		rc = getADVersionNoRange(processedVersion, true);

		return rc;
	}

	private static String getADVersionNoRange(String versionToProcess, boolean handleEndVersion){
	    String processedVersion = versionToProcess;
        
        if(processedVersion.contains("+")){
            // TODO handle plus calculation
           processedVersion = handlePlus(processedVersion);
        }
        
        // A ".x" wildcard becomes 99 for an end version and 0 for a start version. For example,
        // "6.9.x" gives "6.9.99" as the upper bound and "6.9.0" as the lower bound.
        if(processedVersion.endsWith(".x")){
            processedVersion = processedVersion.substring(0, processedVersion.length() - 1);
            if(handleEndVersion){
                processedVersion  =  processedVersion + MAX_SUB_VERSION;
            }else{
                processedVersion  =  processedVersion + "0";
            }
        }
		
		processedVersion = convertDottedVersion(processedVersion);

		return processedVersion;
	}
	
	private static String handlePlus(
			String processedVersion) {
			return processedVersion;
	}
	/**
	 * Gets stringVersion of x.x.x... and convert it to x.xxx (pads all sub values except the first).
	 * If a sub value can't be padded the result is reset to an empty string.
	 * @param version the dotted version
	 * @return the converted version
	 */
	public static String convertDottedVersion(String version){
		
		StringBuilder rc = new StringBuilder(version);
		
		// A version without a dot is returned unchanged.
		if ( version.contains(".")) {

			String[] subVersions = version.split("\\.");
			rc = new StringBuilder(subVersions[0] + ".");
			
				for ( int i = 1; i < subVersions.length; i++) {
					try {
						rc.append(padVersion(subVersions[i]));
					} catch (Exception e) {
						rc = new StringBuilder();
						break;
					}
				}
		}

		return rc.toString();
	}

	
	public static String padVersion(String version){

		String rc = version;
		
			Double subVersion = new Double ( version );
		
		// A leading zero scales by 1000 instead of 100. For example, "5" becomes 0.05 and "05"
		// becomes 0.005.
		if(version.startsWith("0")){
			subVersion = subVersion/1000;	
		}else{
			subVersion = subVersion/100;
		}
		
		
		rc = String.format(java.util.Locale.ROOT, "%.3f", subVersion);
		rc = rc.substring(2);

		return rc;
	}
	
	/**
	 * Manual check that prints both ends of the range for a sample version.
	 */
	public static void main(String[] args){
		
		String[] xx = SupportMatrixUtils.getFromToVersion("8.10.7.x");
		for(int i = 0 ; i < xx.length ; i ++)
				System.out.println("element " +i +": " + xx[i]);
		
				
	}
	


}
