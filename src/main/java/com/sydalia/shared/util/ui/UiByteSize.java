/*
 * Formats a byte count in 1024-based units up to PB, printing whole numbers through MB and up to
 * two truncated decimals from GB up.
 */
package com.sydalia.shared.util.ui;

public class UiByteSize {

	public static String getText(long sizeInBytes) {
		long convertor = 1024;
		if (sizeInBytes < convertor) {
			return Long.toString(sizeInBytes) + " bytes";
		}

		convertor *= 1024;
		if (sizeInBytes < convertor) {
			// The result is truncated: 1536 gives (1536*1024)/1048576 = 1, so "1KB".
			return Long.toString((sizeInBytes * 1024) / convertor) + "KB";
		}

		convertor *= 1024;
		if (sizeInBytes < convertor) {
			return Long.toString((sizeInBytes * 1024) / convertor) + "MB";
		}

		convertor *= 1024;
		if (sizeInBytes < convertor) {
			return get2AfterDigit(sizeInBytes, convertor) + "GB";
		}

		convertor *= 1024;
		if (sizeInBytes < convertor) {
			return get2AfterDigit(sizeInBytes, convertor) + "TB";
		}

		convertor *= 1024;
		return get2AfterDigit(sizeInBytes, convertor) + "PB";
	}

	/**
	 * Receives the upper bound of the chosen unit; for 1610612736 bytes and 2^40, the whole part
	 * is 1, the remainder is 512 MB, and 512*100/1024 = 50 gives "1.50", while a fraction of 4
	 * pads to "04" and 0 drops the decimals.
	 */
	private static String get2AfterDigit(long sizeInBytes, long convertor) {
		convertor = convertor / 1024;
		long firstDigit = sizeInBytes / convertor;

		convertor = convertor / 1024;
		long seconedDigit = sizeInBytes / convertor;

		seconedDigit = seconedDigit - (firstDigit * 1024);
		int nFirst2AfterDigit = (int) ((seconedDigit * 100) / 1024);

		String result = Long.toString(firstDigit);

		if (nFirst2AfterDigit == 0) {
			return result;
		}
		String first2AfterDigit = Long.toString(nFirst2AfterDigit);
		if (first2AfterDigit.length() == 1) {
			first2AfterDigit = "0" + first2AfterDigit;
		}

		return result + "." + first2AfterDigit;
	}
}
