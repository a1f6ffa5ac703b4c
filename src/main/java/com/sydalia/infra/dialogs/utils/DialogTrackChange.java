package com.sydalia.infra.dialogs.utils;

/**
 * The TrackChange of the definition dialogs: items pair by id and are equal when their element
 * trees (names and attributes) are equal.
 */
public class DialogTrackChange extends TrackChange {

	public DialogTrackChange() {
		super(new DialogRulesComparator(), new XMLElementScannerEqualizer());
	}
}
