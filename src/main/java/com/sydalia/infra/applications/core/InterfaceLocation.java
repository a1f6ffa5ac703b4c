package com.sydalia.infra.applications.core;

import com.sydalia.shared.exception.PssInternalException;

/**
 * A tier drawn on the application map. Locations are percentages of the drawing's width and
 * height.
 */
public interface InterfaceLocation
{
	public int getLocationX() throws PssInternalException;

	public int getLocationY() throws PssInternalException;

	public void setLocationX(int locationX) throws PssInternalException;

	public void setLocationY(int locationY) throws PssInternalException;
}
