package com.sydalia.shared.util.ui;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * The buttons a user may answer a notification with, in the order they were added:
 * <buttons><button>Retry</button>...</buttons>, each read back by ButtonType.getFromXml.
 */
public class UiButtons {
	public static final String ELEMENT_NAME = "buttons";
	private static final String BUTTON_ELEMENT_NAME = "button";

	private LinkedList<ButtonType> m_buttons = new LinkedList<ButtonType>();

	public void add(ButtonType button) {
		if (!m_buttons.contains(button)) {
			m_buttons.add(button);
		}
	}

	public Element toXml() {
		Element result = new Element(ELEMENT_NAME);
		for (ButtonType button : m_buttons) {
			result.addContent(new Element(BUTTON_ELEMENT_NAME).setText(button.toString()));
		}
		return result;
	}
}
