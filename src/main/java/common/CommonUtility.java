/*
 * Turns an exception's stack trace into a string and finds a server's IPv4 address by running
 * shell commands through DaemonManager. Interface names are single-quoted before they reach the
 * shell.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtility {
	private static final Logger logger = LoggerFactory.getLogger(CommonUtility.class);

	public static String getPrintStacTraceString(Exception e) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(out);
		e.printStackTrace(printStream);
		return out.toString();
	}

	public static String getServerIp(String interfaceName) {
		String os = System.getProperty("os.name").toLowerCase();
		try {
			String cmd = "uname -r | cut -d. -f1";
			String getOsVerForLinux = DaemonManager.excuteCommandString(cmd);
			logger.debug(
					"get Linux Server version cmd == " + cmd + " : value = " + getOsVerForLinux);
			cmd = "";
			// A kernel major version of 3 selects the ifconfig output format. Any other result,
			// including an [Error] string, uses ip addr.
			if (getOsVerForLinux.equals("3")) {
				cmd = "ifconfig " + shellQuote(interfaceName) + "| grep \"inet \" | cut -dt -f2 | awk '{print $1}'";
			}
			else {
				cmd = "ip addr show " + shellQuote(interfaceName) + "| grep \"inet \" | awk '{print $2}' | cut -d'/' -f1";
			}
			logger.debug("get " + os + " server ip fail.. command => [" + cmd + "]");
			String ip = DaemonManager.excuteCommandString(cmd);
			// Accepts only text that splits into exactly four dot-separated parts, e.g. 10.0.0.5.
			// Anything else ends in the empty-string result.
			if (ip != null && ip.split("\\.").length == 4) {
				return ip;
			}
			else {
				logger.debug("get " + os + " server ip fail.. command => [" + cmd + "]");
			}
		}
		catch (Exception e) {
			logger.error("get " + os + " server ip ERROR : " + e);
		}
		return "";
	}

	/**
	 * Wraps the value in single quotes and turns each embedded ' into '\'' so the shell reads it
	 * as one literal word. A null value becomes the text null.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
