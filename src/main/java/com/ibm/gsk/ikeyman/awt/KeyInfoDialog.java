/*
 * Shows a modal summary of one key entry: key size, certificate version, serial number, subject,
 * issuer, validity, fingerprint, signature algorithm and, when a setting allows, subject
 * alternative names, plus a checkbox that marks the key as default (private key) or trusted. The
 * nested KeyInfoPanel builds the layout, InfoPane places one grid row per field, and
 * populateLabelsWithKeyItem fills the values from the KeyItem. The checkbox listener flips
 * propertyChanged, which the caller reads through isPropertyChanged once the modal dialog returns.
 * OK keeps that flag and closing the window clears it. A reusable dialog is hidden rather than
 * disposed, and displayKeyItem refills it for another key.
 */
package com.ibm.gsk.ikeyman.awt;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.CertificateItem;
import com.ibm.gsk.ikeyman.basic.CertificateRequestItem;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.security.x509.X509CertImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;

public class KeyInfoDialog extends JDialog implements ActionListener
{
	/**
	 * The panel holding all labels; built once in the constructor and refilled by displayKeyItem.
	 */
	private KeyInfoDialog.KeyInfoPanel keyInfoPanel;
	private KMButton okButton;
	/**
	 * Created as a field initializer, so it already exists when the KeyInfoPanel constructor adds
	 * it and attaches its own listener; Java runs these initializers right after super(...) and
	 * before the rest of the constructor body.
	 */
	private KMButton viewDetailsButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_VIEW_DETAILS"));
	/**
	 * Long date style in KMSystem's locale, used for the two validity dates.
	 */
	private DateFormat dateFmt;
	/**
	 * Shared with KeyInfoPanel, which labels it per key and places it in the panel's south region
	 * only when the first key has a certificate.
	 */
	private JCheckBox cbox = new JCheckBox();
	/**
	 * A single listener instance, so populateLabelsWithKeyItem can remove and re-add exactly this
	 * one around its own state changes.
	 */
	private CheckBoxItemListener cboxListener = new CheckBoxItemListener();
	/**
	 * Number of bytes per line in getHexDump.
	 */
	private static final int HEX_DUMP_WIDTH = 16;
	/**
	 * When true, OK hides the dialog so it can be shown again; when false, OK disposes it and
	 * closing the window disposes it too.
	 */
	private boolean reuse = false;
	/**
	 * Flipped by each user change of the checkbox, so ticking and then unticking leaves it false;
	 * reset by displayKeyItem and by closing the window.
	 */
	private boolean propertyChanged = false;
	private JFrame parent;
	/**
	 * The key whose details View Details opens; replaced by displayKeyItem.
	 */
	private KeyItem keyItem;
	/**
	 * Together with isCMS, decides checkbox visibility: the checkbox is shown only when isCMS is
	 * true and this flag is false.
	 */
	private boolean isCryptoTokenOpen = false;
	private boolean isCMS = false;

	/**
	 * Shorthand constructors: unless given, reuse defaults to true, the key to null, and both
	 * flags to false.
	 */
	public KeyInfoDialog(JFrame f, String title)
	{
		this(f, title, true, null);
	}

	public KeyInfoDialog(JFrame f, String title, boolean reuse)
	{
		this(f, title, reuse, null);
	}

	public KeyInfoDialog(JFrame f, String title, KeyItem ki)
	{
		this(f, title, true, ki);
	}

	public KeyInfoDialog(JFrame f, String title, boolean reuse, KeyItem ki)
	{
		this(f, title, reuse, ki, false, false);
	}

	public KeyInfoDialog(JFrame f, String title, KeyItem ki, boolean isCryptoTokenOpen)
	{
		this(f, title, true, ki, isCryptoTokenOpen, false);
	}

	public KeyInfoDialog(JFrame f, String title, KeyItem ki, boolean isCryptoTokenOpen, boolean isCMS)
	{
		this(f, title, true, ki, isCryptoTokenOpen, isCMS);
	}

