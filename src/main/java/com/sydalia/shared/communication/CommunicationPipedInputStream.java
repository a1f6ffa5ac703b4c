package com.sydalia.shared.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;

/**
 * a InputStream that is coupled with os.
 * it is basically a buffer all threads that access it.
 * a CommunicationPipedOutputStream is given to a writing thread.
 * waiting sides check the state of the pipe every WAIT_TIME milliseconds.
 *
 * 
 *
 */
public class CommunicationPipedInputStream extends InputStream {
	/**
	 * The writing end of the pipe. must be saved so that we can reset it when the write end died
	 */
	private Thread onlyOneWritingThread=null;
	
	// variables that keeps if the ends of the pipe are opened/closed //
	
	/**
	 * true when the writer side of the pipe finished it's job 
	 */
	boolean closedByWriter=false;
	/**
	 * true when the reader side of the pipe finished it's job 
	 */
	boolean closedByReader=false;
	
	/**
	 * true once the pipe is connected to its output stream
	 */
	boolean connected=false;
	
	// variables concerning the parties touching this pipe //
	/**
	 * the thread calling the read methods
	 */
	Thread readSide;
	/**
	 * the thread calling the write methods
	 */
	Thread writeSide;
	
	/**
	 * Waits are bounded by this many milliseconds, so the other thread's liveness is checked again
	 * even when nobody calls notifyAll.
	 */
	private static final int WAIT_TIME=200;
	/**
	 * Circular buffer: in and out wrap to 0 at this size, and usedPipeBufferLen stays between 0
	 * and PIPE_SIZE.
	 */
	private static final int PIPE_SIZE=64000;
	
	/**
	 * the pipe itself
	 */
	private byte[] pipeBuffer=new byte[PIPE_SIZE];
	/**
	 * count how much data (written but not read) is in the pipe. when it reaches PIPE_SIZE the pipe.write
	 * method might block
	 */
	private int usedPipeBufferLen=0;
	/**
	 * the index in the buffer of the next cell to write
	 */
	private int in=0;
	/**
	 * the index in the buffer of the next cell to read
	 */
	private int out=0;
	
	/**
	 * timeout in the pipe when waiting for write/read to complete
	 */
	private int timeout=0;
	/**
	 * when a timeout is set in the pipe, this is the last point in time
	 * when the read side accessed this pipe
	 */
	private long lastTimeout;
//////////////////////////////////////////////////////////////////////

	/**
	 * the constructor is called by the writing thread which is immediately becomes the only possiblt wriiting thread for this pipe
	 *
	 */
	 public CommunicationPipedInputStream(){
		// The constructing thread is recorded as the writer; writeSide is only assigned on the
		// first write, so until then a dead writer cannot be detected.
		onlyOneWritingThread = Thread.currentThread();
	 }

	 /**
	  * should be invoked by the reading thread which saves itself
	  */
	public void setReadSide(){
		readSide = Thread.currentThread();
	 }
	
	/**
	 * Replaces the thread that later writes record as writeSide, for when a different thread takes
	 * over writing.
	 */
	public void setActiveWriteThread(Thread th){
		onlyOneWritingThread = th;
	}

	/**
	 * this is used to cancel the wait of the read side
	 * on the pipe when reading, when
	 * there is no more available data to read,
	 * in miliseconds
	 * @param miliSeconds
	 */
	void setTimeout(int miliSeconds){
		// Zero turns the timeout off.
		timeout=miliSeconds;
		resetTimeout();
	}

	/**
	 * the input/output streams are matched up by this func
	 * @param src
	 * @throws IOException
	 */
	void connect(CommunicationPipedOutputStream src)throws IOException{
		src.connect(this);
	}
	/**
	 * checks before writing that the pipe is connected and open and that
	 * the read side is alive, then waits until there is space in the buffer.
	 * @throws IOException
	 */
	private void checksForReceive()throws IOException{
		if(!connected){
			throw new IOException("Pipe not connected");
		}//if
		if(closedByWriter || closedByReader){
			throw new IOException("Pipe closed");
		}//if
		// A reader that never read or called setReadSide is not checked.
		if(readSide != null && !readSide.isAlive()){
			throw new IOException("Read end dead");
		}//if
		writeSide=onlyOneWritingThread;
		waitForBufferSpace();
	}
	
