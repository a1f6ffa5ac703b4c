package com.sydalia.autodiscovery.supportMatrix;

import java.io.Serializable;

/**
 * Represents an TechnologyByI3Product entity in the support matrix table.
 * @see {@link TechnologyByI3Product}
 * @see {@link I3ProductDAO}
 *
 */
public class TechnologyByI3Product implements Serializable {

	private static final long serialVersionUID = 3865037314963375023L;
	/**
	 * Both links are plain int ids, not object references, and are 0 when unset.
	 */
	private int	m_technology;
	private int	i3Product;

	
	/**
	 * Gets the i3 product.
	 * 
	 * @return the i3Product
	 */
	public int getI3Product() {
		return i3Product;
	}
	/**
	 * Sets the i3 product.
	 * 
	 * @param product the i3 product to set
	 */
	public void setI3Product(int product) {
		i3Product = product;
	}
	/**
	 * Gets the technology.
	 * 
	 * @return the technology
	 */
	public int getTechnology() {
		return m_technology;
	}
	/**
	 * Sets the technology.
	 * 
	 * @param technology the technology to set
	 */
	public void setTechnology(int technology) {
		m_technology = technology;
	}
	
	@Override
	public String toString(){
		// Prints the raw ids, one per line.
		return "\nTechnology: " + m_technology + "\ni3Product: " + i3Product;
	}
	
}
