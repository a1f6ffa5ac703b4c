/*
 * Wraps one string and offers literal replacement, hex encoding and decoding, UTF-8 conversion to
 * bytes, streams and files, character checks, splitting, padding and line prefixing. Instance
 * methods work on the wrapped string, and the static helpers work on their arguments. Every byte
 * conversion names UTF-8 except fromHexString, which decodes with the platform default charset. A
 * null wrapped string is handled by replaceUtf8IllegalChars, isEmptyOrNull, isEnglishAlphaNumeric,
 * isDigits and equalsIgnoreNull.
 */
package com.sydalia.shared.util.string;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Locale;

public class EnhancedString
{
	public static final String EMPTY="";
	private String m_string;
	public EnhancedString(String string)
	{
		m_string=string;
	}
	
	/**
	 * Literal replacement, not a regex: the search resumes after each replaced match, so the
	 * inserted text is never searched again, e.g. "aaa" with "aa" to "b" gives "ba".
	 */
	public String replaceAll(String from,String to)
	{
		int lastPosition=0;
		StringBuilder curr=new StringBuilder();
		while(true)
		{
			int start=m_string.indexOf(from,lastPosition);
			if(start==-1)
			{
				curr.append(m_string.substring(lastPosition));
				break;
			}
			curr.append(m_string.substring(lastPosition,start));
			curr.append(to);
			lastPosition=start+from.length();			
		}
		return curr.toString();
	}
	/**
	 * Matches are found in lowercased copies, but the text between them is copied from the
	 * original, so unmatched text keeps its case, e.g. "Foo fOO" with "foo" to "x" gives "x x".
	 */
	public String replaceAllIgnoreCase(String from,String to)
	{
		String fromLower=lower(from);
		String sourceLower=lower(m_string);
		
		int lastPosition=0;
		StringBuilder curr=new StringBuilder();
		while(true)
		{
			int start=sourceLower.indexOf(fromLower,lastPosition);
			if(start==-1)
			{
				curr.append(m_string.substring(lastPosition));
				break;
			}
			curr.append(m_string.substring(lastPosition,start));
			curr.append(to);
			lastPosition=start+from.length();
		}
		return curr.toString();
	}

	/**
	 * Accepts only 0 to 15 and returns uppercase digits; any other value throws.
	 */
	public static String toHexChar(int i) throws PssInternalException
	{
		switch(i)
		{
		case 0:
			return "0";
		case 1:
			return "1";
		case 2:
			return "2";
		case 3:
			return "3";
		case 4:
			return "4";
		case 5:
			return "5";
		case 6:
			return "6";
		case 7:
			return "7";
		case 8:
			return "8";
		case 9:
			return "9";
		case 10:
			return "A";
		case 11:
			return "B";
		case 12:
			return "C";
		case 13:
			return "D";
		case 14:
			return "E";
		case 15:
			return "F";
		default :
			throw new PssInternalException("unknown hex char code ("+i+")");
		}
	}
	private String toHexString(byte b) throws PssInternalException
	{		
		// Masking turns the signed byte into 0..255, e.g. byte -1 gives 255, which splits into 15
		// and 15, giving "FF".
		int i=(b&0xFF);
		int h1=i/16;
		int h2=i%16;
		return toHexChar(h1)+toHexChar(h2);
	}
	/**
	 * Each UTF-8 byte becomes two uppercase hex characters, e.g. "A" gives "41" and "é" gives
	 * "C3A9".
	 */
	public String toHexString() throws PssInternalException
	{
		StringBuffer result=new StringBuffer();
		byte[] bytes;
		try 
		{
			bytes = m_string.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new PssInternalException(e);
		}
		byte curr;
		for(int i=0;i<bytes.length;i++)
		{
			curr=bytes[i];			
			result.append(toHexString(curr));			
		}
		return result.toString();
	}
	
	//escape backslashes and quotes and remove all \r and \n chars
	public String toHtmlConst()
	{
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again, e.g. a"b becomes a\"b.
		String to=m_string;
		to=new EnhancedString(to).replaceAll("\\","\\\\");
		to=new EnhancedString(to).replaceAll("\"","\\\"");
		to=new EnhancedString(to).replaceAll("\r","");
		to=new EnhancedString(to).replaceAll("\n","");
		return to;
	}
	
