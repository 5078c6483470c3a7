package com.ibm.gsk.ikeyman.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * A row of buttons, centred.
 */
public class KMHorizontalButtonPanel extends JPanel {

	public KMHorizontalButtonPanel() {
		super(new FlowLayout(FlowLayout.CENTER, 10, 5));
	}

	/**
	 * Gives every KMButton added so far the size of the largest one.
	 */
	public void equalizeButtons() {
		Component[] c = getComponents();
		Dimension max = new Dimension(0, 0);
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof KMButton) {
				Dimension d = c[i].getPreferredSize();
				max.width = Math.max(max.width, d.width);
				max.height = Math.max(max.height, d.height);
			}
		}
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof KMButton) {
				c[i].setPreferredSize(max);
				c[i].setMinimumSize(max);
			}
		}
	}
}
