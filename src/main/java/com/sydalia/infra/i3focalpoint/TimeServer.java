/*
 * Answers time requests. A root element named "get-gmt-time-long", in any letter case, gets the
 * current time as whole seconds since the epoch. Any other root name gets a formatted GMT
 * date-time string.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;

public class TimeServer implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-time-server";
	
	public void serverClassFunction(ServerClassDataInterface data) throws CommunicationException, IOException
	{
		//receive
		Document inputXml = data.getXml();

		Document ret;		
		String requestType = inputXml.getRootElement().getName();
		
		// Any root name other than this one, including an unknown name, falls through to the
		// formatted reply.
		if ( requestType.equalsIgnoreCase( "get-gmt-time-long" ) )  
		{
			ret = getGMTLong();
		}
		else
		{
			ret = getGMT();
		}
				
		//send		
		data.putXml(ret);
	}

	// return the current time in seconds since the epoch
	private Document getGMTLong( )
	{
		Date date = new Date();
		// Integer division drops the milliseconds, so 1700000000999 ms becomes 1700000000.
		long lTime = date.getTime() / 1000L;

		Element time = new Element( "gmt-time-long" ).setText( new Long(lTime).toString());
		Document doc = new Document( time );

		return doc;
	}
	// return string like "2003-11-10 11:11:11.0"
	private Document getGMT()
	{ 
		TimeZone tz = TimeZone.getTimeZone("GMT");
		tz.useDaylightTime(); 
		Calendar cal = Calendar.getInstance(tz);
		
		String year = 	makeLen( cal.get(Calendar.YEAR           ), 4);
		// Calendar.MONTH counts from 0, so January gives 0 and needs the +1.
		String month = 	makeLen( cal.get(Calendar.MONTH ) + 1     , 2);
		String day = 	makeLen( cal.get(Calendar.DAY_OF_MONTH   ), 2);
		String hour = 	makeLen( cal.get(Calendar.HOUR_OF_DAY    ), 2);
		String minute  =makeLen( cal.get(Calendar.MINUTE         ), 2);
		String second  =makeLen( cal.get(Calendar.SECOND         ), 2);
		// The fraction part is always the literal "0"; real milliseconds are not read.
		String milli = "0";
		
		Element time =
			(new Element("gmt-time")).setText(year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second+"."+milli);
		
		Document doc = new Document(time);
		
		return doc;
	}
	
	private String makeLen(int num, int len)
	{
		String str = "" + num;
		
		return makeLen(str, len);		
	}

	private String makeLen(String str, int len)
	{
		str = "000" + str; 
		// The last len characters are kept. For 7 with len 2, "0007" gives "07". For year 2024
		// with len 4, "0002024" gives "2024".
		str = str.substring(str.length()-len);
		
		return str;		
	}

}
