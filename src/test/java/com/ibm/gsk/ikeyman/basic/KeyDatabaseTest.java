/*
 * Drives the static keyDb* methods and makeCryptoDatabase of CLIDatabaseManager, filling a
 * CLIDatabaseInfo as the command line would, and checks the files they leave in a temporary
 * folder. Results are then opened through CMSKeyDatabase, SSLightKeyDatabase, KeyStoreManager or
 * CryptographicToken to show they are readable databases of the expected kind.
 */
package com.ibm.gsk.ikeyman.basic;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.gsk.ikeyman.cli.CLIDatabaseInfo;
import com.ibm.gsk.ikeyman.cli.CLIDatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The older key database API as CLIDatabaseManager calls it, working through KeyStoreManager. */
class KeyDatabaseTest {

	@TempDir
	Path dir;

	@Test
	void keyDbCreateMakesCmsWithStashAndSslight() throws Exception {
		// "old.kdb" is stashed, "old.class" is not, and "bare" has no extension; all three start
		// from type 1.
		for (String name : new String[] { "old.kdb", "old.class", "bare" }) {
			CLIDatabaseInfo info = new CLIDatabaseInfo(1);
			info.setName(dir.resolve(name).toString());
			info.setPassword("oldPw1");
			info.setStash(!name.endsWith("class"));
			CLIDatabaseManager.keyDbCreate(info);
		}
		// "bare" gains .kdb and its stash goes beside it; "old.kdb" stashes to old.sth.
		assertTrue(Files.exists(dir.resolve("old.sth")) && Files.exists(dir.resolve("bare.kdb")) && Files.exists(dir.resolve("bare.sth")));
		new CMSKeyDatabase(dir.resolve("old.kdb").toString(), "oldPw1").open();
		// The .class name gave an SSLight database even though the request said type 1.
		new SSLightKeyDatabase(dir.resolve("old.class").toString(), "oldPw1", 0).open();
	}

	@Test
	void makeCryptoDatabaseInitsTheModuleAndOpensTheToken() throws Exception {
		new KeyStoreManager(1, dir.resolve("tok.kdb").toString(), "tokPw1", 0, true).create();
		// The null path comes before makeCryptoDatabase, which is handed the folder itself.
		CryptographicToken.init((String) null);
		CryptographicToken token = CLIDatabaseManager.makeCryptoDatabase(10, "tok", dir.toString(), "tokPw1");
		assertNotNull(token);
		assertTrue(token.isOpen());
		assertEquals("tok", token.getLabel());
	}

	@Test
	void convertAndDeleteCutTheNameAtItsLastDot() throws Exception {
		// The folder name holds a dot, so only the last dot of the file name may be taken as the
		// extension.
		Path sub = Files.createDirectory(dir.resolve("certs.d"));
		CLIDatabaseInfo info = new CLIDatabaseInfo(1);
		info.setName(sub.resolve("a.kdb").toString());
		info.setPassword("pw1");
		info.setStash(true);
		CLIDatabaseManager.keyDbCreate(info);
		info.setNewDbType(3);
		info.setNewExtension("class");
		CLIDatabaseManager.keyDbConvert(info);
		assertTrue(Files.exists(sub.resolve("a.class")));
		CLIDatabaseManager.keyDbDelete(info);
		assertFalse(Files.exists(sub.resolve("a.kdb")) || Files.exists(sub.resolve("a.sth")));
		new KeyStoreManager(1, sub.resolve("plain").toString(), "pw1", 0, true).create();
		info.setName(sub.resolve("plain").toString());
		// "plain" has no dot of its own; getting plain.class shows the folder's dot was not used
		// as the cut.
		CLIDatabaseManager.keyDbConvert(info);
		assertTrue(Files.exists(sub.resolve("plain.class")));
	}
}
