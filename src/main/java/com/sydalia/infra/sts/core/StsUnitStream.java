package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * A container of Snapshot units data.
 * The data container is created by joining a header string and every unit data 
 * printed by {@link StsUnit#print(StsUnitStream)} to an array of byte arrays.
 * 
 * After this stream instance is created and the units data are printed to it, it may be read by 
 * using the {@link #read(byte[], int, int)} function.
 *
 */
public class StsUnitStream extends InputStream {
		
	/**
	 * The header data of the unit.
	 */
	private String m_header;
	
	/**
	 * The header data of the unit in bytes.
	 */
	private byte[] m_headerBytes;
	
	/**
	 * The current number of rows in the unit. 
	 */
	private int m_rowsFilled;
	
	/**
	 * The current row counter used in {@link #read(byte[], int, int)}.
	 */
	private int m_currentRow;
	
	/**
	 * The current row data byte counter used in {@link #read(byte[], int, int)}.
	 */
	private int m_currentDataByte;
	
	/**
	 * The current header data byte counter used in {@link #read(byte[], int, int)}.
	 */
	private int m_currentHeaderByte;
	
	/**
	 * The total size in bytes of the header and the data printed so far.
	 */
	private int m_size;
		
	/**
	 * The byte data of the unit.
	 */
	private byte[][] m_data;

	/**
	 * Constructs a new Units stream for the given rows number.
	 * 
	 * @param rowsNumber The given number of rows to handle using this stream.
	 * @throws PssInternalException If a system error occurred.
	 */
	public StsUnitStream(int rowsNumber) throws PssInternalException {
		// With 3 rows the array has 4 slots: slot 0 for columns, slots 1 to 3 for rows. All slots
		// must be filled before reading, since only the last slot is checked for remaining bytes.
		m_data = new byte[rowsNumber + 1][]; // we add another row to hold the columns data
		m_headerBytes = null;
		m_rowsFilled = 0;
		m_header = "";
		m_currentRow = 0;
		m_currentDataByte = 0;
		m_currentHeaderByte = 0;
		m_size = 0;
	}
		
	/**
	 * Appends the given string to the current header.
	 * 
	 * @param headerData The given string to add to the header data of this unit stream.
	 */
	public void printHeader(String headerData) {
		// Header text only counts until the first printData() call. After that the header bytes
		// are fixed, and later text is neither read nor counted in the size.
		m_header += headerData;
	}
	
	/**
	 * Sets the header bytes from the current header string object. 
	 * This function should only be called AFTER all the header bytes have been added to the object-
	 * either by calling 'printHeader()' or by calling 'printData()'.
	 * 
	 * @throws PssInternalException If a system error occurred.
	 */
	private void setHeaderBytes() throws PssInternalException {
		// If the header bytes have been set already, the method exits without having affect. 
		if (m_headerBytes != null)
			return;
		
		m_headerBytes = EnhancedString.getBytes(m_header);
		m_size += m_headerBytes.length;
	}
	
	/**
	 * Sets a row data to this units stream object. Should be called after headers have been printed.
	 * 
	 * @param data The given row data.
	 * @throws PssInternalException If a system error occurred.
	 */
	public void printData( byte[] data ) throws PssInternalException {
		// The first data block freezes the header, so all header text must be printed before any
		// data.
		setHeaderBytes();
		if (m_rowsFilled >= m_data.length) 
			throw new InfraException(null,"cannot add data, stream is full");
		m_data[m_rowsFilled] = data; 
		m_rowsFilled++;
		m_size += data.length;
	}
	
	/**
	 * @return True if this Units stream object has data to read from and false otherwise.
	 */
	private boolean canRead() {
		return ( headerWasRead() == false || hasMoreData() );
	}
	
	/**
	 * @return Whether the header data have been read already from this Unit stream object.
	 */
	private boolean headerWasRead() {
		if (m_headerBytes == null)
			return false;
		return (m_currentHeaderByte >= m_headerBytes.length);
	}
	
	/**
	 * @return True if this Units stream object has Unit data (rows) to read from and false otherwise.
	 */
	private boolean hasMoreData() {
		if (m_currentRow >= m_data.length)
			return false;

		// Earlier slots are never empty once filled, so only the last slot needs a byte check.
		if (m_currentRow == m_data.length - 1 ) // last row
			return (m_currentDataByte < m_data[m_currentRow].length);
		
		return true;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) {
		if (canRead() == false)
			return (-1);
		
		int bytesRead = 0;
		// The header is always delivered before any data slot, possibly over several calls when
		// length is smaller than the header.
		if (headerWasRead() == false) {
			int bytesToRead = length;
			int bytesLeft = m_headerBytes.length - m_currentHeaderByte;
			if (bytesToRead > bytesLeft)
				bytesToRead = bytesLeft;
			System.arraycopy(m_headerBytes,m_currentHeaderByte,buffer,offset,bytesToRead); // copy the remaining header bytes
			m_currentHeaderByte += bytesToRead;			
			bytesRead = bytesToRead;
		}
		
		for (; m_currentRow < m_data.length ; )	{
			byte[] dataRow = m_data[m_currentRow];
			int bytesToRead = length - bytesRead;
			int bytesLeft = dataRow.length - m_currentDataByte;
			if (bytesToRead > bytesLeft) // if we have less than needed, we copy just what is left
				bytesToRead = bytesLeft;
			System.arraycopy(dataRow,m_currentDataByte,buffer,offset + bytesRead,bytesToRead);
			m_currentDataByte += bytesToRead;			
			bytesRead += bytesToRead; 
			// When a slot is used up, reading moves to the next one, so one call can span several
			// slots.
			if (m_currentDataByte == dataRow.length) {
				m_currentDataByte = 0;
				m_currentRow++;
			}
			
			if (bytesRead >= length)
				break;
		}
		
		// Fewer bytes than length are returned only when the data runs out.
		return bytesRead;
	}

	/*
	 * Single byte reads are not supported.
	 */
	@Override
	public int read() throws IOException {
		throw new IOException("Not supported");
	}
	
	@Override
	public int read(byte[] data) throws IOException {
		return read(data,0,data.length);
	}
	
	/**
	 * Returns an array of bytes form the stream Units data. 
	 * The returned byte array is actually the concatenation of 
	 * this instance data units data received (using {@link #printData(byte[])}).
	 * Calling this function guarantees that all the data in the stream is read.
	 * 
	 * @return The array of bytes form the stream Units data.
	 * @throws PssInternalException In case the data size read by this is different 
	 * than the data size in this stream (all data).
	 */
	public byte[] getAllData() throws PssInternalException  {
		// The cursors are rewound first, so this returns everything even after earlier partial
		// reads.
		resetUnitStream();
		byte[] allData = new byte[m_size];
		int bytesRead = read(allData,0,m_size);
		if (bytesRead == m_size)
			return allData;
		
		throw new InfraException(null,"failed reading all data");
	}
	
	public void resetUnitStream() {
		m_currentRow = 0;
		m_currentDataByte = 0;
		m_currentHeaderByte = 0;
	}

	/**
	 * @return The current size in bytes of this Units stream object.
	 */
	public int getSize() {
		return m_size;
	}
	
	
	public static void main(String[] args) throws PssInternalException {
		StsUnitStream s = new StsUnitStream(3);
		s.printHeader("my header");
		s.printData(new StsColumnsBytes("C1","C2","C3").getDataBytes());
		StringBuffer b = new StringBuffer(512);
		StsRowBytes r1 = new StsRowBytes(b,"r1c1XXX","r1c2Y","r1c3ZZZZZZZZZZZ");
		StsRowBytes r2 = new StsRowBytes(b,"r2c1XXaa","r2c2Y","r2c3ZZZ");
		StsRowBytes r3 = new StsRowBytes(b,"r3c1XX","r3c2Yjjjjj","r3c3ZZZZZ");
		r1.addRowsPrefix();
		r3.addRowsSuffix();
		s.printData(r1.getDataBytes());
		s.printData(r2.getDataBytes());
		s.printData(r3.getDataBytes());
		int size = s.getSize();
		byte[] allData = new byte[233];
		s.read(allData,0,100);
		s.read(allData,100,100);
		s.read(allData,200,33);
		System.out.println(size);
		System.out.println("-----------");
		System.out.println(new String(allData));
		System.out.println("-----------");
		System.out.println(new String(s.getAllData()));
	}
	
}