	/**
	 * the pipe is full and we are writing to it. this might mean that no one will read this
	 * data, and this could be a situation of pipe dead err
	 *
	 */
	private void waitForBufferSpace() throws IOException{
		// Called only from synchronized writers, so wait releases the monitor and lets the reader
		// drain the buffer.
		while(usedPipeBufferLen >= pipeBuffer.length){
			if(closedByReader){
				throw new IOException("Pipe closed");
			}//if
			if(readSide != null && !readSide.isAlive()){
				throw new IOException("Pipe broken");
			}//if
			notifyAll();
			try {
				wait(WAIT_TIME);
            }
			catch (InterruptedException ex) {
				throw new InterruptedIOException("error in waiting for pipe read");
            }
		}//while
	}//waitForBufferSpace
	/**
	 * @param update number of bytes taken or given to the pipe buffer
	 */
	private synchronized void updateLen(int update){
		// Positive when writing, negative when reading; the caller already holds the lock.
		usedPipeBufferLen = usedPipeBufferLen + update;
	}//updateLen
	
	/** write a single byte to the pipe buffer while waiting if
	 * there is not enough space. */
	   synchronized void writeToBuffer(int b) throws IOException{
		   checksForReceive();
		   pipeBuffer[in++] = (byte)(b & 0xff);
		   updateLen(1);
		   if (in >= pipeBuffer.length){
			in = 0;
		   }
	   }//writeToBuffer	  

	   /** assumes the values for offset and len were already checked for validity
	    * it takes len bytes from the input buffer,  and write them to the pipe
	    * buffer.
	    *  the method assumes
	    * there is enough space in the buffer to write all given data
	    * @param buffer input buffer
	    * @param off offset in the input buffer
	    * @param len number of bytes to take from the input buffer
	    */ 
	   private void easyWriteToBuffer(byte[] buffer,int off,int len){
		   for(int i=0;i<len;i++){
			   // The caller must have checked that len bytes fit; no check is done here.
			   pipeBuffer[in++] = buffer[i+off];
			   if(in>=pipeBuffer.length){
				   in=0;
			   }//if
		   }//for i
		   updateLen(len);
	   }//easyWriteToBuffer
	   
	   /**
	    * we can't always write all len bytes to the pipe at once, so the data is
	    * written in parts up to the available buffer space,
	    * after checking in each iteration for a possible event of pipe closure (from reading
	    * side) and thrown the appropriate exception in this case.
	    * if availble space was enough to write all the data it is done by one call,
	    * otherwise it is written by multiple calls to easyWriteToBuffer
	    */
	   synchronized void writeToBuffer(byte[] buffer,int off,int len)throws IOException{
		   validBuffer(buffer,off,len);
		   checksForReceive();
		   // Example: 60000 bytes used and len 10000. Only 4000 fit, so 4000 are written, the
		   // writer waits for space, and then the remaining 6000 are written.
		   if(len<=pipeBuffer.length-usedPipeBufferLen) {
				   easyWriteToBuffer(buffer, off, len);
		   }else{
			   while (len > 0){
				   int currAvail=pipeBuffer.length-usedPipeBufferLen;
				   if(currAvail>0){
					   if(currAvail>len){
						   currAvail = len;
					   }
					   easyWriteToBuffer(buffer, off, currAvail);
					   off += currAvail;
					   len -= currAvail;
				   }
				   if(len > 0){
					   checksForReceive();
				   }
			   }
		   }
	   }//writeToBuffer	
	
	   /**
	    * the write end closes the stream
	    */
	synchronized void writeToBufferLast() {
		// Does not discard data; readers still drain what is buffered before getting -1.
		closedByWriter=true;
		notifyAll();
	}
	
	/**
	 * checks done at the beginning of a read by the reading side
	 */
	private void readChecks() throws IOException{
		if(!connected){
			throw new IOException("Pipe not connected");
		}//if
		if(closedByReader){
			throw new IOException("Pipe closed");
		}//if
		// A dead writer is an error only if it did not close and the buffer is empty; buffered
		// bytes can still be read.
		if(writeSide != null && !writeSide.isAlive() && !closedByWriter && usedPipeBufferLen <= 0){
			throw new IOException("Write end dead("+ writeSide.getName() +")");
		}//if
	}//readChecks
	
