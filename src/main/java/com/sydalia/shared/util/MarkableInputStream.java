package com.sydalia.shared.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds reset() behavior to an InputStream that does not provide it.
 *
 * 
 * @deprecated - this class should not be used for any new development.
 */
@Deprecated
public class MarkableInputStream extends FilterInputStream
{

	/**
	 * Used only when the wrapped stream lacks mark support. The live bytes are buf[0..count), and
	 * the next byte to return is buf[pos].
	 */
	protected byte buf[];

	protected int count,pos;

	protected int marklimit;

	/**
	 * -1 means no mark is set; reset() then throws IOException.
	 */
	protected int markpos = -1;

	/**
	 * When false, close() keeps the buffer while a mark is set, so reset() can still replay the
	 * buffered bytes.
	 */
	protected boolean canbeclosed = true;
	
	public boolean markSupported()
	{
		return true;
	}

	public int available() throws IOException
	{
		if (!in.markSupported())
		{
			if ((markpos == -1) && (count == pos))
			return in.available();
			// Buffered unread bytes plus whatever the wrapped stream reports.
			return (count-pos) + super.available();
		}
		return in.available();
	}

	public synchronized void mark(int readLimit)
	{
		if (!in.markSupported())
		{
			// Moves the unread bytes to the front so the mark is always at index 0. For example,
			// count 10 and pos 4 leave 6 bytes at buf[0..6) with pos 0.
			if (pos != 0)
			{
				count-=pos;
				System.arraycopy(buf,pos,buf,0,count);
				pos=0;
			}
			markpos = pos;
			marklimit = readLimit;
		}
		else
		{
			in.mark(readLimit);
		}
	}

	public int read() throws IOException
	{
		if (!in.markSupported())
		{
			if ((markpos == -1) && (count == pos))
		    {
				//buffer already un allocated we will send request directly to the stream
				return in.read();
			}
			if (count <= pos)
			{
				//end of buffer. Check if we in mark
				if (!inMark(1))
				{
					clearMark();
					return in.read();
				}
				//we are in mark, create new buffer and add the byte to him
				int bteTmp=super.read();
				if (bteTmp!=-1)
				{
					buferResize(1);
					buf[count++]=(byte)(bteTmp&0xff);
					return bteTmp&0xff;
				}
				return -1;
			}
			int temp = buf[pos++];
			// Masking gives 0..255, so a stored byte of 0xFF is not returned as -1, the
			// end-of-stream value.
			return temp & 0xff;
		}
		return in.read();
	}
	
	private void buferResize(int size)
	{
		byte[] newbuf;
		int bufLenght=0;
		if (buf==null)
			bufLenght=0;
		else
			bufLenght=buf.length;
		//if mark is unallocated or buffer too small
		if( bufLenght<count+size )
		{
			// Growth step: with marklimit 10000, an empty buffer grows by 4096 bytes. At capacity
			// 8192 it grows by only 1808, since less than 4096 remains below the limit.
			if ((marklimit-bufLenght)>=4096)
			{//there is space left
				if (size<4096)
					size=4096;
			}
			else
			{
				size=marklimit-bufLenght;
			}
			//buffer is full. We will enlarge the buffer
			newbuf = new byte[bufLenght+size];
			if (bufLenght!=0)
			{
				System.arraycopy(buf,0,newbuf,0,count);//copy the old buffer
			}
			buf = newbuf;
		}		
	}

	public synchronized void reset() throws IOException
	{
		if (!in.markSupported())
		{
			if (markpos<0)
			throw new IOException();
			// The mark stays set, so reset() may be called repeatedly.
			pos = markpos;
		}
		else
		{
			in.reset();
		}
	}

	public long skip(long amount) throws IOException
	{
		if (!in.markSupported())
		{
			if ((markpos==-1)&&(count==pos))
			//no allocated buffer, do it in regular way
			    return in.skip(amount);
			// Buffer positions are ints, so skips larger than that are rejected.
			if (amount>Integer.MAX_VALUE)
				throw new InternalError("MarkableInputStream.skip only handles int-sized jumps.  Fix me.");
				
			if (!inMark(amount))
			{//requested data is bayond the buffer, we dont have to save data
				long n = super.skip(amount-(count-pos));//flush the data
				n+=count-pos;//first we will get the data from the buffer
				clearMark();//now the buffer is usless
				return n;
			}
			//lets fill the buffer 
			int target = (int)(buferReadTail(amount));
			if (target>0)
			{
				buferResize(target);//ensure capacity
				int byteReaded=super.read(buf,count,target);//read data from stream
				if (byteReaded>0)
					count+=byteReaded;
				target=count-pos;
				pos=count;//now the buffer has all the data that has been in stream
				return target;//can't return more than aval data
			}
			// The whole skip lies within the buffered bytes, so only pos advances.
			pos+=amount;
			return amount;			
		}
		return in.skip(amount);
	}

