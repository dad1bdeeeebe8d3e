/*
 * Checks that getDbPropertis decrypts values written as ENC(...) around an encrypt result, and
 * leaves plain values such as the url unchanged. A temporary properties file carries the driver,
 * url, username and password. When the username is encrypted but the password is plain, an
 * exception is expected.
 */
package common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class JasyptUtilityTest {

	private static File dbProperties(String username, String password) throws Exception {
		File file = File.createTempFile("db-", ".properties");
		// deleteOnExit removes the temporary file when the JVM ends, even if the test fails.
		file.deleteOnExit();
		Files.writeString(file.toPath(), "driver=org.postgresql.Driver\nurl=jdbc:postgresql://localhost/db\n"
				+ "username=" + username + "\npassword=" + password + "\n");
		return file;
	}

	@Test
	public void readsEncryptedValues() throws Exception {
		String username = "ENC(" + JasyptUtility.encrypt("scott") + ")";
		String password = "ENC(" + JasyptUtility.encrypt("tiger") + ")";

		Properties properties = JasyptUtility.getDbPropertis(dbProperties(username, password).getPath());

		assertEquals("scott", properties.getProperty("username"));
		assertEquals("tiger", properties.getProperty("password"));
		assertEquals("jdbc:postgresql://localhost/db", properties.getProperty("url"));
	}

	@Test(expected = Exception.class)
	public void plainValueIsRefused() throws Exception {
		JasyptUtility.getDbPropertis(dbProperties("ENC(" + JasyptUtility.encrypt("scott") + ")", "tiger").getPath());
	}
}
