/*
 * Parses a -keydb command line into a CLIDatabaseInfo and runs the matching CLIKeyStoreManager
 * operation. The second argument picks the action by its index in ACTIONS. The remaining arguments
 * are option and value pairs that fill the info object; only -stash takes no value. Any usage
 * error prints a numbered help message through displayHelp and exits with code 1, so parsing never
 * goes past a bad argument. A failing operation prints its message and also exits with code 1.
 */
package com.ibm.gsk.ikeyman;

import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.cli.CLIDatabaseInfo;
import com.ibm.gsk.ikeyman.cli.CLIKeyStoreManager;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The key manager's command line: ikeycmd -keydb -create|-changepw|-stashpw|-convert|-delete|
 * -expiry|-list with the options -db, -pw, -new_pw, -type, -new_format, -expire, -stash, and
 * -crypto with -tokenlabel for a cryptographic token.
 */
public class ikeycmd {

	/** Actions of CLIDatabaseInfo. */
	private static final String[] ACTIONS = { "-create", "-changepw", "-stashpw", "-delete", "-expiry", "-list", "-convert" };

	public static void main(String[] args) {
		if (args.length < 2 || !args[0].equalsIgnoreCase("-keydb")) {
			displayHelp(null, 100);
		}
		int action = 0;
		while (action < ACTIONS.length && !ACTIONS[action].equalsIgnoreCase(args[1])) {
			action++;
		}
		if (action == ACTIONS.length) {
			displayHelp(args[1], 101);
		}
		// The info object gets the action index plus one, so -list at index 5 is passed as 6.
		CLIDatabaseInfo info = new CLIDatabaseInfo(action + 1);
		for (int i = 2; i < args.length; i++) {
			// Options match case-insensitively, but their values keep their case.
			String option = args[i].toLowerCase();
			if (option.equals("-stash")) {
				info.setStash(true);
				continue;
			}
			// Every remaining option needs a value, so a trailing option without one stops with
			// message 102.
			if (i + 1 >= args.length) {
				displayHelp(option, 102);
			}
			String value = args[++i];
			if (option.equals("-db")) {
				info.setName(value);
			} else if (option.equals("-pw")) {
				info.setPassword(value);
			} else if (option.equals("-new_pw")) {
				info.setNewPassword(value);
			} else if (option.equals("-expire")) {
				info.setExpire(Long.parseLong(value));
			} else if (option.equals("-type")) {
				setType(info, value);
			} else if (option.equals("-new_format")) {
				int type = typeOf(value);
				info.setNewDbType(type);
				// The extension table is indexed by type minus one, so pkcs12 (8) gives "p12" and
				// cms (1) gives "kdb".
				info.setNewExtension(new String[] { "kdb", "", "class", "", "", "jks", "jck", "p12" }[type - 1]);
			} else if (option.equals("-crypto")) {
				info.setName(value);
				// -crypto names a token instead of a file and fixes the database type at 10.
				info.setDbType(10);
			} else if (option.equals("-tokenlabel")) {
				info.setTokenLabel(value);
			} else {
				displayHelp(option, 102);
			}
		}
		try {
			switch (action) {
				case 0: CLIKeyStoreManager.keyDbCreate(info); break;
				case 1: CLIKeyStoreManager.keyDbChangePw(info); break;
				case 2: CLIKeyStoreManager.keyDbStashPw(info); break;
				case 3: CLIKeyStoreManager.keyDbDelete(info); break;
				case 4: CLIKeyStoreManager.keyDbExpiry(info); break;
				case 5: CLIKeyStoreManager.keyDblist(); break;
				// Only index 6, -convert, can reach the default branch.
				default: CLIKeyStoreManager.keyDbConvert(info); break;
			}
		} catch (Exception e) {
			debugMsg("ikeycmd::main() 8000, " + e);
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * The CLI type of a -type or -new_format name: cms 1, sslight 3, jks 6, jceks 7, pkcs12 8.
	 */
	private static int typeOf(String name) {
		String[] names = { "cms", "sslight", "jks", "jceks", "pkcs12" };
		int[] types = { 1, 3, 6, 7, 8 };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return types[i];
			}
		}
		// displayHelp exits the program, so callers never see this 0 in a normal run.
		displayHelp(name, 103);
		return 0;
	}

	private static void setType(CLIDatabaseInfo info, String name) {
		int type = typeOf(name);
		// cms and sslight are set by number, while the Java key store types are passed by name.
		if (type == 1 || type == 3) {
			info.setDbType(type);
		} else {
			info.setDbType(name);
		}
	}

	public static void debugMsg(String msg) {
		KMUtil.debugMsg(msg);
	}

	/**
	 * Prints the help message with the number, the argument in its place, and ends the program
	 * with exit code 1.
	 */
	public static void displayHelp(String arg, int msgNumber) {
		// The key is CLI_MSG_ plus the number, e.g. CLI_MSG_103 for an unknown type, and the
		// argument fills {0}.
		System.err.println(MessageFormat.format(getNLSResString("CLI_MSG_" + msgNumber), new Object[] { arg }));
		System.exit(1);
	}

	public static String getNLSResString(String key) {
		try {
			return ResourceBundle.getBundle("com.ibm.gsk.ikeyman.ikeyman").getString(key);
		} catch (MissingResourceException e) {
			// A missing resource falls back to the key itself, so help still prints something.
			return key;
		}
	}
}
