/*
 * Holds one technology row of the support matrix as a serializable bean with a numeric ID, several
 * descriptive strings, two float version bounds and a double version number. The class only stores
 * and returns values through plain getters and setters, with no validation or derived fields.
 * toString builds a multi-line dump for logging.
 */
package com.sydalia.autodiscovery.supportMatrix;

import java.io.Serializable;

/**
 * Waraper for the Technology entity in the support matrix table.
 * @see {@link Technology}
 * @see {@link TechnologyDAO}
 *
 */
public class Technology implements Serializable {

	private static final long serialVersionUID = -2976324968811113878L;
	/**
	 * Boxed Long, so the ID stays null until a setter assigns it, unlike the primitive numeric
	 * fields below.
	 */
	private Long m_techID;
	private String m_techName;
	private String m_techVersion;
	private String m_techBits;
	private String m_techNotes;
	private String m_techSP;
	private String m_techVersionFormal;
	private String m_techFormal;
	/**
	 * Primitive floats default to 0.0, so an unset bound reads as 0.0 rather than null and cannot
	 * be told apart from a real zero.
	 */
	private float m_adFromVersion;
	private float m_adToVersion;
    /**
     * Kept as a double, separate from the float bounds, and not printed by toString.
     */
    private double m_numberedVersion;
	
	
    public double getNumberedVersion() {
        return m_numberedVersion;
    }
    public void setNumberedVersion(double numberedVersion) {
        m_numberedVersion = numberedVersion;
    }
	public String getTechBits() {
		return m_techBits;
	}
	public void setTechBits(String techBits) {
		this.m_techBits = techBits;
	}
	public Long getTechID() {
		return m_techID;
	}
	public void setTechID(Long techID) {
		this.m_techID = techID;
	}
	public String getTechName() {
		return m_techName;
	}
	public void setTechName(String techName) {
		this.m_techName = techName;
	}
	public String getTechSP() {
		return m_techSP;
	}
	public void setTechSP(String techSP) {
		this.m_techSP = techSP;
	}
	public String getTechVersion() {
		return m_techVersion;
	}
	public void setTechVersion(String techVersion) {
		this.m_techVersion = techVersion;
	}
	
	
	public String getTechNotes() {
        return m_techNotes;
    }
    public void setTechNotes(String techNotes) {
        m_techNotes = techNotes;
    }
    
	@Override
	public String toString(){
		// Each field starts on its own line, so the text begins with a line break, and unset
		// strings print as "null"; m_techID, m_techFormal and m_numberedVersion are left out.
		return "\nTechnology name: " + m_techName +
				"\nversion: " + m_techVersion +
				"\ntechVersionFormal: " + m_techVersionFormal +
				"\nbits: " + m_techBits +
				"\nSP: " + m_techSP + 
				"\nnotes: " + m_techNotes + 
				"\nadFromVersion: " + this.m_adFromVersion + 
				"\nadToVersion: " + this.m_adToVersion;
	}
	
	public float getAdFromVersion() {
		return m_adFromVersion;
	}
	public void setAdFromVersion(float adFromVersion) {
		this.m_adFromVersion = adFromVersion;
	}
	public float getAdToVersion() {
		return m_adToVersion;
	}
	public void setAdToVersion(float adToVersion) {
		this.m_adToVersion = adToVersion;
	}
	
	public String getTechFormal() {
		return m_techFormal;
	}
	public void setTechFormal(String techFormal) {
		this.m_techFormal = techFormal;
	}
	
	public String getTechVersionFormal() {
		return m_techVersionFormal;
	}
	public void setTechVersionFormal(String techVersionFormal) {
		this.m_techVersionFormal = techVersionFormal;
	}
	
}