	private void clearMark()
	{
		// Returns to the state with no mark and no buffer, which is also where both constructors
		// start.
		if ((buf!=null)||(markpos!=-1))
		{
			pos=0;
			markpos=-1;
			buf=null;
			count=0;
		}
	}

	public MarkableInputStream(InputStream inputstream)
	{
		super(inputstream);
		clearMark();
	}

	public MarkableInputStream(InputStream inputstream,boolean closeStream)
	{
		super(inputstream);
		clearMark();
		canbeclosed = closeStream;
	}

	public void close() throws IOException
	{
		super.close();
		//clear memory if its possible to close the stream or if the stream 
		//can't be closed then close only if we are not inside a transaction,
		//in other words - if markpos equal to -1
		if ( (markpos == -1) || (canbeclosed) )
		{
			clearMark();
		}
	}

	public int read(byte[] b) throws IOException
	{
		if (!in.markSupported())
		{
			if ((markpos==-1)&&(count==pos)) //no Preallocated buffer
				return in.read(b);//dont touch the buffer
		
			// Inside the window the missing bytes go into buf first and are then copied to b, so
			// they stay available to reset().
			if (inMark(b.length))
			{//we need to save the data we will read now, it will fill the buffer
				//test if we have space in the buffer 
				int readLeft=(int)Math.max(0, buferReadTail(b.length));
		
				buferResize(readLeft);
		
				int byteReaded=super.read(buf,count,readLeft);//read data from stream
		
				if (byteReaded>0)
					count+=byteReaded;
				
				int left = count-pos;
				if (left>b.length)
					left = b.length;
				else if (left <= 0)
					return (byteReaded >=0 ? left : -1);
					
				System.arraycopy(buf,pos,b,0,left);
				pos+=left;
				
				return left;
			}
			else
			{
				// Outside the window, the buffered bytes are handed out first, the rest is read
				// directly from the stream, and the mark is dropped.
				int left = count-pos;
				System.arraycopy(buf,pos,b,0,left);
				
				int n = super.read(b, left, b.length - left);
				clearMark();
				if (n <= 0 && left == 0)//end of buffer
					return -1;
				else if (n <= 0)
					return left;
				else
					return left + n;					
			
			}
							
		
		}
		return in.read(b);
	}

	public int read(byte[] b, int offset, int len) throws IOException
	{
		if (!in.markSupported())
		{
			if ((markpos==-1)&&(count==pos)) //no Preallocated buffer
				return in.read(b, offset, len);//dont touch the buffer
		
			if ( inMark(len))
			{//we need to save the data we will read now, it will fill the buffer
			//test if we have space in the buffer 
				int readLeft=(int)Math.max(0, buferReadTail(len));
		
				buferResize(readLeft);
		
				int byteReaded=super.read(buf,count,readLeft);//read data from stream
		
				if (byteReaded>0)
					count+=byteReaded;
				
				int left = count-pos;
				if (left>len)
					left = len;
				else if (left <= 0)
					return (byteReaded >=0 ? left : -1);
					
				System.arraycopy(buf,pos,b,offset,left);
				pos+=left;
				return left;
			}
			else
			{
				int left = count-pos;
				System.arraycopy(buf, pos, b, offset, left);
				
				int n = super.read(b, offset + left, len - left);
				clearMark();
				if (n <= 0 && left == 0)//end of buffer
					return -1;
				else if (n <= 0)
					return left;
				else
					return left + n;					
			
			}
						
		
		}
		return in.read(b, offset, len);
	}
	/** check if given data can be hold in the buffer - if its in between mark and mark+limit
	 * @param lenToCheck - length that we want to check in
	 * @return true if we can hold it in buffer
	 */
	private boolean inMark(long lenToCheck)
	{	//if position of data that we have now+the lenth of data we want to read	
		// For example, with markpos 0, marklimit 100 and pos 90, at most 10 more bytes fit in the
		// window.
		if ((lenToCheck+pos)<=(markpos+marklimit))
			return true;
		else
			return false;
	}

	/**retun size of data to read from the stream
	 * @param lenToCheck length that we want to read
	 * @return the size of diffrence between len we want to read and len we have in buffer
	 */	
	private long buferReadTail(long lenToCheck)
	{
		// Zero or negative when enough bytes are already buffered, e.g. pos 2, len 5, count 10
		// gives -3.
		return (pos+lenToCheck-count);
	}
}
