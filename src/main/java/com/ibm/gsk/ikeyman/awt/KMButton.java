package com.ibm.gsk.ikeyman.awt;

import java.awt.Component;

import javax.swing.JButton;

/**
 * A push button of the key manager's windows; KMHorizontalButtonPanel gives its KMButtons one size.
 */
public class KMButton extends JButton {

	private final Component owner;

	public KMButton(Component owner, String label) {
		super(label);
		this.owner = owner;
	}

	public Component getOwner() {
		return owner;
	}
}