	/**
	Constructor of KeyInfoDialog
	 */
	public KeyInfoDialog(JFrame f, String title, boolean reuse,
	                     KeyItem ki, boolean isCryptoTokenOpen,
	                     boolean isCMS)
	{
		// Modal, so setVisible(true) blocks the caller until OK or window closing hides or
		// disposes the dialog, after which isPropertyChanged can be read.
		super(f, title, true);
		KMUtil.debugMsg("KeyInfoDialog::KeyInfoDialog() 0000");
		parent = f;
		keyItem = ki;
		this.reuse = reuse;
		this.isCryptoTokenOpen = isCryptoTokenOpen;
		this.isCMS = isCMS;

		// Must be set before the panel is built, because KeyInfoPanel formats the validity dates
		// through owner.dateFmt while filling labels.
		dateFmt = DateFormat.getDateInstance(DateFormat.LONG, KMSystem.getLocale());

		KMUtil.debugMsg("KeyInfoDialog::KeyInfoDialog() 0050, dateFmt="+dateFmt);

		// Builds the layout and, for a non-null key, fills the labels; which rows exist is fixed
		// here by what ki holds.
		keyInfoPanel = new KeyInfoDialog.KeyInfoPanel(this, ki);
		Container okbuttonPanel = new JPanel();

		okButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_OK"));
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		// Tab from OK moves to View Details.
		okButton.setNextFocusableComponent(viewDetailsButton);
		okbuttonPanel.add(okButton);

		Container cPane = getContentPane();
		cPane.setLayout(new BorderLayout());
		cPane.add(keyInfoPanel, BorderLayout.CENTER);
		cPane.add(okbuttonPanel, BorderLayout.SOUTH);
		addWindowListener(new DiagAdapter(this));
		// With reuse true the JDialog default, HIDE_ON_CLOSE, stays in place; DiagAdapter hides
		// the window in both cases.
		if (reuse == false)
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// pack sizes the dialog to the filled labels, and setResizable(false) then fixes that
		// size; reduceFontSize briefly turns resizing back on so pack can shrink it.
		pack();
		this.setResizable(false);
		// Focus goes to the checkbox only when it can take it, otherwise to View Details.
		if ((cbox != null) && cbox.isEnabled() && cbox.isShowing())
			cbox.requestFocus();
		else
			viewDetailsButton.requestFocus();
		KMUtil.debugMsg("KeyInfoDialog::KeyInfoDialog() 9999");
	}

	/**
	 * Shrinks every font inside keyInfoPanel by 2 points and repacks; the OK button is outside
	 * that panel and keeps its font. Each call shrinks again, so two calls turn a 12-point label
	 * into an 8-point one.
	 */
	public void reduceFontSize()
	{
		// update layout
		this.setResizable(true);
		reduceFontSize(keyInfoPanel);
		this.keyInfoPanel.validate();
		this.keyInfoPanel.repaint();
		this.pack();
		this.setResizable(false);
	}

	/**
	 * Recursive: the container's own font is reduced first, then each child's. Swing components
	 * extend Container, so JLabel, JTextArea and JCheckBox all go through the recursive branch;
	 * the else branch reaches only plain AWT components.
	 */
	public void reduceFontSize(Container comp)
	{
		KMUtil.debugMsg("KeyInfoDialog::reduceFontSize() 0000");
		Font f = comp.getFont();
		// A 12-point font becomes 10-point; name and style are kept.
		Font nf = new Font(f.getName(), f.getStyle(), f.getSize() - 2);
		comp.setFont(nf);
		KMUtil.debugMsg("KeyInfoDialog::reduceFontSize() 0050, comp="+comp+", f="+f+", nf="+nf);
		Component[] cList = comp.getComponents();
		for (int i = 0; i < cList.length; i++)
		{
			if (cList[i] instanceof Container)
			{
				reduceFontSize((Container)cList[i]);
			}
			else
			{
				f = cList[i].getFont();
				nf = new Font(f.getName(), f.getStyle(), f.getSize() - 2);
				cList[i].setFont(nf);
				KMUtil.debugMsg("KeyInfoDialog::reduceFontSize() 0250, comp="+comp+", f="+f+", nf="+nf);
			}
		}
		KMUtil.debugMsg("KeyInfoDialog::reduceFontSize() 9999");
	}

	/**
	This method process the action events of the OK button.

	@param e action event
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object obj = e.getSource();
		String arg = e.getActionCommand();

		KMUtil.debugMsg("KeyInfoDialog::actionPerformed() 0000, source=" + obj + ", arg=" + arg);

		// Only the OK command is handled here; View Details goes to KeyInfoPanel's own listener.
		// Neither path resets propertyChanged, so the caller can still read the user's choice
		// afterwards.
		if (arg.equals("OK"))
		{
			if (reuse == true)
				setVisible(false);
			else
				dispose();
		}
		KMUtil.debugMsg("KeyInfoDialog::actionPerformed() 9999");
	}

	/**
	 * True when the checkbox ended in a different state from the one populateLabelsWithKeyItem set
	 * for the current key.
	 */
	public boolean isPropertyChanged()
	{
		return propertyChanged;
	}

