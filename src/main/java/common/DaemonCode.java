/*
 * Builds the shell command strings and paths used to inspect and control a daemon under the
 * LINCUBE_HOME directory. It also holds the status codes that DaemonManager.checkDaemonRunning
 * returns.
 */
package common;

import java.io.File;
import java.util.Map;

public final class DaemonCode {
	public static final char SEPARATOR = File.separatorChar;
	private static Map<String, String> SYSTEM_ENV = System.getenv();
	/**
	 * Read once when the class loads. If the variable is unset, string concatenation puts the text
	 * null at the start of every derived path.
	 */
	public static final String BASE_PATH = SYSTEM_ENV.get("LINCUBE_HOME");
	public static final String INIT_DIRECTORY = "init.d";
	public static final String LOG_DIRECTORY = "logs";
	public static final String WEB_DIRECTORY = "www" + SEPARATOR + "WEB-INF";
	public static final String SPACE = " ";

	public static final int STOP = 0;
	public static final int RUN = 1;
	public static final int MULTIPLE_RUN = 2;
	public static final int NO_PID = 3;
	public static final int ONLY_PID = 4;

	/**
	 * Each daemon keeps its .cmd and .pid files in its own log directory, e.g.
	 * BASE_PATH/logs/web/web.cmd for daemon web.
	 */
	public static String catCmd(String daemon) {
		return "cat " + shellQuote(getLogDirectory(daemon) + SEPARATOR + daemon + ".cmd");
	}

	public static String catPid(String daemon) {
		return "cat " + shellQuote(getLogDirectory(daemon) + SEPARATOR + daemon + ".pid");
	}

	public static String killDaemon(String pid) {
		return "kill -9 " + shellQuote(pid);
	}

	/**
	 * Only the script path is quoted. arg follows after a space as given.
	 */
	public static String init(String daemon, String arg) {
		return shellQuote(BASE_PATH + SEPARATOR + INIT_DIRECTORY + SEPARATOR + daemon) + SPACE + arg;
	}

	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	public static String getLogDirectory(String daemon) {
		return BASE_PATH + SEPARATOR + LOG_DIRECTORY + SEPARATOR + daemon;
	}
}
