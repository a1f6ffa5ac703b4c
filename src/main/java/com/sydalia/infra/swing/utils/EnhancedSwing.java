/*
 * Swing helpers for panel layout: one draws a red outline on a component only when the
 * compile-time DEBUG flag is on, and the other builds a 20x20 icon button and adds it to a GridBag
 * panel with a shared listener.
 */
package com.sydalia.infra.swing.utils;

import com.sydalia.shared.util.string.EnhancedString;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class EnhancedSwing { 
	public enum ArrowType { UP, DOWN, LEFT, RIGHT };
	private static final boolean DEBUG=false;

	public static void showDebugBorder(JComponent c) {
		// With DEBUG false this returns at once, so callers' borders are never changed in normal
		// builds.
		if (!DEBUG)
			return;
		c.setBorder(BorderFactory.createLineBorder(Color.red));
	}
	public static void addArrowButton(JPanel root, ActionListener listener, 
			String actionName, ArrowType type, GridBagConstraints cons) {
        JButton button = new JButton();
        button.addActionListener(listener);
        // The path comes from the lower-cased enum name, so LEFT gives "images/arrowleft.gif", and
        // it is resolved relative to the working directory.
        String imageName = "images/arrow"+ EnhancedString.lower(type.toString())+".gif";
		ImageIcon icon = new ImageIcon(imageName);
		button.setIcon(icon);
	
        // The action command lets one listener tell the arrow buttons apart.
        button.setActionCommand(actionName);
        button.setPreferredSize(new Dimension(20,20));
        root.add(button, cons);
	}
}