	/**
	 * Refills the labels for another key and repacks. Rows and checkbox placement chosen when the
	 * panel was built stay as they were.
	 */
	public void displayKeyItem(KeyItem ki)
	{
		keyItem = ki;
		// A change made for the key shown before is not a change of this one.
		propertyChanged = false;
		keyInfoPanel.populateLabelsWithKeyItem(ki);
		keyInfoPanel.validate();
		pack();
		// Same focus rule as in the constructor.
		if ((cbox != null) && cbox.isEnabled() && cbox.isShowing())
			cbox.requestFocus();
		else
			viewDetailsButton.requestFocus();
	}

	/**
	Enable/disable the checkbox.
	@param enabled - true to enable checkbox, false to disable it.
	 */
	public void setCheckBoxEnabled(boolean enabled)
	{
		// A later populateLabelsWithKeyItem disables the checkbox again for a default key whose
		// certificate has not expired.
		keyInfoPanel.setCheckBoxEnabled(enabled);
	}

	/**
	nested classes
	 */
	static class KeyInfoPanel extends JPanel implements ActionListener
	{
		/**
		 * Package-visible, so the nested InfoPane can lay these components out.
		 */
		JLabel titleLabel;
		JLabel keySizeLabel;
		JLabel certLabel;
		JLabel versionLabel;
		JLabel serialNoLabel;
		JLabel subjectLabel;
		JLabel issuerLabel;
		JLabel validityLabel;
		JLabel fingerPrintLabel;
		JLabel sigNameLabel;
		JLabel subjectAlternativeNamesLabel;
		JLabel emailAddressLabel;
		JLabel ipAddressLabel;
		JLabel dnsNameLabel;

		JLabel keySizeValue;
		JLabel versionValue;
		JLabel serialNoValue;
		KeyInfoTextArea issuerValue;
		KeyInfoTextArea subjectValue;
		JLabel validityValue;
		JLabel fingerPrintValue;
		JLabel sigNameValue;
		/**
		 * These three value areas and their labels stay null until populateLabelsWithKeyItem first
		 * sees a certificate key with subject-alternative-name support on.
		 */
		KeyInfoTextArea emailAddressValue;
		KeyInfoTextArea ipAddressValue;
		KeyInfoTextArea dnsNameValue;

		boolean includeSubjectAlternativeName;

		/**
		 * The outer dialog, giving access to viewDetailsButton, cbox, dateFmt and the visibility
		 * flags.
		 */
		private final KeyInfoDialog owner;

		/**
		constructor of KeyInfoPanel
		 */
		public KeyInfoPanel(KeyInfoDialog owner)
		{
			this(owner, null);
		}

