package com.sydalia.shared.util.ui;

/**
 * Counts the #name# references expanded for one text, so constants that refer to each other
 * (directly or in a circle) stop after a bounded number of expansions.
 */
public class UiTranslations {
	public static final int MAX_TRANSLATIONS = 100;

	private int m_translations = 0;

	public boolean anotherTranslation() {
		if (m_translations >= MAX_TRANSLATIONS) {
			return false;
		}
		m_translations++;
		return true;
	}
}
