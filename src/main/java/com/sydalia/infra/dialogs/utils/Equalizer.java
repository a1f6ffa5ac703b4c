package com.sydalia.infra.dialogs.utils;

/**
 * Decides whether two items that TrackChange paired (same key) are equal.
 */
public interface Equalizer {

	public boolean equalize(Object o1, Object o2);
}