		/**
		constructor of KeyInfoPanel
		 */
		public KeyInfoPanel(KeyInfoDialog owner, KeyItem ki)
		{
			super(true);
			this.owner = owner;

			// Initialize Labels with default values
			titleLabel = new JLabel("Information for the currently selected key");
			keySizeLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_KEY_SIZE") + ":");
			certLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CERT_PROPERTY"));
			versionLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_VERSION"));
			serialNoLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CERT_SERIALNO"));
			subjectLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CERT_ISSUED_TO"));
			issuerLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CERT_ISSUED_BY"));
			validityLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CERT_VALIDITY"));
			fingerPrintLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_FINGERPRINT"));
			sigNameLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CERT_SIG_ALG"));

			keySizeValue = new JLabel("");
			versionValue = new JLabel("");
			serialNoValue = new JLabel("");
			// Subject and issuer get multi-line text areas of 4 rows by 30 columns, because
			// distinguished names can be long.
			issuerValue = new KeyInfoTextArea(owner, 4, 30);
			subjectValue = new KeyInfoTextArea(owner, 4, 30);
			validityValue = new JLabel("");
			fingerPrintValue = new JLabel("");
			sigNameValue = new JLabel("");

			if (ki != null)
				KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::KeyInfoPanel() 0000, KeyItem Label=" + ki.getKeyLabel());
			else
				KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::KeyInfoPanel() 0000, KeyItem = null");

			// The first setting name is checked first and the second is the fallback; a missing
			// value, or anything other than "true" ignoring case, turns the extra rows off.
			String subjectSupport = KMSystem.getInitSetting("DEFAULT_SUBJECT_ALTERNATIVE_NAME_SUPPORT");
			if (subjectSupport == null)
			{
				subjectSupport = KMSystem.getInitSetting("DEFAULT_SUBJECT_ALTERNATE_NAME_SUPPORT");
				if (subjectSupport == null)
					subjectSupport = "false";
			}
			if (subjectSupport.equalsIgnoreCase("true"))
				includeSubjectAlternativeName = true;
			else
				includeSubjectAlternativeName = false;

			// If keyitem is available, fills in the label with the key information
			if (ki != null)
				populateLabelsWithKeyItem(ki);

			// first, layout title panel
			JPanel titlePanel = new JPanel();
			titlePanel.setLayout(new BorderLayout());
			titlePanel.setBorder(new CompoundBorder(new EtchedBorder(), new SoftBevelBorder(SoftBevelBorder.LOWERED)));
			// The title font is two points larger than the default font.
			Font f = new Font(Ikeyman.defaultFont.getName(), Font.PLAIN, Ikeyman.defaultFont.getSize() + 2);
			titleLabel.setFont(f);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			titlePanel.add(titleLabel, BorderLayout.CENTER);

			JSeparator separatorC1 = new JSeparator();
			// Must come after populateLabelsWithKeyItem above: InfoPane adds the
			// subject-alternative-name components, which that call creates under the same
			// condition.
			KeyInfoDialog.KeyInfoPanel.InfoPane p = new KeyInfoDialog.KeyInfoPanel.InfoPane(this, ki);
			JPanel  infoPanel = new JPanel();
			infoPanel.setLayout(new BorderLayout());
			infoPanel.add(p, BorderLayout.CENTER);
			infoPanel.setBorder(new CompoundBorder(new EtchedBorder(), new SoftBevelBorder(SoftBevelBorder.LOWERED)));
			JScrollPane infoScrollPane = new JScrollPane(infoPanel);
			KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::KeyInfoPanel() 0500, HPolicy=" +
                            infoScrollPane.getHorizontalScrollBarPolicy() +
                            ", HORIZONTAL_SCROLLBAR_AS_NEEDED=" +
                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::KeyInfoPanel() 0500, infoScrollPane.getViewportBorder==" + infoScrollPane.getViewportBorder());

			JSeparator separatorC2 = new JSeparator();

			// The panel, not the dialog, listens to View Details; this command string must match
			// the one tested in actionPerformed below.
			owner.viewDetailsButton.setActionCommand("View Details");
			owner.viewDetailsButton.addActionListener(this);

			JPanel centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout(10, 10));
			centerPanel.add(separatorC1, BorderLayout.NORTH);
			centerPanel.add(infoScrollPane, BorderLayout.CENTER);

			JPanel southPanel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			southPanel.setLayout(gbl);

			// southPanel has two rows: the button centred without stretching, then a separator
			// filling the width.
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(0, 0, 5, 0);
			gbl.setConstraints(owner.viewDetailsButton, gbc);
			southPanel.add(owner.viewDetailsButton);

			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(5, 0, 0, 0);
			gbl.setConstraints(separatorC2, gbc);
			southPanel.add(separatorC2);

			centerPanel.add(southPanel, BorderLayout.SOUTH);

			this.setLayout(new BorderLayout(10, 10));
			this.add(titlePanel, BorderLayout.NORTH);
			this.add(centerPanel, BorderLayout.CENTER);

			// The checkbox is placed only when the first key has a certificate; keys shown later
			// through displayKeyItem do not change this.
			if ((ki != null) && ki.hasCertificate())
			{
				// Add a checkbox test and update its state.
				this.add(owner.cbox, BorderLayout.SOUTH);
			}
			KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::KeyInfoPanel() 9999");
		}

		/**
		 * Lays out one grid row per field. A label with gridwidth 1 shares its row with the
		 * REMAINDER value after it; a label given REMAINDER sits alone, and its value goes on the
		 * next row with a larger left inset.
		 */
		static class InfoPane extends JPanel
		{
			private final KeyInfoDialog.KeyInfoPanel keyInfoPanel;

