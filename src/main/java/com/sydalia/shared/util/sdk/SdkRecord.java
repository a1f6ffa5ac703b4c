/*
 * Base class for one record written by SdkHandler. Subclasses supply field names and values, and
 * dump renders them as a row element with one child element per field. Helper methods format text
 * and durations for those values.
 */
package com.sydalia.shared.util.sdk;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

public abstract class SdkRecord
	{

		protected abstract HashMap<?, ?> getFields() throws Exception;

		public void dump(PrintStream out)
			{
				HashMap<?, ?> fields;
				try
					{
						// A failure here skips the record entirely, so no partial row reaches the
						// file.
						fields = getFields();
					}
				catch (Exception e)
					{
						SdkLogger.getLogger().warning("1002103", "failed getting record fields", null, e);
						return;
					}
				out.println("<row>");
				// HashMap gives no fixed order, so child elements may come out in any order.
				Iterator<?> keys = fields.keySet().iterator();
				while ( keys.hasNext() )
					{
						Object key = keys.next();
						Object value = fields.get(key);
						String keyString = key.toString();
						String valueString;
						// A null value becomes an empty element.
						if ( value == null )
							{
								valueString = "";
							}
						else
							{
								valueString = value.toString();
							}
						// Keys and values are written unchanged; encoding is left to subclasses
						// through getXmlSafeText.
						out.println("<" + keyString + ">" + valueString + "</" + keyString + ">");
					}
				out.println("</row>");
			}

		protected String getXmlSafeText(String text)
			{
				if ( text == null )
					{
						// Null passes through, and dump then writes it as an empty element.
						return null;
					}
				return XmlUtility.xmlEncoder(text);
			}

		public static String getXmlSafeTextForDuration(long duration)
			{
				// Pads the millisecond part to three digits: 12345 gives "345" and 12 seconds, so
				// "12.345"; 5 gives "0.005".
				String millis = "000" + Long.toString(duration % 1000);
				millis = millis.substring(millis.length() - 3);
				long seconds = duration / 1000;
				return seconds + "." + millis;
			}

	}
