/*
 * Loads user-defined IP ranges, each mapped to country, region and city ids, and answers which
 * range contains a given address. load reads an XML configuration from a file path, or from a
 * registry tree when no file is at that path. It turns every range entry into an IPHolder keyed by
 * its low bound and sorts the holders into ipsHolder once. findIPRange binary-searches that array
 * and relies on IPHolder.compareTo to match an address against a range. init can change the path,
 * but only before the first load, because load reads the source only once.
 */
package com.sydalia.api.dataloader.stepsimp.ipdb;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.IPUtil;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

public class IPUserRepository extends AbsIPRepository {

    protected static final transient String PARSER_NAME =
            "org.apache.xerces.parsers.SAXParser";
    protected static final transient String SCHEMA_VALIDATION =
            "http://apache.org/xml/features/validation/schema";
    public static final transient String PATH =
            "./products/api/ipdata.xml";
    /**
     * The sorted IPHolder array searched by findIPRange; it stays null until load has built and
     * sorted the whole table and is then set in one assignment.
     */
    protected transient Object[] ipsHolder = null;

    /**
     * Package-private, so instances are made within this package; init can replace the default
     * path.
     */
    IPUserRepository() {
        m_localeFilePath = PATH;
    }

    @Override
    public IPRepository load() {

        // Double-checked: the outer test skips locking once loaded, and the repeat inside the lock
        // stops a thread that waited here from loading a second time.
        if (!loaded) {
            // Locks on the runtime class object, so every instance of the same class shares this
            // lock.
            synchronized (this.getClass()) {
                if (loaded) {
                    return this;
                }

                // Keyed by each range's low bound, so a later entry with the same low bound
                // replaces an earlier one.
                Hashtable<Long, IPHolder> ipRecords = new Hashtable<Long, IPHolder>();

                try {

                    Conf confTmp = null;
                    // A file present at the configured path wins; otherwise the ranges come from
                    // the registry tree.
                    if (new File(m_localeFilePath).exists()) {
                        confTmp = ConfFactory.createXMLConf(m_localeFilePath);
                    } else {
                        confTmp = ConfFactory.createXMLConf(QuickRegistry.getTree("/registry/products/infrastructure/ipdb/ipdata"));
                    }
                    Iterator<Conf> iter = confTmp.getConfs("ip-range-default");
                    while (iter.hasNext()) {
                        // ip-range-default entries give their bounds as IP strings converted by
                        // IPUtil.getIpInLong; ip-range-long entries, below, are parsed as plain
                        // numbers.
                        addRecordString(ipRecords, iter.next());
                    }

                    Iterator<Conf> iter1 = confTmp.getConfs("ip-range-long");
                    while (iter1.hasNext()) {
                        addRecordLong(ipRecords, iter1.next());
                    }

                } catch (Exception ex) {
                    // An exception that escapes here stops reading the remaining entries; what was
                    // added so far is still sorted and the repository is marked loaded, so load
                    // does not retry.
                    Logger.severe("9010170", new Object[]{"User defined"}, new Object[]{ex});
                }

                Object[] sortedHolders = ipRecords.values().toArray();
                // Sorting uses IPHolder.compareTo between holders, which orders them by low bound;
                // the binary search in findIPRange needs this order.
                Arrays.sort(sortedHolders);
                ipsHolder = sortedHolders;
                Logger.fine("Loading of user database done.");
                this.loaded = true;
            }

        }

        return this;
    }

    @Override
    public void init(Conf conf) {
        // Keeps the current path when user-data-path is absent.
        m_localeFilePath = conf.getString("user-data-path", this.m_localeFilePath);
    }

    @Override
    public IPData findIPRange(long ip) {
        if (ipsHolder == null) {
            return null;
        }

        int index;

        // Arrays.binarySearch calls each element's compareTo with the Long, which returns 0 when
        // the address lies inside that range. With ranges 10-20 and 30-40, 35 finds the second and
        // 25 gives a negative index, so null.
        index = Arrays.binarySearch(ipsHolder, new Long(ip));

        if (index >= 0 && ipsHolder.length > 0) {

            return new IPDataImpl(ip,
                    ((IPHolder) ipsHolder[index]).m_countryId,
                    ((IPHolder) ipsHolder[index]).m_regionId,
                    ((IPHolder) ipsHolder[index]).m_cityId);
        }
        return null;
    }

