/*
 * Checks that getServerIp returns lo's loopback address, and an empty string for an interface that
 * does not exist.
 */
package common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonUtilityTest {

	@Test
	public void readsTheAddressOfAnInterface() {
		assertEquals("127.0.0.1", CommonUtility.getServerIp("lo"));
		assertEquals("", CommonUtility.getServerIp("nosuch0"));
	}
}