			public InfoPane(KeyInfoDialog.KeyInfoPanel keyInfoPanel, KeyItem ki)
			{
				super(true);

				this.keyInfoPanel = keyInfoPanel;
				GridBagLayout gbl = new GridBagLayout();
				GridBagConstraints gbc = new GridBagConstraints();

				this.setLayout(gbl);
				// One gbc is reused for every component, so any field not reset carries over from
				// the previous add, gridheight included.
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = 1;
				gbc.weightx = 0.0;
				gbc.weighty = 1.0;
				gbc.insets = new Insets(2, 5, 0, 5);
				gbl.setConstraints(keyInfoPanel.keySizeLabel, gbc);
				this.add(keyInfoPanel.keySizeLabel);
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx = 1.0;
				gbc.weighty = 1.0;
				gbl.setConstraints(keyInfoPanel.keySizeValue, gbc);
				this.add(keyInfoPanel.keySizeValue);

				gbc.weightx = 0.0;
				gbc.weighty = 1.0;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.insets = new Insets(2, 5, 0, 5);
				gbl.setConstraints(keyInfoPanel.certLabel, gbc);
				this.add(keyInfoPanel.certLabel);

				// Version and serial number rows exist only for a key with a certificate.
				if ((ki != null) && ki.hasCertificate())
				{
					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.gridwidth = 1;
					gbc.insets = new Insets(2, 15, 0, 5);
					gbl.setConstraints(keyInfoPanel.versionLabel, gbc);
					this.add(keyInfoPanel.versionLabel);
					gbc.weightx = 1.0;
					gbc.weighty = 1.0;
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbc.insets = new Insets(2, 5, 0, 5);
					gbl.setConstraints(keyInfoPanel.versionValue, gbc);
					this.add(keyInfoPanel.versionValue);

					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.gridwidth = 1;
					gbc.insets = new Insets(2, 15, 0, 5);
					gbl.setConstraints(keyInfoPanel.serialNoLabel, gbc);
					this.add(keyInfoPanel.serialNoLabel);
					gbc.weightx = 1.0;
					gbc.weighty = 1.0;
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbc.insets = new Insets(2, 5, 0, 5);
					gbl.setConstraints(keyInfoPanel.serialNoValue, gbc);
					this.add(keyInfoPanel.serialNoValue);
				}

				gbc.weightx = 0.0;
				gbc.weighty = 1.0;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.insets = new Insets(2, 15, 0, 5);
				gbl.setConstraints(keyInfoPanel.subjectLabel, gbc);
				this.add(keyInfoPanel.subjectLabel);
				// The subject value spans two grid rows with no vertical weight, so spare height
				// goes to the label rows.
				gbc.gridheight = 2;
				gbc.weightx = 1.0;
				gbc.weighty = 0.0;
				gbc.insets = new Insets(0, 25, 2, 5);
				gbl.setConstraints(keyInfoPanel.subjectValue, gbc);
				this.add(keyInfoPanel.subjectValue);

				if ((ki != null) && ki.hasCertificate())
				{
					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(2, 15, 0, 5);
					gbl.setConstraints(keyInfoPanel.issuerLabel, gbc);
					this.add(keyInfoPanel.issuerLabel);
					gbc.weightx = 1.0;
					gbc.weighty = 0.0;
					gbc.gridheight = 2;
					gbc.insets = new Insets(0, 25, 2, 5);
					gbl.setConstraints(keyInfoPanel.issuerValue, gbc);
					this.add(keyInfoPanel.issuerValue);

					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.insets = new Insets(2, 15, 0, 5);
					gbc.gridwidth = 1;
					gbc.gridheight = 1;
					gbl.setConstraints(keyInfoPanel.validityLabel, gbc);
					this.add(keyInfoPanel.validityLabel);
					gbc.weightx = 1.0;
					gbc.weighty = 1.0;
					gbc.insets = new Insets(2, 5, 0, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.validityValue, gbc);
					this.add(keyInfoPanel.validityValue);
				}

				gbc.weightx = 0.0;
				gbc.weighty = 1.0;
				gbc.insets = new Insets(2, 15, 0, 5);
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbl.setConstraints(keyInfoPanel.fingerPrintLabel, gbc);
				this.add(keyInfoPanel.fingerPrintLabel);
				gbc.weightx = 1.0;
				gbc.weighty = 1.0;
				gbc.insets = new Insets(2, 25, 0, 5);
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbl.setConstraints(keyInfoPanel.fingerPrintValue, gbc);
				this.add(keyInfoPanel.fingerPrintValue);

				gbc.weightx = 0.0;
				gbc.weighty = 1.0;
				gbc.insets = new Insets(2, 15, 0, 5);
				gbc.gridwidth = 1;
				gbl.setConstraints(keyInfoPanel.sigNameLabel, gbc);
				this.add(keyInfoPanel.sigNameLabel);
				gbc.weightx = 1.0;
				gbc.weighty = 1.0;
				gbc.insets = new Insets(2, 5, 0, 5);
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbl.setConstraints(keyInfoPanel.sigNameValue, gbc);
				this.add(keyInfoPanel.sigNameValue);

				// Same condition populateLabelsWithKeyItem uses to create these components, so
				// none of them is null here.
				if ((ki != null) && ki.hasCertificate() &&
					keyInfoPanel.includeSubjectAlternativeName)
				{
					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(2, 15, 0, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.subjectAlternativeNamesLabel, gbc);
					this.add(keyInfoPanel.subjectAlternativeNamesLabel);

					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(2, 25, 0, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.emailAddressLabel, gbc);
					this.add(keyInfoPanel.emailAddressLabel);
					gbc.weightx = 1.0;
					gbc.weighty = 0.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(0, 35, 2, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.emailAddressValue, gbc);
					this.add(keyInfoPanel.emailAddressValue);

					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(2, 25, 0, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.ipAddressLabel, gbc);
					this.add(keyInfoPanel.ipAddressLabel);
					gbc.weightx = 1.0;
					gbc.weighty = 0.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(0, 35, 2, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.ipAddressValue, gbc);
					this.add(keyInfoPanel.ipAddressValue);

					gbc.weightx = 0.0;
					gbc.weighty = 1.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(2, 25, 0, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.dnsNameLabel, gbc);
					this.add(keyInfoPanel.dnsNameLabel);
					gbc.weightx = 1.0;
					gbc.weighty = 0.0;
					gbc.gridheight = 1;
					gbc.insets = new Insets(0, 35, 2, 5);
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					gbl.setConstraints(keyInfoPanel.dnsNameValue, gbc);
					this.add(keyInfoPanel.dnsNameValue);
				}
			}
		}

