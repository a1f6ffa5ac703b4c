package com.sydalia.infra.sts.core.collector;

import java.io.File;

/*
 * A backup file together with its last modification time, ordered by that time.
 */
public class BackupFile implements Comparable<BackupFile> {
	
	private File m_file;
	private long m_lastModified;
	
	
	public BackupFile (File file , long lastModified) {
		m_file = file;
		m_lastModified= lastModified;	
	}
	
	
	public File getFile() {
		return m_file;
	}
	
	public long getLastModified() {
		return m_lastModified;
	}
	

	/**
	 * Sorts oldest first. Long.compare avoids the overflow that subtracting two long times could
	 * cause.
	 */
	public int compareTo(BackupFile other) {
		
		return Long.compare(m_lastModified, other.m_lastModified);
	}
	
	
	
}
