/*
 * Loads the range table on the first load call: it reads the file as UTF-8, skips blank, comment
 * and short lines, and passes each range to the inherited addRecord. It then sorts the collected
 * holders into ipsHolder and sets loaded, so later calls return this without reading again. A
 * missing file or a read error returns null and leaves loaded false, so the next call tries again.
 */
package com.sydalia.api.dataloader.stepsimp.ipdb;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.IPUtil;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The IP location table shipped with the product: a text file, one range a line,
 * "low,high,country-id,region-id,city-id", the bounds dotted or as numbers; blank lines and lines
 * starting with # are skipped. Without the file, load returns null.
 */
public class IPSYMRepository extends IPUserRepository {
	public static final transient String SYM_PATH = "./products/api/ipsym.csv";

	IPSYMRepository() {
		m_localeFilePath = SYM_PATH;
	}

	@Override
	public void init(Conf conf) {
		// Without this key, the path set by the constructor (SYM_PATH) stays.
		m_localeFilePath = conf.getString("ipsym-data-path", this.m_localeFilePath);
	}

	@Override
	public IPRepository load() {
		if (!loaded) {
			synchronized (this.getClass()) {
				File file = new File(m_localeFilePath);
				if (!file.exists()) {
					Logger.warning("9010170", m_localeFilePath);
					return null;
				}
				Hashtable<Long, IPHolder> ipRecords = new Hashtable<Long, IPHolder>();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0 || line.startsWith("#"))
							continue;
						String[] parts = line.split(",");
						// Fields after the fifth are ignored; a line with fewer, such as "1,2,3",
						// is logged and skipped.
						if (parts.length < 5) {
							Logger.info("9010171", null, new Object[]{line});
							continue;
						}
						addRecord(ipRecords, toLong(parts[0].trim()), toLong(parts[1].trim()), parts[2].trim(), parts[3].trim(), parts[4].trim());
					}
				}
				catch (Exception ex) {
					Logger.severe("9010170", new Object[]{"IPSYM"}, new Object[]{ex});
					return null;
				}
				finally {
					if (reader != null) {
						try {
							reader.close();
						}
						catch (Exception e) {
							// the table is read already
						}
					}
				}
				// Arrays.sort on an Object[] uses natural ordering, so every stored holder must be
				// Comparable.
				ipsHolder = ipRecords.values().toArray();
				Arrays.sort(ipsHolder);
				this.loaded = true;
			}
		}
		return this;
	}

	protected long toLong(String address) {
		if (address.indexOf('.') >= 0)
			return IPUtil.getIpInLong(address);
		return IPUtil.getLongFromString(address);
	}
}