	/**
	 * The length is halved with integer division, so an odd final character is ignored; through
	 * toHexByte only uppercase digits are accepted, e.g. "4A" gives 4*16+10=74.
	 */
	public byte[] toHexBytes() throws PssInternalException
	{
		byte[] buffer=new byte[m_string.length()/2];
		
		//now read the hex chars
		int stringIndex=0;
		for(int bufferIndex=0;bufferIndex<buffer.length;bufferIndex++)
		{
			//get the next 2 chars
			char highChar=m_string.charAt(stringIndex++);
			char lowChar=m_string.charAt(stringIndex++);
			
			int high=toHexByte(highChar);
			int low=toHexByte(lowChar);
			
			//now the byte
			long v=high*16+low;
			buffer[bufferIndex]=(byte)v;
		}
		return buffer;
	}
	/**
	 * Lowercase 'a' to 'f' fall through to the default and throw.
	 */
	public static int toHexByte(char hexChar ) throws PssInternalException
	{
		switch(hexChar)
		{
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9; 
		case 'A':
			return 10;
		case 'B':
			return 11;
		case 'C':
			return 12;
		case 'D':
			return 13;
		case 'E':
			return 14;
		case 'F':
			return 15;
		default:
			throw new PssInternalException("unknown hex char  ("+hexChar+")");
		}
	}
	/**
	 * Same output per byte as toHexString, but for a byte array passed in.
	 */
	public static String fromHexBytes(byte[] buffer) throws PssInternalException
	{
		StringBuffer stringBuffer=new StringBuffer();
		for(int i=0;i<buffer.length;i++)
		{
			stringBuffer.append(fromHexByte(buffer[i]));
		}
		return stringBuffer.toString();
	}
	/**
	 * Integer.parseInt with radix 16 accepts either case, e.g. "ff" gives 255, and the cast stores
	 * it as byte -1.
	 */
	public static String fromHexString(String hex) throws PssInternalException
	{
		byte[] byteResult=new byte[hex.length()/2];
		int resultIndex=0;
		for(int index=0;index<hex.length();index+=2)
		{
			//parse as int so that values above 7F are accepted
			byteResult[resultIndex++]=(byte)Integer.parseInt(hex.substring(index,index+2),16);
		}
		return new String(byteResult);
	}
	/**
	 * Same arithmetic as the private toHexString(byte).
	 */
	public static String fromHexByte(byte b) throws PssInternalException
	{
		int i=(b&0xFF);
		int h1=i/16;
		int h2=i%16;
		return toHexChar(h1)+toHexChar(h2);
	}
	public String replaceUtf8IllegalChars()
	{
		return replaceUtf8IllegalChars('?');
	}
	/**
	 * Keeps tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to 0xFFFD, and replaces everything else. A
	 * character outside the Basic Multilingual Plane is two surrogate chars, so it becomes two
	 * replacement chars.
	 */
	public String replaceUtf8IllegalChars(char replaceChar)
	{
		if(m_string==null)
			return null;
		char[] temp=m_string.toCharArray();
		char c;
		for(int charIndex=0;charIndex<temp.length;charIndex++)
		{
			c=temp[charIndex];			
			if(
					(c > 0x1F && c<0xD800)  ||
					(c > 0xDFFF && c<0xFFFE) ||
					(c == '\t' || c == '\n' || c == '\r')
			  )
			{
				continue;
			}
			temp[charIndex]=replaceChar;
		}
		return String.valueOf(temp);
	}
	
