/*
 * Drives the running key manager GUI end to end: start() launches the application once and finds
 * its showing frame, and each test picks menu items, fills the dialogs it finds by class or title,
 * clicks their buttons and waits for the frame's key store manager or lists to show the result.
 * Component reads and writes go through invokeAndWait, while clicks go through invokeLater because
 * a click can open a modal dialog that would block the caller. waitFor polls instead of sleeping
 * for a fixed time, and closeDialogs disposes any dialog still showing after a test. The frame and
 * its open database carry over between tests, so each test creates or opens its own file in the
 * shared folder.
 */
package com.ibm.gsk.ikeyman.awt;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.CertificateItem;
import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI as a user drives it from Ikeyman.main: menu items of KMFrame, then the real dialogs
 * (KeyDbFileDialog, the password prompt, GenkeyDialog, KeyInfoDialog, KeyInfoDetailsDialog),
 * filled and clicked on the event thread.
 */
class KMFrameTest {

	/**
	 * One password for every database the GUI creates or opens; keyDb types it into every password
	 * field of the prompt.
	 */
	static final String PW = "Secret123";
	/**
	 * Modes passed to genkey: SS picks the NEW_SSCERT menu item and the personal list, and any
	 * other value picks NEW_CERTREQ and the request list.
	 */
	static final int SS = GenkeyDialog.CREATE_NEW_SELFSIGNED_CERTIFICATE, REQ = GenkeyDialog.CREATE_NEW_KEYPAIR_AND_CERTREQ;
	static KMFrame frame;
	/**
	 * Static, so all tests share one folder and must use distinct file names, which each test
	 * does.
	 */
	@TempDir
	static Path dir;

	/**
	 * Runs once; polls up to 60 s until a showing KMFrame exists, because main may return before
	 * the window is up.
	 */
	@BeforeAll
	static void start() throws Exception {
		Ikeyman.main(new String[0]);
		frame = waitFor(() -> (KMFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> f instanceof KMFrame && f.isShowing()).findFirst().orElse(null));
	}

