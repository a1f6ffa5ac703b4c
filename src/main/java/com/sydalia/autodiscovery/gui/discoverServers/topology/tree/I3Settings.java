/*
 * Works out the values a server is matched against: vendor, version, bit count and processor, each
 * derived from the server's raw properties and written back onto it. It also keeps a per-instance
 * table of support levels keyed by version string. The static method fills in the server; it reads
 * only the shared version map and none of the instance state. The instance methods only store and
 * look up support levels. For Linux, the version is cut down by regexes to a short form. Other
 * vendors pass through a fixed lookup table that folds editions into one version string.
 */
package com.sydalia.autodiscovery.gui.discoverServers.topology.tree;

import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.supportMatrix.I3Product;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds BA support levels per version and maps server properties to i3 values.
 */
public class I3Settings {

    /**
     * Per-instance table filled by addBASupportStatus; a later call with the same version replaces
     * the earlier level.
     */
    private Map<String, I3Product.SupportLevel> m_BASupportMapping = new HashMap<String, I3Product.SupportLevel>();

    // maps an OS version string reported by infra to the single version string used by i3
    private static Map<String, String> m_versionsMapping;

    static {
        // Keys are lowercase because lookups use the lowercased osVersion or osFlavour. A value
        // missing from the table is used unchanged.
        m_versionsMapping = new HashMap<String, String>();
        m_versionsMapping.put("b.11.22", "b.11.20");
        m_versionsMapping.put("microsoft(r) windows(r) server 2003, standard edition", "microsoft(r) windows(r) server 2003");
        m_versionsMapping.put("microsoft(r) windows(r) server 2003, enterprise edition", "microsoft(r) windows(r) server 2003");
        m_versionsMapping.put("microsoft windows 2000 server", "microsoft windows 2000 server");
        m_versionsMapping.put("microsoft windows xp professional", "microsoft windows xp professional");
        m_versionsMapping.put("microsoft(r) windows(r) server 2003 standard x64 edition", "microsoft(r) windows(r) server 2003");
        m_versionsMapping.put("microsoft(r) windows(r) server 2003 enterprise x64 edition", "microsoft(r) windows(r) server 2003");
    }

    public I3Settings() {
    }

    /**
     * A version with no entry yields UNKNOWN rather than null, so callers never need a null check.
     */
    public I3Product.SupportLevel getBASupportLevel(String version) {

        I3Product.SupportLevel supportLevel = m_BASupportMapping.get(version);
        if (supportLevel == null) {
            supportLevel = I3Product.SupportLevel.UNKNOWN;
        }
        return supportLevel;
    }

    public void addBASupportStatus(String version, I3Product.SupportLevel i3SupportLevel) {

        m_BASupportMapping.put(version, i3SupportLevel);
    }

    /**
     * Converts the numeric level through I3Product and then stores it, so both overloads fill the
     * same map.
     */
    public void addBASupportStatus(String msgIdentifier, Long supportLevel) {

        I3Product.SupportLevel i3SupportLevel = I3Product.getProductSupportLevel(supportLevel);
        addBASupportStatus(msgIdentifier, i3SupportLevel);
    }

    /**
     * Derives the four values in a fixed order because later steps read earlier results: the
     * version branch depends on osVendor, and the processor choice depends on osBits.
     */
    public static void setServerI3Values(Server server) {
        String osVendor;
        // Any osType of "windows", in any case, gives the vendor "windows". Every other type takes
        // the lowercased osFlavour as its vendor.
        if (server.getProperty("osType").equalsIgnoreCase("windows")) {
            osVendor = "windows";
        } else {
            osVendor = EnhancedString.lower(server.getProperty("osFlavour"));
        }
        server.setI3osVendor(osVendor);

        String osVersion = EnhancedString.lower(server.getProperty("osVersion"));
        // If the lowered osVersion is null, the version is stored as an empty string, and neither
        // the Linux parsing nor the table lookup runs.
        if (osVersion == null) {
            osVersion = "";
        } else if (osVendor.equals("linux")) {
            // For Linux we need to extract only the actual version
            boolean versionFound = false;
            // Element 0 of the parse result is taken as the digits. If that element is "4", the
            // version becomes "as/es 4".
            String patternStr = "red hat .* as release ([0-9][0-9\\.]*).*";
            Pattern pattern = Pattern.compile(patternStr);
            String[] parseResult = StringUtils.parseByRegexPattern(osVersion, pattern);
            if (parseResult.length > 0) {
                String match = parseResult[0];
                osVersion = "as/es " + match;
                versionFound = true;
            } else {
                // Second Red Hat form, where the number comes directly before "as". It is tried
                // only when the first form gives no result.
                patternStr = "red hat .* release ([0-9][0-9\\.]*)as.*";
                pattern = Pattern.compile(patternStr);
                parseResult = StringUtils.parseByRegexPattern(osVersion, pattern);
                if (parseResult.length > 0) {
                    String match = parseResult[0];
                    osVersion = "as/es " + match;
                    versionFound = true;
                }
            }

            if (!versionFound) {
                // Runs only when neither Red Hat form matched. If the captured digits are "9", the
                // version becomes "suse9", with no space, unlike the "as/es " prefix.
                patternStr = "suse .* ([0-9][0-9\\.]*) \\(.*";
                pattern = Pattern.compile(patternStr);
                parseResult = StringUtils.parseByRegexPattern(osVersion, pattern);
                if (parseResult.length > 0) {
                    String match = parseResult[0];
                    osVersion = "suse" + match;
                    versionFound = true;
                } else {
                    if (osVersion.matches("s/390")) {
                        osVersion = "s/390";
                    }
                }
            }
        } else {
            // For Windows, osFlavour replaces osVersion as the version source. The lookup then
            // folds editions, for example "microsoft(r) windows(r) server 2003 enterprise x64
            // edition" to "microsoft(r) windows(r) server 2003".
            if (osVendor.equalsIgnoreCase("windows")) {
                osVersion = EnhancedString.lower(server.getProperty("osFlavour"));
            }

            // Applies to every non-Linux vendor, so an HP-UX style "b.11.22" becomes "b.11.20".
            String osVersionMapped = m_versionsMapping.get(osVersion);
            if (osVersionMapped != null) {
                osVersion = osVersionMapped;
            }
        }
        server.setI3osVersion(osVersion);

        // Stored as reported. The "64".equals checks below treat a null value as not 64-bit.
        String osBits = server.getProperty("bitsNumber");
        server.setI3osBits(osBits);

        String osProcessor;
        String cpuType = server.getProperty("cpuType");
        // The order of the checks decides the result. "Intel Itanium" gives "ia64" because the
        // itanium test runs before the Intel test. "i386" on 64 bits gives "x86-64". "Intel Xeon"
        // on 32 bits gives "x86".
        if (cpuType == null) {
            osProcessor = "";
        } else if (cpuType.equals("i386") && "64".equals(osBits)) {
            osProcessor = "x86-64";
        } else if (EnhancedString.lower(cpuType).indexOf("itanium") >= 0) {
            osProcessor = "ia64";
        } else if (cpuType.indexOf("Intel") >= 0 || cpuType.indexOf("AMD") >= 0) {
            if ("64".equals(osBits)) {
                osProcessor = "x86-64";
            } else {
                osProcessor = "x86";
            }
        } else {
            osProcessor = EnhancedString.lower(cpuType);
        }
        server.setI3osProcessor(osProcessor);
    }

}