	public void saveToFile(String path) throws PssInternalException
	{
		saveToFile(path,false);		
	}
	/**
	 * Parent folders are created first. When append is false, an existing file is overwritten. The
	 * stream is closed in finally even if the write fails.
	 */
	public void saveToFile(String path,boolean append) throws PssInternalException
	{
		EnhancedFile dataFile=new EnhancedFile(path);
		dataFile.createFoldersForFile();
		
		try
		{
			FileOutputStream out=new FileOutputStream(path,append);
			try
			{
				out.write(m_string.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			throw new PssInternalException(e,"error saving data to file "+path);
		}
	}
	/**
	 * Same result as toInputStream.
	 */
	public InputStream getInputStream() throws PssInternalException
	{
		try
		{
			return new ByteArrayInputStream(m_string.getBytes("UTF-8"));
		}
		catch(IOException e)
		{
			throw new PssInternalException(e,"error converting string");
		}
	}
	
	public byte[] getBytes() throws PssInternalException
	{
		return getBytes(m_string);
	}
	/**
	 * Catches Exception, so a null argument is also reported as PssInternalException.
	 */
	public static byte[] getBytes(String s) throws PssInternalException
	{
		try
		{
			return s.getBytes("UTF-8");
		}
		catch(Exception e)		
		{
			throw new PssInternalException(e,"error getting string bytes");
		}
	}
	
	public void write(OutputStream out) throws PssInternalException
	{
		try
		{
			out.write(getBytes());
			out.flush();
		}
		catch(IOException e)
		{
			throw new PssInternalException(e,"error writing string");
		}
	}
	/**
	 * Decodes the whole array as UTF-8.
	 */
	public static String fromBytes(byte[] bytes) throws PssInternalException
	{
		return fromBytes(bytes,0,bytes.length);
	}
	public static String fromBytes(byte[] bytes,int offset,int length) throws PssInternalException
	{
		try
		{
			return new String(bytes,offset,length,"UTF-8");
		}
		catch(Exception e)
		{
			throw new PssInternalException(e,"error converting bytes to string");
		}
	}
	/**
	 * Letters and digits from a cryptographically strong generator, e.g. for a new password.
	 */
	public static String getRandomString(int length)
	{
		// Each character is drawn uniformly from 62 letters and digits; a length of 0 gives "".
		String characters="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random=new SecureRandom();
		StringBuilder result=new StringBuilder(length);
		for(int i=0;i<length;i++)
			result.append(characters.charAt(random.nextInt(characters.length())));
		return result.toString();
	}
	
	/**
	 * A string of only whitespace is not counted as empty.
	 */
	public boolean isEmptyOrNull()
	{
		if(m_string==null)
			return true;
		if(m_string.equals(EMPTY))
			return true;
		return false;
	}
	/**
	 * Null and "" both return true. Character.isDigit also accepts non-ASCII digits, while letters
	 * are limited to ASCII a-z and A-Z.
	 */
	public boolean isEnglishAlphaNumeric(String additionalCharacters)
	{
		if(m_string==null)
			return true;
		
		for(int i=0;i<m_string.length();i++)
		{
			char character=m_string.charAt(i);			
				if(Character.isDigit(character))
					continue;
				if(character>='a' && character<='z')
					continue;
				if(character>='A' && character<='Z')
					continue;				
				if(additionalCharacters!=null && additionalCharacters.indexOf(character)!=-1)
					continue;
				
				return false;
		}
		return true;
	}
	
	/**
	 * Null and "" both return true. Any Unicode digit passes.
	 */
	public boolean isDigits()
	{
		if(m_string==null)
			return true;
		
		for(int i=0;i<m_string.length();i++)
		{
			char character=m_string.charAt(i);
			if(Character.isDigit(character))
				continue;
			return false;
		}
		return true;
	}
	public InputStream toInputStream() throws PssInternalException
	{
		try
		{
			return new ByteArrayInputStream(m_string.getBytes("UTF-8"));
		}
		catch(IOException e)
		{
			throw new PssInternalException(e,"error converting string");
		}
	}
	
	/**
	 * The fixed locale keeps the result independent of the default locale, where Turkish rules
	 * would change how "I" converts.
	 */
	public static String lower(String string)
	{
		return string.toLowerCase(Locale.ENGLISH);
	}
	
	public static String upper(String string)
	{
		return string.toUpperCase(Locale.ENGLISH);
	}
	
	/**
	 * Two nulls count as equal; otherwise a plain equals is used.
	 */
	public boolean equalsIgnoreNull(String other)
	{
		if(m_string==null && other==null)
			return true;
		if(m_string==null)
			return false;
		if(other==null)
			return false;
		return m_string.equals(other);
	}
	
	/**
	 * Empty fields are kept, including a trailing one, e.g. "a,,b," split on "," gives "a", "",
	 * "b", "". After the last separator, position equals the length, so the loop runs once more
	 * and adds "". An empty string gives one "" element.
	 */
	public LinkedList<String> splitWithoutChar(String spliter) throws PssInternalException
	{
		LinkedList<String> result=new LinkedList<String>();
		
		final int spliterLength=spliter.length();
		int splitPosition=0;
		for(int position=0;position<=m_string.length();position=splitPosition+spliterLength)
		{
			splitPosition=m_string.indexOf(spliter,position);
			if(splitPosition==-1)
			{
				result.add(m_string.substring(position));
				break;
			}
			String current=m_string.substring(position,splitPosition);
			result.add(current);
		}
		return result;
	}
	public LineNumberReader getLineNumberReader() throws PssInternalException
	{
		return new EnhancedInputStream(getInputStream()).getLineNumberReader();
	}
	
	/**
	 * The "-" flag left-justifies, so padFromRight=true pads with spaces on the right, e.g.
	 * ("ab",5,true) gives "ab   " and false gives "   ab"; longer values are not cut.
	 */
	public static String getPadded(Object o,int length,boolean padFromRight)
	{
		String format;
		if(padFromRight)
			format="%1$-"+length+"s";
		else
			format="%1$"+length+"s";
		return String.format(format,o);	
	}
	
	/**
	 * Each line gets the prefix and ends with "\n", even when the source has no final newline;
	 * line ends read as "\r\n" come out as "\n". An empty string gives "".
	 */
	public String appendLinesPrefix(String prefix) throws PssInternalException
	{
		StringBuilder result=new StringBuilder();
		LineNumberReader reader=getLineNumberReader();
		String line;
		try
		{
			while((line=reader.readLine())!=null)
			{
				result.append(prefix);
				result.append(line);
				result.append("\n");
			}		
		}
		catch(IOException e)
		{
			throw new PssInternalException(e);
		}
		return result.toString();
	}	

	/**
	 * Cuts at the first occurrence of the suffix; when it is absent, the whole string is returned.
	 */
	public String getPrefixUpTo(String suffix)
	{
		int position=m_string.indexOf(suffix);
		if(position==-1)
			return m_string;
		return m_string.substring(0,position);
	}
	
	/**
	 * Uses the first occurrence; when the prefix is absent, the whole string is returned, which
	 * callers cannot tell apart from a match at the start.
	 */
	public String getSuffixAfter(String prefix)
	{
		int position=m_string.indexOf(prefix);
		if(position==-1)
			return m_string;
		return m_string.substring(position+prefix.length());
	}
}
