package com.sydalia.shared.util.time;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;
import java.util.Random;

public class ExpirationFile {
	private String m_file;
	private String m_expireTime = "empty";
	
	public ExpirationFile(String file) {
		m_file = file;
	}
	
	
	/***************************************************************************
	 * Check whether the file content changed since the last check.
	 * 
	 * @return
	 * @throws PssInternalException
	 **************************************************************************/
	public boolean isExpired() throws PssInternalException {
		int trys = 3;
		
		while (true) {
			try {
				if (!(new File(m_file)).exists()) {
					return false;
				}
				String time = (new EnhancedFile(m_file)).getAllData(); 
				if (m_expireTime.equals(time)) {
					return false;
				}
				m_expireTime = time;
				return true;
			} catch (PssInternalException e) {
				// got an error. retry
				if (trys == 0) {
					throw e;
				}
				
				EnhancedTime.sleep(10);
				trys--;
			}
		}
	}
	
	
	/***************************************************************************
	 * Write new unique content to the file, so other holders see it as expired.
	 * 
	 * @throws PssInternalException
	 **************************************************************************/
	public void clearCache() throws PssInternalException {
		String content = Long.toString(System.currentTimeMillis()) + "_" + (new Random()).nextLong();
		(new EnhancedFile(m_file)).createWithData(content);
	}

}
