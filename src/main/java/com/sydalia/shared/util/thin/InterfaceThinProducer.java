/*
 * Methods a thin producer exposes: two overloads take a row for a blob name with its CSV header as
 * text or bytes, sendData takes bytes directly, and the rest cover install, identity and settings.
 */
package com.sydalia.shared.util.thin;

public interface InterfaceThinProducer 
{

	public void addRowForNextSend(String blobName, String csvHeader, String csvLine);
	
	public void addRowForNextSend(String blobName, String csvHeader, byte[] csvBytes);
	
	public void sendData(String blobName, String csvHeader, byte[] csvBytes);
	
	public void install();
	public Integer getInstanceId();
	public Integer getServerId();
	public Boolean getUseSmartlink();
	public Integer getSliceSize();
	public String getInstanceRealName();
	public boolean isTrial();
}
