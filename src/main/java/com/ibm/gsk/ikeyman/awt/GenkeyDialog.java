/*
 * Modal Swing dialog that collects a key label, key size, subject distinguished name, optional
 * subject alternative names, and either a validity period (self-signed certificate mode) or an
 * output file path (certificate request mode). The constructor picks which controls exist from the
 * mode and from a settings lookup, creates them all in populateFields, and then hands them to the
 * nested KeyInfoInputPanel, which reads the owner's fields directly to lay them out. Every button
 * press goes to actionPerformed. OK runs isInputValid, rejects a label already in the key store's
 * lists, copies trimmed values into the result fields and hides the dialog. Cancel and the
 * window-close adapter null the label, DN and request file name instead. Once the blocking show
 * returns, the caller reads the results through the getters.
 */
package com.ibm.gsk.ikeyman.awt;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.CertificateItem;
import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.IkeymanConstants;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;

/*****************************************************************
 * The class for generating a self-signed certificate or a certificate
 * request.
 *******************************************************************/
public class GenkeyDialog extends JDialog implements IkeymanConstants,
  ActionListener, ItemListener
{
  /**
   * Mode values passed to the constructor and tested throughout to decide which controls are
   * created, laid out, validated and reset.
   */
  public static final int CREATE_NEW_SELFSIGNED_CERTIFICATE   = 1;
  public static final int CREATE_NEW_KEYPAIR_AND_CERTREQ = 2;
  /**
   * Must stay in ascending order: the populate loop stops at the first size above the export
   * limit, and a combo index is used directly as an index into this array.
   */
  public static final int[] KEYSIZE_CHOICE = {512, 1024, 2048};
  /**
   * Largest size offered when KMSystem.isUSVersion() is false; with the table above, the list
   * stops after 512 and holds one entry.
   */
  public static final int KEYSIZE_EXPORT_MAX = 512;
  /**
   * Defaults looked up in KEYSIZE_CHOICE to find defIdx: 512 is index 0 and 1024 is index 1.
   */
  public static final int KEYSIZE_EXPORT_DEFAULT = 512;
  public static final int KEYSIZE_US_DEFAULT = 1024;
  /**
   * Inclusive upper bound for the validity field: isInputValid rejects 7301 and above, and the OK
   * handler then shows the too-large message.
   */
  public static final int MAX_NUMBER_CERTIFICATE_VALID_DAYS = 7300; // 20 years

  /**
   * Key store whose label lists are checked for duplicates on OK and whose type picks the default
   * request-file directory; when it is null at construction, type 0 is used for that directory.
   */
  private KeyStoreManager keyDb;
  private String currWorkingDirName;
  /**
   * Default request path built in populateInputFields and restored by Reset.
   */
  private String defaultCertReqFileFullPathName;
  private int mode;

  // Data fields*************
  private JLabel            titleLabel,
                            versionLabel,
                            keyLabelLabel,
                            keySizeLabel,
                            commonNameLabel,
                            orgLabel, 
                            orgUnitLabel, 
                            localityLabel,
                            stateLabel,
                            zipCodeLabel,
                            countryLabel,
                            validityPeriodLabel,
                            daysLabel,
                            subjectAlternativeNamesLabel,
                            emailAddressLabel,
                            ipAddressLabel,
                            dnsNameLabel;
  private JLabel[]          optionLabels = new JLabel[6]; // reused for  Org. Org Unit, etc
  private JLabel[]          optionLabelsSA = new JLabel[3];  //reused for subject alternative names
  private JTextField        labelField;
  private JComboBox      certVersionChoice;
  private JComboBox      keySizeChoice;
  /**
   * Index of the default key size in both KEYSIZE_CHOICE and keySizeChoice, which line up because
   * the combo's items are a prefix of the array; Reset reapplies it.
   */
  private int               defIdx = 0;
  private JTextField        commonNameField;
  private JTextField        orgField; 
  private JTextField        orgUnitField; 
  private JTextField        localityField;
  private JTextField        stateField;
  private JTextField        zipCodeField;
  private JComboBox      countryCodeChoices;
  private JTextField        emailAddressField;
  private JTextField        ipAddressField;
  private JTextField        dnsNameField;
  /**
   * Fixed in the constructor. When false, the three alternative-name fields, their labels and
   * their Optional tags are never created, so every use of them is guarded by this flag.
   */
  private boolean           includeSubjectAlternativeName;
  private JTextField        validityPeriodField;
  private JLabel            certReqFileNameLabel    = null;
  private JTextField        certReqFileNameField    = null;
  private KMButton          browseButton            = null;
  private KMButton          okButton, cancelButton, resetButton, helpButton;
  private JPanel            keyInfoInputPanel;

  /**
   * Results captured only by a successful OK. Cancel and window close set the label, DN and file
   * name back to null but leave keySize and certVersion as they were.
   */
  private String keyLabel = null;
  private DNItem subjectDNItem = null;
  private int keySize = 0;
  private int certVersion = 0;
  private String certReqFileName = null;
  /**
   * Also overwritten by isInputValid as it parses the field, so after a rejected OK it holds the
   * rejected number that picks the error message.
   */
  private int numValidDays = 365; // default to 1 year

  /**
   * Field that failed the latest isInputValid call, and the label text that names it in the error
   * message; a null field means the input passed.
   */
  private JTextField invalidInputField;
  private String invalidInputFieldName;

  private JDialog diagInstance;

/**
 * This is used to bring up the dialog for generating a self-signed
 * certificate or a new key pair with a certificate request.
 *
 * @param owner The reference of the owning frame for the dialog.
 * @param keyDb The current keyManager object where the new key
 *              will be added.
 * @param mode  CREATE_NEW_SELFSIGNED_CERTIFICATE or
 *              CREATE_NEW_KEYPAIR_AND_CERTREQ.
 */
  public GenkeyDialog(JFrame owner, KeyStoreManager keyDb, int mode)
  {
    // Modal, so showing the dialog blocks the caller until OK, Cancel or the close box hides it.
    // The title starts as the self-signed one and is replaced below in request mode.
    super (owner, Ikeyman.getNLSResString("GUI_DIALOG_TITLE_NEW_SSCERT"), true);
    this.keyDb = keyDb;
    this.mode = mode;
    
    diagInstance = this;

    if (mode == CREATE_NEW_KEYPAIR_AND_CERTREQ) {
      setTitle(Ikeyman.getNLSResString("GUI_DIALOG_TITLE_NEW_CERTREQ"));
    }

    // The alternative-name setting is read under two key spellings, the second only when the first
    // is absent, and defaults to false. Any value other than true, compared without case, turns
    // the fields off.
    String subjectSupport = null;
    subjectSupport = 
      KMSystem.getInitSetting("DEFAULT_SUBJECT_ALTERNATIVE_NAME_SUPPORT");
    if (subjectSupport == null) {
      subjectSupport = 
        KMSystem.getInitSetting("DEFAULT_SUBJECT_ALTERNATE_NAME_SUPPORT");
      if (subjectSupport == null) {
        subjectSupport = "false";
      }
    }
    if (subjectSupport.equalsIgnoreCase("true")) {
      this.includeSubjectAlternativeName = true;
      // Even when the setting enables them, an open cryptographic token of either kind turns the
      // alternative-name fields off.
      if (KeyStoreManager.isJSSECryptokiOpened ||
          KeyStoreManager.isCMSCryptokiOpened) { 
        this.includeSubjectAlternativeName = false;
      }
    }
    else {
      this.includeSubjectAlternativeName = false;
    }

    // populate the data fields for sub-panels
    populateFields();

    // Defaults are set after populateFields has created the controls; Reset restores the same host
    // name, country and 365 days. A country code not in the ISO list leaves the combo's first
    // entry selected, because the combo is not editable.
    commonNameField.setText(KMSystem.getHostName());
    if (Ikeyman.printDebugMsg) {
      Ikeyman.debugMsg("DEBUG......"+ "KMSystem.getCountryName() returns "+KMSystem.getCountryName());
    }
    countryCodeChoices.setSelectedItem(KMSystem.getCountryName());
    validityPeriodField.setText("365");

    // Must come after populateFields: the panel's constructor reads the owner's labels, fields and
    // combos and adds them to its own containers.
    keyInfoInputPanel = new KeyInfoInputPanel(this);

    // laysout the button panel
    KMHorizontalButtonPanel buttonPanel = new KMHorizontalButtonPanel();
    buttonPanel.add(okButton);
    buttonPanel.add(resetButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(helpButton);
    buttonPanel.equalizeButtons();

    // layouts the dialog
    Container container = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    container.setLayout(gridbag);
    // The input panel gets all spare height through weighty 1. The button row, with weighty 0 and
    // anchored south, keeps its preferred height below it.
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(keyInfoInputPanel, c);
    container.add(keyInfoInputPanel);
    c.anchor = GridBagConstraints.SOUTH;
    c.weightx = 1.0;
    c.weighty = 0.0;
    gridbag.setConstraints(buttonPanel, c);
    container.add(buttonPanel);
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(container, BorderLayout.CENTER);

    // close the window
    addWindowListener(new DiagAdapter(this));

    pack();
    // Focus starts in the label field, the first required input.
    labelField.requestFocus();
  }

  /**
   * Create the sub-panels to display user with all the input fields
   * and buttons form the base to layout the panel.
   */
  protected void populateFields()
  {
    // build all the panels
    populateInputFields();
    populateButtons();

    // set tooltips for the input fields
    setToolTips();
  }

  /**
   * Creates every label, field and combo that KeyInfoInputPanel later places. Which ones exist
   * depends on mode and includeSubjectAlternativeName, so both must be set before this runs.
   */
  protected void populateInputFields()
  {
    // Version Choices
    if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) {
      certVersionChoice= new JComboBox();
      certVersionChoice.getAccessibleContext().
        setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_VERSION"));
      // Entries are added from the array's end, so combo index i holds array entry length-1-i and
      // the code reads it as version length - i. With three versions, index 0 means version 3; the
      // OK handler and setCertificateVersion both rely on this reversal.
      for (int i=CertificateItem.CERTIFICATE_VERSIONS.length-1; i>=0; i--) {
        certVersionChoice.addItem(CertificateItem.CERTIFICATE_VERSIONS[i]);
      }
    }

    // set the Key Size Choices
    keySizeChoice = new JComboBox();
    keySizeChoice.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_KEY_SIZE"));
    boolean isUS = KMSystem.isUSVersion();
    // When not the US version, the loop stops at the first size over KEYSIZE_EXPORT_MAX, so the
    // combo holds only 512; the US version gets all three sizes.
    for (int i=0; i<KEYSIZE_CHOICE.length; i++) {
      if (!isUS && KEYSIZE_CHOICE[i] > KEYSIZE_EXPORT_MAX) {
        break;
      }
      keySizeChoice.addItem(String.valueOf(KEYSIZE_CHOICE[i]));
    }
    // The listener only logs; the chosen size is read from the combo on OK.
    keySizeChoice.addItemListener(this);
    // Finds the default's index: 1024 gives 1 in the US version and 512 gives 0 otherwise. defIdx
    // stays 0 if no size matches.
    for (int i=0; i<KEYSIZE_CHOICE.length; i++) {
      if (!isUS) {
        if (KEYSIZE_CHOICE[i] == KEYSIZE_EXPORT_DEFAULT) {
          defIdx = i;
          break;
        }
      }
      else {
        if (KEYSIZE_CHOICE[i] == KEYSIZE_US_DEFAULT) {
          defIdx = i;
          break;
        }
      }
    }
    keySizeChoice.setSelectedIndex(defIdx);

    // prepares labels 
    titleLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_ENTER_INFO"));
    versionLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_VERSION"));
    keyLabelLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_KEY_LABEL"));
    keySizeLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_KEY_SIZE"));
    commonNameLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_COMMON_NAME"));
    orgLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_ORG"));
    String optionStr = Ikeyman.getNLSResString("GUI_LABEL_OPTIONAL");
    // Six tags share the same Optional text, one for each of the organization, unit, locality,
    // state, zip and country rows.
    for (int i = 0; i < optionLabels.length; i++) {
      optionLabels[i] = new JLabel(optionStr);
    }
    if (includeSubjectAlternativeName) {
      for (int i = 0; i < optionLabelsSA.length; i++) {
        optionLabelsSA[i] = new JLabel(optionStr);
      }
    }
    orgUnitLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_ORG_UNIT"));
    localityLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_LOCALITY"));
    stateLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_STATE"));
    zipCodeLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_ZIPCODE"));
    countryLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_COUNTRY"));
    validityPeriodLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_VALIDITY_PERIOD"));
    daysLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_EXPIRE_DAYS"));
    if (includeSubjectAlternativeName) {
      subjectAlternativeNamesLabel = 
        new JLabel(Ikeyman.getNLSResString("GUI_LABEL_SUBJECT_ALTERNATIVE_NAMES1"));
      emailAddressLabel = 
        new JLabel(Ikeyman.getNLSResString("GUI_LABEL_EMAIL_ADDRESS1"));
      ipAddressLabel = 
        new JLabel(Ikeyman.getNLSResString("GUI_LABEL_IP_ADDRESS1"));
      dnsNameLabel = 
        new JLabel(Ikeyman.getNLSResString("GUI_LABEL_DNS_NAME1"));
    }

    // prepares text fields. 35 columns by default, 25 columns for
    // screens narrower than 800 pixels.
    int cols = 35;
    if (Ikeyman.screenSize.width < 800) { 
      cols = 25; 
    }
    labelField =  new JTextField(cols);
    labelField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_KEY_LABEL"));
    commonNameField =  new JTextField(cols);
    commonNameField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_COMMON_NAME"));
    orgField =  new JTextField(cols);
    orgField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_ORG"));
    orgUnitField =  new JTextField(cols);
    orgUnitField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_ORG_UNIT"));
    localityField =  new JTextField(cols);
    localityField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_LOCALITY"));
    // State and zip fields get 10 columns regardless of screen width.
    stateField =  new JTextField(10);
    stateField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_STATE"));
    zipCodeField =  new JTextField(10);
    zipCodeField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_ZIPCODE"));
    // Items are KMSystem's ISO 3166 codes in its order; on OK the selected string becomes the DN's
    // country.
    countryCodeChoices= new JComboBox(KMSystem.ISO_3166_ORDERED_COUNTRY_CODES);
    countryCodeChoices.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_COUNTRY"));
    countryCodeChoices.addItemListener(this);
    validityPeriodField =  new JTextField(5);
    validityPeriodField.getAccessibleContext().
      setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_VALIDITY_PERIOD"));
    if (includeSubjectAlternativeName) {
      emailAddressField =  new JTextField(cols);
      emailAddressField.getAccessibleContext().
        setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_EMAIL_ADDRESS1"));
      ipAddressField =  new JTextField(cols);
      ipAddressField.getAccessibleContext().
        setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_IP_ADDRESS1"));
      dnsNameField =  new JTextField(cols);
      dnsNameField.getAccessibleContext().
        setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_DNS_NAME1"));
    }

    // The label, path field and Browse button are created only in request mode, so anything that
    // touches them must check the mode first.
    if (mode == CREATE_NEW_KEYPAIR_AND_CERTREQ) {
      // create a new key pair and certificate request
      certReqFileNameLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_CERTREQ_FILE_NAME"));
      // With no key store, type 0 is used to pick the default directory.
      int kdbType = 0;
      if (keyDb != null) {
        kdbType = keyDb.getType();
      }
      currWorkingDirName =
				KeyStoreManager.getDefaultKeyDbFileLocation(kdbType);
      // The directory and file name are joined with no separator inserted; Reset restores this
      // same text.
      defaultCertReqFileFullPathName = currWorkingDirName+
			                          KeyStoreManager.DEFAULT_CERTREQ_NAME;
      // Five columns wider than the other fields, e.g. 40 on screens at least 800 pixels wide.
      certReqFileNameField =
			  new JTextField(defaultCertReqFileFullPathName,cols+5);
      certReqFileNameField.getAccessibleContext().
        setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_FILENAME"));
      // Korean and Japanese locales get the monospaced font for the path field.
      Locale locale = Locale.getDefault();
      String language = locale.getLanguage();
      if (language.equals("ko") || language.equals("ja")) {
        certReqFileNameField.setFont(Ikeyman.defaultMonospacedFont);
      }

      // Routed to actionPerformed through the Browse action command.
      browseButton = new KMButton(this,
          Ikeyman.getNLSResString("GUI_BUTTON_LABEL_BROWSE"));
      browseButton.setActionCommand("Browse");
      browseButton.addActionListener(this);
    }
  }

  protected void populateButtons()
  {
    // Each button carries an action command that actionPerformed dispatches on. The visible labels
    // are localized, so the commands, not the labels, must match the strings compared there.
    okButton = new KMButton(this,
                        Ikeyman.getNLSResString("GUI_BUTTON_LABEL_OK"));
    resetButton = new KMButton(this,
                        Ikeyman.getNLSResString("GUI_BUTTON_LABEL_RESET"));
    cancelButton = new KMButton(this,
                        Ikeyman.getNLSResString("GUI_BUTTON_LABEL_CANCEL"));
    helpButton = new KMButton(this,
                        Ikeyman.getNLSResString("GUI_BUTTON_LABEL_HELP"));

    okButton.setActionCommand("OK");
    resetButton.setActionCommand("Reset");
    cancelButton.setActionCommand("Cancel");
    helpButton.setActionCommand("Help");

    okButton.addActionListener(this);
    resetButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);

    // disable the help button if help is not available
    if (! Ikeyman.isHelpAvailable()) {
      helpButton.setEnabled(false);
    }
  }

  /**
   * Skips controls that were not created for the current mode or alternative-name setting,
   * following the same conditions as populateInputFields.
   */
  protected void setToolTips()
  {
    labelField.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_KEY_LABEL"));
    if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) { 
      certVersionChoice.setToolTipText
        (Ikeyman.getNLSResString("GUI_MSG_TIP_CERT_VERSION"));
    }
    keySizeChoice.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_KEY_SIZE_CHOICE"));
    commonNameField.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_COMMON_NAME"));
    orgField.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_ORG_NAME"));
    orgUnitField.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_ORG_UNIT_NAME"));
    localityField.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_LOCALITY"));
    stateField.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_STATE"));
    zipCodeField.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_ZIPCODE"));
    countryCodeChoices.setToolTipText
    (Ikeyman.getNLSResString("GUI_MSG_TIP_COUNTRY_NAME"));
    // The validity tip is set only in self-signed mode, the only mode that shows the field.
    if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) { 
      validityPeriodField.setToolTipText
      (Ikeyman.getNLSResString("GUI_MSG_TIP_CERT_VALID_DAYS"));
    }
    if (includeSubjectAlternativeName) {
      emailAddressField.setToolTipText
      (Ikeyman.getNLSResString("GUI_MSG_TIP_EMAIL_ADDRESS"));
      ipAddressField.setToolTipText
      (Ikeyman.getNLSResString("GUI_MSG_TIP_IP_ADDRESS"));
      dnsNameField.setToolTipText
      (Ikeyman.getNLSResString("GUI_MSG_TIP_DNS_NAME"));
    }
    if (mode == CREATE_NEW_KEYPAIR_AND_CERTREQ) { 
      certReqFileNameField.setToolTipText
        (Ikeyman.getNLSResString("GUI_MSG_TIP_CERTREQ_FILE"));
    }
  }

  private void layoutKeyInfoWithGridLayout()
  {
    keyInfoInputPanel = new JPanel();
    keyInfoInputPanel.setLayout(new GridLayout(11,1));   // rows, columns
    keyInfoInputPanel.add(titleLabel);
    keyInfoInputPanel.add(new JLabel());
    if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) { 
      keyInfoInputPanel.add(versionLabel);
      keyInfoInputPanel.add(certVersionChoice); 
    }
    keyInfoInputPanel.add(keyLabelLabel);
    keyInfoInputPanel.add(labelField);
    keyInfoInputPanel.add(keySizeLabel);
    keyInfoInputPanel.add(keySizeChoice);
    keyInfoInputPanel.add(commonNameLabel);
    keyInfoInputPanel.add(commonNameField);
    keyInfoInputPanel.add(orgLabel);
    keyInfoInputPanel.add(orgField);
    keyInfoInputPanel.add(orgUnitLabel);
    keyInfoInputPanel.add(orgUnitField);
    keyInfoInputPanel.add(localityLabel);
    keyInfoInputPanel.add(localityField);
    keyInfoInputPanel.add(stateLabel);
    keyInfoInputPanel.add(stateField);
    keyInfoInputPanel.add(zipCodeLabel);
    keyInfoInputPanel.add(zipCodeField);
    keyInfoInputPanel.add(countryLabel);
    keyInfoInputPanel.add(countryCodeChoices);
    if (includeSubjectAlternativeName) {
      keyInfoInputPanel.add(subjectAlternativeNamesLabel);
      keyInfoInputPanel.add(emailAddressLabel);
      keyInfoInputPanel.add(emailAddressField);
      keyInfoInputPanel.add(ipAddressLabel);
      keyInfoInputPanel.add(ipAddressField);
      keyInfoInputPanel.add(dnsNameLabel);
      keyInfoInputPanel.add(dnsNameField);
    }
    if (mode == CREATE_NEW_KEYPAIR_AND_CERTREQ) {
      keyInfoInputPanel.add(certReqFileNameLabel);
      keyInfoInputPanel.add(certReqFileNameField);
    }
  }

  /**
   * Set only by a successful OK in self-signed mode; until then it stays 0.
   */
  public int getCertificateVersion()
  {
    return this.certVersion;
  }

  /**
   * Versions outside 1 to the table length are ignored. Otherwise it selects combo index length -
   * version, the inverse of the OK handler's mapping; version 1 of 3 selects index 2. Only the
   * combo changes, and getCertificateVersion reflects it after the next OK. The combo exists only
   * in self-signed mode.
   */
  public void setCertificateVersion(int version)
  {
    if (version < 1 ||
        version > CertificateItem.CERTIFICATE_VERSIONS.length) {
      return;
    }
    certVersionChoice.setSelectedIndex
    (CertificateItem.CERTIFICATE_VERSIONS.length - version);
  }

  public String getKeyLabel()
  {
    return this.keyLabel;
  }

  /**
   * Sets only the field; getKeyLabel keeps returning the last OK's trimmed value until OK is
   * pressed again.
   */
  public void setKeyLabel(String keyLabel)
  {
    labelField.setText(keyLabel);
  }

  public String getCertReqFileName()
  {
    return this.certReqFileName;
  }

  /**
   * Updates both the field and the stored result, so getCertReqFileName returns the value even
   * before OK. The field exists only in request mode.
   */
  public void setCertReqFileName(String certReqFileName)
  {
    certReqFileNameField.setText(certReqFileName);
    this.certReqFileName = certReqFileName;
  }

  public int getKeySize()
  {
    return this.keySize;
  }

  /**
   * Sizes not in KEYSIZE_CHOICE are ignored and leave the stored size unchanged. A match selects
   * the same index in the combo and stores the size at once.
   */
  public void setKeySize(int keySize)
  {
    for (int i=0; i<KEYSIZE_CHOICE.length; i++) {
      if (keySize == KEYSIZE_CHOICE[i]) {
        keySizeChoice.setSelectedIndex(i);
        this.keySize = keySize;
        break;
      }
    }
  }

  public DNItem getSubjectDNItem()
  {
    return this.subjectDNItem;
  }

  public int getNumberOfValidDays()
  {
    return this.numValidDays;
  }

  /**
   * Stores the DN and copies its name parts into the fields. OK rebuilds subjectDNItem from the
   * fields, so any edits made afterwards win.
   */
  public void setSubjectDNItem(DNItem dn)
  {
    this.subjectDNItem = dn;
    commonNameField.setText(dn.getCommonName());
    orgField.setText(dn.getOrganization());
    orgUnitField.setText(dn.getOrganizationUnit());
    localityField.setText(dn.getLocality());
    stateField.setText(dn.getState());
    zipCodeField.setText(dn.getZipCode());
    countryCodeChoices.setSelectedItem(dn.getCountryName());
  }
  
  /**
   * Read from the field at call time rather than captured on OK, and split into entries by
   * KMUtil.getStrings. Like the IP and DNS getters below, it returns null whenever the
   * alternative-name fields are off.
   */
  public String[] getEmailAddresses()
  {
    if (includeSubjectAlternativeName) {
      return KMUtil.getStrings(emailAddressField.getText());
    }
    else {
      return null;
    }
  }

  public String[] getIPAddresses()
  {
    if (includeSubjectAlternativeName) {
      return KMUtil.getStrings(ipAddressField.getText());
    }
    else {
      return null;
    }
  }

  public String[] getDNSNames()
  {
    if (includeSubjectAlternativeName) {
      return KMUtil.getStrings(dnsNameField.getText());
    }
    else {
      return null;
    }
  }

  /**
   * Validates the input fields
   *
   * @return true if user input are valid, false otherwise
   *
   */
  private boolean isInputValid()
  {
    // rc marks a failure found by the character checks; empty and out-of-range fields are
    // signalled only through invalidInputField.
    int rc = 0;

    // Cleared first so a field flagged on an earlier OK does not linger. The required checks below
    // run in the order label, common name, then the mode's own field, and a field counts as empty
    // when KMUtil.trimBlankSpace returns null. Because the checks are chained, only the first
    // empty one is recorded.
    invalidInputField = null;

    // checks if user input (after trimming spaces) is empty
    if (KMUtil.trimBlankSpace(labelField.getText()) == null) {
      invalidInputField = labelField;
      invalidInputFieldName = keyLabelLabel.getText();
    }
    else if (KMUtil.trimBlankSpace(commonNameField.getText()) == null) {
      invalidInputField = commonNameField;
      invalidInputFieldName = commonNameLabel.getText();
    }
    else if (mode == CREATE_NEW_KEYPAIR_AND_CERTREQ) {
       if (KMUtil.trimBlankSpace(certReqFileNameField.getText()) == null) {
         invalidInputField = certReqFileNameField;
         invalidInputFieldName = certReqFileNameLabel.getText();
       }
    } else if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) {
       try {
         // Accepts 1 to 7300 inclusive: "365" passes, "0" and "7301" are flagged, and text such as
         // "1y" is flagged through the parse exception. A value that parses is kept in
         // numValidDays even when rejected; on a parse failure the previous value stays.
         numValidDays = Integer.parseInt(validityPeriodField.getText());
         if (numValidDays <= 0 || 
		       numValidDays > MAX_NUMBER_CERTIFICATE_VALID_DAYS) {
           invalidInputField = validityPeriodField;
           invalidInputFieldName = validityPeriodLabel.getText();
         }
       } catch (NumberFormatException ex) {
         invalidInputField = validityPeriodField;
         invalidInputFieldName = validityPeriodLabel.getText();
       }
    }
    // A second chain runs KMUtil.isDBCSString over every DN field, the validity field and, in
    // request mode, the file name. Its first hit replaces whatever field the required checks
    // recorded, so the error message names the later one.
    if ((labelField.getText() != null) &&
        KMUtil.isDBCSString(labelField.getText())) {
      rc = 1;
      invalidInputField = labelField;
      invalidInputFieldName = keyLabelLabel.getText();
    }
    else if ((commonNameField.getText() != null) &&
        KMUtil.isDBCSString(commonNameField.getText())) {
      rc = 1;
      invalidInputField = commonNameField;
      invalidInputFieldName = commonNameLabel.getText();
    }
    else if ((orgField.getText() != null) &&
        KMUtil.isDBCSString(orgField.getText())) {
      rc = 1;
      invalidInputField = orgField;
      invalidInputFieldName = orgLabel.getText();
    }
    else if ((orgUnitField.getText() != null) &&
        KMUtil.isDBCSString(orgUnitField.getText())) {
      rc = 1;
      invalidInputField = orgUnitField;
      invalidInputFieldName = orgUnitLabel.getText();
    }
    else if ((localityField.getText() != null) &&
        KMUtil.isDBCSString(localityField.getText())) {
      rc = 1;
      invalidInputField = localityField;
      invalidInputFieldName = localityLabel.getText();
    }
    else if ((stateField.getText() != null) &&
        KMUtil.isDBCSString(stateField.getText())) {
      rc = 1;
      invalidInputField = stateField;
      invalidInputFieldName = stateLabel.getText();
    }
    else if ((zipCodeField.getText() != null) &&
        KMUtil.isDBCSString(zipCodeField.getText())) {
      rc = 1;
      invalidInputField = zipCodeField;
      invalidInputFieldName = zipCodeLabel.getText();
    }
    else if ((validityPeriodField.getText() != null) &&
        KMUtil.isDBCSString(validityPeriodField.getText())) {
      rc = 1;
      invalidInputField = validityPeriodField;
      invalidInputFieldName = validityPeriodLabel.getText();
    }
    else if (mode == CREATE_NEW_KEYPAIR_AND_CERTREQ &&
      (certReqFileNameField.getText() != null) &&
      KMUtil.isDBCSString(certReqFileNameField.getText())) {
      rc = 1;
      invalidInputField = certReqFileNameField;
      invalidInputFieldName = certReqFileNameLabel.getText();
    }

    // Runs last, so a failure here takes precedence over both earlier chains. An empty or valid IP
    // field falls through to the DNS check.
    if (includeSubjectAlternativeName) {
      if ((emailAddressField.getText() != null) &&
          KMUtil.isDBCSString(emailAddressField.getText())) {
        rc = 1;
        invalidInputField = emailAddressField;
        invalidInputFieldName = emailAddressLabel.getText();
      }
      else if ((ipAddressField.getText() != null) &&
          (! ipAddressField.getText().equals("")) &&
          (KMUtil.isDBCSString(ipAddressField.getText()) ||
              KMUtil.isInvalidIPAddressValid(ipAddressField.getText()))) {
        rc = 1;
        invalidInputField = ipAddressField;
        invalidInputFieldName = ipAddressLabel.getText();
      }
      else if ((dnsNameField.getText() != null) &&
          KMUtil.isDBCSString(dnsNameField.getText())) {
        rc = 1;
        invalidInputField = dnsNameField;
        invalidInputFieldName = dnsNameLabel.getText();
      }
    }

    // Input is valid only when no check in any of the three groups recorded a field.
    if (invalidInputField != null || rc == 1) {
      if (rc == 1) {
        return false;
      }
      return false;
    }
    return true;
  }

  /**
   * This is public method to implement delegation.
   *
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object evtSource = evt.getSource();
    String arg = evt.getActionCommand();
    if (Ikeyman.printDebugMsg) {
      Ikeyman.debugMsg("evt="+evt+", arg="+evt.getActionCommand());
    }
  
    // handle button events
    if ((evtSource instanceof JTextField) == false) {
      if (evtSource instanceof KMButton) {
        if (arg.equals("OK")) {
          if (isInputValid()) {
            // The label is checked, trimmed as it is stored, against personal, request and CA label
            // lists. A match shows an error and keeps the dialog open with its input intact.
            if (keyDb.getMyCertLabelList() != null &&  
                keyDb.getMyCertLabelList().contains(KMUtil.trimBlankSpace(labelField.getText()))) {
              String errorStr =
                KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL");
              KMFrame.errorHandler(KMAWTUtil.getFrame(this), errorStr);
              return;
            } 
            if (keyDb.getReqKeyLabelList() != null &&  
                keyDb.getReqKeyLabelList().contains(KMUtil.trimBlankSpace(labelField.getText()))) {
              String errorStr =
                KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL");
              KMFrame.errorHandler(KMAWTUtil.getFrame(this), errorStr);
              return;
            } 
            if (keyDb.getCaCertLabelList() != null &&  
                keyDb.getCaCertLabelList().contains(KMUtil.trimBlankSpace(labelField.getText()))) {
              String errorStr =
                KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL");
              KMFrame.errorHandler(KMAWTUtil.getFrame(this), errorStr);
              return;
            } 
            // Turns the reversed combo index back into a version number: with three versions,
            // index 0 gives 3 and index 2 gives 1.
            if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) { 
              certVersion = CertificateItem.CERTIFICATE_VERSIONS.length -
                                           certVersionChoice.getSelectedIndex();
            }
            keyLabel = KMUtil.trimBlankSpace(labelField.getText());
            // The combo's items are a prefix of KEYSIZE_CHOICE, so its selected index maps
            // straight into the array; index 1 gives 1024.
            keySize = KEYSIZE_CHOICE[keySizeChoice.getSelectedIndex()];
            if (mode != CREATE_NEW_SELFSIGNED_CERTIFICATE) {
              certReqFileName = KMUtil.trimBlankSpace(certReqFileNameField.getText());
            }
            else { 
              // self-signed certificate
              certReqFileName = null;
            }
            // DNItem takes the organizational unit before the organization. Each part is trimmed,
            // and email and dc are passed as null, so the subject carries only these seven parts.
            subjectDNItem = new DNItem(
                KMUtil.trimBlankSpace(commonNameField.getText()),
                KMUtil.trimBlankSpace(orgUnitField.getText()),
                KMUtil.trimBlankSpace(orgField.getText()),
                KMUtil.trimBlankSpace(localityField.getText()),
                KMUtil.trimBlankSpace(stateField.getText()),
                KMUtil.trimBlankSpace(zipCodeField.getText()),
                KMUtil.trimBlankSpace((String)countryCodeChoices.getSelectedItem()),
                null, //String email
                null);//String dc   
            if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) {
              try {
                // Re-reads the period into numValidDays. A zero or unparsable value clears the
                // field, refocuses it and returns with the dialog still open, with the label,
                // size, file name and DN already assigned.
                numValidDays= Integer.parseInt(validityPeriodField.getText());
                if (numValidDays == 0) {
                  validityPeriodField.setText("");
                  validityPeriodField.requestFocus();
                  return;
                }
              } catch (NumberFormatException ex) {
                validityPeriodField.setText("");
                validityPeriodField.requestFocus();
                return;
              }
            }
            // Hiding ends the modal show and hands control back to the caller, which then reads
            // the results through the getters.
            this.setVisible(false);
          }
          else {
            String errorStr;
            // The too-large message is used only when the validity field is the flagged one and
            // its parsed value exceeds the limit, e.g. 8000. Zero, negatives and unparsable text
            // get the generic invalid-input message naming the field.
            if (invalidInputField == validityPeriodField &&
                numValidDays > MAX_NUMBER_CERTIFICATE_VALID_DAYS) {
              // number of days > MAX_NUMBER_CERTIFICATE_VALID_DAYS (20 years)
              errorStr =
              KMSystem.getNLSErrString("GSKKM_ERR_EXPIRE_DAYS_TOO_LARGE");
            }
            else {
              // The field name becomes argument 0 of the localized pattern; an empty name is used
              // when none was recorded.
              if (invalidInputFieldName == null) {
                invalidInputFieldName = "";
              }
              errorStr = MessageFormat.format(
                KMSystem.getNLSErrString("GSKKM_ERR_CMN_INVALID_INPUT"),
                    new Object[]{invalidInputFieldName});
            }
            KMFrame.errorHandler(KMAWTUtil.getFrame(this), errorStr);
            if (Ikeyman.printDebugMsg) {
              Ikeyman.debugMsg("DEBUG......invalidInputField: "+invalidInputField);
            }
            // Focus moves to the flagged field so the user can correct it directly.
            if (invalidInputField != null) {
              invalidInputField.requestFocus();
            }
          }
        }
        else if (arg.equals("Cancel")) {
          // Clears the three results that signal completion before hiding, so the caller can tell
          // that the dialog was cancelled.
          keyLabel = null;
          subjectDNItem = null;
          certReqFileName = null;
          this.setVisible(false);
        }
        else if (arg.equals("Reset")) {
          // Restores the constructor's defaults. The DN fields are blanked except the common name,
          // which gets the host name again, and the country, which gets the system's code.
          labelField.setText("");
          keySizeChoice.setSelectedIndex(defIdx);
          orgUnitField.setText("");
          orgField.setText("");
          localityField.setText("");
          stateField.setText("");
          zipCodeField.setText("");
          commonNameField.setText(KMSystem.getHostName());
          countryCodeChoices.setSelectedItem(KMSystem.getCountryName());
          if (mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) { 
            validityPeriodField.setText("365");
          }
          if (includeSubjectAlternativeName) {
            emailAddressField.setText("");
            ipAddressField.setText("");
            dnsNameField.setText("");
          }
          if (mode != CREATE_NEW_SELFSIGNED_CERTIFICATE) { 
            certReqFileNameField.setText(defaultCertReqFileFullPathName);
          } else {
            // Index 0 is the newest version, the entry the combo selected when it was first
            // filled.
            certVersionChoice.setSelectedIndex(0); 
          }
        }
        else if (arg.equals("Help")) {
          // Opens the help page for this dialog.
          Ikeyman.showHelpWindow(this, "packages.html");
        } else if (arg.equals("Browse")) {
		  // Pop up a file chooser dialog for the CERTREQ file.
          if (Ikeyman.printDebugMsg) {
              Ikeyman.debugMsg("Browse button is hit" + "\n");
          }

          // The chooser starts in KMSystem's working directory, not in the directory shown in the
          // request field.
          JFileChooser certReqFileChooser =
            new JFileChooser(KMSystem.getWorkingDirName());  // use working dir
		  // size the chooser relative to the button under the Windows look and feel
          if (KMFrame.isWindowLookAndFeel()) {
            // The size scales from the Browse button; for example, an 80 by 25 button gives a 480
            // by 250 chooser.
            certReqFileChooser.setPreferredSize
              (new Dimension(((JComponent)evtSource).getWidth()*6,
                             ((JComponent)evtSource).getHeight()*10));
          }

		  // set the filter with ".arm" extension
          KMFilenameFilter filter = new KMFilenameFilter(".arm",
            Ikeyman.getNLSResString("GUI_LABEL_KEY_FILE_TYPE"));
          // The .arm filter is added as a choice next to the chooser's own all-files filter.
          certReqFileChooser.addChoosableFileFilter(filter);
          certReqFileChooser.setDialogTitle
            (Ikeyman.getNLSResString("GUI_MSG_TIP_NEW_CERTREQ"));

          Dimension s = certReqFileChooser.getSize();
          certReqFileChooser.setLocation((Ikeyman.screenSize.width-s.width)/2,
                                (Ikeyman.screenSize.height-s.height)/2);
          // Shown with no parent. On approval, the chosen path goes into the field and the
          // chooser's directory, with a trailing separator, is recorded as the working directory
          // for this key store's type.
          int ret = certReqFileChooser.showSaveDialog(null);
          // if the save dialog is approved by user
          if (ret == JFileChooser.APPROVE_OPTION) {
            certReqFileNameField.setText(
              certReqFileChooser.getSelectedFile().toString());
			  KMSystem.setCurrentWorkingDirName(
              certReqFileChooser.getCurrentDirectory().toString()+File.separator,
              keyDb.getType());
          }
          else if (ret != JFileChooser.CANCEL_OPTION) {
              // ERROR_OPTION gets the database-not-opened message; any other result that is not a
              // cancel gets the invalid-file-name message.
              if (ret == JFileChooser.ERROR_OPTION) {
                  KMFrame.errorHandler(KMAWTUtil.getFrame(this),
                  KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_NOT_OPENED"));
              }
              else {
                  KMFrame.errorHandler(KMAWTUtil.getFrame(this),
                  KMSystem.getNLSErrString("GSKKM_ERR_CMN_INVALID_FILE_NAME"));
              }
          }
        }
      }
    }
  }

  /**
   * This is public method to implement delegation.
   *
   */
  public void itemStateChanged(ItemEvent evt)
  {
    // Only logs when debugging; selections are read directly from the combos on OK, not tracked
    // here.
    Object item = evt.getItem();
    Object source = evt.getSource();
    if (Ikeyman.printDebugMsg) {
      Ikeyman.debugMsg("getItem="+item+", getSource="+source+evt.getStateChange());
    }
  }

  public void processFocusEvent(FocusEvent evt)
  {
    // Any focus event delivered through this method sends focus to the label field. The event is
    // not passed on to the superclass.
    labelField.requestFocus();
  }

  /**
   * Lays out the owner's controls in three stacked areas: a title strip on top, a bordered,
   * scrollable grid of labelled inputs in the center, and a bottom strip. The bottom strip holds
   * the request-file row in request mode, followed by a closing separator. It reads the owner's
   * fields directly, so they must already exist when it is built.
   */
  static class KeyInfoInputPanel extends JPanel
  {
    /**
     * One layout object and one constraints object are shared by the top, center and bottom
     * containers. setConstraints stores a copy for each component, so each row sets only the
     * values it changes and inherits the rest from the row before; reordering rows can change how
     * later rows size.
     */
    GridBagLayout gbl;
    GridBagConstraints gbc;
    private final GenkeyDialog owner;
 
    public KeyInfoInputPanel(GenkeyDialog owner)
    {
      // Double-buffered panel holding the three areas in a BorderLayout.
      super (true);
      this.owner = owner;

      gbl = new GridBagLayout();
      gbc = new GridBagConstraints();

      /////////////////////////////////
      // top panel
      setLayout(new BorderLayout());
      Container top = new JPanel();
      top.setLayout(gbl);
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      // REMAINDER makes the separator and then the title take a full row each.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      JSeparator topSep = new JSeparator();
      gbl.setConstraints(topSep, gbc);
      top.add(topSep);

      gbc.weightx = 0.0;
      gbl.setConstraints(owner.titleLabel, gbc);
      top.add(owner.titleLabel);
      add(top, BorderLayout.NORTH);

      /////////////////////////////////
      // center panel
      JPanel center = new JPanel();
      center.setBorder(
        new CompoundBorder(new EtchedBorder(),new SoftBevelBorder(SoftBevelBorder.LOWERED)));
      center.setLayout(gbl);

      // A plain row is a label spanning three cells followed by a field with REMAINDER. An
      // optional row splits those three cells into a two-cell label and a one-cell Optional tag,
      // so every field starts in the same column.
      gbc.insets = new Insets(5,5,2,5);
      gbc.gridwidth = 3;
      gbl.setConstraints(owner.keyLabelLabel, gbc);
      center.add(owner.keyLabelLabel);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.labelField, gbc);
      center.add(owner.labelField);
      gbc.insets = new Insets(2,5,2,5);
      // Fill is reset after the stretched label field so the version and size combos keep their
      // natural width.
      gbc.fill = GridBagConstraints.NONE;

      if (owner.mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) {
        gbc.gridwidth = 3;
        gbl.setConstraints(owner.versionLabel, gbc);
        center.add(owner.versionLabel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(owner.certVersionChoice, gbc);
        center.add(owner.certVersionChoice);
      }

      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 3;
      gbc.weightx = 0.0;
      gbl.setConstraints(owner.keySizeLabel, gbc);
      center.add(owner.keySizeLabel);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.keySizeChoice, gbc);
      center.add(owner.keySizeChoice);

      gbc.gridwidth = 3;
      gbl.setConstraints(owner.commonNameLabel, gbc);
      center.add(owner.commonNameLabel);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.commonNameField, gbc);
      center.add(owner.commonNameField);

      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 2;
      gbc.weightx = 0.0;
      gbl.setConstraints(owner.orgLabel, gbc);
      center.add(owner.orgLabel);
      gbc.gridwidth = 1;
      gbl.setConstraints(owner.optionLabels[0], gbc);
      center.add(owner.optionLabels[0]);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.orgField, gbc);
      center.add(owner.orgField);

      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.gridwidth = 2;
      gbl.setConstraints(owner.orgUnitLabel, gbc);
      center.add(owner.orgUnitLabel);
      gbc.gridwidth = 1;
      gbl.setConstraints(owner.optionLabels[1], gbc);
      center.add(owner.optionLabels[1]);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.orgUnitField, gbc);
      center.add(owner.orgUnitField);

      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 2;
      gbc.weightx = 0.0;
      gbl.setConstraints(owner.localityLabel, gbc);
      center.add(owner.localityLabel);
      gbc.gridwidth = 1;
      gbl.setConstraints(owner.optionLabels[2], gbc);
      center.add(owner.optionLabels[2]);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.localityField, gbc);
      center.add(owner.localityField);

      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 2;
      gbc.weightx = 0.0;
      gbl.setConstraints(owner.stateLabel, gbc);
      center.add(owner.stateLabel);
      gbc.gridwidth = 1;
      gbl.setConstraints(owner.optionLabels[3], gbc);
      // Fill is still NONE from the locality label, so the state field keeps its 10-column width
      // while weightx 1.0 gives its cell the spare space.
      center.add(owner.optionLabels[3]);
      gbc.weightx = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.stateField, gbc);
      center.add(owner.stateField);

      gbc.gridwidth = 2;
      gbc.weightx = 0.0;
      gbl.setConstraints(owner.zipCodeLabel, gbc);
      center.add(owner.zipCodeLabel);
      gbc.gridwidth = 1;
      gbl.setConstraints(owner.optionLabels[4], gbc);
      center.add(owner.optionLabels[4]);
      // The zip field uses weightx 0 and fill NONE, so it also stays at 10 columns; the country
      // combo below inherits both.
      gbc.weightx = 0.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.zipCodeField, gbc);
      center.add(owner.zipCodeField);

      gbc.gridwidth = 2;
      gbc.weightx = 0.0;
      gbl.setConstraints(owner.countryLabel, gbc);
      center.add(owner.countryLabel);
      gbc.gridwidth = 1;
      gbl.setConstraints(owner.optionLabels[5], gbc);
      center.add(owner.optionLabels[5]);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(owner.countryCodeChoices, gbc);
      center.add(owner.countryCodeChoices);

      if (owner.mode == CREATE_NEW_SELFSIGNED_CERTIFICATE) { 
        // The validity label and field take three cells each and the days label the rest, giving
        // label, field and days in one row.
        gbc.gridwidth = 3;
        gbc.weightx = 0.0;
        gbl.setConstraints(owner.validityPeriodLabel, gbc);
        center.add(owner.validityPeriodLabel);
        gbl.setConstraints(owner.validityPeriodField, gbc);
        center.add(owner.validityPeriodField);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(owner.daysLabel, gbc);
        center.add(owner.daysLabel);
      }
      if (owner.includeSubjectAlternativeName) {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(owner.subjectAlternativeNamesLabel, gbc);
        center.add(owner.subjectAlternativeNamesLabel);
    
        // A left inset of 15 instead of 5 indents the three alternative-name labels under their
        // heading; the inset goes back to 5 for the tag and field.
        gbc.insets = new Insets(2,15,2,5);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        gbc.weightx = 0.0;
        gbl.setConstraints(owner.emailAddressLabel, gbc);
        center.add(owner.emailAddressLabel);
        gbc.insets = new Insets(2,5,2,5);
        gbc.gridwidth = 1;
        gbl.setConstraints(owner.optionLabelsSA[0], gbc);
        center.add(owner.optionLabelsSA[0]);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(owner.emailAddressField, gbc);
        center.add(owner.emailAddressField);
    
        gbc.insets = new Insets(2,15,2,5);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        gbc.weightx = 0.0;
        gbl.setConstraints(owner.ipAddressLabel, gbc);
        center.add(owner.ipAddressLabel);
        gbc.insets = new Insets(2,5,2,5);
        gbc.gridwidth = 1;
        gbl.setConstraints(owner.optionLabelsSA[1], gbc);
        center.add(owner.optionLabelsSA[1]);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(owner.ipAddressField, gbc);
        center.add(owner.ipAddressField);

        gbc.insets = new Insets(2,15,2,5);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        gbc.weightx = 0.0;
        gbl.setConstraints(owner.dnsNameLabel, gbc);
        center.add(owner.dnsNameLabel);
        gbc.insets = new Insets(2,5,2,5);
        gbc.gridwidth = 1;
        gbl.setConstraints(owner.optionLabelsSA[2], gbc);
        center.add(owner.optionLabelsSA[2]);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(owner.dnsNameField, gbc);
        center.add(owner.dnsNameField);
      }

      // make the center panel scrollable
      JComponent centerScroller = new JScrollPane(center);
      // The minimum size is pinned to the preferred size because the outer GridBagLayout falls
      // back to minimum sizes when space is short; this stops the scroll pane from collapsing.
      centerScroller.setMinimumSize(centerScroller.getPreferredSize());
      add(centerScroller, BorderLayout.CENTER);
    
      /////////////////////////////////
      // bottom panel; the file name row is for "Certificate Request" only
      Container bottom = new JPanel();
      bottom.setLayout(gbl);
      if (owner.mode == CREATE_NEW_KEYPAIR_AND_CERTREQ) {
        JSeparator pairSep = new JSeparator();
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(10,5,10,5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(pairSep, gbc);
        bottom.add(pairSep);

        gbc.insets = new Insets(2,5,2,5);
        gbc.weightx = 0.0;
        // gridwidth is still REMAINDER from the separator, so the file-name label sits on its own
        // line above the path field.
        gbl.setConstraints(owner.certReqFileNameLabel, gbc);
        bottom.add(owner.certReqFileNameLabel);

        // The field and the Browse button share a BorderLayout panel, so the field stretches and
        // the button keeps its width at the right.
        JPanel certReqPanel = new JPanel();
        certReqPanel.setLayout(new BorderLayout());
        certReqPanel.add(owner.certReqFileNameField, BorderLayout.CENTER);
        certReqPanel.add(owner.browseButton, BorderLayout.EAST);

        gbc.weightx = 1.0;
        // A left inset of 10 indents the path row under its label.
        gbc.insets = new Insets(2,10,2,5);
        gbl.setConstraints(certReqPanel, gbc);
        bottom.add(certReqPanel);
      }

      // The closing separator is added in both modes, under the request-file row when that row
      // exists.
      JSeparator bottomSep = new JSeparator();
      gbc.insets = new Insets(10,5,10,5);
      gbc.weightx = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbl.setConstraints(bottomSep, gbc);
      bottom.add(bottomSep);
      add(bottom, BorderLayout.SOUTH);
    }

    private void add(JComponent c, int anchor, int fill, float weightx, float weighty, int gw, Insets insets)
    {
      gbc.anchor = anchor;
      gbc.fill = fill;
      gbc.weightx = weightx;
      gbc.weighty = weighty;
      gbc.gridwidth = gw;
      gbc.insets = insets;
      gbl.setConstraints( c, gbc );
      add( c );
    }

    /**
     * Returns fixed 10-pixel padding on every side on each call, in place of any border's insets.
     */
    public Insets getInsets()
    {
      return (new Insets(10, 10, 10, 10));
    }

  } // end of class KeyInfoInputPanel


  // static nested class for window events
  static class DiagAdapter extends WindowAdapter
  {
    private final GenkeyDialog owner;

    DiagAdapter(GenkeyDialog owner)
    {
       this.owner = owner;
    }

    /**
     * Closing the window is handled like Cancel: the label, DN and request file name are nulled
     * before hiding, which ends the modal show.
     */
    public void windowClosing(WindowEvent we)
    {
      owner.keyLabel = null;
      owner.subjectDNItem = null;
      owner.certReqFileName = null;
      owner.setVisible(false);
    }

  } // end of class DiagAdapter

}