		/**
		 * Does nothing for a null key. A certificate key is read from the first element of its
		 * chain; any other key is read from its certificate request.
		 */
		public void populateLabelsWithKeyItem(KeyItem ki)
		{
			if (ki != null)
				KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::populateLabelsWithKeyItem() 0000, KeyItem Label=" + ki.getKeyLabel());
			else
				KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::populateLabelsWithKeyItem() 0000, KeyItem = null");

			if (ki == null)
			{
				KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::populateLabelsWithKeyItem() 9999-1, KeyItem = null");
				return;
			}

			// Created once: a reused dialog keeps the components InfoPane laid out and refills them.
			if ((ki != null) && ki.hasCertificate() &&
				includeSubjectAlternativeName && (subjectAlternativeNamesLabel == null))
			{
				subjectAlternativeNamesLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_SUBJECT_ALTERNATIVE_NAMES2"));
				subjectAlternativeNamesLabel.setFont(Ikeyman.defaultBoldFont);
				emailAddressLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_EMAIL_ADDRESS2"));
				emailAddressLabel.setFont(Ikeyman.defaultBoldFont);
				ipAddressLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_IP_ADDRESS2"));
				ipAddressLabel.setFont(Ikeyman.defaultBoldFont);
				dnsNameLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_DNS_NAME2"));
				dnsNameLabel.setFont(Ikeyman.defaultBoldFont);

				emailAddressValue = new KeyInfoTextArea(owner, 1, 30);
				emailAddressValue.setEditable(false);
				ipAddressValue = new KeyInfoTextArea(owner, 1, 30);
				ipAddressValue.setEditable(false);
				dnsNameValue = new KeyInfoTextArea(owner, 1, 30);
				dnsNameValue.setEditable(false);

				emailAddressValue.setRequestFocusEnabled(false);
				ipAddressValue.setRequestFocusEnabled(false);
				dnsNameValue.setRequestFocusEnabled(false);
			}

			// Fill in titleLabel
			String label = ki.getKeyLabel();
			titleLabel.setText(KMFrame.getMSTrimString(label, 2, 3));

			// Key size is shown as a plain decimal number.
			keySizeValue.setText("" + ki.getKeySize());
			if (ki.hasCertificate())
			{
				Vector certchain = ki.getCertificateChain();
				if ((certchain != null) && (certchain.size() > 0))
				{
					// Only element 0 of the chain is shown.
					CertificateItem certItem = (CertificateItem)certchain.elementAt(0);

					// version
					versionValue.setText("X509 V" + certItem.getVersion());

					try
					{
						// serial no
						X509CertImpl cert = new X509CertImpl(certItem.getEncoded());
						BigInteger bigInteger = cert.getSerialNumber();
						// toByteArray returns two's complement with a sign byte where needed, so
						// serial 255 gives bytes 00 FF and shows "00 FF".
						byte byteArray[] = bigInteger.toByteArray();
						if (byteArray != null && byteArray.length > 0)
						{
							serialNoValue.setText(owner.getHexDump(byteArray));
						}
						else
							serialNoValue.setText("");
					}
					catch (Exception e) {}

					issuerValue.setRequestFocusEnabled(false);
					subjectValue.setRequestFocusEnabled(false);

					// A null issuer or subject leaves the earlier text in place.
					if (certItem.getIssuer() != null)
						issuerValue.setText(certItem.getIssuer().toStringWithoutTagForKeyInfo());
					if (certItem.getSubject() != null)
						subjectValue.setText(certItem.getSubject().toStringWithoutTagForKeyInfo());
					issuerValue.setEditable(false);
					subjectValue.setEditable(false);

					Date notbefore = certItem.getValidNotBefore();
					Date notafter = certItem.getValidNotAfter();
					String pattern = Ikeyman.getNLSResString("GUI_LABEL_CERT_VALIDITY_FORMAT");

					// Both dates are needed, otherwise validity keeps its previous text; arguments
					// {0} and {1} of the resource pattern are the long-format not-before and
					// not-after dates.
					if ((notbefore != null) && (notafter != null))
					{
						Object fmtArgs[] = new Object[2];
						fmtArgs[0] = owner.dateFmt.format(notbefore);
						fmtArgs[1] = owner.dateFmt.format(notafter);

						String timeStr = MessageFormat.format(pattern, fmtArgs);
						validityValue.setText(timeStr);
					}

					// fingerprint
					fingerPrintValue.setText(certItem.getFingerPrint());

					// Shows the OID alone when there is no name, otherwise the name followed by
					// the OID in parentheses.
					if (certItem.getSigAlgorithmIdOIDName() == null)
						sigNameValue.setText(certItem.getSigAlgorithmIdOID());
					else
						sigNameValue.setText(certItem.getSigAlgorithmIdOIDName() + "(" + certItem.getSigAlgorithmIdOID() + ")");

					// When this flag is true these areas exist, because the creation block above
					// ran for a certificate key.
					if (includeSubjectAlternativeName)
					{
						emailAddressValue.setText(ki.getSubAltEmail());
						ipAddressValue.setText(ki.getSubAltIP());
						dnsNameValue.setText(ki.getSubAltDNS());
					}

					// Checkbox label
					owner.cbox.removeItemListener(owner.cboxListener);
					// A key with a private key offers "set default"; any other certificate key
					// offers "set trust".
					if (ki.hasPrivateKey())
					{
						owner.cbox.setText(Ikeyman.getNLSResString("GUI_LABEL_SET_DEFAULT"));
						owner.cbox.setSelected(ki.isDefault());
						// The default key can't be changed here unless its certificate has expired
						if (ki.isDefault() == true && ki.containExpiredCertificate() == false)
							owner.cbox.setEnabled(false);
						owner.cbox.setVisible(!owner.isCryptoTokenOpen && owner.isCMS);
					}
					else
					{
						owner.cbox.setText(Ikeyman.getNLSResString("GUI_LABEL_SET_TRUST"));
						owner.cbox.setSelected(ki.isTrusted());
						owner.cbox.setVisible(!owner.isCryptoTokenOpen && owner.isCMS);
					}
					owner.cbox.setFont(Ikeyman.defaultBoldFont);
					// The one listener is taken off while the state is set and added back after, so
					// setting the state of this key does not count as a user change.
					owner.cbox.addItemListener(owner.cboxListener);
				}
			}
			else
			{
				// Request branch: relabels the certificate heading and the subject label, and
				// leaves version, serial, issuer and validity unfilled.
				certLabel.setText(Ikeyman.getNLSResString("GUI_LABEL_CERTREQ_PROPERTY"));
				subjectLabel.setText(Ikeyman.getNLSResString("GUI_LABEL_CERTREQ_REQUESTED_BY"));
				CertificateRequestItem reqItem = ki.getCertificateRequestItem();
				subjectValue.setText(reqItem.getSubject().toStringWithoutTagForKeyInfo());
				subjectValue.setEditable(false);

				// fingerprint
				fingerPrintValue.setText(reqItem.getFingerPrint());

				if (reqItem.getSigAlgorithmIdOIDName() == null)
					sigNameValue.setText(reqItem.getSigAlgorithmIdOID());
				else
					sigNameValue.setText(reqItem.getSigAlgorithmIdOIDName() + "(" + reqItem.getSigAlgorithmIdOID() + ")");
			}
			KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::populateLabelsWithKeyItem() 9999");
		}

