/*
 * Shows a modal dialog that collects a key database type, a file name and a directory, then hides
 * itself so the caller can read the results. The constructor has populateFields build the type
 * combo, the text fields and the buttons, and only then lays them out. Choosing a type in the
 * combo runs itemStateChanged, which resets or adjusts the fields. Browse fills the fields from a
 * file chooser. OK, Cancel and closing the window set or clear fileName and dirName before hiding,
 * and the caller then reads getFileName, getDirName and getSelectedKeyDbType. IkeymanCombox shows
 * localized labels for the two token types, while the rest of the code passes and reads their
 * English names.
 */
package com.ibm.gsk.ikeyman.awt;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.IkeymanConstants;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * The dialog is its own listener for its four buttons and for the type combo.
 */
public class KeyDbFileDialog extends JDialog implements IkeymanConstants, 
           ActionListener, ItemListener
{
   private KMButton            okButton, cancelButton, helpButton, browseButton;
   private JLabel              typeLabel;
   private IkeymanCombox   typeChoice;
   /**
    * Type codes that fill the combo; types[0] chooses the initial type and working directory.
    */
   private int[]               types;
   private JLabel              fileNameLabel;
   private JTextField          fileNameField;
   private JLabel              dirNameLabel;
   private JTextField          dirNameField;
   private String              currWorkingDirName;
   /**
    * 0 opens the chooser as an Open dialog; 1 makes OK ask before overwriting an existing file.
    */
   private int                 mode;
   private int                 dbType = 0;
   private String              browserFileName;
   private String              browserDirName;  
   private String              dialogTitle;
   /**
    * Type code last resolved from the combo selection, 0 until itemStateChanged or
    * getSelectedKeyDbType runs; the OK branch reads it to decide whether a blank name is an error.
    */
   private int                 keyStoreIndex;
   private int                 pastKeyStoreIndex;

   /**
    * Results read by the getters; Cancel and window closing set both to null.
    */
   private String              fileName = null, dirName = null;
   private int                 keyDbTypeSelected;
   /**
    * Set from the constructor argument before populateInputFields runs, which reads it.
    */
   private int 		cryptoType = 0;

   private JPanel fileNamePanel;
   private JDialog diagInstance;
   private String currentFileName=null;
   /**
    * Set only by the Cancel button; closing the window does not set it.
    */
   protected boolean 			isMSOpenCancelled = false;
   private KeyTypedListener keyTypedListener;

   
   /**
    * The shorter constructors fill in 0 for mode, default type and default crypto type.
    */
   public KeyDbFileDialog(JFrame parent, String title) {
      this(parent, title, 0);   
   }
   
   public KeyDbFileDialog(JFrame parent, String title, int mode) {
      this(parent, title, mode, 0);   
   }
   
   public KeyDbFileDialog(JFrame parent, String title, int mode, int defaultType) {
      this(parent, title, mode, defaultType, 0);
   }
   
   public KeyDbFileDialog(JFrame parent, String title, int mode, int defaultType, int defaultCryptoType) {
      // true makes the dialog modal, so showing it blocks the caller until OK, Cancel or close
      // hides it.
      super(parent, title, true);
      KMUtil.debugMsg("KeyDbFileDialog::KeyDbFileDialog(5args) 0000, "
                +"title="+title+", mode="+mode+", dbType="+defaultType+", cryptoType="+defaultCryptoType);
      this.dialogTitle = title;
      this.mode = mode;
      dbType = defaultType;
      cryptoType = defaultCryptoType;
      diagInstance = this;
      
      // Must run before the layout below, because it creates every component that the constraints
      // refer to.
      populateFields();
      
      fileNamePanel = new JPanel();
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      fileNamePanel.setLayout(gridbag);

      // The grid has three rows: type label and combo; file label, file field and Browse; then
      // location label with its field spanning two columns so it lines up under the file field and
      // Browse.
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth  = 1;
      c.insets     =new Insets(5, 5, 5, 5);
      gridbag.setConstraints(typeLabel, c);     
      
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth  = GridBagConstraints.REMAINDER;
      c.insets     =new Insets(5, 5, 5, 5);
      gridbag.setConstraints(typeChoice, c);      
      
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth  = 1;
      c.insets     =new Insets(5, 5, 5, 5);
      gridbag.setConstraints(fileNameLabel, c);
      
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth  = 1;
      c.insets     =new Insets(5, 5, 5, 5);
      gridbag.setConstraints(fileNameField, c);
      
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth  = GridBagConstraints.REMAINDER;
      c.insets     =new Insets(5, 0, 5, 5);
      gridbag.setConstraints(browseButton, c);      
      
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth  = 1;
      c.insets     =new Insets(10, 5, 5, 5);
      gridbag.setConstraints(dirNameLabel, c);  
      
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth  = 2;
      c.insets     =new Insets(10, 5, 5, 5);
      gridbag.setConstraints(dirNameField, c); 
     
      fileNamePanel.add(typeLabel);
      fileNamePanel.add(typeChoice);
      fileNamePanel.add(fileNameLabel);
      fileNamePanel.add(fileNameField);
      fileNamePanel.add(browseButton);
      fileNamePanel.add(dirNameLabel);
      fileNamePanel.add(dirNameField);
      
      KMHorizontalButtonPanel buttonPanel = new KMHorizontalButtonPanel();
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      buttonPanel.add(helpButton);
      buttonPanel.equalizeButtons();

      JPanel contentPane = new JPanel();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(fileNamePanel, BorderLayout.CENTER);
      contentPane.add(buttonPanel, BorderLayout.SOUTH);
      contentPane.setBorder(new BevelBorder(BevelBorder.RAISED));
      Container parentPane = this.getContentPane();
      parentPane.setLayout(new BorderLayout());
      parentPane.add(contentPane, BorderLayout.CENTER);

      // Closing the window clears the results the same way Cancel does.
      this.addWindowListener(new DiagAdapter(this));
      this.pack();
      this.setResizable(false);
      fileNameField.requestFocus();
      KMUtil.debugMsg("KeyDbFileDialog::KeyDbFileDialog(5args) 9999");
   }

   protected void populateFields() {
      KMUtil.debugMsg("KeyDbFileDialog::populateFields() 0000");      
               
      populateInputFields();
      populateButtons();

      // set up tool tips
      setToolTips();
      
      KMUtil.debugMsg("KeyDbFileDialog::populateFields() 9999");      
   }

   protected void populateInputFields() {
      KMUtil.debugMsg("KeyDbFileDialog::populateInputFields() 0000");

      typeLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_DBTYPE"));
      typeChoice = new IkeymanCombox(this);
      typeChoice.getAccessibleContext().setAccessibleName(
      												Ikeyman.getNLSResString("GUI_LABEL_DBTYPE"));
      boolean isCMSListed = false;
      
      // With the CMS cryptoki open and crypto type 1, the combo holds only type 1, and the
      // fallback CMS entries below are not added.
      if (KeyStoreManager.isCMSCryptokiOpened == true && cryptoType == 1) {
	  types = new int[1];
	   types[0] = 1;
	  typeChoice.addItem(KeyStoreManager.getKeyStoreName(1));
	    

      }
      else {
      types = KeyStoreManager.getSupportedDatabaseTypes();
      for (int i=0; i < types.length; i++) {  
        // The Open dialog counts types 1, 2 or 4 as CMS present, and lists type 2 only on an OS
        // that has the Microsoft key store.
        if(dialogTitle.equalsIgnoreCase(
        					Ikeyman.getNLSResString("GUI_DIALOG_TITLE_OPEN"))){
			
			if ((types[i] == 1) || (types[i] == 4) || 
     			 (types[i] == 2)) {
			   isCMSListed = true;
			}
		   if(KMSystem.isMSKeyStoreOS()==true){
		   		typeChoice.addItem(KeyStoreManager.getKeyStoreName(types[i]));
		   }else {
		   	  if (types[i] != 2) { 
        	     typeChoice.addItem(KeyStoreManager.getKeyStoreName(types[i]));
			  }
        }
     }else {
        // Any other title hides types 2, 3 and 4 and counts only type 1 as CMS.
        if ((types[i] != 2) && (types[i] != 4) && 
     			 (types[i] != 3)) {
        	typeChoice.addItem(KeyStoreManager.getKeyStoreName(types[i]));
			if (types[i] == 1) {
			   isCMSListed = true;
			}
        }
     }
    }
      
      // Without a listed CMS type, and unless running Java only, a plain "CMS" entry goes in at
      // index 1; the token and Microsoft store entries are added to every title except New.
      if (isCMSListed != true && !Ikeyman.javaOnly) {
      	typeChoice.insertItemAt("CMS", 1);
        // insert cms cryptokit 
		if(!dialogTitle.equalsIgnoreCase( Ikeyman.getNLSResString("GUI_DIALOG_TITLE_NEW"))) {
      		typeChoice.addItem("CMS Cryptographic Token");
      		if(KMSystem.isMSKeyStoreOS()==true)
        		typeChoice.addItem("Microsoft Certificate Store");
		}
      }
	  }
	  
      typeChoice.addItemListener(this);
      // Needs types to be non-empty. pastKeyStoreIndex starts at this type and then follows the
      // type the fields were last reset for.
      keyDbTypeSelected = types[0];
      pastKeyStoreIndex = this.keyDbTypeSelected;

      // Width in columns: 35, doubled to 70 for Japanese.
      int tf_size=35;
      
      String tfLanguage = Locale.getDefault().getLanguage();
      if (tfLanguage.equals("ja")) {
        tf_size*=2;
      }
      
      
      fileNameLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_FILENAME"));
      fileNameField = new JTextField(
                           KeyStoreManager.getDefaultKeyDbFileName(typeChoice.getItemAt(0).toString()), tf_size);
      fileNameField.getAccessibleContext().setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_FILENAME"));
      // record the working dir name of the selected type as the default location
      currWorkingDirName = KMSystem.getWorkingDirName(keyDbTypeSelected);
      KMUtil.debugMsg("KeyDbFileDialog::populateInputFields() 0020 cwd="+currWorkingDirName);      

      dirNameLabel =  new JLabel(Ikeyman.getNLSResString("GUI_LABEL_LOCATION"));
      dirNameField = new JTextField(currWorkingDirName, tf_size);
      dirNameField.getAccessibleContext().setAccessibleName(Ikeyman.getNLSResString("GUI_LABEL_LOCATION"));
      
      if (tfLanguage.equals("ko") || tfLanguage.equals("ja")) {
        fileNameField.setFont(Ikeyman.defaultMonospacedFont);
        dirNameField.setFont(Ikeyman.defaultMonospacedFont);
      } 
      
      // Text of the file field at creation, before any typing.
      currentFileName = fileNameField.getText();
      // One listener instance is shared, so typing into either field sets the same flag that
      // itemStateChanged checks.
      keyTypedListener = new KeyTypedListener(this);
      fileNameField.addKeyListener(keyTypedListener);
      dirNameField.addKeyListener(keyTypedListener);
      
      KMUtil.debugMsg("KeyDbFileDialog::populateInputFields() 9999");  
   }
   
   protected void populateButtons() {
      KMUtil.debugMsg("KeyDbFileDialog::populateButtons() 0000");
                  
      browseButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_BROWSE"));
      okButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_OK"));
      cancelButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_CANCEL"));
      helpButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_HELP"));

      // actionPerformed dispatches on these command strings, not on the button objects.
      browseButton.setActionCommand("Browse");
      okButton.setActionCommand("OK");
      cancelButton.setActionCommand("Cancel");
      helpButton.setActionCommand("Help");

      browseButton.addActionListener(this);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      helpButton.addActionListener(this);
      
      if (!Ikeyman.isHelpAvailable())
          helpButton.setEnabled(false);
        
      KMUtil.debugMsg("KeyDbFileDialog::populateButtons() 9999");  
   }

   protected void setToolTips() {
      KMUtil.debugMsg("KeyDbFileDialog::setToolTips() 0000");
            
      typeChoice.setToolTipText(Ikeyman.getNLSResString("GUI_MSG_TIP_DBTYPE_CHOICE"));
      fileNameField.setToolTipText(Ikeyman.getNLSResString("GUI_MSG_TIP_DBFILE_NAME"));
      dirNameField.setToolTipText(Ikeyman.getNLSResString("GUI_MSG_TIP_FILE_LOCATION"));

      KMUtil.debugMsg("KeyDbFileDialog::setToolTips() 9999");     
   }
   
   public String getFileName()  { 
      KMUtil.debugMsg("KeyDbFileDialog::getFileName(), fileName="+fileName);
      // Null after Cancel or window close; the OK branch treats a null result of trimBlankSpace as
      // a blank name.
      return KMUtil.trimBlankSpace(fileName);
   }
   
   public String getDirName()  {
      KMUtil.debugMsg("KeyDbFileDialog::getDirName(), dirName="+dirName);
      return KMUtil.trimBlankSpace(dirName);
   }
   
   /**
    * Returns the dialog's own array, so a caller that changes it also changes what the dialog
    * holds.
    */
   public int[] getKeyDbTypes() {
      return this.types;
   }

   public static String getKeyDbTypeNLSName(int keyDbType)  {
      
      return Ikeyman.getDatabaseNLSTypeName(keyDbType);
   }

   /**
    * Reads the untranslated selection, and retries a 0 result once after loadCMSProvider succeeds
    * with no JNI load error. The result is also kept in keyStoreIndex, which the OK branch checks.
    */
   public int getSelectedKeyDbType() 
   {
	   // The English name is needed because getDbTypeFromKeyStore is given English names and not
	   // the localized token labels.
	   String selection = typeChoice.getUnTranslatedItem().toString();

	      keyStoreIndex = KeyStoreManager.getDbTypeFromKeyStore(selection);
		  if(keyStoreIndex==0 ) {
		
			if(KeyStoreManager.loadCMSProvider() && !Ikeyman.jniLoadErr()) {
				keyStoreIndex = KeyStoreManager.getDbTypeFromKeyStore(selection);
			}	
		  }
	   
	   KMUtil.debugMsg("KeyDbFileDialog::getSelectedKeyDbType(), keyStoreIndex=" + keyStoreIndex);
      return keyStoreIndex;
   }
   
   

   public void actionPerformed(ActionEvent a) {
      File file;
      Object source = a.getSource();
      String arg = a.getActionCommand();

      KMUtil.debugMsg("KeyDbFileDialog::actionPerformed() 0000, source=" + source 
                + ", arg=" +arg);

      // OK copies both fields into the result fields before validating, so even a blank name is
      // visible to the getters.
      if (arg.equals("OK")) {

         fileName = fileNameField.getText();
         dirName = dirNameField.getText();
         // A blank name is reported only when the type is not 2, whose fields itemStateChanged
         // empties and disables; either way the dialog hides with the blank name kept.
         if (KMUtil.trimBlankSpace(fileName) == null) {
			 if(this.keyStoreIndex != 2){
					KMFrame.errorHandler(KMAWTUtil.getFrame(this), 
                      KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_INVALID_FILE_PATH_NAME"));
			 }

            fileNameField.requestFocus();
            this.setVisible(false);
         } else {
       
         // Adds a trailing separator, e.g. "/tmp" becomes "/tmp/", so dirName+fileName forms a
         // path.
         if (dirName == null)
             dirName = currWorkingDirName; 
         // correct the dir name.
         if (!dirName.endsWith(java.io.File.separator)) { 
            dirName = dirName+java.io.File.separator;
         }

         // The overwrite prompt is skipped only when overwrite was already confirmed and both
         // names equal browserFileName and browserDirName.
         if (!Ikeyman.isOverwriteConfirmedFileDialog() 
           || !fileName.equals(browserFileName) || !dirName.equals(browserDirName)) {
            if (mode == 1) {
               KMUtil.debugMsg("KeyDbFileDialog::actionPerformed() 1000");      
               file = new File(dirName+fileName);
               KMUtil.debugMsg("KeyDbFileDialog::actionPerformed() 1010");      
               if (file.exists()) { 
                  KMUtil.debugMsg("KeyDbFileDialog::actionPerformed() 1020");      
                  if ( (KMFrame.showConfirmDialog(
                        KMAWTUtil.getFrame(this), 
                        Ikeyman.getNLSResString("GUI_DIALOG_QST_OVERWRITE_KDB_FILE"),
                        JOptionPane.YES_NO_OPTION)) != JOptionPane.YES_OPTION) {
                     fileNameField.requestFocus();

					// Returning without hiding keeps the dialog open so the user can enter another
					// name.
					return;
                  }
               }
            } 
         }
         
         this.setVisible(false);         
         }
      }
      else if (arg.equals("Cancel")) {
         // Clears both results so the getters report nothing chosen.
         KMUtil.debugMsg("KeyDbFileDialog::actionPerformed() 0700, Cancel button is hit");
         fileName = null;
         dirName = null;
         this.setVisible(false);
		isMSOpenCancelled = true;
      }
      else if (arg.equals("Browse")) {
         KMUtil.debugMsg("KeyDbFileDialog::actionPerformed() 0800, Browse button is hit");
         // Type code of the current selection, used both for the extension filter and to record
         // the chosen directory.
         int type =  KeyStoreManager.getDbTypeFromKeyStore(typeChoice.getUnTranslatedItem().toString());
         JFileChooser chooser = new JFileChooser(KMSystem.getWorkingDirName());
		 chooser.setFileHidingEnabled(KMFrame.hideHiddenFiles);
		 // Enlarge the file chooser under the Windows look and feel.
		if ( KMFrame.isWindowLookAndFeel() ) {
			// The chooser is sized from the Browse button: an 80 by 25 button gives 480 by 250.
			chooser.setPreferredSize(new Dimension( ((JComponent)source).getWidth()*6, ((JComponent)source).getHeight()*10 ) );
		}
         String fileExtension = KeyStoreManager.getKeyDbFileExtensionWithType(
		 		typeChoice.getUnTranslatedItem().toString());
         // A known extension for a type other than 3 or 4 filters the chooser and preselects "*"
         // plus that extension.
         if(fileExtension != null && type != 4 && type != 3) {
            chooser.addChoosableFileFilter(new KMFilenameFilter(fileExtension,
							Ikeyman.getNLSResString("GUI_LABEL_DBTYPE")));
            chooser.setSelectedFile(new File("*"+fileExtension));
         } else if (fileNameField.getText() != null && fileNameField.getText().lastIndexOf(".") !=-1){
            fileExtension = fileNameField.getText().substring(fileNameField.getText().lastIndexOf("."));
            chooser.addChoosableFileFilter(new KMFilenameFilter(fileExtension, 
										Ikeyman.getNLSResString("GUI_LABEL_DBTYPE")));
	       chooser.setSelectedFile(new File("*"+fileExtension));
         }
         Dimension dialogSize = chooser.getSize();
         // Centers on the screen using the size the chooser reports at this point.
         chooser.setLocation((Ikeyman.screenSize.width - dialogSize.width)/2, 
                               (Ikeyman.screenSize.height - dialogSize.height)/2);
         // A non-empty location field overrides the chooser's starting working directory.
         if(dirNameField.getText() != null && !dirNameField.getText().equals(""))
			chooser.setCurrentDirectory(new File(dirNameField.getText()));
         int returnV = 0;

		 // Mode 0 shows an Open dialog and every other mode shows a Save dialog.
		 if(mode == 0) 
			returnV = chooser.showOpenDialog( null);
		 else  
         	returnV = chooser.showSaveDialog( null);

         if(returnV == JFileChooser.APPROVE_OPTION) {
            // The chosen file is split into the name field and its parent directory, which gets a
            // trailing separator.
            fileName = chooser.getSelectedFile().getName();
            fileNameField.setText(fileName);
            dirName = chooser.getSelectedFile().getParent();
   	    
            if (!dirName.endsWith(java.io.File.separator)) 
				dirName = dirName + java.io.File.separator;

            dirNameField.setText(dirName);
			
   	    	// Records the directory as the working directory for this type.
   	    	KMSystem.setCurrentWorkingDirName(dirName, type);
         }else if(returnV == JFileChooser.CANCEL_OPTION){

         }else if( returnV == JFileChooser.ERROR_OPTION) {
			 KMFrame.errorHandler(KMAWTUtil.getFrame(this), 
                      KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_NOT_OPENED"));                                        
         }      
      }
      else if (arg.equals("Help")) {
         Ikeyman.showHelpWindow(this, "packages.html");
      }
      KMUtil.debugMsg("KeyDbFileDialog::actionPerformed() 9999");           
   }
 
   /**
    * JComboBox fires this for the deselected item and then for the newly selected one; the handler
    * ignores the state, so the later SELECTED event decides the final field contents.
    */
   public void itemStateChanged(ItemEvent e) {
      Object item = e.getItem();
      Object source = e.getSource();

      // Turns the localized token labels back into the English names that KeyStoreManager is
      // given.
      if (item != null) {
     	if(item.toString().equalsIgnoreCase(Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_JAVA_PKCS11")) == true) {
		  item = "Java Cryptographic Token"; 
		}
		if(item.toString().equalsIgnoreCase(Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_CMS_PKCS11")) == true) {
		  item = "CMS Cryptographic Token"; 
		}
	  }
      KMUtil.debugMsg("KeyDbFileDialog::itemStateChanged() 0000, item=" +item
           +", source=" +source );
           
      int selectedIndex = typeChoice.getSelectedIndex();
      KMUtil.debugMsg("KeyDbFileDialog::itemStateChanged() 0030, selectedIndex=" +selectedIndex);

   	  // A 0 result is retried once if loadCMSProvider succeeds; unlike getSelectedKeyDbType, this
   	  // does not check jniLoadErr.
   	  keyStoreIndex = KeyStoreManager.getDbTypeFromKeyStore(item.toString());
	  if(keyStoreIndex==0 ) {
		if(KeyStoreManager.loadCMSProvider()){
			keyStoreIndex = KeyStoreManager.getDbTypeFromKeyStore(item.toString());
			KMUtil.debugMsg("KeyDbFileDialog::itemStateChanged() 0035 selection=" + item.toString()
						+ " keyStoreIndex=" + keyStoreIndex);
		}
	  }

      // Re-enables the fields, since an earlier choice of type 2 may have disabled them.
      fileNameField.setEditable(true);
      dirNameField.setEditable(true);
      browseButton.setEnabled(true);
      
      // For types 3 and 4, an existing default file is split into name and directory, e.g.
      // "/a/b/x.db" gives "x.db" and "/a/b/"; a missing default keeps its full text and uses the
      // initial working directory.
      if ((keyStoreIndex == 4) || (keyStoreIndex == 3)) {
		    String defaultFileName = KeyStoreManager.getDefaultKeyDbFileName(item.toString());
			File defaultFile = new File(defaultFileName);
			
			if(defaultFile.exists()) {
				String name = defaultFile.getName();
				String fullPathName = defaultFile.getPath();
				String dirPath = fullPathName.substring(0, fullPathName.lastIndexOf(name));
				
				fileNameField.setText(name);
				dirNameField.setText(dirPath);
			}else {
				fileNameField.setText(defaultFileName);
	         	dirNameField.setText(currWorkingDirName);			
			}

	  } else if(keyStoreIndex == 2) {
	         KMUtil.debugMsg("KeyDbFileDialog::itemStateChanged() 0040");
	         fileNameField.setText("");
	         dirNameField.setText("");
	         fileNameField.setEditable(false);
	         dirNameField.setEditable(false);
	         browseButton.setEnabled(false);	  
	  }else {
	     // This local name hides the field, so the field keeps its initial value.
	     String currWorkingDirName = KMSystem.getWorkingDirName(KeyStoreManager.getDbTypeFromKeyStore(item.toString()));
           String defaultKeyDbFileName = KeyStoreManager.getDefaultKeyDbFileName(item.toString());
     	   // The existing comment covers the choice between keeping and resetting; the lines below
     	   // show how each is done.
     	   String fileName = fileNameField.getText();
  		  // Keeps the user's text when something was typed; otherwise the fields are reset for the
  		  // new type, which is kept in pastKeyStoreIndex.
  		  if(keyTypedListener.isTextFieldTyped()) {
  		  	  // keep the typed base name, swap in the default extension
  		  	  int dot = fileName.lastIndexOf(".");
  		  	  // Only the extension changes, e.g. typed "mykeys.old" with default "key.new" gives
  		  	  // "mykeys.new", and the location stays as typed.
  		  	  String baseName = (dot == -1) ? fileName : fileName.substring(0, dot);
         	fileNameField.setText(baseName
	      		 				+ defaultKeyDbFileName.substring(defaultKeyDbFileName.lastIndexOf(".")));
    	  }else{
	      // The type is recorded only when the fields are reset.
	      this.pastKeyStoreIndex = keyStoreIndex;
         	fileNameField.setText(defaultKeyDbFileName);
     	    	dirNameField.setText(currWorkingDirName);
    	}
	}

      KMUtil.debugMsg("KeyFileDialog::itemStateChanged() 9999");           
   }
   
   public void processFocusEvent(FocusEvent e) {
      // Every focus event on the dialog moves focus to OK.
      okButton.requestFocus();
   }

   /**
    * Remembers whether a key was ever typed in the file or location field; nothing in this class
    * clears the flag.
    */
   static class KeyTypedListener extends KeyAdapter {
      boolean isTextFieldTyped;
      private final KeyDbFileDialog owner;
      
      KeyTypedListener(KeyDbFileDialog diag) {
      	owner = diag;
      }
      
    public void keyTyped(KeyEvent e) {
    
         setTextFieldTyped(true);
   	
   }
   
   public boolean isTextFieldTyped() {
      return isTextFieldTyped;
   }

   public void setTextFieldTyped(boolean  isTextFieldTyped) {
      this.isTextFieldTyped = isTextFieldTyped;
   }
   
   }

   /**
    * Closing the window clears both results and hides the dialog like Cancel, but leaves
    * isMSOpenCancelled unchanged.
    */
   static class DiagAdapter extends WindowAdapter {
      private final KeyDbFileDialog owner;
      
      DiagAdapter(KeyDbFileDialog diag) {
      	
      	owner = diag;
      }
      
       public void windowClosing(WindowEvent e) {
         owner.fileName = null;
         owner.dirName = null;
         owner.setVisible(false);
      }
   }
   /**
    * Stores localized labels for the Java and CMS token types but converts them in both
    * directions, so callers pass and receive the English names "Java Cryptographic Token" and "CMS
    * Cryptographic Token"; other items are stored as their toString text.
    */
   static class IkeymanCombox extends JComboBox {

   	private final KeyDbFileDialog owner;
  
  	IkeymanCombox(KeyDbFileDialog diag) {
      	owner = diag;
  	}
  
   public void insertItemAt(Object o, int i) {
      	Object item = o;
	   
    	  if(item != null) {
      
     	if(item.toString().equalsIgnoreCase("Java Cryptographic Token") == true)
			item = Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_JAVA_PKCS11");  
		else if(item.toString().equalsIgnoreCase("CMS Cryptographic Token") == true)
			item = Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_CMS_PKCS11");   		
		}
	   // Stores the string form, so the model holds only strings.
	   super.insertItemAt(item.toString(), i);
   } 

   public void addItem(Object obj) {
   		Object item = obj;
   		
	    if(item != null && item.toString().equalsIgnoreCase("Java Cryptographic Token") == true)
			item = Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_JAVA_PKCS11");  
		else if(item != null && item.toString().equalsIgnoreCase("CMS Cryptographic Token") == true)
			item = Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_CMS_PKCS11");   
			
		super.addItem(item.toString());
   }
   /**
    * Selected item with token labels turned back into English names, used when looking up type
    * codes.
    */
   public Object getUnTranslatedItem() {
		Object item = super.getSelectedItem();
		   
    	  if(item != null && item.toString().equalsIgnoreCase(Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_JAVA_PKCS11")) == true)
			item = "Java Cryptographic Token";  
		else if(item != null && item.toString().equalsIgnoreCase(Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_CMS_PKCS11"))== true)
			item = "CMS Cryptographic Token";   

		return item;
   }
   
   /**
    * Overrides the JComboBox method, so every caller of getItemAt gets English token names.
    */
   public Object getItemAt(int i) {
		Object item = super.getItemAt(i);
		
    	  if(item != null && item.toString().equalsIgnoreCase(Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_JAVA_PKCS11")) == true)
			item = "Java Cryptographic Token";  
		else if(item != null && item.toString().equalsIgnoreCase(Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_CMS_PKCS11"))== true)
			item = "CMS Cryptographic Token";   

		return item;
   }
   
   /**
    * English token names are translated so they match the stored localized labels; null clears the
    * selection.
    */
   public void setSelectedItem(Object obj) {
    Object item = obj;

	  if(item == null) 
	  	super.setSelectedItem(null);
      else {	
	   if(item != null && item.toString().equalsIgnoreCase("Java Cryptographic Token") == true)
			item = Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_JAVA_PKCS11");  
		else if(item != null && item.toString().equalsIgnoreCase("CMS Cryptographic Token") == true)
			item = Ikeyman.getNLSResString("GUI_LABEL_DBTYPE_CMS_PKCS11");   
			
		super.setSelectedItem(item.toString());
	  }
   }   
   
   }
}