    /**
     * Converts the string with IPUtil.getIpInLong, the same conversion used for ip-range-default
     * bounds.
     */
    @Override
    public IPData findIPRange(String ip) {
        /*
         * The input should be ipString 
         */
        return findIPRange(IPUtil.getIpInLong(ip));
    }

    /**
     * Handles one ip-range-long entry; any failure is logged and only that entry is skipped, so
     * load carries on with the next.
     */
    protected void addRecordLong(Hashtable<Long, IPHolder> ipRecords,
            Conf rangeConf) {

        try {
            String tmpStr1 = rangeConf.getString("low-range");
            String tmpStr2 = rangeConf.getString("hi-range");
            addRecord(ipRecords,
                    IPUtil.getLongFromString(tmpStr1),
                    IPUtil.getLongFromString(tmpStr2),
                    rangeConf.getString("country-id"),
                    rangeConf.getString("region-id"),
                    rangeConf.getString("city-id"));
        } catch (Exception ex) {
            Logger.info("9010171", null, new Object[]{ex});
        }

    }

    /**
     * Same as addRecordLong except that the bounds go through IPUtil.getIpInLong.
     */
    protected void addRecordString(Hashtable<Long, IPHolder> ipRecords,
            Conf rangeConf) {

        try {
            String tmpStr1 = rangeConf.getString("low-range");
            String tmpStr2 = rangeConf.getString("hi-range");
            addRecord(ipRecords,
                    IPUtil.getIpInLong(tmpStr1),
                    IPUtil.getIpInLong(tmpStr2),
                    rangeConf.getString("country-id"),
                    rangeConf.getString("region-id"),
                    rangeConf.getString("city-id"));


        } catch (Exception ex) {
            Logger.info("9010171", null, new Object[]{ex});
        }

    }

    /**
     * Country and region ids are parsed to short and the city id to int by IPUtil; if any of this
     * throws, the range is logged and left out.
     */
    protected void addRecord(Hashtable<Long, IPHolder> ipRecords,
            long lowIPLeast,
            long highIPLeast,
            String countryId,
            String regionId,
            String cityId) {

        try {

            ipRecords.put(new Long(lowIPLeast),
                    new IPHolder(lowIPLeast,
                    highIPLeast,
                    IPUtil.getShortFromString(countryId),
                    IPUtil.getShortFromString(regionId),
                    IPUtil.getIntegerFromString(cityId)));
            Logger.fine("Loading of user database done.");
        } catch (Exception ex) {
            Logger.info("9010171", null, new Object[]{ex});
        }
    }

    /**
     * Inner range record with inclusive bounds; compareTo accepts either another IPHolder or a
     * Long address.
     */
    public class IPHolder implements Comparable<Object> {

        long m_lowIP;
        long m_highIP;
        short m_countryId;
        short m_regionId;
        int m_cityId;

        IPHolder(long lowIP, long highIP, short countryid, short regionId, int cityId) {

            m_lowIP = lowIP;
            m_highIP = highIP;
            m_countryId = countryid;
            m_regionId = regionId;
            m_cityId = cityId;

        }

        /**
         * Against another holder it never returns 0: it gives -1 when this low bound is at or
         * below the other's and 1 otherwise, so holders sort ascending by low bound.
         */
        public int compareTo(Object OtherIPHolder)
                throws ClassCastException {

            if (OtherIPHolder instanceof IPHolder) {

                long lowIPTemp = ((IPHolder) OtherIPHolder).m_lowIP;

                if (this.m_highIP <= lowIPTemp) {
                    return -1;
                } else if (this.m_lowIP <= lowIPTemp) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (OtherIPHolder instanceof Long) {
                long ip = ((Long) OtherIPHolder).longValue();

                // For range 10-20: 15 or 20 gives 0, 5 gives 1 because the range lies above it,
                // and 25 gives -1.
                if ((this.m_lowIP <= ip) && (this.m_highIP >= ip)) {
                    return 0;
                } else if (this.m_lowIP > ip) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                throw new ClassCastException("A IPHolder object expected.");
            }

        }
    }
}