	/**
	 * called when the buffer that was asked to be read has 0 bytes in it.
	 * there are several different things that can happen in this case:
	 * <ol><li> wating until something* is written to the buffer and then call read</li>
	 * <li> the writing end died while the pipe is empty, and a pipe broken error is thrown</li>
	 *<li> the writing side finished it work before this thread stated to read.
	 *    we have to notice it and let the read couse reurn -1</li></ol>  
	 *
	 * @return an error code that will be passed through the read method
	 */
	private int waitForBufferData() throws IOException{
		// The timeout is checked before EOF, so a reader that has waited too long fails even if
		// the writer closed meanwhile.
		while(usedPipeBufferLen <= 0)	{
			checkTimeout();
			if(closedByWriter){
				return -1;
			}//if
			if(writeSide != null && !writeSide.isAlive()){
				throw new IOException("Pipe broken (write end dead)");
			}//if
			notifyAll();
			try {
				wait(WAIT_TIME);
            }
          catch (InterruptedException ex) {
            throw new InterruptedIOException("error while wating on pipe read");
            }
		}//while
		return 0;
	}
	
	

	/**
	 * sets the timeout to the current time so that if communication is blocked to long,
	 * the blocking function will unblock
	 */
	private void resetTimeout(){
		if(timeout==0){
			return;
		}
		// Restarted after each successful read, so the timeout limits idle time, not the total
		// time.
		lastTimeout=new Date().getTime();
	}
	/**
	 * checks if current time minus lastTimeout is larger than the timeout. if it does an InterruptedIOException is thrown
	 * @throws InterruptedIOException
	 */
	private void checkTimeout()throws InterruptedIOException{
		if(timeout==0){
			return;
		}
		long currTime=new Date().getTime();
		// Zero means the clock has not started; the first empty wait starts it.
		if(lastTimeout==0){
			lastTimeout=currTime;
			return;
		}
		long diff=currTime-lastTimeout;
		if(diff>timeout){
			throw new InterruptedIOException("timeout " + timeout +" passed");
		}
	}

///////////////////////////////////////////////////////////
///////////////////// reading functions ////////////////////
/////////////////////////////////////////////////////////
	/**
	 * reads one byte only from the buffer, and reads are synchronized.
	 */
	@Override
	public synchronized int read() throws IOException{
		readChecks();  
		// Only this single-byte read records the reading thread; the array reads rely on
		// setReadSide.
		readSide = Thread.currentThread();
		if(waitForBufferData()==-1){
			return -1;
		}//if
		int ret = pipeBuffer[out++] & 0xff;
		if(out>= pipeBuffer.length){
		      out = 0;
		}//if
		updateLen(-1);
		resetTimeout();
		return ret;
	}//read
	
	private void validBuffer(byte[] buffer,int off,int len) throws IOException{
		if(buffer==null){
			throw new NullPointerException();
		}
		// The last test catches int overflow of off + len.
		if( off < 0 || off > buffer.length || len < 0 || off + len > buffer.length || off + len < 0 ) {
			throw new IndexOutOfBoundsException();
		}
	}
	

	private int easyRead(byte[] buffer, int off, int len){
		for(int i=0; i<len;i++){
			buffer[i+off]=pipeBuffer[out++];
			if(out>=pipeBuffer.length){
				out=0;
			}//if
		}//for i
		updateLen(-len);
		return len;
	}//easyRead

	/**
	 * reads to a buffer only from the buffer, and reads are synchronized.
	 */
	@Override
	public synchronized int read(byte[] buffer) throws IOException{
		return read(buffer,0,buffer.length);
	}//read

	/** method is smart enough to read only the buffer without
	* passing this buffer end and continue from 0 in
	* the output buffer, and return len which length actually read
	* and after checking for EOF and if the thread of the writing
	* side is still alive while the pipe is still empty */
	@Override
	public synchronized int read(byte[]buffer,int off,int len) throws IOException{
	int retLen;
	validBuffer( buffer, off, len );
	if(len == 0){
		return 0;
	}//if
	readChecks();
	if(waitForBufferData()==-1)	{
		return -1;
	}
	// Returns at most what is buffered; it never blocks waiting for the full len.
	if(len > usedPipeBufferLen){
		retLen = usedPipeBufferLen;
	}//if
	else{
		retLen = len;
	}//else
	resetTimeout();
	return easyRead(buffer, off, retLen);
	}//read
	/**
	 * returns usedPipeBufferLen (the amount of used
	 * space in the pipe buffer, i.e. the ammount of data written and not
	 * yet read)
	 */
	@Override
	public synchronized int available() throws IOException{
		return usedPipeBufferLen;
	}//available

	 /** the read end closes the stream */
	@Override
	public void close() throws IOException {
		// Not synchronized and does not notify waiters; later reads and writes fail with "Pipe
		// closed".
		closedByReader=true;	   
	}
	
}//class CommunicationPipedInputStream
