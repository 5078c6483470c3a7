package com.ibm.gsk.ikeyman;

import com.ibm.gsk.ikeyman.awt.KMFrame;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The start of the GUI, and the facts the dialogs share: screen size, fonts, the translated texts
 * of the bundle com.ibm.gsk.ikeyman.ikeyman and the help page. Nothing here touches the display
 * before main runs, so the command line may use this class without one.
 */
public class Ikeyman {

	/**
	 * Replaced in main by the real screen size and the look and feel's label font.
	 */
	public static Dimension screenSize = new Dimension(1024, 768);
	public static Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
	public static Font defaultBoldFont = new Font("Dialog", Font.BOLD, 12);
	public static Font defaultMonospacedFont = new Font("Monospaced", Font.PLAIN, 12);

	/**
	 * Set by the argument -javaonly: the CMS provider is not loaded and CMS is not offered.
	 */
	public static boolean javaOnly = false;
	public static boolean printDebugMsg = KMUtil.debugOn;

	private static ResourceBundle resStrings = null;

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-javaonly")) {
				javaOnly = true;
			}
		}
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(getNLSResString("GUI_MSG_NO_DISPLAY"));
			System.exit(1);
		}
		if (!javaOnly) {
			KeyStoreManager.loadCMSProvider();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Font f = UIManager.getFont("Label.font");
				if (f != null) {
					defaultFont = f;
				}
				defaultBoldFont = defaultFont.deriveFont(Font.BOLD);
				defaultMonospacedFont = new Font("Monospaced", Font.PLAIN, defaultFont.getSize());
				KMFrame frame = new KMFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}

	public static void debugMsg(String msg) {
		KMUtil.debugMsg(msg);
	}

	/**
	 * The translated text of the key; an unknown key gives the key itself.
	 */
	public static synchronized String getNLSResString(String key) {
		try {
			if (resStrings == null) {
				resStrings = ResourceBundle.getBundle("com.ibm.gsk.ikeyman.ikeyman", KMSystem.getLocale());
			}
			return resStrings.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The name shown for a key database type; the two token types have translated names.
	 */
	public static String getDatabaseNLSTypeName(int keyDbType) {
		if (keyDbType == 3) {
			return getNLSResString("GUI_LABEL_DBTYPE_JAVA_PKCS11");
		} else if (keyDbType == 4) {
			return getNLSResString("GUI_LABEL_DBTYPE_CMS_PKCS11");
		}
		return KeyStoreManager.getKeyStoreName(keyDbType);
	}

	public static boolean isHelpAvailable() {
		return Ikeyman.class.getResource("packages.html") != null;
	}

	/**
	 * The file dialogs never confirm an overwrite themselves, so KeyDbFileDialog always asks.
	 */
	public static boolean isOverwriteConfirmedFileDialog() {
		return false;
	}

	public static boolean jniLoadErr() {
		return !KMSystem.isJNIEnabled();
	}

	/**
	 * Shows the help page, a resource beside this class, in a window owned by the parent's window,
	 * so it can be read while a modal dialog is open.
	 */
	public static void showHelpWindow(Component parent, String helpPage) {
		KMUtil.debugMsg("Ikeyman::showHelpWindow() 0000, page=" + helpPage);
		URL url = Ikeyman.class.getResource(helpPage);
		if (url == null) {
			return;
		}
		try {
			JEditorPane pane = new JEditorPane(url);
			pane.setEditable(false);
			Window owner = (parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
			JDialog help = new JDialog(owner, getNLSResString("GUI_DIALOG_TITLE_HELP"), Dialog.ModalityType.MODELESS);
			help.getContentPane().add(new JScrollPane(pane));
			help.setSize(600, 450);
			help.setLocationRelativeTo(parent);
			help.setVisible(true);
		} catch (Exception e) {
			KMUtil.debugMsg("Ikeyman::showHelpWindow() 8000, " + e);
		}
	}
}
