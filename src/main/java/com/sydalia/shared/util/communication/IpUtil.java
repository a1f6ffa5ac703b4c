/*
 * Provides static helpers for dotted IPv4 strings and ports. They validate input by throwing
 * PssInternalException subclasses, convert between dotted text and a 32-bit value held in a long,
 * resolve host names through InetAddress, and cache the local host name.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * 
 * IP revolved utility classs
 * 
 */

public class IpUtil
{
    private static volatile String m_localHost = null;
    
    public static void validateIp(String ip)
    throws PssInternalException
    {
        boolean firstByte = true;
        boolean invalid = false;
        
        try
        {
            StringTokenizer st = new StringTokenizer(ip, ".");
            if(st.countTokens() == 4)
            {
                while(st.hasMoreTokens())
                {
                    int myByte = Integer.parseInt(st.nextToken());
                    
                    if(    myByte < 0    || (firstByte && myByte > 253) || myByte > 255)
                        invalid = true;
                    firstByte = false;
                }
            }
            else
                invalid = true;
            
            if(invalid)
                throw new PssInternalException( ip + "is an invalid IP address." );
        }
        catch (NumberFormatException e )
        {
            throw new PssInternalException( ip + "is an invalid IP address.", e);
        }
    }

    public static void validateIpForLocation(String ip, String locationName)
    throws PssInternalException
    {
        boolean firstByte = true;
        boolean invalid = false;
        
        try
        {
            StringTokenizer st = new StringTokenizer(ip, ".");
            
            if(st.countTokens() == 4)
            {
                while(st.hasMoreTokens())
                {
                    int myByte = Integer.parseInt(st.nextToken());
                    
                    // Same ranges as validateIp, but failures go through throwValidiateIpError so
                    // they carry an error number and parameters.
                    if (myByte < 0 || (firstByte && myByte > 253) || (!firstByte && myByte > 255))
                        invalid = true;
                    
                    firstByte = false;
                }
            }
            else
                invalid = true;
            
            if(invalid)
            {
                // invalid location IP address
                throwValidiateIpError(null, locationName, ip);
            }
        }
        catch (NumberFormatException e )
        {
            throwValidiateIpError(e, locationName, ip);
        }
    }
    
    /**
     * cause is null for a range failure. The error number depends on whether locationName is null,
     * and the location parameter is added only when it is not.
     */
    private static void throwValidiateIpError(NumberFormatException cause, String locationName, String ip) throws PssInternalException
    {
        // Create exception
        InfraException e = new InfraException(cause, "invalid ip");
        
        // Fill exception
        if (locationName == null)
        {
            e.setErrorNumber(17742);
        }
        else
        {
            e.setErrorNumber(17741);
            e.setParameter("location", locationName);
        }
            
        e.setParameter("ip", ip);
        
        throw(e);
    }
    
    /**
     * convertes converts aString containing a IP address octets seperated by dots (ex: 11.22.33.44)
     * to a numerical (long) rep of the string. 
     */
    public static long convertIpToLong(String s)
    throws PssInternalException
    {
        long num = 0;
        StringTokenizer st = new StringTokenizer(s, ".");
        
        
        String octetString = null;
        long octet = 0;
        
        // Convert each octet to its 8-bit-correct value and join it into num
        for(int shift = 24; shift >= 0; shift -= 8)
        {
            try
            {
                // Fewer than four tokens make nextToken throw NoSuchElementException, which is
                // wrapped like a parse failure.
                octetString = st.nextToken();
                octet = Long.valueOf(octetString);
            }
            catch (Exception e)
            {
                throw new PssInternalException(e, "Failed to convert IP " + s + " to long.");
            }

            if(octet < 0 || octet > 255)
                throw new PssInternalException("Failed to convert IP " + s + " to long.");
            
            num |= (octet << shift);
        }
        
        // Check if the string really ends there
        if( st.hasMoreTokens() )
            throw new PssInternalException("Failed to convert IP " + s + " to long.");
        
        return num;
    }
    
    /**
     * convert a long that represents a IP address to a string contaning single numbers
     * seperated by "."
     * the parameter is treated as unsigned int so negative parameter is fine but 
     * there is no need to support it.
     */
    public static String convertLongToIP( long nIP )
    {
        long byte0 = nIP         & 0xFF;
        long byte1 = (nIP >> 8)  & 0xFF;
        long byte2 = (nIP >> 16) & 0xFF;
        long byte3 = (nIP >> 24) & 0xFF;
        
        String str = byte3 + "." + byte2 + "." + byte1 + "." + byte0;  
        
        return str;
    }
    
    /**
     * 
     * @param port
     * @throws PssInternalException
     */
    public static void validatePort( int port )
    throws PssInternalException
    {
        // Valid ports are 1..65535; 0 is rejected.
        if( port  <= 0 || port > 65535 )
        {
            CommunicationException e = new CommunicationException("port " + port + " is out of range");
            e.setErrorNumber(17671);
            e.setParameter("port", port);
            e.setParameter("from", 1);
            e.setParameter("to", 65535);
            throw e;
        }
    }
    
    
    public static void validatePort( String port )
    throws PssInternalException
    {
        try
        {
            int portInt;
            // Text that is not an int, such as "abc" or a number beyond the int range, fails here;
            // any int goes on to the range check.
            portInt = Integer.parseInt(port);
            validatePort(portInt);
        }
        catch (NumberFormatException e )
        {
            throw new CommunicationException("port " + port + " is not valid number");
        }
    }

    /**
     * get ip (xx.xx.xx.xx ) for name - ip can be given
     */
    public static String getIpFromName( String hostName )
    throws PssInternalException
    {
        try
        {
            // A literal IP address is returned as given without a name lookup; otherwise the
            // textual form of the resolved address is returned.
            return InetAddress.getByName( hostName ).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            throw new CommunicationException("Unable to convert host name " + hostName + " to IP.", e);
	}
    }

    public static String getLocalHostName()
    {
        if(m_localHost == null)
        {
            try
            {
                m_localHost = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                m_localHost = "127.0.0.1";
            }
        }
        
        return m_localHost;
    }

    public static String makeAddress(InetAddress address)
    {
        byte[] add = address.getAddress();

        String ret = "";
        for(int i = 0; i < add.length; i++)
            ret += (((int) add[i]) & 0xff) + ".";

        // remove last dot
        ret = ret.substring(0, ret.length() - 1);
        return ret;
    }

}