		public void setCheckBoxEnabled(boolean enabled)
		{
			owner.cbox.setEnabled(enabled);
		}

		/**
		This method process the action events of View Details button.

		@param e action event
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object obj = e.getSource();
			String arg = e.getActionCommand();

			KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::actionPerformed() 0000, source=" + obj + ", arg=" + arg);
			if (arg.equals("View Details"))
			{
				// Uses the key last given to the constructor or to displayKeyItem.
				String label = owner.keyItem.getKeyLabel();

				// The details dialog is owned by the parent frame, and its title is trimmed the
				// same way as the title label.
				KeyInfoDetailsDialog dialog = new KeyInfoDetailsDialog(owner.parent, KMFrame.getMSTrimString(label, 2, 3), owner.keyItem);
				dialog.setVisible(true);
			}

			KMUtil.debugMsg("KeyInfoDialog::KeyInfoPanel::actionPerformed() 9999");
		}
	}	// End of KeyInfoPanel

	public String getTitle()
	{
		return super.getTitle();
	}

	/**
	 * Each byte becomes two uppercase hex digits, with a space between bytes and a newline before
	 * every 16th. {0x0A, 0xFF} gives "0A FF", and 17 bytes give 16 on the first line and 1 on the
	 * second.
	 */
	private String getHexDump(byte[] rg)
	{
		String str = "";

		if (rg != null && rg.length > 0)
		{
			for (int i = 0; i < rg.length; i++)
			{
				if ((i % HEX_DUMP_WIDTH) == 0)
				{
					if (i >= HEX_DUMP_WIDTH && i < rg.length)
						str += "\n";
				}
				else
					str += " ";

				// Masking maps a negative byte such as -1 to 255, so it prints FF rather than a
				// sign-extended value.
				int	b = rg[i] & 0xff;

				// Padding makes 0x0A print as "0A" rather than "A".
				if (b < 0x10)
					str += "0";
				str += (Integer.toHexString(b)).toUpperCase();
			}
		}

		return str;
	}

