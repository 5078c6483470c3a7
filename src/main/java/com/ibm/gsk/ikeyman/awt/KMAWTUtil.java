package com.ibm.gsk.ikeyman.awt;

import java.awt.Component;
import java.awt.Frame;

/**
 * Helpers for AWT components.
 */
public class KMAWTUtil {

	/**
	 * The frame that holds the component or owns its dialog, or null when there is none.
	 */
	public static Frame getFrame(Component c) {
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
		return (Frame) c;
	}
}
