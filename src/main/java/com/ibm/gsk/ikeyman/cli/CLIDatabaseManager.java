/*
 * Carries out the command-line key database operations: create, password change, password stash,
 * format conversion and delete. Each one first calls init() on the CLIDatabaseInfo it receives,
 * then reads the name, password, type and expiry from it. Most handles come from makeKeyDatabase,
 * which maps type 1, 2 or 3 to the CMS, WEBDB or SSLight class. Operations on an existing database
 * open it through its operator and close it in a finally block, so the close runs even when the
 * work fails. Only type 1 can stash a password. Separate helpers find or initialize a
 * cryptographic token by label and open it, printing localized messages instead of throwing.
 */
package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.CMSKeyDatabase;
import com.ibm.gsk.ikeyman.basic.CryptographicToken;
import com.ibm.gsk.ikeyman.basic.KMException;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyDatabase;
import com.ibm.gsk.ikeyman.basic.KeyDatabaseException;
import com.ibm.gsk.ikeyman.basic.KeyDatabaseOperatorNullException;
import com.ibm.gsk.ikeyman.basic.SSLightKeyDatabase;
import com.ibm.gsk.ikeyman.basic.WEBDBKeyDatabase;
import com.ibm.gsk.ikeyman.ikeycmd;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

public class CLIDatabaseManager
    implements CLIConstants
{

    /**
     * Builds the handle, refuses to overwrite an existing file, creates the database, and then
     * optionally stashes the password. The stash runs after creation, so a stash failure (for
     * example, a type other than 1) leaves the new database file in place.
     */
    public static void keyDbCreate (CLIDatabaseInfo dbInfo)
        throws KeyDatabaseException, KeyDatabaseOperatorNullException,
            KMException
    {
        // Make sure it's all initialized...
        //
        dbInfo.init();

        String keyDbFileName = dbInfo.getName();
        String keyDbPassword = dbInfo.getPassword();
        String keyDbFormat   = dbInfo.getExtension();
        long keyDbExpire     = dbInfo.getExpire();
        int keyDbType        = dbInfo.getDbType();

        ikeycmd.debugMsg ("Entered CLIDatabaseManager.keyDbCreate" );
        ikeycmd.debugMsg ("KeyDbFileName: " + keyDbFileName );
        ikeycmd.debugMsg ("keyDbPassword: ********" );
        ikeycmd.debugMsg ("keyDbType:  " + keyDbType);
	    ikeycmd.debugMsg ("\n" );

        // The extension is added only when the name contains no dot anywhere: "keys" with format
        // "kdb" becomes "keys.kdb", while "keys.p12" is kept as given.
        if ((keyDbFormat != null) &&
            (keyDbFileName.indexOf(".") == -1)) {

            // The file name has no extension, so append the default one.
            //
            keyDbFileName = keyDbFileName + "." + keyDbFormat;
        }

        // The handle is built before the existence check, so an unknown type is reported even when
        // the file already exists.
        KeyDatabase keyDb = makeKeyDatabase (keyDbType, keyDbFileName, keyDbPassword,
                                             keyDbExpire);

        File f;
        // See if the database already exists
        //
        ikeycmd.debugMsg("Checking to see if database " + keyDbFileName + " already exists" + "\n" );
        f = new File(keyDbFileName);
        if (f.exists()) {
            // This is an error condition
            //
            throw new KeyDatabaseException (KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_ALREADY_EXISTS"));
        }

        keyDb.getKeyDatabaseOperator().create();
        ikeycmd.debugMsg("Checking to see if we should stash the password....");
        if (dbInfo.getStash())
        {
            ikeycmd.debugMsg("Stash = true\n");
            ikeycmd.debugMsg("Calling stash API: keyDbStashPw()");
            // keyDbStashPw calls init() again and reads the name back from dbInfo, so the extended
            // name is stored first so that the stash matches the file just created.
            dbInfo.setName (keyDbFileName);
            keyDbStashPw (dbInfo);
        }
        else
        {
            ikeycmd.debugMsg("Stash = false\n");
        }
    }

    /**
     * Opens the database with the old password, changes it to the new one with the given expiry,
     * and closes it in finally. When a stash is requested, the new password is stashed only after
     * the change succeeds.
     */
    public static void keyDbChangePw (CLIDatabaseInfo dbInfo)
        throws KeyDatabaseException, KeyDatabaseOperatorNullException
    {
        // Make sure it's all initialized...
        //
        dbInfo.init();

        String keyDbFileName = dbInfo.getName();
        String keyDbPassword = dbInfo.getPassword();
        String keyDbNewPassword = dbInfo.getNewPassword();
        long keyDbExpire     = dbInfo.getExpire();
        int keyDbType        = dbInfo.getDbType();
        boolean needsStash   = dbInfo.getStash();

	    ikeycmd.debugMsg("KeyDbFileName: " + keyDbFileName );
	    ikeycmd.debugMsg("keyDbPassword: ********" );
	    ikeycmd.debugMsg("keyDbType:  " + keyDbType);
	    ikeycmd.debugMsg("\n" );

        // Be sure that if needsStash is true, it can be stashed
        // (only type 1, CMS, databases support a stash file)...
        //
        if ((keyDbType == 1) &&
            (needsStash == true)) {
            // Built with the two-argument CMS constructor rather than makeKeyDatabase; the expiry
            // reaches the database only through changeKeyDbPwd.
            KeyDatabase keyDb = new CMSKeyDatabase (keyDbFileName, keyDbPassword);
            keyDb.getKeyDatabaseOperator().open();
            try {
                keyDb.getKeyDatabaseOperator().changeKeyDbPwd (keyDbPassword, keyDbNewPassword,
                                                               keyDbExpire);
                // The new password is stashed, not the old one, so the stash file matches the
                // database after the change.
                CMSKeyDatabase.stashKeyDbPwd (keyDbFileName, keyDbNewPassword);
            } finally {
                keyDb.getKeyDatabaseOperator().close();
            }
        }
        else if (needsStash == true) {
            throw new KeyDatabaseException (KMSystem.getNLSErrString("GSKKM_CLI_ERR_STASH_DB_TYPE"));
        }
        else {
            KeyDatabase keyDb = makeKeyDatabase (keyDbType, keyDbFileName, keyDbPassword,
                                                 keyDbExpire);
            keyDb.getKeyDatabaseOperator().open();
            try {
                keyDb.getKeyDatabaseOperator().changeKeyDbPwd (keyDbPassword, keyDbNewPassword,
                                                               keyDbExpire);
            } finally {
                keyDb.getKeyDatabaseOperator().close();
            }
        }
    }

    /**
     * Requires type 1 and writes the current password to the stash through CMSKeyDatabase, holding
     * the database open for the duration and closing it in finally. keyDbCreate calls this after
     * setting the final file name in dbInfo.
     */
    public static void keyDbStashPw (CLIDatabaseInfo dbInfo)
        throws KeyDatabaseOperatorNullException, KeyDatabaseException
    {
        // Make sure it's all initialized...
        //
        dbInfo.init();

        String keyDbFileName = dbInfo.getName();
        String keyDbPassword = dbInfo.getPassword();
        int keyDbType        = dbInfo.getDbType();

        // See that we're an appropriate database type (1, CMS)...
        //
        if (keyDbType != 1) {
            throw new KeyDatabaseException (KMSystem.getNLSErrString("GSKKM_CLI_ERR_STASH_DB_TYPE"));
        }

        // Construct a stash file name...
        //
        StringTokenizer st = new StringTokenizer (keyDbFileName, ".");
        String keyDbFileBaseName = st.nextToken();
        st.nextToken();
        String keyStashFileName = keyDbFileBaseName + ".sth";

	    ikeycmd.debugMsg("KeyDbFileName: " + keyDbFileName );
        ikeycmd.debugMsg("keyDbPassword: ********" );
        ikeycmd.debugMsg("keyDbType:  " + keyDbType);
	    ikeycmd.debugMsg("\n" );

        // Opening first means a wrong password or missing file fails here, before any stash is
        // written.
        KeyDatabase keyDb = new CMSKeyDatabase (keyDbFileName, keyDbPassword);
        keyDb.getKeyDatabaseOperator().open();
        try {
            ikeycmd.debugMsg("Calling stashKeyDbPw(" + keyDbFileName + ", ********)\n" );
            CMSKeyDatabase.stashKeyDbPwd (keyDbFileName, keyDbPassword);
        } finally {
            keyDb.getKeyDatabaseOperator().close();
        }
    }

    /**
     * Converts a database to another type by building a second handle under the new extension and
     * recreating it from the old database's saved contents. The old database stays open throughout
     * and is closed in finally.
     */
    public static void keyDbConvert(CLIDatabaseInfo dbInfo)
        throws KeyDatabaseException, KeyDatabaseOperatorNullException,
            IOException
    {
        // Make sure it's all initialized...
        //
        dbInfo.init();

        String keyDbFileName   = dbInfo.getName();
        String keyDbPassword   = dbInfo.getPassword();
        int keyDbType          = dbInfo.getDbType();
        int newKeyDbType       = dbInfo.getNewDbType();
        long keyDbExpire       = dbInfo.getExpire();
        String newKeyDbExtension = dbInfo.getNewExtension();

	    ikeycmd.debugMsg("KeyDbFileName: " + keyDbFileName);
	    ikeycmd.debugMsg("keyDbPassword: ********");
	    ikeycmd.debugMsg("keyDbType:  " + keyDbType);
	    ikeycmd.debugMsg("\n");

        // Open a handle on the existing database...
        //
        KeyDatabase keyDb = makeKeyDatabase (keyDbType, keyDbFileName, keyDbPassword, keyDbExpire);

        // Now we want to make a new database which will be used to RECREATE
        // the old one...We need the name, password and type...
        //
        // Only a dot in the file's own name starts its extension: "d.x/a.kdb" gives "d.x/a.class",
        // and "d.x/a" gives "d.x/a.class".
        String newKeyDbName = KMUtil.stripExtension (keyDbFileName) + "." + newKeyDbExtension;

	    ikeycmd.debugMsg("\nnewName: " + newKeyDbName);
        ikeycmd.debugMsg("newDbType: " + newKeyDbType);
	    ikeycmd.debugMsg("keyDbPassword: ********");
        ikeycmd.debugMsg("\n");

        // Both handles are built before anything is opened, so an invalid old or new type throws
        // before either file is touched.
        KeyDatabase newKeyDb = makeKeyDatabase (newKeyDbType, newKeyDbName, keyDbPassword,
                                               keyDbExpire);

        // First, we have to save off the old database...
        //
        keyDb.getKeyDatabaseOperator().open();
        try {
            // save() runs before reCreate, so the new database is filled from the old one's
            // current, written-out state.
            keyDb.getKeyDatabaseOperator().save();

            // Next we tell the new database to create itself
            // using the data from the old one.
            //
            ikeycmd.debugMsg("Recreating keyDb: " + keyDbFileName + "\n");
            newKeyDb.reCreate (keyDb);

            // We'll check that the new database is operating
            // properly...
            //
            ikeycmd.debugMsg("Verifying that " + newKeyDbName + " is functioning properly\n");
            // Opening and then closing the new database right away checks that it can be read with
            // the same password. A failure here propagates after the old database is closed.
            newKeyDb.getKeyDatabaseOperator().open();
            newKeyDb.getKeyDatabaseOperator().close();
        } finally {
            keyDb.getKeyDatabaseOperator().close();
        }
    }

    /**
     * Deletes the database, then deletes the matching .sth file when the extension is "kdb".
     */
    public static void keyDbDelete (CLIDatabaseInfo dbInfo)
        throws KeyDatabaseException, IOException
    {
        // Make sure it's all initialized...
        //
        dbInfo.init();

        String keyDbFileName   = dbInfo.getName();
        String keyDbPassword   = dbInfo.getPassword();
        int keyDbType          = dbInfo.getDbType();
        long keyDbExpire       = dbInfo.getExpire();

	    ikeycmd.debugMsg("KeyDbFileName: " + keyDbFileName);
	    ikeycmd.debugMsg("keyDbPassword: ********");
	    ikeycmd.debugMsg("keyDbType:  " + keyDbType);
	    ikeycmd.debugMsg("\n");


        // Get a handle on the database to delete...
        //
        KeyDatabase keyDb = makeKeyDatabase
            (keyDbType, keyDbFileName, keyDbPassword, keyDbExpire);

        // Call delete on the KeyDatabase...
        //
        ikeycmd.debugMsg("Deleteing " + keyDbFileName + "\n");
        // The database is deleted through its handle without being opened first.
        keyDb.delete();

        // Let's delete the stash file too if the extension is kdb...
        //
        // The name is cut at its last dot, so "my.keys.kdb" gives "my.keys.sth"; a name with no dot
        // has no extension and no stash.
        int dot = keyDbFileName.lastIndexOf(".");
        // Math.max keeps substring valid when there is no dot. The empty base that results is
        // never used, because the extension is then null.
        String keyDbFileBaseName = keyDbFileName.substring (0, Math.max (dot, 0));
        String extension = (dot == -1) ? null : keyDbFileName.substring (dot + 1);

        if (extension != null) {
            // The comparison is exact and case-sensitive, so "keys.KDB" keeps its stash file.
            if (extension.compareTo ("kdb") == 0) {
                // Found it, so let's delete the stash...
                //
                String keyStashFile = keyDbFileBaseName + ".sth";

                File f = new File (keyStashFile);
                if (f.exists()) {
                    ikeycmd.debugMsg("Deleting the stash file\n");
                    f.delete();
                }
            }
        }
    }

    /**
     * Reports whether any token is configured. A KMException from the check counts as no token, so
     * callers go on to initialize one.
     */
    protected static boolean cryptographicTokenExists () {
        try {
            if (CryptographicToken.exists() == false) {
                return false;
            }

            return true;
        }
        catch (KMException e) {
            return false;
        }
    }

    /**
     * Opens the token with the given label and returns it. In every failure path it prints a
     * localized message and returns ct unchanged: an empty or null label list, an unknown label,
     * or a KMException. With the null that makeCryptoDatabase passes in, such failures yield null.
     */
    protected static CryptographicToken cryptoOpen (CryptographicToken ct,
                                                    String label,
                                                    String cryptoPassword) {
        Vector tokenLabels = null;

        try {
            tokenLabels = CryptographicToken.getTokenLabelList ();

            if ((tokenLabels == null) ||
                    (tokenLabels.size() == 0)) {
                System.out.println (KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_ERROR"));
                return ct;
            }

            String newToken = label;

            if (CryptographicToken.tokenLabelExists(newToken) == true) {
                ct = new CryptographicToken(newToken);
                if (ct != null)
                {
                    // A token that needs a password and is closed is opened with cryptoPassword.
                    // Every other case, including a password-protected token that is already open,
                    // prints the "password not required" message and opens without one.
                    if ((ct.isPasswordRequired() == true) && (ct.isOpen() == false)) {
                        ct.open (cryptoPassword);
                    }
                    else
                    {
                       String GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_PASSWORD_NOT_REQUIRED = KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_PASSWORD_NOT_REQUIRED");
                       System.out.println(GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_PASSWORD_NOT_REQUIRED);
                       ct.open();
                    }
                }
            }
            else //tokenLabel does not exist in the tokenLabels list
            {
                String GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST = KMSystem.getNLSErrString("GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST");
                // The label is inserted into the localized message pattern before it is printed.
                GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST= MessageFormat.format(GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST,new Object[]{newToken});
                System.out.println(GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_LABEL_NOT_EXIST);
            }
            return ct;
        }
        catch (KMException e) {
            System.out.println (KMSystem.getNLSErrString("GSKKM_ERR_NO_TOKEN_PRESENT"));
            return ct;
        }
    }

    /**
     * Opens the token labelled cryptoLabel, first initializing the token with cryptoInitPassword
     * when none exists. The result may be null when the token cannot be opened, so callers must
     * check it.
     */
    public static CryptographicToken makeCryptoDatabase (int keyDbType, String cryptoLabel,
                                        String cryptoInitPassword, String cryptoPassword)
                                        throws KeyDatabaseException {
        CryptographicToken rc = null;
        CryptographicToken ct = null;

        try {
            // Let's see if we already have a Cryptographic Token configured...
            //
            if (cryptographicTokenExists() == true) {
                rc = cryptoOpen (ct, cryptoLabel, cryptoPassword);
                return rc;
            }
            else {
                // The token doesn't exist, so we'll have to create it...
                //
                CryptographicToken.init (cryptoInitPassword);
                rc = cryptoOpen (ct, cryptoLabel, cryptoPassword);
                return rc;
            }
        }
        catch (KMException e) {
            System.out.println (KMSystem.getNLSErrString("GSKKM_ERR_NO_TOKEN_PRESENT"));
            return null;
        }
    }

    /**
     * Maps the numeric type to a concrete handle class and passes on the file name, password and
     * expiry: 1 gives CMS, 2 gives WEBDB and 3 gives SSLight. Callers then create, open or delete
     * the database through the handle.
     */
    public static KeyDatabase makeKeyDatabase (int keyDbType, String keyDbFileName,
                                               String keyDbPassword,
                                               long keyDbExpire) throws KeyDatabaseException {
        KeyDatabase rc;

        ikeycmd.debugMsg("makeKeyDatabase: Making a new database of type: " + keyDbType +
                 "\n" );
        switch (keyDbType) {
            case 1: // CMS
                rc = new CMSKeyDatabase (keyDbFileName, keyDbPassword, keyDbExpire);
                break;
            case 2: // WEBDB
                rc = new WEBDBKeyDatabase (keyDbFileName, keyDbPassword, keyDbExpire);
                break;
	        case 3: // SSLight
                rc = new SSLightKeyDatabase (keyDbFileName, keyDbPassword, keyDbExpire);
                break;
            // Any other type value, such as 0 or 4, throws the localized invalid-type error, which
            // every caller passes on unchanged.
            default:
                throw new KeyDatabaseException
                    (KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE"));
        }

        return rc;
    }

}
