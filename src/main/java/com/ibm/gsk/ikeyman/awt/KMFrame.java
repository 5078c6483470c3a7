/*
 * The frame holds at most one open KeyStoreManager in keyDb, and every menu item and button
 * reaches it through actionPerformed on the event thread. Each action shows a modal dialog, reads
 * the dialog's results after setVisible returns, works on keyDb, and then calls refresh. refresh
 * rebuilds the three label lists and enables or disables the actions marked as needing a database.
 * The three lists share one selection, since picking a label in one clears the others, so
 * getSelectedLabel finds at most one label.
 */
package com.ibm.gsk.ikeyman.awt;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.KMException;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.gsk.ikeyman.cli.CLIKeyStoreManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The main window: New, Open and Close of a key database, the lists of its labels (personal
 * certificates, certificate requests, signer certificates), New self-signed certificate, New
 * certificate request and Key information. The dialogs gather the input; the frame does the work
 * on its KeyStoreManager.
 */
public class KMFrame extends JFrame implements ActionListener, ListSelectionListener
{
	/** Action commands of the menu items and buttons. */
	public static final String NEW = "New", OPEN = "Open", CLOSE = "Close", EXIT = "Exit",
		NEW_SSCERT = "NewSelfSigned", NEW_CERTREQ = "NewCertReq", KEY_INFO = "KeyInfo";

	/** Given to JFileChooser.setFileHidingEnabled by the dialogs. */
	public static boolean hideHiddenFiles = true;

	/**
	 * Null while no key database is open; refresh and the actions test it to decide what to show,
	 * enable or do.
	 */
	private KeyStoreManager keyDb = null;
	private final JLabel keyDbLabel = new JLabel();
	/**
	 * Index 0 holds personal certificates, 1 certificate requests and 2 signer certificates; the
	 * getters, refresh, createKey and the titles array all rely on this order.
	 */
	private final JList[] lists = new JList[3];
	/** Menu items and buttons that work only on an open key database. */
	private final Vector keyDbActions = new Vector();

	public KMFrame()
	{
		super(Ikeyman.getNLSResString("GUI_FRAME_TITLE"));
		KMUtil.debugMsg("KMFrame::KMFrame() 0000");
		JMenuBar bar = new JMenuBar();
		JMenu menu = new JMenu(Ikeyman.getNLSResString("GUI_MENU_KEYDB"));
		// New, Open and Exit pass false because they work without an open database; Close and the
		// Create and View items pass true, so refresh disables them while keyDb is null.
		menu.add(action(new JMenuItem(), "GUI_MENU_ITEM_NEW", NEW, false));
		menu.add(action(new JMenuItem(), "GUI_MENU_ITEM_OPEN", OPEN, false));
		menu.add(action(new JMenuItem(), "GUI_MENU_ITEM_CLOSE", CLOSE, true));
		menu.addSeparator();
		menu.add(action(new JMenuItem(), "GUI_MENU_ITEM_EXIT", EXIT, false));
		bar.add(menu);
		menu = new JMenu(Ikeyman.getNLSResString("GUI_MENU_CREATE"));
		menu.add(action(new JMenuItem(), "GUI_MENU_ITEM_NEW_SSCERT", NEW_SSCERT, true));
		menu.add(action(new JMenuItem(), "GUI_MENU_ITEM_NEW_CERTREQ", NEW_CERTREQ, true));
		bar.add(menu);
		menu = new JMenu(Ikeyman.getNLSResString("GUI_MENU_VIEW"));
		menu.add(action(new JMenuItem(), "GUI_MENU_ITEM_KEYINFO", KEY_INFO, true));
		bar.add(menu);
		setJMenuBar(bar);

		// Message keys for the border titles, in the same order as lists.
		String[] titles = {"GUI_LABEL_PERSONAL_CERTS", "GUI_LABEL_CERTREQS", "GUI_LABEL_SIGNER_CERTS"};
		JPanel listPanel = new JPanel(new GridLayout(1, 3, 5, 5));
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new JList(new DefaultListModel());
			lists[i].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			lists[i].setVisibleRowCount(15);
			// The prototype fixes every cell's width and height to those of this twenty-character
			// string, so an empty list still gives pack a usable size.
			lists[i].setPrototypeCellValue("MMMMMMMMMMMMMMMMMMMM");
			lists[i].addListSelectionListener(this);
			JScrollPane scroller = new JScrollPane(lists[i]);
			scroller.setBorder(BorderFactory.createTitledBorder(Ikeyman.getNLSResString(titles[i])));
			listPanel.add(scroller);
		}
		// The buttons repeat three menu commands, so both paths meet in actionPerformed;
		// equalizeButtons must come after the last add because it sizes only the KMButtons already
		// present.
		KMHorizontalButtonPanel buttons = new KMHorizontalButtonPanel();
		buttons.add(action(new KMButton(this, ""), "GUI_MENU_ITEM_NEW_SSCERT", NEW_SSCERT, true));
		buttons.add(action(new KMButton(this, ""), "GUI_MENU_ITEM_NEW_CERTREQ", NEW_CERTREQ, true));
		buttons.add(action(new KMButton(this, ""), "GUI_MENU_ITEM_KEYINFO", KEY_INFO, true));
		buttons.equalizeButtons();

		keyDbLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().setLayout(new BorderLayout(5, 5));
		getContentPane().add(keyDbLabel, BorderLayout.NORTH);
		getContentPane().add(listPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Ikeyman.main replaces this with EXIT_ON_CLOSE after construction; either way the window
		// listener below runs first.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// windowClosing comes before the window goes away, so the open database is closed both for
		// the title-bar close and for Exit, which dispatches this same event.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeKeyDb();
			}
		});
		// refresh runs before pack so the title line text and the disabled actions are in place
		// when sizes are computed.
		refresh();
		pack();
		setLocationRelativeTo(null);
		KMUtil.debugMsg("KMFrame::KMFrame() 9999");
	}

	/**
	 * Sets the translated text, the command and this frame as listener; with needsKeyDb the button
	 * is also recorded in keyDbActions for refresh, and it is returned so the call can sit inside
	 * menu.add or buttons.add.
	 */
	private AbstractButton action(AbstractButton b, String key, String command, boolean needsKeyDb)
	{
		b.setText(Ikeyman.getNLSResString(key));
		b.setActionCommand(command);
		b.addActionListener(this);
		if (needsKeyDb)
			keyDbActions.addElement(b);
		return b;
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		KMUtil.debugMsg("KMFrame::actionPerformed() 0000, cmd=" + cmd);
		// New and Open share openKeyDb, with the flag telling which; Exit dispatches
		// WINDOW_CLOSING instead of disposing directly, so the database is closed by the window
		// listener first.
		if (NEW.equals(cmd) || OPEN.equals(cmd))
			openKeyDb(NEW.equals(cmd));
		else if (CLOSE.equals(cmd))
			closeKeyDb();
		else if (EXIT.equals(cmd))
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		else if (NEW_SSCERT.equals(cmd))
			createKey(GenkeyDialog.CREATE_NEW_SELFSIGNED_CERTIFICATE);
		else if (NEW_CERTREQ.equals(cmd))
			createKey(GenkeyDialog.CREATE_NEW_KEYPAIR_AND_CERTREQ);
		else if (KEY_INFO.equals(cmd))
			showKeyInfo();
	}

	/**
	 * A selection in one list clears the other two, so one label at most is selected.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips while the selection is still changing and when the change left this list empty;
		// clearSelection on the other lists fires this listener again with index -1, and this
		// check stops that from clearing anything more.
		if (e.getValueIsAdjusting() || ((JList)e.getSource()).getSelectedIndex() < 0)
			return;
		for (int i = 0; i < lists.length; i++)
			if (lists[i] != e.getSource())
				lists[i].clearSelection();
	}

	/**
	 * Gives access to the open database (null when none) and to the three lists by their fixed
	 * index.
	 */
	public KeyStoreManager getKeyStoreManager() { return keyDb; }
	public JList getPersonalCertList() { return lists[0]; }
	public JList getCertReqList() { return lists[1]; }
	public JList getSignerCertList() { return lists[2]; }

	/**
	 * The selected label of the three lists, or null.
	 */
	public String getSelectedLabel()
	{
		// valueChanged keeps at most one list selected, so the first non-null value, checked in
		// index order, is the only one.
		for (int i = 0; i < lists.length; i++)
			if (lists[i].getSelectedValue() != null)
				return lists[i].getSelectedValue().toString();
		return null;
	}

	/**
	 * New (KeyDbFileDialog mode 1) or Open (mode 0) of a key database, then the token label for a
	 * CMS cryptographic token and the password (none for the certificate store). The open database
	 * is closed only once the new one is chosen.
	 */
	public void openKeyDb(boolean create)
	{
		KMUtil.debugMsg("KMFrame::openKeyDb() 0000, create=" + create);
		// Mode 1 is passed for New and 0 for Open.
		KeyDbFileDialog d = new KeyDbFileDialog(this,
			Ikeyman.getNLSResString(create ? "GUI_DIALOG_TITLE_NEW" : "GUI_DIALOG_TITLE_OPEN"), create ? 1 : 0);
		d.setLocationRelativeTo(this);
		d.setVisible(true);
		// All results are read before dispose, since nothing is read from the dialog afterwards.
		int type = d.getSelectedKeyDbType();
		String fileName = d.getFileName();
		String dirName = d.getDirName();
		boolean cancelled = d.isMSOpenCancelled;
		d.dispose();
		// Type 0 means no type was chosen; type 2, the certificate store, is the only type that
		// may go on without a file name.
		if (type == 0 || cancelled || (fileName == null && type != 2))
			return;
		String path = "";
		// An absolute file name is used as it is; otherwise it is joined to dirName with no
		// separator added, so dirName must end in one, e.g. "/home/u/" + "key.kdb". For type 2 the
		// path stays "".
		if (type != 2) {
			if (dirName == null)
				dirName = KMSystem.getWorkingDirName(type);
			path = new File(fileName).isAbsolute() ? fileName : dirName + fileName;
		}
		String tokenLabel = null;
		// Only type 4 asks for a token label; a null answer from the prompt ends the open with the
		// current database untouched.
		if (type == 4) {
			tokenLabel = KMUtil.trimBlankSpace(JOptionPane.showInputDialog(this,
				Ikeyman.getNLSResString("GUI_LABEL_TOKEN_LABEL"),
				Ikeyman.getNLSResString("GUI_DIALOG_TITLE_TOKEN_LABEL"), JOptionPane.QUESTION_MESSAGE));
			if (tokenLabel == null)
				return;
		}
		// The certificate store gets an empty password with no prompt; a new database asks for the
		// password twice.
		String pwd = (type == 2) ? "" : askPassword(create);
		if (pwd == null)
			return;
		// The current database is closed only here, after every prompt has been answered, so
		// cancelling any step keeps it open.
		closeKeyDb();
		try {
			KeyStoreManager km = new KeyStoreManager(type, path, pwd, 0, true);
			if (tokenLabel != null)
				km.setTokenLabel(tokenLabel);
			// On create, an existing file at the path is deleted before create, and both New and
			// Open then go through open.
			if (create) {
				// KeyDbFileDialog has asked before an existing file is overwritten.
				File file = new File(path);
				if (file.exists())
					file.delete();
				km.create();
			}
			// keyDb is set only after open succeeds; on a failure it stays null, because
			// closeKeyDb already cleared it, and refresh shows no database.
			km.open();
			keyDb = km;
		} catch (KMException e) {
			KMUtil.debugMsg("KMFrame::openKeyDb() 8000, " + e);
			errorHandler(this, e.getMessage());
		}
		refresh();
		KMUtil.debugMsg("KMFrame::openKeyDb() 9999, path=" + path + ", type=" + type);
	}

	/**
	 * Asks for a password, twice for a new database; null when the prompt is cancelled.
	 */
	private String askPassword(boolean confirm)
	{
		// Both fields are built once and reused in every round of the loop, so the typed text is
		// still there after an error message.
		JPasswordField pwdField = new JPasswordField(20);
		JPasswordField confirmField = new JPasswordField(20);
		JPanel panel = new JPanel(new GridLayout(confirm ? 2 : 1, 2, 5, 5));
		panel.add(new JLabel(Ikeyman.getNLSResString("GUI_LABEL_PASSWORD")));
		panel.add(pwdField);
		if (confirm) {
			panel.add(new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CONFIRM_PASSWORD")));
			panel.add(confirmField);
		}
		// The same panel is shown again until the input is valid: an empty password or a
		// mismatched confirmation shows an error and loops, while Cancel or closing the prompt
		// ends the loop and returns null.
		while (JOptionPane.showConfirmDialog(this, panel, Ikeyman.getNLSResString("GUI_DIALOG_TITLE_PASSWORD"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			String pwd = new String(pwdField.getPassword());
			if (pwd.length() == 0)
				errorHandler(this, Ikeyman.getNLSResString("GUI_MSG_PASSWORD_REQUIRED"));
			else if (confirm && !pwd.equals(new String(confirmField.getPassword())))
				errorHandler(this, Ikeyman.getNLSResString("GUI_MSG_PASSWORD_MISMATCH"));
			else
				return pwd;
		}
		return null;
	}

	public void closeKeyDb()
	{
		// With no database open only refresh runs, so the window listener and openKeyDb can call
		// this without checking first.
		if (keyDb != null) {
			KMUtil.debugMsg("KMFrame::closeKeyDb() 0000, " + keyDb.getKeyDbFileName());
			try {
				keyDb.close();
			} catch (KMException e) {
				errorHandler(this, e.getMessage());
			}
			// keyDb is cleared even when close throws, so the frame never keeps a database it has
			// tried to close.
			keyDb = null;
		}
		refresh();
	}

	/**
	 * GenkeyDialog in the given mode, then the self-signed certificate or the key pair and
	 * request it asked for; the request file is written by KeyStoreManager.
	 */
	public void createKey(int mode)
	{
		// The public method checks for itself, though its actions are disabled without a database.
		if (keyDb == null)
			return;
		GenkeyDialog d = new GenkeyDialog(this, keyDb, mode);
		d.setLocationRelativeTo(this);
		d.setVisible(true);
		// A null label means the dialog was cancelled; the return inside try still runs finally,
		// so the dialog is disposed, but refresh and the selection are skipped.
		String label = d.getKeyLabel();
		KMUtil.debugMsg("KMFrame::createKey() 0000, mode=" + mode + ", label=" + label);
		try {
			if (label == null)
				return;
			// A self-signed certificate takes a version and a validity in days, while a request
			// takes the file name for the request instead.
			if (mode == GenkeyDialog.CREATE_NEW_SELFSIGNED_CERTIFICATE)
				keyDb.createNewSelfSignedCertificate(label, d.getKeySize(), d.getCertificateVersion(),
					d.getSubjectDNItem(), d.getNumberOfValidDays(),
					d.getEmailAddresses(), d.getIPAddresses(), d.getDNSNames());
			else
				keyDb.createNewCertificateRequest(label, d.getKeySize(), d.getSubjectDNItem(),
					d.getCertReqFileName(), d.getEmailAddresses(), d.getIPAddresses(), d.getDNSNames());
		} catch (KMException e) {
			KMUtil.debugMsg("KMFrame::createKey() 8000, " + e);
			errorHandler(this, e.getMessage());
		} finally {
			d.dispose();
		}
		refresh();
		// refresh runs even after a failed create; the new label is then selected and scrolled to
		// in list 0 for a certificate or 1 for a request, and when the create failed the label is
		// absent and the cleared list keeps no selection.
		lists[mode == GenkeyDialog.CREATE_NEW_SELFSIGNED_CERTIFICATE ? 0 : 1].setSelectedValue(label, true);
	}

	/**
	 * KeyInfoDialog for the selected label. A changed checkbox makes a personal certificate the
	 * default key, or flips the trusted flag of a signer certificate.
	 */
	public void showKeyInfo()
	{
		// The label is read before the database check; with no database the method returns
		// quietly, and with no label the user is told to select one.
		String label = getSelectedLabel();
		if (keyDb == null)
			return;
		if (label == null) {
			errorHandler(this, Ikeyman.getNLSResString("GUI_MSG_SELECT_LABEL"));
			return;
		}
		try {
			KeyItem ki = keyDb.getKeyItemByLabel(label);
			int type = keyDb.getType();
			// The first flag is true for the two token types 3 and 4, the second for types 1 and
			// 8.
			KeyInfoDialog d = new KeyInfoDialog(this, Ikeyman.getNLSResString("GUI_DIALOG_TITLE_KEYINFO"),
				ki, type == 3 || type == 4, type == 1 || type == 8);
			d.setLocationRelativeTo(this);
			d.setVisible(true);
			boolean changed = d.isPropertyChanged();
			d.dispose();
			KMUtil.debugMsg("KMFrame::showKeyInfo() 0100, label=" + label + ", changed=" + changed);
			// For a key with a private key, a change sets it as default unless it already is; for
			// any other key, the trusted flag is set to the opposite of the value ki held before
			// the dialog. The lists are not refreshed, since no label changes.
			if (changed && ki.hasPrivateKey()) {
				if (!ki.isDefault())
					keyDb.setDefaultKey(label);
			} else if (changed) {
				keyDb.setTrusted(label, !ki.isTrusted());
			}
		} catch (KMException e) {
			errorHandler(this, e.getMessage());
		}
	}

	/**
	 * Fills the lists and the title line from the open key database, and enables what needs one.
	 */
	private void refresh()
	{
		// With no database the entries stay null, so the loop below leaves all three lists empty.
		Vector[] labels = new Vector[3];
		if (keyDb != null) {
			labels[0] = keyDb.getMyCertLabelList();
			labels[1] = keyDb.getReqKeyLabelList();
			labels[2] = keyDb.getCaCertLabelList();
		}
		for (int i = 0; i < lists.length; i++) {
			DefaultListModel model = (DefaultListModel)lists[i].getModel();
			model.clear();
			for (int j = 0; labels[i] != null && j < labels[i].size(); j++)
				model.addElement(labels[i].elementAt(j));
		}
		// The GUI_LABEL_KEYDB_INFO pattern receives the file name as {0} and the translated type
		// name as {1}.
		keyDbLabel.setText(keyDb == null ? Ikeyman.getNLSResString("GUI_LABEL_NO_KEYDB")
			: MessageFormat.format(Ikeyman.getNLSResString("GUI_LABEL_KEYDB_INFO"),
				new Object[] {keyDb.getKeyDbFileName(), Ikeyman.getDatabaseNLSTypeName(keyDb.getType())}));
		// Each action recorded by action() with needsKeyDb is enabled exactly when a database is
		// open.
		for (int i = 0; i < keyDbActions.size(); i++)
			((AbstractButton)keyDbActions.elementAt(i)).setEnabled(keyDb != null);
	}

	public static void errorHandler(Frame owner, String message)
	{
		KMUtil.debugMsg("KMFrame::errorHandler() " + message);
		JOptionPane.showMessageDialog(owner, message, Ikeyman.getNLSResString("GUI_DIALOG_TITLE_ERROR"),
			JOptionPane.ERROR_MESSAGE);
	}

	public static int showConfirmDialog(Frame owner, String message, int optionType)
	{
		return JOptionPane.showConfirmDialog(owner, message, Ikeyman.getNLSResString("GUI_DIALOG_TITLE_CONFIRM"),
			optionType);
	}

	/**
	 * Delegates to CLIKeyStoreManager, so the window and the command line trim names the same way.
	 */
	public static String getMSTrimString(String name, int keyDbType, int certInfoOpt)
	{
		return CLIKeyStoreManager.getMSTrimString(name, keyDbType, certInfoOpt);
	}

	public static boolean isWindowLookAndFeel()
	{
		// Compares the current look and feel's ID with "Windows".
		return "Windows".equals(UIManager.getLookAndFeel().getID());
	}
}