	public DateFormat getDateFormat()
	{
		return dateFmt;
	}

	/**
	 * Takes effect at the next fill; dates already shown keep their old format.
	 */
	public void setDateFormat(DateFormat fmt)
	{
		dateFmt = fmt;
	}

	/**
	 * Focus arriving at the dialog itself is sent to View Details.
	 */
	public void processFocusEvent(FocusEvent e)
	{
		viewDetailsButton.requestFocus();
	}

	/**
	 * An inner (non-static) class, so it flips the outer dialog's propertyChanged.
	 */
	class CheckBoxItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			Object obj = e.getItem();
			KMUtil.debugMsg("KeyInfoDialog::CheckBoxItemListener::itemStateChanged() 0000, obj=" + obj);
			propertyChanged = !propertyChanged;
			KMUtil.debugMsg("KeyInfoDialog::CheckBoxItemListener::itemStateChanged() 9999");
		}
	}

	/**
	 * Taken out of focus traversal so Tab skips the read-only values; populateLabelsWithKeyItem
	 * also turns off request-focus for each one.
	 */
	static class KeyInfoTextArea extends JTextArea
	{
		private final KeyInfoDialog owner;

		KeyInfoTextArea(KeyInfoDialog owner, int rows, int columns)
		{
			super(rows, columns);
			this.owner = owner;
		}

		/**
		We want the textarea won't get focus
		 */
		public boolean isFocusTraversable()
		{
			return false;
		}
	}

	/**
	 * Closing the window discards the user's change: propertyChanged is cleared before hiding, so
	 * the caller sees no change. With reuse false, DISPOSE_ON_CLOSE then disposes the dialog.
	 */
	static class DiagAdapter extends WindowAdapter
	{
		private final KeyInfoDialog owner;

		DiagAdapter(KeyInfoDialog owner)
		{
			this.owner = owner;
		}

		public void windowClosing(WindowEvent event)
		{
			owner.propertyChanged = false;
			owner.setVisible(false);
		}
	}
}
