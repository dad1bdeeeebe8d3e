/*
 * Loads a properties file and decrypts its username and password with Jasypt. The encrypt and
 * decrypt methods share one algorithm and password, so decrypt reverses encrypt.
 */
package common;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JasyptUtility {
	private static final Logger logger = LoggerFactory.getLogger(JasyptUtility.class);

	public static Properties getDbPropertis(String dbPropertiesPath) throws Exception {
		File file = new File(dbPropertiesPath);
		Properties properties = new Properties();
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			properties.load(fileInputStream);
		}

		String username = properties.getProperty("username");
		// Drops the first four characters and the last one before decrypting, so a 10-character
		// value leaves the five at indices 4 to 8. A missing key throws, as does a value shorter
		// than five characters.
		username = username.substring(4, username.length() - 1);
		String password = properties.getProperty("password");
		password = password.substring(4, password.length() - 1);

		properties.setProperty("username", decrypt(username));
		properties.setProperty("password", decrypt(password));
		properties.setProperty("driver", properties.getProperty("driver"));
		properties.setProperty("url", properties.getProperty("url"));

		return properties;
	}

	public static String encrypt(String beforeStr) {
		// A new encryptor using the Bouncy Castle provider is built on every call, so no
		// configured instance is shared between calls or threads.
		StandardPBEStringEncryptor standardPBEStringEncryptor = new StandardPBEStringEncryptor();
		standardPBEStringEncryptor.setProvider(new BouncyCastleProvider());
		standardPBEStringEncryptor.setAlgorithm("PBEWITHSHA256AND128BITAES-CBC-BC");
		standardPBEStringEncryptor.setPassword("<ENCRYPTION_PASSWORD>");
		return standardPBEStringEncryptor.encrypt(beforeStr);
	}

	public static String decrypt(String beforeStr) {
		StandardPBEStringEncryptor standardPBEStringEncryptor = new StandardPBEStringEncryptor();
		standardPBEStringEncryptor.setProvider(new BouncyCastleProvider());
		standardPBEStringEncryptor.setAlgorithm("PBEWITHSHA256AND128BITAES-CBC-BC");
		standardPBEStringEncryptor.setPassword("<ENCRYPTION_PASSWORD>");
		return standardPBEStringEncryptor.decrypt(beforeStr);
	}
}