	/**
	 * Without this, a dialog left open by a failing test would be found first by dialog(...) in
	 * the next test.
	 */
	@AfterEach
	void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					w.dispose();
		});
	}

	/**
	 * Looks up labels and titles through the application's own resource strings, so matching works
	 * in whatever locale the GUI uses.
	 */
	static String L(String key) {
		return Ikeyman.getNLSResString(key);
	}

	/** Polls the value on the event thread until it is neither null nor false. */
	static <T> T waitFor(Callable<T> c) throws Exception {
		// Carries the value out of the event-thread lambda to the polling thread.
		AtomicReference<Object> r = new AtomicReference<>();
		// Polls every 50 ms until a 60000 ms deadline, about 1200 tries.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					// Runs the check on the event thread so it sees a consistent component tree.
					r.set(c.call());
				} catch (Exception e) {
					// An exception, such as get() on a list not yet filled, counts as "not yet"
					// and the loop keeps polling.
					r.set(null);
				}
			});
			// Boolean.FALSE means a condition not yet met; any other non-null value is returned as
			// T without a checked cast.
			if (r.get() != null && !Boolean.FALSE.equals(r.get()))
				return (T) r.get();
		}
		// On timeout the message names each showing window and the first JOptionPane message in
		// it, so an unexpected error dialog shows up in the failure text.
		StringBuilder sb = new StringBuilder("timed out; showing:");
		for (Window w : Window.getWindows())
			if (w.isShowing())
				sb.append(" [").append(w instanceof Dialog ? ((Dialog) w).getTitle() : w.getClass().getSimpleName())
						.append(all(w, JOptionPane.class).stream().map(p -> ": " + p.getMessage()).findFirst().orElse(""))
						.append("]");
		// fail always throws; the return only satisfies the generic result type.
		return fail(sb.toString());
	}

	/**
	 * Depth-first search: a component is added before its children, so get(0) gives the first
	 * match in that order.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> cls) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k))
				found.add(cls.cast(k));
			// Recurses into every container, which takes in all Swing components since JComponent
			// extends Container.
			if (k instanceof Container)
				found.addAll(all((Container) k, cls));
		}
		return found;
	}

	/**
	 * Waits for the first showing JDialog that passes the test.
	 */
	static JDialog dialog(Predicate<JDialog> p) throws Exception {
		return waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing() && p.test((JDialog) w)).findFirst().orElse(null));
	}

	static JDialog dialog(Class<?> cls) throws Exception {
		return dialog(cls::isInstance);
	}

	static JDialog titled(String title) throws Exception {
		return dialog(d -> title.equals(d.getTitle()));
	}

	/** Clicks later on the event thread, as a click may open a modal dialog. */
	static void click(Container c, String text) {
		// Reads the tree on the calling thread; get() throws NoSuchElementException if no button
		// has that text.
		AbstractButton b = all(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().get();
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks the frame's menu item of the action command. */
	static void menu(String command) {
		// Searches only the direct items of each top-level menu; fail reports the command when no
		// item carries it.
		for (Component m : frame.getJMenuBar().getComponents())
			for (Component i : ((JMenu) m).getMenuComponents())
				if (i instanceof JMenuItem && command.equals(((JMenuItem) i).getActionCommand())) {
					SwingUtilities.invokeLater(((JMenuItem) i)::doClick);
					return;
				}
		fail(command);
	}

	/**
	 * Finds the field by its accessible name rather than by position, then sets the text on the
	 * event thread.
	 */
	static void type(Container c, String accessibleName, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> all(c, JTextField.class).stream()
				.filter(f -> accessibleName.equals(f.getAccessibleContext().getAccessibleName()))
				.findFirst().get().setText(text));
	}

	/** Database type name ("CMS", "JKS") and file; mode New or Open. */
	static void keyDb(String command, String type, String name) throws Exception {
		// Any database left open by an earlier call or test is replaced by this one.
		menu(command);
		JDialog d = dialog(KeyDbFileDialog.class);
		// Selects the type by its display name in the dialog's first combo box.
		SwingUtilities.invokeAndWait(() -> all(d, JComboBox.class).get(0).setSelectedItem(type));
		type(d, L("GUI_LABEL_FILENAME"), name);
		type(d, L("GUI_LABEL_LOCATION"), dir.toString());
		click(d, L("GUI_BUTTON_LABEL_OK"));
		// The password prompt only appears after OK is handled, hence the wait by title.
		JDialog p = titled(L("GUI_DIALOG_TITLE_PASSWORD"));
		SwingUtilities.invokeAndWait(() -> all(p, JPasswordField.class).forEach(f -> f.setText(PW)));
		click(p, "OK");
		// Waits until the frame's manager points at dir/name, which proves the new database
		// replaced any earlier one.
		waitFor(() -> frame.getKeyStoreManager() != null
				&& new File(frame.getKeyStoreManager().getKeyDbFileName()).equals(dir.resolve(name).toFile()));
	}

	/** Opens GenkeyDialog, fills label, common name and request file, and clicks OK. */
	static JDialog genkey(int mode, String label, String reqFile) throws Exception {
		menu(mode == SS ? KMFrame.NEW_SSCERT : KMFrame.NEW_CERTREQ);
		JDialog g = dialog(GenkeyDialog.class);
		type(g, L("GUI_LABEL_KEY_LABEL"), label);
		// The common name "Test <label>" is what the info and details tests look for in the
		// subject text.
		type(g, L("GUI_LABEL_COMMON_NAME"), "Test " + label);
		// Only requests take an output file; self-signed callers pass null.
		if (reqFile != null)
			type(g, L("GUI_LABEL_FILENAME"), reqFile);
		click(g, L("GUI_BUTTON_LABEL_OK"));
		// Returned so the error tests can check that the dialog stays open and then cancel it.
		return g;
	}

	static void addKey(int mode, String label, String reqFile) throws Exception {
		genkey(mode, label, reqFile);
		JList list = mode == SS ? frame.getPersonalCertList() : frame.getCertReqList();
		// The key counts as added only once its label appears in the list model.
		waitFor(() -> ((DefaultListModel) list.getModel()).contains(label));
	}

	static JDialog keyInfo(JList list, String label) throws Exception {
		// KEY_INFO acts on the selected label, so the selection must be made first.
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue(label, true));
		menu(KMFrame.KEY_INFO);
		return dialog(KeyInfoDialog.class);
	}

	/** Reads the error dialog's message and closes it. */
	static String error() throws Exception {
		JDialog e = titled(L("GUI_DIALOG_TITLE_ERROR"));
		// Takes the message of the first JOptionPane in the error dialog as a string.
		String msg = String.valueOf(all(e, JOptionPane.class).get(0).getMessage());
		click(e, "OK");
		return msg;
	}

	@Test
	void createsCmsAndJksDatabases() throws Exception {
		// As asserted, the CMS choice gives type 1 and JKS gives type 5; the second keyDb replaces
		// the first database.
		keyDb(KMFrame.NEW, "CMS", "create.kdb");
		assertEquals(1, frame.getKeyStoreManager().getType());
		keyDb(KMFrame.NEW, "JKS", "create.jks");
		assertEquals(5, frame.getKeyStoreManager().getType());
		assertTrue(dir.resolve("create.kdb").toFile().length() > 0 && dir.resolve("create.jks").toFile().length() > 0);
	}

	@Test
	void keyDbFileDialogListsTheTypesOfItsCryptoType() throws Exception {
		// The flag is global, so it is saved and restored in finally to leave later tests
		// unaffected.
		boolean opened = KeyStoreManager.isCMSCryptokiOpened;
		KeyStoreManager.isCMSCryptokiOpened = true;
		try {
			SwingUtilities.invokeAndWait(() -> {
				// With the flag set, the five-argument dialog lists only type 1, while the
				// three-argument one lists more than one type.
				assertArrayEquals(new int[] {1}, new KeyDbFileDialog(frame, L("GUI_DIALOG_TITLE_OPEN"), 0, 0, 1).getKeyDbTypes());
				assertTrue(new KeyDbFileDialog(frame, L("GUI_DIALOG_TITLE_OPEN"), 0).getKeyDbTypes().length > 1);
			});
		} finally {
			KeyStoreManager.isCMSCryptokiOpened = opened;
		}
	}

	@Test
	void listsSelfSignedCertificateAndRequest() throws Exception {
		for (String type : new String[] {"CMS", "JKS"}) {
			// File names are "list.CMS" and "list.JKS", one database per type.
			keyDb(KMFrame.NEW, type, "list." + type);
			addKey(SS, "cert", null);
			addKey(REQ, "req", dir.resolve("list-" + type + ".arm").toString());
			assertTrue(((DefaultListModel) frame.getPersonalCertList().getModel()).contains("cert"));
			assertTrue(((DefaultListModel) frame.getCertReqList().getModel()).contains("req"));
		}
	}

	@Test
	void requestFilePassesOpensslVerify() throws Exception {
		for (String type : new String[] {"CMS", "JKS"}) {
			keyDb(KMFrame.NEW, type, "verify." + type);
			File req = dir.resolve("verify-" + type + ".arm").toFile();
			addKey(REQ, "req", req.toString());
			// Needs openssl on the PATH; the request must give exit code 0 and print "verify OK".
			Process p = new ProcessBuilder("openssl", "req", "-verify", "-in", req.toString(), "-noout")
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.waitFor(), out);
			assertTrue(out.contains("verify OK"), out);
		}
	}

	@Test
	void keyInfoShowsSubjectIssuerValidityFingerprint() throws Exception {
		keyDb(KMFrame.NEW, "CMS", "info.kdb");
		addKey(SS, "info", null);
		KeyInfoDialog d = (KeyInfoDialog) keyInfo(frame.getPersonalCertList(), "info");
		CertificateItem cert = (CertificateItem) frame.getKeyStoreManager().getKeyItemByLabel("info").getCertificateChain().get(0);
		// The texts of the labels are read on the event thread through waitFor.
		List<String> labels = waitFor(() -> all(d, JLabel.class).stream().map(JLabel::getText).toList());
		List<String> areas = all(d, JTextArea.class).stream().map(JTextArea::getText).toList();
		// A self-signed certificate has the same subject and issuer, so exactly two text areas
		// hold "cn=Test info".
		assertEquals(2, areas.stream().filter(a -> a.contains("cn=Test info")).count(), "subject and issuer " + areas);
		// The dialog's own formatter is used so that the expected validity string matches
		// character for character.
		DateFormat f = d.getDateFormat();
		assertTrue(labels.contains(MessageFormat.format(L("GUI_LABEL_CERT_VALIDITY_FORMAT"),
				f.format(cert.getValidNotBefore()), f.format(cert.getValidNotAfter()))), labels.toString());
		// 86400000 ms is one day; for example a span of 365 × 86400000 ms gives 365, inside the
		// accepted 364 to 366.
		long days = (cert.getValidNotAfter().getTime() - cert.getValidNotBefore().getTime()) / 86400000L;
		assertTrue(days >= 364 && days <= 366, "days " + days);
		// The fingerprint must be shown and be pairs of upper-case hex digits joined by colons,
		// e.g. "AB:0F:…".
		assertTrue(labels.contains(cert.getFingerPrint()) && cert.getFingerPrint().matches("[0-9A-F]{2}(:[0-9A-F]{2})+"), labels.toString());
		click(d, L("GUI_BUTTON_LABEL_OK"));
	}

	@Test
	void viewDetailsShowsCertificateAndRequest() throws Exception {
		keyDb(KMFrame.NEW, "JKS", "details.jks");
		addKey(SS, "cert", null);
		addKey(REQ, "req", dir.resolve("details.arm").toString());
		// Each case holds a label and the text its details must show: the common name for the
		// certificate, and the PEM header for the request.
		String[][] cases = {{"cert", "Test cert"}, {"req", "BEGIN NEW CERTIFICATE REQUEST"}};
		for (String[] c : cases) {
			JDialog info = keyInfo(c[0].equals("cert") ? frame.getPersonalCertList() : frame.getCertReqList(), c[0]);
			click(info, L("GUI_BUTTON_LABEL_VIEW_DETAILS"));
			JDialog details = dialog(KeyInfoDetailsDialog.class);
			String text = all(details, JTextArea.class).get(0).getText();
			assertTrue(text.contains(c[1]) && text.contains("Test " + c[0]), text);
			click(details, L("GUI_BUTTON_LABEL_OK"));
			// Waits for the details dialog to close so the next iteration's dialog(...) cannot
			// find the old one.
			waitFor(() -> !details.isShowing());
			click(info, L("GUI_BUTTON_LABEL_OK"));
			waitFor(() -> !info.isShowing());
		}
	}

	@Test
	void reusedKeyInfoDialogShowsAndReportsTheNewKey() throws Exception {
		// The database is built through the API, not the GUI; the frame only supplies the dialog's
		// owner.
		KeyStoreManager km = new KeyStoreManager(1, dir.resolve("reused.kdb").toString(), PW, 0, true);
		km.create();
		km.open();
		for (String l : new String[] {"one", "two"})
			km.createNewSelfSignedCertificate(l, 1024, 3, new DNItem("Test " + l, null, null, null), 30, null, null, new String[] {l + ".example"});
		KeyItem one = km.getKeyItemByLabel("one"), two = km.getKeyItemByLabel("two");
		AtomicReference<KeyInfoDialog> r = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			// The dialog is built for "one" and then switched to "two"; its text areas must show
			// only the second key.
			r.set(new KeyInfoDialog(frame, L("GUI_DIALOG_TITLE_KEYINFO"), true, one, false, true));
			r.get().displayKeyItem(two);
		});
		KeyInfoDialog d = r.get();
		List<String> areas = all(d, JTextArea.class).stream().map(JTextArea::getText).toList();
		assertTrue(areas.contains("two.example") && !areas.contains("one.example"), areas.toString());
		// Toggling the first check box must mark the dialog's properties as changed.
		SwingUtilities.invokeAndWait(all(d, JCheckBox.class).get(0)::doClick);
		assertTrue(d.isPropertyChanged());
		click(d, L("GUI_BUTTON_LABEL_VIEW_DETAILS"));
		String text = all(dialog(KeyInfoDetailsDialog.class), JTextArea.class).get(0).getText();
		assertTrue(text.contains("Test two") && !text.contains("Test one"), text);
	}

	@Test
	void defaultKeyHoldsAfterReopen() throws Exception {
		keyDb(KMFrame.NEW, "CMS", "default.kdb");
		addKey(SS, "one", null);
		addKey(SS, "two", null);
		// Picks the key that is not yet default, so the click really changes the state.
		String target = frame.getKeyStoreManager().getKeyItemByLabel("two").isDefault() ? "one" : "two";
		JDialog info = keyInfo(frame.getPersonalCertList(), target);
		JCheckBox box = all(info, JCheckBox.class).get(0);
		// For a non-default key the check box is shown and unchecked.
		assertTrue(box.isShowing() && !box.isSelected());
		SwingUtilities.invokeAndWait(box::doClick);
		click(info, L("GUI_BUTTON_LABEL_OK"));
		waitFor(() -> frame.getKeyStoreManager().getKeyItemByLabel(target).isDefault());
		// Closing and reopening the same file proves the default flag was written to disk.
		menu(KMFrame.CLOSE);
		waitFor(() -> frame.getKeyStoreManager() == null);
		keyDb(KMFrame.OPEN, "CMS", "default.kdb");
		KeyItem ki = frame.getKeyStoreManager().getKeyItemByLabel(target);
		assertTrue(ki.isDefault());
		info = keyInfo(frame.getPersonalCertList(), target);
		assertTrue(all(info, JCheckBox.class).get(0).isSelected());
	}

	@Test
	void helpButtonsOfTheDialogsOpenTheHelpPage() throws Exception {
		keyDb(KMFrame.NEW, "CMS", "help.kdb");
		for (Class<?> cls : new Class<?>[] {KeyDbFileDialog.class, GenkeyDialog.class}) {
			// For each dialog class, Help must open a help dialog whose page ends with
			// packages.html, and Cancel must then close the dialog.
			menu(cls == KeyDbFileDialog.class ? KMFrame.OPEN : KMFrame.NEW_SSCERT);
			JDialog d = dialog(cls);
			click(d, L("GUI_BUTTON_LABEL_HELP"));
			JDialog help = titled(L("GUI_DIALOG_TITLE_HELP"));
			assertTrue(all(help, JEditorPane.class).get(0).getPage().toString().endsWith("packages.html"));
			SwingUtilities.invokeAndWait(help::dispose);
			click(d, L("GUI_BUTTON_LABEL_CANCEL"));
			waitFor(() -> !d.isShowing());
		}
	}

	@Test
	void emptyKeyLabelGivesDialogError() throws Exception {
		keyDb(KMFrame.NEW, "CMS", "empty.kdb");
		// A label of only spaces is rejected with the invalid-input message naming the key label
		// field, and the dialog stays open.
		JDialog g = genkey(SS, "  ", null);
		assertEquals(MessageFormat.format(KMSystem.getNLSErrString("GSKKM_ERR_CMN_INVALID_INPUT"), L("GUI_LABEL_KEY_LABEL")), error());
		assertTrue(g.isShowing());
		click(g, L("GUI_BUTTON_LABEL_CANCEL"));
		waitFor(() -> !g.isShowing());
		assertEquals(0, frame.getPersonalCertList().getModel().getSize());
	}

	@Test
	void duplicateKeyLabelGivesDialogError() throws Exception {
		keyDb(KMFrame.NEW, "JKS", "dup.jks");
		addKey(SS, "dup", null);
		// A request reusing a self-signed certificate's label is refused with the duplicate-label
		// error, and the request list stays empty.
		JDialog g = genkey(REQ, "dup", dir.resolve("dup.arm").toString());
		assertEquals(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"), error());
		click(g, L("GUI_BUTTON_LABEL_CANCEL"));
		waitFor(() -> !g.isShowing());
		assertEquals(0, frame.getCertReqList().getModel().getSize());
	}

	@Test
	void opensCmsCryptographicToken() throws Exception {
		// Needs JNI; the token is a folder "tokens" holding t1.kdb, made through the API before
		// the GUI opens it.
		assertTrue(KMSystem.isJNIEnabled());
		File tokens = dir.resolve("tokens").toFile();
		assertTrue(tokens.mkdir());
		KeyStoreManager t = new KeyStoreManager(1, tokens + "/t1.kdb", "tokpw", 0, true);
		t.create();
		t.open();
		t.createNewSelfSignedCertificate("onTok", 1024, 3, new DNItem("t", null, null, null), 30, null, null, null);
		menu(KMFrame.OPEN);
		KeyDbFileDialog d = (KeyDbFileDialog) dialog(KeyDbFileDialog.class);
		SwingUtilities.invokeAndWait(() -> all(d, JComboBox.class).get(0).setSelectedItem("CMS Cryptographic Token"));
		// Choosing "CMS Cryptographic Token" must make the dialog report type 4.
		assertEquals(4, (int) waitFor(d::getSelectedKeyDbType));
		type(d, L("GUI_LABEL_FILENAME"), "tokens");
		type(d, L("GUI_LABEL_LOCATION"), dir.toString());
		click(d, L("GUI_BUTTON_LABEL_OK"));
		// The token label prompt takes "t1", the name of the database inside the folder.
		JDialog l = titled(L("GUI_DIALOG_TITLE_TOKEN_LABEL"));
		SwingUtilities.invokeAndWait(() -> all(l, JTextField.class).get(0).setText("t1"));
		click(l, "OK");
		JDialog p = titled(L("GUI_DIALOG_TITLE_PASSWORD"));
		SwingUtilities.invokeAndWait(() -> all(p, JPasswordField.class).get(0).setText("tokpw"));
		click(p, "OK");
		waitFor(() -> frame.getKeyStoreManager() != null && frame.getKeyStoreManager().getType() == 4);
		// For a token the manager's file name is the folder path, not the database file.
		assertEquals(tokens.toString(), frame.getKeyStoreManager().getKeyDbFileName());
		assertTrue(((DefaultListModel) frame.getPersonalCertList().getModel()).contains("onTok"));
	}
}
